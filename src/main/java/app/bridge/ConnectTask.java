/*
 * Handles a method call aimed at the band connection. It needs activity.connection to be set,
 * answers at once when that connection is closed, and otherwise dispatches on the method name.
 * disconnect, pausePolling, scan and stopScan act directly on the connection and its BleScanner,
 * then reply with connection.snapshot(). Any other name is wrapped in a BandCommand and run on the
 * connection's executor, and that command's dispatcher owns the reply from then on.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;

import com.lantelio.linklab.MainActivity;

import java.util.Map;

import app.method.MethodCall;
import app.result.MethodResult;
import commands.BandCommand;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectTask implements Function0<Object> {
    public final MainActivity activity;
    public final Map args;
    public final MethodCall call;
    public final MethodResult result;

    public ConnectTask(MainActivity mainActivity, MethodCall methodCall, Map args, MethodResult methodResult) {
        this.activity = mainActivity;
        this.call = methodCall;
        this.args = args;
        this.result = methodResult;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MainActivity activity = this.activity;
        MethodCall call = this.call;
        Map map = this.args;
        MethodResult methodResult = this.result;
        BandConnection connection = activity.connection;
        // Throws Kotlin's UninitializedPropertyAccessException naming "device", so the result is
        // never answered.
        if (connection == null) {
            Intrinsics.throwUninitializedPropertyAccessException("device");
            throw null;
        }
        String method = call.method;
        MethodCallDispatcher dispatcher = new MethodCallDispatcher(2, methodResult);
        if (connection.closed) {
            // A closed connection gets the fixed error text and no snapshot, and no method runs.
            dispatcher.onDeviceResult(null, "连接服务已结束", null);
        } else {
            switch (method) {
                case "disconnect":
                    connection.disconnect();
                    dispatcher.onDeviceResult(connection.snapshot(), null, null);
                    break;
                case "pausePolling":
                    // Only Boolean.TRUE sets busy; a missing key, null, or the string "true" all
                    // clear it.
                    connection.busy = Boolean.TRUE.equals(map.get("paused"));
                    dispatcher.onDeviceResult(connection.snapshot(), null, null);
                    break;
                case "scan":
                case "stopScan":
                    if (method.equals("scan")) {
                        BleScanner deviceScanner = connection.deviceScanner;
                        BluetoothAdapter bluetoothAdapter = deviceScanner.adapter;
                        // Every break scan leaves the block and falls through to the shared
                        // snapshot reply, so scan always answers with a snapshot whatever
                        // happened.
                        scan:
                        if (!deviceScanner.closed) {
                            try {
                                // With no adapter or a disabled one, the state returns to 1, which
                                // notifies the listener, and no discovery starts.
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                                    deviceScanner.cancelTimeout();
                                    deviceScanner.setState(1);
                                    break scan;
                                }
                            } catch (SecurityException unused) {
                                deviceScanner.reset();
                                break scan;
                            }
                            // The earlier run is stopped before the list is cleared, so its
                            // pending timeout cannot reset the new scan.
                            deviceScanner.stopScan();
                            deviceScanner.devicesByAddress.clear();
                            // The cleared list is seeded with bonded devices, which also notifies
                            // the listener, before discovery begins.
                            deviceScanner.addBondedDevices();
                            try {
                                // State 3 is set before startDiscovery so that stopScan and reset
                                // know to cancel it; when startDiscovery returns false, reset puts
                                // the state back to 1.
                                deviceScanner.setState(3);
                                if (bluetoothAdapter.startDiscovery()) {
                                    Runnable timeout = deviceScanner::reset;
                                    deviceScanner.cancelTimeout();
                                    deviceScanner.pendingTimeout = timeout;
                                    // After 15000 ms the handler runs reset, which cancels
                                    // discovery and notifies the listener.
                                    deviceScanner.handler.postDelayed(timeout, 15000L);
                                } else {
                                    deviceScanner.reset();
                                }
                            } catch (SecurityException unused2) {
                                deviceScanner.reset();
                            }
                        }
                    } else {
                        BleScanner deviceScanner2 = connection.deviceScanner;
                        deviceScanner2.stopScan();
                        deviceScanner2.cancelTimeout();
                        // stopScan gives no notification, so setState(1) supplies it.
                        deviceScanner2.setState(1);
                    }
                    dispatcher.onDeviceResult(connection.snapshot(), null, null);
                    break;
                default:
                    // invoke returns before the command runs; the reply goes through the
                    // dispatcher handed to BandCommand.
                    connection.executor.execute(new BandCommand(connection, method, map, dispatcher, 1));
                    break;
            }
        }
        return Unit.INSTANCE;
    }
}
