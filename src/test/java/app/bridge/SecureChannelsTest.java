package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.lantelio.linklab.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testing.Answer;

/** Credentials, referral identity, avatar picker and store session, driven as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelsTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getMessenger().send(channel, method, arguments, answer);
        return answer.await();
    }

    private static String sha256Hex(byte[] data) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    @Test public void credentialsAreStoredEncryptedAndReadBack() throws Exception {
        // A legacy key the native core does not hand over migrates nothing.
        File legacy = new File(activity.getNoBackupFilesDir(), "device-keys");
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, "a1b2c3d4e5f6.key").toPath(), new byte[44]);
        assertNull(send("steadylink/credentials", "read", null).value);
        File stored = new File(activity.getNoBackupFilesDir(), "steadylink-credentials.bin");
        assertFalse(stored.exists());

        String json = "{\"paired_devices\":[\"{\\\"addr\\\":\\\"A1:B2:C3:D4:E5:F6\\\"}\"]}";
        Answer write = send("steadylink/credentials", "write", json);
        assertNull(write.code);
        assertEquals(json, send("steadylink/credentials", "read", null).value);
        String onDisk = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        assertFalse(onDisk.contains("paired_devices") || onDisk.contains("A1:B2"));
    }

    @Test public void oversizedCredentialsAreRefused() {
        char[] big = new char[4 * 1024 * 1024 + 1];
        java.util.Arrays.fill(big, 'x');
        assertEquals("SECURE_STORAGE", send("steadylink/credentials", "write", new String(big)).code);
    }

    @Test public void referralSignsOnlyMessagesBoundToThisPhoneAndKey() throws Exception {
        String androidId = "0123456789abcdef";
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Map<?, ?> identity = (Map<?, ?>) send("mewbox/referrals", "identity", null).value;
        String phone = sha256Hex(("MewBox/referral-phone/v1\u0000" + androidId).getBytes(StandardCharsets.UTF_8));
        assertEquals(phone, identity.get("phoneHash"));
        byte[] encodedKey = Base64.decode((String) identity.get("publicKey"), Base64.NO_WRAP);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));

        JSONObject message = new JSONObject().put("context", "MewBox/referral/v1").put("phone", phone)
                .put("key", sha256Hex(encodedKey)).put("nonce", "0123456789abcdef0123456789abcdef").put("action", "enroll");
        String signed = (String) send("mewbox/referrals", "sign", Collections.singletonMap("message", message.toString())).value;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(message.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(signed, Base64.NO_WRAP)));

        for (String[] change : new String[][]{{"phone", sha256Hex(new byte[1])}, {"nonce", "xyz"}, {"action", "withdraw"}}) {
            String refused = new JSONObject(message.toString()).put(change[0], change[1]).toString();
            assertEquals(change[0], "REFERRAL_DEVICE",
                    send("mewbox/referrals", "sign", Collections.singletonMap("message", refused)).code);
        }
    }

    private Answer pick(Answer answer, InputStream content) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(23090, started.requestCode);
        Uri uri = Uri.parse("content://media/picked/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, content);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return answer.await();
    }

    @Test public void avatarPickReturnsTheImageBytes() {
        Answer first = new Answer();
        activity.getMessenger().send("wristbox/avatar_picker", "pick", null, first);
        assertEquals("BUSY", send("wristbox/avatar_picker", "pick", null).code);
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertArrayEquals(image, (byte[]) pick(first, new ByteArrayInputStream(image)).value);

        InputStream huge = new InputStream() {
            long left = 20L * 1024 * 1024 + 1;

            @Override public int read() {
                return left-- > 0 ? 7 : -1;
            }

            @Override public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                int count = (int) Math.min(length, left);
                left -= count;
                return count;
            }
        };
        Answer second = new Answer();
        activity.getMessenger().send("wristbox/avatar_picker", "pick", null, second);
        assertEquals("IMAGE", pick(second, huge).code);
    }

    @Test public void storeSessionRefusesAndStaysClosed() {
        assertEquals("store_integrity", send("wristbox/store_session", "begin", null).code);
        assertTrue(activity.storeSession.closed);
        assertEquals("store_integrity", send("wristbox/store_session", "begin", null).code);
    }
}
