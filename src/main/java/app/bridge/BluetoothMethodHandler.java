/*
 * Routes Bluetooth method calls to the activity and adapter this handler was built with. For
 * "checkAvailability", it wraps the adapter and result in a FileTask of kind 2 and hands that task
 * to the activity's permission request, which decides when the task runs. For "listBondedDevices",
 * it builds a ScanTask. If the caller asks for it, that task goes through the same permission
 * request; otherwise the task runs at once after a silent permission check. Any other method name
 * is answered with notImplemented.
 */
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

public final class BluetoothMethodHandler implements MethodCallHandler {

    /**
     * Both fields are held as Object and cast on every call, so a wrong type fails with
     * ClassCastException only when a call arrives, not at construction.
     */
    public final Object activity;
    public final Object adapter;

    public BluetoothMethodHandler(Object activity, Object adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodResult result) {
        MainActivity activity = (MainActivity) this.activity;
        BluetoothAdapter adapter = (BluetoothAdapter) this.adapter;

        Intrinsics.checkNotNullParameter(methodCall, "call");
        String method = methodCall.method;
        if (Intrinsics.areEqual(method, "checkAvailability")) {
            FileTask availabilityTask = new FileTask(2, adapter, result);

            activity.requestBluetoothPermissions(result, false, availabilityTask);
            return;
        }
        if (Intrinsics.areEqual(method, "listBondedDevices")) {
            ScanTask bondedDevicesTask = new ScanTask(adapter, activity, result);

            // Only Boolean.TRUE counts here; a missing or false argument takes the silent path
            // below.
            if (Intrinsics.areEqual(methodCall.argument("requestPermission"), Boolean.TRUE)) {
                activity.requestBluetoothPermissions(result, false, bondedDevicesTask);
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
            // Reached below API 31, or on API 31 and later once both permissions are already
            // granted.
            bondedDevicesTask.invoke();
            return;
        }
        result.notImplemented();
    }

}
