package app.bridge;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import band.WristBand;

import com.lantelio.linklab.ConnectionService;
import com.lantelio.linklab.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testing.Answer;

/** The device and Bluetooth channels as the Dart side drives them, against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    static final String DEVICE = "wristbox/device", BLUETOOTH = "wristbox/bluetooth";
    static final String ADDRESS = "12:34:56:78:9A:BC", KEY = "00112233445566778899aabbccddeeff";

    /** The app with the Dart side's half of the device channel: it records state events and answers readPayload. */
    static final class Phone {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        final List<Map<?, ?>> states = new ArrayList<>();
        final Map<String, byte[]> payloads = new HashMap<>();
        int reads;

        Phone() {
            shadowOf(adapter).setEnabled(true);
            activity.getMessenger().setDartHandler(DEVICE, (call, result) -> {
                if (call.method.equals("readPayload")) {
                    reads++;
                    int offset = call.argument("offset");
                    int count = call.argument("count");
                    result.success(Arrays.copyOfRange(payloads.get(call.<String>argument("id")), offset, offset + count));
                } else {
                    states.add((Map<?, ?>) call.arguments);
                    result.success(null);
                }
            });
        }

        void grant() {
            shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        }

        Answer call(String channel, String method, Object arguments) {
            Answer answer = new Answer();
            activity.getMessenger().send(channel, method, arguments, answer);
            answer.await();
            shadowOf(Looper.getMainLooper()).idle();
            return answer;
        }

        /** A bonded band at ADDRESS holding KEY, with a built-in app and a removable one. */
        WristBand band() throws IOException {
            grant();
            BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            WristBand band = new WristBand(socket, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(),
                    HexFormat.of().parseHex(KEY), "SN0001", "2.1.0", "W9", 76, 4 << 20, 1 << 20);
            band.addApp("com.example.clock", "Clock", 3, false, new byte[] {1});
            band.addApp("com.example.notes", "Notes", 5, true, new byte[] {2});
            return band.start();
        }

        Answer connect(String key) {
            return call(DEVICE, "connect", Map.of("address", ADDRESS, "key", key));
        }

        Map<?, ?> lastState() {
            return states.get(states.size() - 1);
        }
    }

    final Phone phone = new Phone();

    @After public void tearDown() {
        phone.controller.pause().stop().destroy();
    }

    @Test public void connectReachesReadyAndDisconnectEndsIt() throws IOException {
        phone.band();
        Map<?, ?> ready = (Map<?, ?>) phone.connect(KEY).value;
        assertEquals("ready", ready.get("state"));
        assertEquals(76, ready.get("battery"));
        assertEquals(Map.of("serial", "SN0001", "firmware", "2.1.0", "model", "W9", "total", 4L << 20, "used", 1L << 20),
                ready.get("system"));
        assertEquals("Notes", ((Map<?, ?>) ((List<?>) ready.get("apps")).get(1)).get("name"));
        assertEquals(false, ((Map<?, ?>) ((List<?>) ready.get("apps")).get(0)).get("removable"));
        assertTrue(phone.states.stream().anyMatch(state -> "authenticating".equals(state.get("state"))));
        assertEquals(ConnectionService.class.getName(), shadowOf(phone.activity).getNextStartedService().getComponent().getClassName());

        assertEquals("disconnected", ((Map<?, ?>) phone.call(DEVICE, "disconnect", null).value).get("state"));
        assertEquals(ConnectionService.class.getName(), shadowOf(phone.activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void connectionServiceRunsInTheForegroundWithItsTitle() {
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        assertEquals(1501, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Band connection", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void wrongKeyEndsDisconnected() throws IOException {
        phone.band();
        assertEquals("DEVICE", phone.connect("ffeeddccbbaa99887766554433221100").code);
        assertEquals("disconnected", phone.lastState().get("state"));
        assertTrue(phone.lastState().containsKey("error"));
    }

    @Test public void invalidAddressIsRefused() {
        phone.grant();
        Answer answer = phone.call(DEVICE, "connect", Map.of("address", "12:34:56", "key", KEY));
        assertEquals("DEVICE", answer.code);
        assertEquals("设备蓝牙地址无效", answer.message);
    }

    @Test public void scanListsAnnouncedDeviceAndStopScanEndsIt() {
        phone.grant();
        assertEquals(true, ((Map<?, ?>) phone.call(DEVICE, "scan", null).value).get("scanning"));
        BluetoothDevice found = phone.adapter.getRemoteDevice("22:33:44:55:66:77");
        phone.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_NAME, "Band 9"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Map.of("address", "22:33:44:55:66:77", "name", "Band 9")), phone.lastState().get("peers"));

        assertEquals(false, ((Map<?, ?>) phone.call(DEVICE, "stopScan", null).value).get("scanning"));
        assertFalse(phone.adapter.isDiscovering());
    }

    @Test public void pausePollingAnswersWithTheSnapshot() {
        assertEquals("disconnected", ((Map<?, ?>) phone.call(DEVICE, "pausePolling", true).value).get("state"));
        assertTrue(phone.activity.connection.busy);
        phone.call(DEVICE, "pausePolling", Map.of("paused", false));
        assertFalse(phone.activity.connection.busy);
    }

    @Test public void bluetoothChannelAnswersFromTheAdapter() {
        phone.grant();
        BluetoothDevice bonded = phone.adapter.getRemoteDevice(ADDRESS);
        shadowOf(bonded).setName("Band 9");
        shadowOf(phone.adapter).setBondedDevices(Set.of(bonded));
        assertEquals(List.of(Map.of("addr", ADDRESS, "name", "Band 9")), phone.call(BLUETOOTH, "listBondedDevices", null).value);

        Answer available = phone.call(BLUETOOTH, "checkAvailability", null);
        assertNull(available.code);
        shadowOf(phone.adapter).setEnabled(false);
        assertEquals("BLUETOOTH_OFF", phone.call(BLUETOOTH, "checkAvailability", null).code);
    }

    @Test public void missingPermissionGetsPermission() {
        Answer answer = new Answer();
        phone.activity.getMessenger().send(DEVICE, "scan", null, answer);
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION", answer.await().code);
    }
}
