package app.bridge;

import static app.bridge.DeviceChannelTest.DEVICE;
import static app.bridge.DeviceChannelTest.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import band.WristBand;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Answer;

/** Installs and uninstalls on the stand-in band through the device channel, the Dart side serving the package bytes. */
@RunWith(RobolectricTestRunner.class)
public class BandInstallTest {
    final DeviceChannelTest.Phone phone = new DeviceChannelTest.Phone();
    WristBand band;

    @Before public void connect() throws Exception {
        band = phone.band();
        assertEquals("ready", ((Map<?, ?>) phone.connect(KEY).value).get("state"));
    }

    @After public void tearDown() {
        phone.controller.pause().stop().destroy();
    }

    /** Offers a package of length bytes under id; md5 null means the MD5 of the bytes. */
    Answer install(String id, String identifier, String type, byte[] bytes, byte[] md5) throws Exception {
        phone.payloads.put(id, bytes);
        return phone.call(DEVICE, "install", Map.of("id", id, "identifier", identifier, "type", type, "length", bytes.length,
                "md5", md5 != null ? md5 : MessageDigest.getInstance("MD5").digest(bytes), "version", 2));
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Test public void appInstallsWithProgress() throws Exception {
        byte[] app = bytes(300 * 1024);
        Map<?, ?> done = (Map<?, ?>) install("p1", "com.example.run", "app", app, null).value;
        assertEquals("ready", done.get("state"));
        assertArrayEquals(app, band.files.get("com.example.run"));
        assertTrue(phone.reads > 1);
        List<Map<?, ?>> progress = phone.states.stream().filter(state -> "p1".equals(state.get("transfer"))).toList();
        assertEquals(1.0, progress.get(progress.size() - 1).get("progress"));
    }

    @Test public void watchFaceInstalls() throws Exception {
        byte[] face = bytes(70 * 1024);
        assertEquals("ready", ((Map<?, ?>) install("f1", "face.sunrise", "watchface", face, null).value).get("state"));
        assertArrayEquals(face, band.files.get("face.sunrise"));
    }

    @Test public void wrongMd5LengthIsRefusedBeforeTransfer() throws Exception {
        assertEquals("DEVICE", install("p2", "com.example.run", "app", bytes(1000), new byte[15]).code);
        assertEquals(0, phone.reads);
    }

    @Test public void rejectedPrepareGivesTheBandsStatus() throws Exception {
        Answer answer = install("p3", "com.example.big", "app", new byte[4 << 20], new byte[16]);
        assertEquals("手环存储空间不足，请卸载不需要的应用后重试", answer.message);
        assertEquals("prepare", ((Map<?, ?>) answer.details).get("stage"));
        assertEquals(0, phone.reads);
    }

    @Test public void corruptTransferFails() throws Exception {
        Answer answer = install("p4", "com.example.run", "app", bytes(5000), new byte[16]);
        assertEquals("手环应用安装失败或校验未通过，请检查安装包是否适配", answer.message);
        assertTrue(band.files.isEmpty());
    }

    @Test public void refreshReadsTheAppList() {
        band.addApp("com.example.maps", "Maps", 1, true, new byte[] {3});
        assertEquals(3, ((List<?>) ((Map<?, ?>) phone.call(DEVICE, "refresh", null).value).get("apps")).size());
    }

    @Test public void uninstallRemovesOnlyRemovableApps() {
        Map<?, ?> after = (Map<?, ?>) phone.call(DEVICE, "uninstall", Map.of("package", "com.example.notes")).value;
        assertEquals(List.of("com.example.clock"), ((List<?>) after.get("apps")).stream().map(app -> ((Map<?, ?>) app).get("package")).toList());
        assertEquals(1, band.apps.size());
        assertEquals("此应用不允许卸载", phone.call(DEVICE, "uninstall", Map.of("package", "com.example.clock")).message);
    }
}
