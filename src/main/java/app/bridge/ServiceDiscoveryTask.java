package app.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Runs on the main thread after a GATT connection change: a successful connection starts service
 * discovery, and a failure or disconnection closes the GATT client.
 */
public final class ServiceDiscoveryTask implements Runnable {
    public final GattEventForwarder forwarder;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public ServiceDiscoveryTask(GattEventForwarder forwarder, BluetoothGatt gatt, int status, int newState) {
        this.forwarder = forwarder;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        try {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                    && !forwarder.scanner.closed && gatt.discoverServices()) {
                return;
            }
            if (newState != BluetoothProfile.STATE_CONNECTING) {
                forwarder.scanner.readQueue.clear();
                gatt.close();
            }
        } catch (SecurityException ignored) {
        }
    }
}
