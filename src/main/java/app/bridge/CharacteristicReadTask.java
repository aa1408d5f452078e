package app.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Runs on the main thread after a characteristic read: a successful value is cached by the
 * characteristic's UUID, then the next queued characteristic is read, and the GATT link is
 * dropped once the queue is empty.
 */
public final class CharacteristicReadTask implements Runnable {
    public final BleScanner scanner;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final int status;
    public final byte[] value;

    public CharacteristicReadTask(BleScanner scanner, BluetoothGatt gatt,
                                  BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        this.scanner = scanner;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        BleScanner scanner = this.scanner;
        if (scanner.closed) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            scanner.cache.put(characteristic.getUuid(), value);
        }
        try {
            BluetoothGattCharacteristic next = (BluetoothGattCharacteristic) scanner.readQueue.pollFirst();
            if (next == null || !gatt.readCharacteristic(next)) {
                gatt.disconnect();
            }
        } catch (SecurityException ignored) {
        }
    }
}
