/*
 * Answers a request for bonded devices with a list of {"addr","name"} maps, using a fixed default
 * label when a device name is null. It then has the connection's BleScanner load the bonded
 * devices into its own list. Any SecurityException becomes a successful reply with an empty list,
 * so the caller never receives an error from this path.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lantelio.linklab.MainActivity;

import java.util.ArrayList;

import app.result.MethodResult;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ScanTask implements Function0<Object> {
    public final BluetoothAdapter adapter;
    public final MainActivity activity;
    public final MethodResult result;

    public ScanTask(BluetoothAdapter bluetoothAdapter, MainActivity mainActivity, MethodResult methodResult) {
        this.adapter = bluetoothAdapter;
        this.activity = mainActivity;
        this.result = methodResult;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object mutableList;
        MainActivity activity = this.activity;
        BluetoothAdapter bluetoothAdapter = this.adapter;
        MethodResult methodResult = this.result;
        // A single empty list serves both the null-adapter case and the permission-failure case.
        Object unavailable = CollectionsKt.emptyList();
        try {
            // A null adapter yields the unavailable result, an empty list.
            Iterable<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
            if (bondedDevices != null) {
                // A bonded-device Set is a Collection, so its size sets the capacity; 10 is used
                // only for an iterable that is not a Collection.
                ArrayList listOf = new ArrayList(CollectionsKt.collectionSizeOrDefault(bondedDevices, 10));
                for (BluetoothDevice bluetoothDevice : bondedDevices) {
                    Pair keyValue = new Pair("addr", bluetoothDevice.getAddress());
                    String name = bluetoothDevice.getName();
                    if (name == null) {
                        // Names here go out as the device reports them, without the scanner's
                        // sanitizeName.
                        name = "小米穿戴设备";
                    }
                    listOf.add(MapsKt.mapOf(keyValue, new Pair("name", name)));
                }
                mutableList = listOf;
            } else {
                mutableList = unavailable;
            }
            BandConnection connection = activity.connection;
            // This throw is outside the SecurityException catch, so it propagates and the result
            // is never answered, even though the list is already built.
            if (connection == null) {
                Intrinsics.throwUninitializedPropertyAccessException("device");
                throw null;
            }
            // addBondedDevices notifies the scanner's listener before the reply below is sent.
            connection.deviceScanner.addBondedDevices();
            methodResult.success(mutableList);
        } catch (SecurityException unused) {
            methodResult.success(unavailable);
        }
        return Unit.INSTANCE;
    }
}
