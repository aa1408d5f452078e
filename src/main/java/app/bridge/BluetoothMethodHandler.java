package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;

import collections.ErrorCode;
import com.lantelio.linklab.MainActivity;
import runtime.Checks;
import tasks.MethodResult;

/**
 * Answers checkAvailability and listBondedDevices. Every other method gets notImplemented.
 */
public final class BluetoothMethodHandler implements q0.m_2 {

    public final Object activity;
    public final Object adapter;

    public BluetoothMethodHandler(Object obj, Object obj2) {
        this.activity = obj;
        this.adapter = obj2;
    }

    @Override
    public void o(M.Q_2 methodCall, MethodResult result) {
        MainActivity activity = (MainActivity) this.activity;
        BluetoothAdapter adapter = (BluetoothAdapter) this.adapter;
        int i = MainActivity.DEFAULT_CODE;

        Checks.checkParameter(methodCall, "call");
        String str = (String) methodCall.h_3;
        if (Checks.areEqual(str, "checkAvailability")) {
            BluetoothTask availabilityTask = new BluetoothTask(2, adapter, result);

            // The availability task runs through the permission request path.
            activity.requestBluetoothPermissions(result, false, availabilityTask);
            return;
        }
        if (Checks.areEqual(str, "listBondedDevices")) {
            ScanTask deviceListScanTask2 = new ScanTask(adapter, activity, result);

            // Only an explicit Boolean TRUE triggers a permission prompt. Any other value takes
            // the silent path.
            if (Checks.areEqual(methodCall.z("requestPermission"), Boolean.TRUE)) {
                activity.requestBluetoothPermissions(result, false, deviceListScanTask2);
                return;
            }
            // On API 31 and later, both CONNECT and SCAN must already be granted. Otherwise the
            // call completes with PERMISSION_DENIED and no prompt is shown. Below 31 the list is
            // read directly.
            if (Build.VERSION.SDK_INT >= 31) {
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    result.complete(ErrorCode.PERMISSION_DENIED);
                    return;
                }
            }
            deviceListScanTask2.call();
            return;
        }
        result.notImplemented();
    }

}
