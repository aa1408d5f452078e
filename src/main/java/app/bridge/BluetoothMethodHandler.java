package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;

import app.channel.MethodCallHandler;
import app.method.MethodCall;
import app.result.MethodResult;
import com.lantelio.linklab.MainActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Answers checkAvailability and listBondedDevices. Every other method gets notImplemented.
 */
public final class BluetoothMethodHandler implements MethodCallHandler {

    public final Object activity;
    public final Object adapter;

    public BluetoothMethodHandler(Object obj, Object obj2) {
        this.activity = obj;
        this.adapter = obj2;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodResult result) {
        MainActivity activity = (MainActivity) this.activity;
        BluetoothAdapter adapter = (BluetoothAdapter) this.adapter;

        Intrinsics.checkNotNullParameter(methodCall, "call");
        String str = (String) methodCall.method;
        if (Intrinsics.areEqual(str, "checkAvailability")) {
            FileTask availabilityTask = new FileTask(2, adapter, result);

            // The availability task runs through the permission request path.
            activity.requestBluetoothPermissions(result, false, availabilityTask);
            return;
        }
        if (Intrinsics.areEqual(str, "listBondedDevices")) {
            ScanTask deviceListScanTask2 = new ScanTask(adapter, activity, result);

            // Only an explicit Boolean TRUE triggers a permission prompt. Any other value takes
            // the silent path.
            if (Intrinsics.areEqual(methodCall.argument("requestPermission"), Boolean.TRUE)) {
                activity.requestBluetoothPermissions(result, false, deviceListScanTask2);
                return;
            }
            // On API 31 and later, both CONNECT and SCAN must already be granted. Otherwise the
            // call completes with an empty list and no prompt is shown. Below 31 the list is
            // read directly.
            if (Build.VERSION.SDK_INT >= 31) {
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    result.success(CollectionsKt.emptyList());
                    return;
                }
            }
            deviceListScanTask2.invoke();
            return;
        }
        result.notImplemented();
    }

}
