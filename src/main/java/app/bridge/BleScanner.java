/*
 * Keeps an address-keyed list of bonded and discovered Bluetooth devices, capped at 60, along with
 * the bookkeeping for one discovery run: a main-looper Handler for the discovery timeout, an int
 * state, a queue of readable GATT characteristics, and a broadcast receiver registered in the
 * constructor. Entries come in through addBondedDevices and addDevice. Every state change made
 * through setState calls the finish listener, unless the scanner is closed. stopScan, reset and
 * close unwind in growing scope: stopScan drops the timeout, the queue and any discovery; reset
 * also notifies; close also unregisters the receiver and stops the executor.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BleScanner implements AutoCloseable {
    public static final UUID characteristicUuid;
    public static final UUID descriptorUuid;
    public static final UUID serviceUuid;
    /**
     * The reset posted after a successful startDiscovery, kept so cancelTimeout can remove it from
     * the handler before it fires.
     */
    public Runnable pendingTimeout;
    public boolean closed;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps insertion order; keys are device address strings and the map holds at
     * most 60 entries.
     */
    public final LinkedHashMap devicesByAddress = new LinkedHashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled by queueReadable and emptied by every stopScan.
     */
    public final ArrayDeque readQueue = new ArrayDeque<>();
    public final LinkedHashMap cache = new LinkedHashMap<>();
    /**
     * 1 is the value stopScan restores; 3 is set just before startDiscovery, and only from 3 does
     * stopScan call cancelDiscovery.
     */
    public int state = 1;
    public final ScanReceiver scanReceiver = new ScanReceiver(0, this);
    public final Context context;
    public final BluetoothAdapter adapter;
    public final ConnectionTask finishListener;

    static {
        toUuid(4353);
        serviceUuid = toUuid(10777);
        characteristicUuid = toUuid(10788);
        descriptorUuid = toUuid(10790);
    }

    public BleScanner(Context context, BluetoothAdapter adapter, ConnectionTask finishListener) {
        new GattEventForwarder(this);
        this.context = context;
        this.adapter = adapter;
        this.finishListener = finishListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.UUID");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // From API 33 the overload with a flags argument is used, passing 2
        // (Context.RECEIVER_EXPORTED); the registration lasts until close unregisters it.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.scanReceiver, filter, 2);
        } else {
            this.context.registerReceiver(this.scanReceiver, filter);
        }
    }

    public static void queueReadable(BleScanner scanner, BluetoothGatt gatt, int serviceId, UUID uuid) {
        BluetoothGattService service = gatt.getService(toUuid(serviceId));
        BluetoothGattCharacteristic characteristic;
        // A missing service leaves the characteristic null, so nothing is enqueued.
        if (service == null) {
            characteristic = null;
        } else {
            characteristic = service.getCharacteristic(uuid);
        }
        // 2 = BluetoothGattCharacteristic.PROPERTY_READ
        if (characteristic != null && (characteristic.getProperties() & 2) != 0) {
            scanner.readQueue.addLast(characteristic);
        }
    }

    public final void addBondedDevices() {
        BluetoothAdapter bluetoothAdapter;
        // Returns without notifying the listener when closed or when there is no adapter.
        if (this.closed || (bluetoothAdapter = this.adapter) == null) {
            return;
        }
        try {
            if (bluetoothAdapter.isEnabled()) {
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    // Bonded devices past the 60-entry cap are dropped, because addDevice returns
                    // null for them.
                    addDevice(device, null, false, false);
                }
            }
            // The listener is notified even when the adapter is disabled and nothing was added,
            // but not when getBondedDevices throws SecurityException.
            notifyFinished();
        } catch (SecurityException unused) {
        }
    }

    public final DeviceEntry addDevice(BluetoothDevice device, String fallbackName, boolean z, boolean z2) {
        String address = device.getAddress();
        DeviceEntry deviceEntry = (DeviceEntry) this.devicesByAddress.get(address);
        if (deviceEntry == null) {
            // The cap applies only to new addresses; an existing entry is still updated when the
            // map is full.
            if (this.devicesByAddress.size() >= 60) {
                return null;
            }
            deviceEntry = new DeviceEntry(device);
            // The entry is stored before the name is read, so if getName throws SecurityException
            // the entry stays in the map and null is returned.
            this.devicesByAddress.put(address, deviceEntry);
        }
        try {
            // A non-null fallbackName wins over the device name; a name that sanitizes to null, or
            // that equals the address ignoring case, leaves the earlier name in place (address
            // "AA:BB:CC:DD:EE:FF" with name "aa:bb:cc:dd:ee:ff" keeps entry.name unchanged).
            String sanitizeName = sanitizeName(fallbackName == null ? device.getName() : fallbackName);
            if (sanitizeName != null && !address.equalsIgnoreCase(sanitizeName)) {
                deviceEntry.name = sanitizeName;
            }
            return deviceEntry;
        } catch (SecurityException unused) {
            return null;
        }
    }

    public final void cancelTimeout() {
        Runnable runnable = this.pendingTimeout;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        this.pendingTimeout = null;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // The guard makes close idempotent; unregistering the same receiver twice would throw
        // IllegalArgumentException.
        if (this.closed) {
            return;
        }
        this.closed = true;
        stopScan();
        this.context.unregisterReceiver(this.scanReceiver);
        // shutdownNow interrupts the running task and discards queued ones.
        this.executor.shutdownNow();
    }

    public final void notifyFinished() {
        if (this.closed) {
            return;
        }
        this.finishListener.run();
    }

    public final void reset() {
        // stopScan already sets state 1 and cancels the timeout; the setState(1) after it adds the
        // listener notification that stopScan never gives.
        stopScan();
        cancelTimeout();
        setState(1);
    }

    public final void setState(int i) {
        this.state = i;
        notifyFinished();
    }

    public final void stopScan() {
        cancelTimeout();
        this.readQueue.clear();
        // The old state is read before it is overwritten, so cancelDiscovery runs only when a scan
        // was marked 3.
        int i = this.state;
        this.state = 1;
        BluetoothAdapter bluetoothAdapter = this.adapter;
        if (bluetoothAdapter == null || i != 3) {
            return;
        }
        try {
            bluetoothAdapter.cancelDiscovery();
        } catch (SecurityException unused) {
        }
    }

    public static String sanitizeName(String str) {
        if (str == null) {
            return null;
        }
        String obj = str.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        if (obj.isEmpty()) {
            return null;
        }
        // Names longer than 72 UTF-16 units are cut to the first 72.
        return obj.substring(0, Math.min(obj.length(), 72));
    }

    // Expands a 16-bit assigned number onto the Bluetooth base UUID.
    public static UUID toUuid(int i) {
        // %08x pads to eight hex digits: toUuid(255) gives "000000ff-0000-1000-8000-00805f9b34fb",
        // and a negative int prints its two's-complement digits, so -1 gives "ffffffff-…".
        return UUID.fromString(String.format(Locale.ROOT, "%08x-0000-1000-8000-00805f9b34fb", Integer.valueOf(i)));
    }
}
