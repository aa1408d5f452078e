/*
 * Stores one JSON credential string on disk, encrypted with AES-GCM under an Android Keystore key
 * and kept in an AtomicFile in no-backup storage. loadCredentials reads a JSON envelope with
 * version, iv and data fields and decrypts it. If neither the file nor its backup exists, it
 * imports legacy per-device key files through RustCore instead, builds a paired_devices list,
 * saves it encrypted and returns it. saveCredentials creates the key when it is missing, while
 * loading requires the key to exist already.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import app.core.RustCore;

import channels.MethodChannel;

import com.lantelio.linklab.MainActivity;

import format.HexFormatter;

import messaging.BinaryMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialStore {
    public final Context context;
    public final AtomicFile file;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The key lives in the device keystore under this alias, so renaming it leaves any existing
     * file undecryptable: loading would hit the missing-key error.
     */
    public final String keyAlias = "steadylink.credentials.v1";

    public CredentialStore(MainActivity activity, BinaryMessenger messenger) {
        context = activity;
        // Files in getNoBackupFilesDir are excluded from automatic backup.
        file = new AtomicFile(new File(activity.getNoBackupFilesDir(), "steadylink-credentials.bin"));
        new MethodChannel(messenger, "steadylink/credentials", 1)
                .setMethodCallHandler(new MethodCallDispatcher(5, this));
    }

    public String loadCredentials() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // AtomicFile can leave a ".bak" copy after an interrupted write, and readFully recovers
        // from it, so migration runs only when neither copy exists.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return migrateLegacyKeys();
        }
        byte[] content = file.readFully();
        // Rejects files over 6 MiB before parsing, with an IllegalArgumentException.
        if (content.length > 6 * 1024 * 1024) throw new IllegalArgumentException("Failed requirement.");
        JSONObject envelope = new JSONObject(new String(content, StandardCharsets.UTF_8));
        // Only version-1 envelopes are accepted; any other version fails instead of being
        // decrypted with assumptions.
        if (envelope.getInt("version") != 1) throw new IllegalArgumentException("Failed requirement.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Passing create=false makes a missing key throw IllegalStateException rather than
        // generating a fresh key that could never decrypt the stored data. GCM checks its 128-bit
        // tag in doFinal, so altered data or a wrong key throws instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false),
                new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    // Imports up to 60 legacy per-device key files and stores them encrypted.
    private String migrateLegacyKeys() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // listFiles gives null when the directory is missing or unreadable; the method then
        // returns null and writes nothing.
        File[] keyFiles = new File(context.getNoBackupFilesDir(), "device-keys").listFiles();
        if (keyFiles == null) return null;
        RustCore core = new RustCore(context);
        JSONArray devices = new JSONArray();
        int fileCount = 0;
        for (File keyFile : keyFiles) {
            // The counter rises for every listed file, skipped ones included, so at most 60 files
            // are examined. listFiles order is unspecified, so which 60 are examined is not fixed.
            if (fileCount++ == 60) break;
            String suffix = keyFile.getName().endsWith(".key")
                    ? keyFile.getName().substring(0, keyFile.getName().length() - 4)
                    : keyFile.getName();
            // A file is accepted only if its name is 12 hex digits plus ".key" and it is exactly
            // 44 bytes long, e.g. "a1b2c3d4e5f6.key".
            if (!keyFile.getName().endsWith(".key")
                    || !Pattern.compile("[A-Fa-f0-9]{12}").matcher(suffix).matches()
                    || keyFile.length() != 44) continue;
            StringBuilder pairs = new StringBuilder();
            // Splits the stem into colon-separated pairs: "a1b2c3d4e5f6" becomes
            // "a1:b2:c3:d4:e5:f6", then "A1:B2:C3:D4:E5:F6" after upper-casing.
            for (int i = 0; i < suffix.length(); i += 2) {
                pairs.append(i == 0 ? "" : ":").append(suffix, i, i + 2);
            }
            String address = pairs.toString().toUpperCase(Locale.ROOT);
            byte[] key = null;
            try {
                // Any exception from readLegacyKey is swallowed and treated like a null key, so
                // that device is silently skipped.
                key = core.readLegacyKey(address);
            } catch (Exception ignored) {
            }
            if (key == null) continue;
            try {
                // The name is a fixed label plus the last five address characters, e.g. "E5:F6".
                // Each entry is added as a JSON string via toString, not as a nested object.
                // authkey is the key bytes joined with no separator through HexFormatter.
                devices.put(new JSONObject()
                        .put("name", "已导入手环 " + address.substring(address.length() - Math.min(5, address.length())))
                        .put("addr", address)
                        .put("connectType", "spp")
                        .put("authkey", kotlin.collections.ArraysKt.joinToString(key, "", "", "", -1, "...", new HexFormatter(2)))
                        .toString());
            } finally {
                // Sits in finally so the raw key array reaches WearChannel.wipe even if building
                // the JSON throws.
                WearChannel.wipe(key);
            }
        }
        // With no usable files nothing is saved, so the next load tries migration again.
        if (devices.length() == 0) return null;
        String json = new JSONObject().put("paired_devices", devices).toString();
        // Once saved, the file exists, so later loads decrypt it rather than migrating again.
        saveCredentials(json);
        return json;
    }

    public void saveCredentials(String json) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher makes a fresh random IV for each save. It is read back
        // with getIV and stored in the envelope, because decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        String envelope = new JSONObject()
                .put("version", 1)
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .toString();
        // finishWrite commits the new contents in one step, and failWrite drops the partial write,
        // leaving the previous file in place before the exception is rethrown.
        FileOutputStream output = file.startWrite();
        try {
            output.write(envelope.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    public SecretKey getOrCreateKey(boolean create) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider takes a null load parameter; keys never leave it and are
        // only looked up by alias.
        keyStore.load(null);
        Key existing = keyStore.getKey(keyAlias, null);
        // getKey returns null for an absent alias, so the instanceof test also covers "no key
        // yet".
        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (!create) throw new IllegalStateException("Credential key is missing");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key restricted to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation used for both encryption and decryption.
        generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
