package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands discovery broadcasts to the scanner: found and bonded devices join its list, and the end of
 * discovery or the adapter turning off ends the scan.
 */
public final class ScanReceiver extends BroadcastReceiver {
    public final int kind;
    public final BleScanner scanner;

    public ScanReceiver(int kind, BleScanner scanner) {
        this.kind = kind;
        this.scanner = scanner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BleScanner scanner = this.scanner;
        String action = intent.getAction();
        if (scanner.closed || action == null) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                if (device != null && scanner.addDevice(device,
                        intent.getStringExtra(BluetoothDevice.EXTRA_NAME), true, false) != null) {
                    scanner.notifyFinished();
                }
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                if (device != null && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                    scanner.addDevice(device, null, false, false);
                }
                scanner.notifyFinished();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                if (scanner.state == 3) {
                    scanner.reset();
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    scanner.reset();
                }
                break;
            default:
                break;
        }
    }
}
