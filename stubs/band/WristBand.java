// Stand-in for the wristband: the device at the other end of the Bluetooth serial link, answering from its key and device data.
package band;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Speaks the band's side over the socket's pipes on its own thread, which ends when the phone closes the link or goes quiet. */
public final class WristBand implements Runnable {
    /** An installed app; its fingerprint is the MD5 of its package bytes. */
    public static final class App {
        final String pkg, name;
        final long version;
        final boolean removable;
        final byte[] content;

        App(String pkg, String name, long version, boolean removable, byte[] content) {
            this.pkg = pkg;
            this.name = name;
            this.version = version;
            this.removable = removable;
            this.content = content;
        }
    }

    static final int WINDOW = 8, ACK_TIMEOUT_MS = 3000, SLICE = 2000, IDLE_MS = 30000;

    /** Every package received intact, by its identifier. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<App> apps = new CopyOnWriteArrayList<>();
    final BluetoothSocket socket;
    final InputStream in;
    final OutputStream out;
    final byte[] key;
    final String serial, firmware, model;
    final int battery;
    final long total;
    long used;
    byte[] hostNonce, bandNonce, txKey, rxKey;
    int rxSeq, txSeq;
    // The install session: set by prepare, bound by the binding, filled by the data frames.
    String sessionName;
    boolean sessionFace;
    long sessionLength, sessionVersion;
    byte[] sessionMd5;
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    public WristBand(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone, byte[] key,
                     String serial, String firmware, String model, int battery, long total, long used) {
        this.socket = socket;
        this.in = fromPhone;
        this.out = toPhone;
        this.key = key;
        this.serial = serial;
        this.firmware = firmware;
        this.model = model;
        this.battery = battery;
        this.total = total;
        this.used = used;
    }

    public void addApp(String pkg, String name, long version, boolean removable, byte[] content) {
        apps.add(new App(pkg, name, version, removable, content));
    }

    public WristBand start() {
        Thread thread = new Thread(this, "wristband");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override public void run() {
        try {
            // The band answers the phone's version request with its firmware version.
            byte[] version = firmware.getBytes(StandardCharsets.UTF_8);
            for (long end = System.currentTimeMillis() + IDLE_MS; !socket.isConnected(); Thread.sleep(1)) {
                if (System.currentTimeMillis() > end) return;
            }
            byte[] request = read(7);
            if ((request[0] & 0xFF) != 0xBA || (request[1] & 0xFF) != 0xDC || (request[2] & 0xFF) != 0xFE) throw new IOException("version request");
            if ((read(((request[5] & 0xFF) | (request[6] & 0xFF) << 8) + 1)[0] & 0xFF) != 0xEF) throw new IOException("version request end");
            write(cat(new byte[] {(byte) 0xBA, (byte) 0xDC, (byte) 0xFE, 0, 1, (byte) version.length, (byte) (version.length >> 8)},
                    version, new byte[] {(byte) 0xEF}));
            while (true) {
                byte[] head = read(8);
                if ((head[0] & 0xFF) != 0xA5 || (head[1] & 0xFF) != 0xA5) throw new IOException("frame start");
                byte[] payload = read((head[4] & 0xFF) | (head[5] & 0xFF) << 8);
                if (crc16(payload) != ((head[6] & 0xFF) | (head[7] & 0xFF) << 8)) throw new IOException("frame checksum");
                onFrame(head[2] & 15, head[3] & 0xFF, payload);
            }
        } catch (Exception ended) {
            // the link is closed or broken: the band stops
        }
    }

    /** Waits for count bytes from the phone; ends when the socket closes or the phone stays silent. */
    byte[] read(int count) throws IOException, InterruptedException {
        byte[] data = new byte[count];
        long deadline = System.currentTimeMillis() + IDLE_MS;
        for (int done = 0; done < count; ) {
            int available = in.available();
            if (available > 0) {
                done += in.read(data, done, Math.min(count - done, available));
                deadline = System.currentTimeMillis() + IDLE_MS;
            } else if (!socket.isConnected() || System.currentTimeMillis() > deadline) {
                throw new EOFException();
            } else {
                // An empty pipe wakes a phone write that waits for room, as a blocking read would.
                synchronized (in) {
                    in.notifyAll();
                }
                Thread.sleep(1);
            }
        }
        return data;
    }

    void onFrame(int type, int seq, byte[] payload) throws IOException, GeneralSecurityException {
        if (type == 2 && payload.length == 0) {
            // Handshake: capability 3 is the send window, 4 the acknowledgement timeout in ms.
            writeFrame(2, seq, new byte[] {2, 3, 2, 0, WINDOW, 0, 4, 2, 0, (byte) ACK_TIMEOUT_MS, (byte) (ACK_TIMEOUT_MS >> 8)});
            return;
        }
        if (type != 3) return;
        // Sequenced frames are acknowledged; a repeat of the last one is acknowledged again and dropped.
        if (seq != rxSeq) {
            if (seq == ((rxSeq - 1) & 0xFF)) writeFrame(1, seq, new byte[0]);
            return;
        }
        writeFrame(1, seq, new byte[0]);
        rxSeq = (rxSeq + 1) & 0xFF;
        byte[] body = Arrays.copyOfRange(payload, 2, payload.length);
        if (payload[0] == 1 && payload[1] == 1) onControl(decode(body));
        else if (payload[0] == 1 && payload[1] == 2 && rxKey != null) onRequest(decode(ctr(rxKey, body)));
        else if (payload[0] == 2 && payload[1] == 1) onData(body);
    }

