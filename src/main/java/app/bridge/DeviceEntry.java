/*
 * Pairs a BluetoothDevice with its display name, which stays null until one is set.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;

public final class DeviceEntry {
    public final BluetoothDevice device;
    public String name;

    public DeviceEntry(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;
    }
}
