/*
 * Receives GATT callbacks and reposts each one as a task on the BleScanner's main-looper handler.
 * The handling therefore runs on the same thread as the scanner's timeout and state changes, in
 * the order the callbacks arrived. Both characteristic-read overloads pass a private copy of the
 * value bytes.
 */
package app.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import tasks.ServicesDiscoveredTask;

public final class GattEventForwarder extends BluetoothGattCallback {
    public final BleScanner scanner;

    public GattEventForwarder(BleScanner bleScanner) {
        this.scanner = bleScanner;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
        // The older overload reads the value off the characteristic; a null value becomes an empty
        // array, so the task always gets a non-null array.
        byte[] copyWithLength = bluetoothGattCharacteristic.getValue();
        if (copyWithLength == null) {
            copyWithLength = new byte[0];
        } else {
            // The clone means the posted task sees the bytes from this callback, not whatever the
            // characteristic holds when the task runs.
            copyWithLength = (byte[]) copyWithLength.clone();
        }
        BleScanner bleScanner = this.scanner;
        bleScanner.handler.post(new CharacteristicReadTask(bleScanner, bluetoothGatt, bluetoothGattCharacteristic, i, copyWithLength));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // The API 33 overload gets the value as an argument and clones it for the same reason.
        byte[] copy = (byte[]) value.clone();
        BleScanner bleScanner = this.scanner;
        bleScanner.handler.post(new CharacteristicReadTask(bleScanner, gatt, characteristic, status, copy));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int i, int i2) {
        // Status and new state are passed through unchanged.
        this.scanner.handler.post(new ServiceDiscoveryTask(this, bluetoothGatt, i, i2));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int i) {
        this.scanner.handler.post(new ServicesDiscoveredTask(this, bluetoothGatt, i));
    }
}