    /** The two authentication steps: the band proves the key with its nonce, then checks the phone's proof. */
    void onControl(Map<Integer, Object> message) throws IOException, GeneralSecurityException {
        int service = (int) number(message, 2);
        Map<Integer, Object> command = decode(bytes(message, 3));
        if (service == 26 && command.containsKey(30)) {
            hostNonce = bytes(decode(bytes(command, 30)), 1);
            bandNonce = new byte[16];
            new SecureRandom().nextBytes(bandNonce);
            byte[] prk = hmac(cat(hostNonce, bandNonce), key);
            byte[] session = hmac(prk, "miwear-auth".getBytes(StandardCharsets.US_ASCII), new byte[] {1});
            txKey = Arrays.copyOfRange(session, 0, 16);
            rxKey = Arrays.copyOfRange(session, 16, 32);
            sendControl(false, 26, 31, cat(field(1, bandNonce), field(2, hmac(txKey, bandNonce, hostNonce))));
        } else if (service == 27 && command.containsKey(32) && txKey != null) {
            byte[] proof = bytes(decode(bytes(command, 32)), 1);
            boolean accepted = MessageDigest.isEqual(proof, hmac(rxKey, hostNonce, bandNonce));
            sendControl(true, 27, 33, field(1, accepted ? 1 : 0));
            if (!accepted) rxKey = null;
        }
    }

    void sendControl(boolean encrypted, int service, int command, byte[] data) throws IOException, GeneralSecurityException {
        byte[] message = cat(field(1, 1), field(2, service), field(3, field(command, data)));
        writeFrame(3, txSeq++ & 0xFF, cat(new byte[] {1, (byte) (encrypted ? 2 : 1)}, encrypted ? ctr(txKey, message) : message));
    }

