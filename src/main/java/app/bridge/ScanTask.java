package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lantelio.linklab.MainActivity;

import java.util.ArrayList;

import collections.IterableUtils;
import collections.MapBuilder;
import collections.Unavailable;
import commands.MethodResult;
import core.KeyValue;
import core.Unit;
import functions.DataSource;
import runtime.Checks;

public final class ScanTask implements DataSource {
    public final BluetoothAdapter adapter;
    public final MainActivity activity;
    public final MethodResult result;

    public ScanTask(BluetoothAdapter bluetoothAdapter, MainActivity mainActivity, MethodResult methodResult) {
        this.adapter = bluetoothAdapter;
        this.activity = mainActivity;
        this.result = methodResult;
    }

    @Override // functions.DataSource
    public final Object call() {
        Object mutableList;
        MainActivity activity = this.activity;
        int i = MainActivity.DEFAULT_CODE;
        BluetoothAdapter bluetoothAdapter = this.adapter;
        MethodResult methodResult = this.result;
        Unavailable unavailable = Unavailable.INSTANCE;
        try {
            // A null adapter yields the Unavailable result rather than an empty list.
            Iterable<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
            if (bondedDevices != null) {
                ArrayList listOf = new ArrayList(IterableUtils.toList(bondedDevices));
                for (BluetoothDevice bluetoothDevice : bondedDevices) {
                    KeyValue keyValue = new KeyValue("addr", bluetoothDevice.getAddress());
                    String name = bluetoothDevice.getName();
                    // A device without a name gets a fixed default label.
                    if (name == null) {
                        name = "小米穿戴设备";
                    }
                    listOf.add(MapBuilder.mapOf(keyValue, new KeyValue("name", name)));
                }
                mutableList = listOf;
            } else {
                mutableList = unavailable;
            }
            // The connection must exist; otherwise an exception escapes and result is never
            // answered.
            BandConnection connection = activity.connection;
            if (connection == null) {
                Checks.throwUninitializedPropertyAccessException("device");
                throw null;
            }
            // Also refreshes the scanner's device map from bonded devices.
            connection.deviceScanner.addBondedDevices();
            methodResult.success(mutableList);
        } catch (SecurityException unused) {
            methodResult.success(unavailable);
        }
        return Unit.INSTANCE;
    }
}
