package tasks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.bridge.BleScanner;
import app.bridge.GattEventForwarder;

/**
 * Runs on the main thread once services are discovered: queues the readable battery level
 * (service 0x180F), model number and firmware revision (service 0x180A) characteristics and reads
 * the first; with nothing readable, or after a failed discovery, the GATT link is dropped.
 */
public final class ServicesDiscoveredTask implements Runnable {
    public final GattEventForwarder forwarder;
    public final BluetoothGatt gatt;
    public final int status;

    public ServicesDiscoveredTask(GattEventForwarder forwarder, BluetoothGatt gatt, int status) {
        this.forwarder = forwarder;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        BleScanner scanner = forwarder.scanner;
        try {
            scanner.readQueue.clear();
            if (status == BluetoothGatt.GATT_SUCCESS && !scanner.closed) {
                BleScanner.queueReadable(scanner, gatt, 0x180F, BleScanner.serviceUuid);
                BleScanner.queueReadable(scanner, gatt, 0x180A, BleScanner.characteristicUuid);
                BleScanner.queueReadable(scanner, gatt, 0x180A, BleScanner.descriptorUuid);
            }
            BluetoothGattCharacteristic first = (BluetoothGattCharacteristic) scanner.readQueue.pollFirst();
            if (first == null || !gatt.readCharacteristic(first)) {
                gatt.disconnect();
            }
        } catch (SecurityException ignored) {
        }
    }
}