    /** Requests are operation (field 1), sub (field 2) and a body under field operation + 2; the reply mirrors them. */
    void onRequest(Map<Integer, Object> request) throws IOException, GeneralSecurityException {
        int operation = (int) number(request, 1), sub = (int) number(request, 2);
        Map<Integer, Object> body = decode(bytes(request, operation + 2));
        byte[] reply = null;
        if (operation == 2 && sub == 2) {
            reply = field(3, cat(field(1, utf8(serial)), field(2, utf8(firmware)), field(4, utf8(model))));
        } else if (operation == 2 && sub == 62) {
            reply = field(44, cat(field(1, used), field(2, total)));
        } else if (operation == 2 && sub == 1) {
            reply = field(2, field(1, field(1, battery)));
        } else if (operation == 20 && sub == 0) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (App app : apps) {
                list.write(field(1, cat(field(1, utf8(app.pkg)), field(2, md5(app.content)), field(3, app.version),
                        field(4, app.removable ? 1 : 0), field(5, utf8(app.name)))));
            }
            reply = field(1, list.toByteArray());
        } else if (operation == 20 && sub == 3) {
            Map<Integer, Object> target = decode(bytes(body, 5));
            for (App app : apps) {
                if (app.removable && app.pkg.equals(text(target, 1)) && Arrays.equals(md5(app.content), bytes(target, 2))) {
                    apps.remove(app);
                    used -= app.content.length;
                    reply = field(1, 0);
                    break;
                }
            }
        } else if (operation == 20 && sub == 1) {
            Map<Integer, Object> prepare = decode(bytes(body, 2));
            long status = prepare(false, text(prepare, 1), number(prepare, 3), number(prepare, 2));
            reply = field(3, cat(field(1, status), field(2, SLICE)));
        } else if (operation == 4 && sub == 4) {
            Map<Integer, Object> prepare = decode(bytes(body, 6));
            long status = prepare(true, text(prepare, 1), number(prepare, 2), number(prepare, 3));
            reply = field(9, cat(field(1, utf8(text(prepare, 1))), field(2, status), field(4, SLICE)));
        } else if (operation == 22 && sub == 0) {
            Map<Integer, Object> binding = decode(bytes(body, 1));
            byte[] md5 = bytes(binding, 2);
            // The session binds when it was prepared for this length and type (64 an app, 16 a watch face).
            boolean matches = sessionName != null && md5.length == 16 && number(binding, 3) == sessionLength
                    && number(binding, 1) == (sessionFace ? 16 : 64);
            sessionMd5 = matches ? md5 : null;
            stream.reset();
            reply = field(2, cat(field(1, md5), field(2, matches ? 0 : 6), field(3, 0), field(4, 0), field(5, SLICE)));
        }
        send(operation, sub, reply);
    }

    /** Status 3 when the package does not fit in the free storage, else 0 and the session opens. */
    long prepare(boolean face, String name, long length, long version) {
        if (length > total - used) return 3;
        sessionName = name;
        sessionFace = face;
        sessionLength = length;
        sessionVersion = version;
        sessionMd5 = null;
        return 0;
    }

    /** Data frames: frame count and 1-based index (16-bit each), then stream bytes; the last frame completes the stream. */
    void onData(byte[] frame) throws IOException, GeneralSecurityException {
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int count = header.getShort() & 0xFFFF, index = header.getShort() & 0xFFFF;
        if (index == 1) stream.reset();
        stream.write(frame, 4, frame.length - 4);
        if (index != count || sessionName == null) return;
        // Stream: zero byte, file type, MD5, little-endian remaining length, the data, then the CRC32 of all before it.
        byte[] all = stream.toByteArray();
        ByteBuffer view = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        boolean intact = sessionMd5 != null && all.length >= 26 && all[0] == 0 && all[1] == (sessionFace ? 16 : 64)
                && Arrays.equals(Arrays.copyOfRange(all, 2, 18), sessionMd5) && view.getInt(18) == sessionLength
                && all.length == 26 + sessionLength;
        byte[] data = intact ? Arrays.copyOfRange(all, 22, all.length - 4) : new byte[0];
        if (intact) {
            CRC32 crc = new CRC32();
            crc.update(all, 0, all.length - 4);
            intact = (int) crc.getValue() == view.getInt(all.length - 4) && Arrays.equals(md5(data), sessionMd5);
        }
        String name = sessionName;
        if (intact) {
            files.put(name, data);
            used += data.length;
            if (!sessionFace) {
                apps.removeIf(app -> app.pkg.equals(name));
                addApp(name, name, sessionVersion, true, data);
            }
        }
        // The final result: 20/2 names the app with code 0 for success; 4/5 names the watch face with 2 for success.
        if (sessionFace) send(4, 5, field(7, cat(field(1, utf8(name)), field(2, intact ? 2 : 1))));
        else send(20, 2, field(4, cat(field(1, intact ? 0 : 1), field(2, utf8(name)))));
        sessionName = null;
        stream.reset();
    }

    /** An encrypted message to the phone; without a reply body it carries field 100, a refusal. */
    void send(int operation, int sub, byte[] reply) throws IOException, GeneralSecurityException {
        byte[] message = cat(field(1, operation), field(2, sub), reply == null ? field(100, 1) : field(operation + 2, reply));
        writeFrame(3, txSeq++ & 0xFF, cat(new byte[] {1, 2}, ctr(txKey, message)));
    }

    void writeFrame(int type, int seq, byte[] payload) throws IOException {
        int crc = crc16(payload);
        write(cat(new byte[] {(byte) 0xA5, (byte) 0xA5, (byte) type, (byte) seq, (byte) payload.length,
                (byte) (payload.length >> 8), (byte) crc, (byte) (crc >> 8)}, payload));
    }

    void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte item : data) {
            crc ^= item & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    static byte[] ctr(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    static byte[] hmac(byte[] key, byte[]... values) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] value : values) mac.update(value);
        return mac.doFinal();
    }

    static byte[] md5(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    // Protobuf wire format: a varint field is tag (n << 3) and value, a bytes field tag (n << 3 | 2), length and bytes.
    static byte[] field(int number, long value) {
        return cat(varint((long) number << 3), varint(value));
    }

    static byte[] field(int number, byte[] value) {
        return cat(varint((long) number << 3 | 2), varint(value.length), value);
    }

    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; (value & ~0x7FL) != 0; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
        out.write((int) value);
        return out.toByteArray();
    }

    /** The first value of each field: Long for a varint, byte[] for a bytes field. */
    static Map<Integer, Object> decode(byte[] data) throws IOException {
        Map<Integer, Object> fields = new HashMap<>();
        int[] at = {0};
        while (at[0] < data.length) {
            long tag = readVarint(data, at);
            Object value;
            if ((tag & 7) == 0) {
                value = readVarint(data, at);
            } else if ((tag & 7) == 2) {
                int length = (int) readVarint(data, at);
                if (length < 0 || length > data.length - at[0]) throw new IOException("field length");
                value = Arrays.copyOfRange(data, at[0], at[0] + length);
                at[0] += length;
            } else {
                throw new IOException("wire type");
            }
            fields.putIfAbsent((int) (tag >>> 3), value);
        }
        return fields;
    }

    static long readVarint(byte[] data, int[] at) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (at[0] >= data.length) throw new IOException("varint");
            int current = data[at[0]++] & 0xFF;
            value |= (long) (current & 0x7F) << shift;
            if ((current & 0x80) == 0) return value;
        }
        throw new IOException("varint");
    }

    static long number(Map<Integer, Object> fields, int number) {
        Object value = fields.get(number);
        return value instanceof Long ? (Long) value : 0;
    }

    static byte[] bytes(Map<Integer, Object> fields, int number) {
        Object value = fields.get(number);
        return value instanceof byte[] ? (byte[]) value : new byte[0];
    }

    static String text(Map<Integer, Object> fields, int number) {
        return new String(bytes(fields, number), StandardCharsets.UTF_8);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
