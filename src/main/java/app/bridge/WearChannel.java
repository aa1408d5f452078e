/*
 * Implements a framed, checksummed serial link whose frames carry an A5 A5 header, a type and
 * sequence byte, a little-endian length and a CRC-16. All writes go through writeRaw under one
 * lock, while reads parse and verify one frame at a time. authenticate must run first: it
 * exchanges a version envelope, reads a capability frame into transferLimits, then runs a nonce
 * and HMAC-SHA256 challenge whose derived halves become rxKey and txKey. After that, sendPayload
 * AES-CTR-encrypts data under txKey and waits for an ack that receive completes through
 * pendingAcks, while receive also feeds the SendWindow, acks sequenced frames and decrypts
 * incoming data under rxKey. Message bodies use a protobuf-style varint and length-delimited field
 * encoding built by the static helpers.
 */
package app.bridge;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;
import protocol.TransferLimits;

public final class WearChannel {
    public final DataInputStream input;

    public final java.io.OutputStream output;

    /**
     * Monitor held by writeRaw; every write in this class goes through writeRaw, so frames from
     * different threads never interleave on the output.
     */
    public final Object writeLock = new Object();

    /**
     * Keyed by the 8-bit sequence number written on the wire. sendPayload registers a future
     * before sending, and receive completes it when a type 1 frame with that seq arrives.
     */
    public final ConcurrentHashMap<Integer, CompletableFuture<Void>> pendingAcks =
            new ConcurrentHashMap<>();

    /**
     * While set, receive forwards acks to it and applies type 0 frames to its in-flight queue, and
     * sendPayload refuses to start. Callers copy it into a local so each check and its use see the
     * same instance.
     */
    public volatile SendWindow sendWindow;

    /**
     * Default values, replaced by the values parsed from the capability frame in authenticate.
     */
    public TransferLimits transferLimits = new TransferLimits(1, 10000, 2);

    /**
     * Last 16 bytes of the derived session bytes; sendPayload uses it as both AES key and CTR IV.
     * Null until authenticate succeeds, which sendPayload checks.
     */
    public byte[] txKey;

    /**
     * First 16 bytes of the derived session bytes; receive rejects encrypted data frames while it
     * is null.
     */
    public byte[] rxKey;

    /**
     * Incremented once per sequenced frame sent; only the low 8 bits are written, so 255 is
     * followed by 0.
     */
    public int txSeq;

    /**
     * Next expected incoming sequence number, kept in 0..255 by handleSeqFrame.
     */
    public int rxSeq;

    public volatile boolean closed;

    public WearChannel(InputStream input, java.io.OutputStream output) {
        this.input = new DataInputStream(input);
        this.output = output;
    }

    /**
     * Scans the message for the first length-delimited entry (wire type 2) of the field and
     * returns a copy of its bytes, skipping other entries by their wire type. For field 1 the
     * matched key is (1 << 3) | 2 = 10. Returns the shared EMPTY array when the field is absent.
     */
    public static byte[] readBytesField(int field, byte[] data) throws IOException {
        WireReader reader = new WireReader(data);
        while (reader.pos < data.length) {
            long key = reader.readVarint();
            if (key == ((field << 3) | 2)) {
                int length = reader.readLength();
                return Arrays.copyOfRange(data, reader.pos, reader.pos + length);
            }
            reader.skipField((int) key & 7);
        }
        return EMPTY;
    }

    /**
     * Encodes key, length and value; field 3 with a 5-byte value gives 0x1A, 0x05, then the five
     * bytes.
     */
    public static byte[] writeBytesField(int field, byte[] value) {
        return concat(
                encodeVarint((field << 3) | 2),
                encodeVarint(value.length),
                value);
    }

    // AES-CCM with a 12-byte nonce and a 4-byte tag appended to the ciphertext.
    public static byte[] ccmEncrypt(byte[] keyBytes, byte[] nonce, byte[] plaintext)
            throws GeneralSecurityException {
        // The length is stored in two bytes of the first block, and the 0x1000 limit keeps it well
        // inside that range.
        if (keyBytes.length != 16 || nonce.length != 12 || plaintext.length > 0x1000) {
            throw new GeneralSecurityException("Unsupported CCM parameters");
        }
        // CCM is assembled from single-block ECB encryptions: the same cipher drives both the
        // CBC-MAC chain and the CTR keystream.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

        // Block layout: byte 0 holds flags, bytes 1..12 the nonce, bytes 13..15 a length or
        // counter; byte 13 stays zero throughout.
        byte[] block = new byte[16];
        System.arraycopy(nonce, 0, block, 1, nonce.length);

        // B0 carries the flags, the nonce and the message length; its encryption is the first MAC
        // state.
        block[0] = 0x0A;
        block[14] = (byte) (plaintext.length >>> 8);
        block[15] = (byte) plaintext.length;
        byte[] tag = cipher.doFinal(block);

        // Counter block A0 (counter 0) yields the mask later XORed onto the tag; data blocks use
        // counters from 1.
        block[0] = 0x02;
        block[14] = 0;
        block[15] = 0;
        byte[] tagMask = cipher.doFinal(block);

        // Ceiling division: 20 bytes give 2 blocks, the second covering 4 bytes; an empty
        // plaintext gives 0 blocks and a tag from B0 alone.
        int blocks = (plaintext.length + 15) / 16;
        byte[] ciphertext = new byte[plaintext.length + 4];
        for (int block1 = 0; block1 < blocks; block1++) {
            block[14] = (byte) ((block1 + 1) >>> 8);
            block[15] = (byte) (block1 + 1);
            byte[] keyStream = cipher.doFinal(block);
            int offset = block1 * 16;
            int length = Math.min(16, plaintext.length - offset);
            // Each byte is folded into the MAC state and XORed with the keystream; on a short last
            // block the remaining state bytes stay unchanged, which equals XOR with zero padding.
            for (int i = 0; i < length; i++) {
                tag[i] ^= plaintext[offset + i];
                ciphertext[offset + i] = (byte) (plaintext[offset + i] ^ keyStream[i]);
            }
            // Encrypting the updated state advances the CBC-MAC chain; the previous state and
            // keystream are wiped once replaced.
            byte[] encrypted = cipher.doFinal(tag);
            wipe(keyStream, tag);
            tag = encrypted;
        }
        // Only the first 4 MAC bytes, masked with the A0 output, are appended, so output length is
        // plaintext length plus 4.
        for (int i = 0; i < 4; i++) {
            ciphertext[plaintext.length + i] = (byte) (tag[i] ^ tagMask[i]);
        }
        wipe(tag, tagMask, block);
        return ciphertext;
    }

    // Acknowledges sequenced data frames; returns true for a frame that should be processed.
    public boolean handleSeqFrame(Frame frame) throws IOException {
        // Only type 3 frames are sequenced; flagged ones are processed without an ack or sequence
        // check.
        if (frame.type == 3) {
            if (frame.flag) {
                return true;
            }
            // In-order frame: acked with an empty type 1 frame echoing the seq, then the 8-bit
            // counter advances, e.g. 255 wraps to 0.
            if (frame.seq == rxSeq) {
                writeFrame(EMPTY, 1, frame.seq);
                rxSeq = (rxSeq + 1) & 0xFF;
                return true;
            }
            // A repeat of the previous frame, e.g. seq 4 while expecting 5, is acked again so the
            // sender gets an ack, but not processed twice; any other seq is dropped without reply.
            if (frame.seq == ((rxSeq - 1) & 0xFF)) {
                writeFrame(EMPTY, 1, frame.seq);
            }
        }
        return false;
    }

    /**
     * Table-driven reflected CRC-16 with initial value 0 and no final XOR; the result fits 16 bits
     * and empty input gives 0.
     */
    public static int crc16(byte[] data) {
        int value = 0;
        for (byte item : data) {
            value = (CRC_TABLE[(value ^ item) & 0xFF] ^ (value >>> 8));
        }
        return value;
    }

    // Frame layout: A5 A5, type, seq, little-endian payload length, little-endian CRC-16, payload.
    public static byte[] buildFrame(byte[] payload, int type, int seq) throws IOException {
        // The length field has two bytes, so longer payloads cannot be framed.
        if (payload.length > 0xFFFF) {
            throw new IOException("\u8bbe\u5907\u901a\u4fe1\u5206\u7247\u8fc7\u5927");
        }
        // An 8-byte header precedes the payload; a 3-byte payload gives an 11-byte frame with
        // bytes 4 and 5 equal to 03 00.
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0xA5;
        // Type and seq are cut to one byte; readFrame splits this control byte into a low-nibble
        // type and a bit-4 flag.
        frame[2] = (byte) type;
        frame[3] = (byte) seq;
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >>> 8);
        int checksum = crc16(payload);
        frame[6] = (byte) checksum;
        frame[7] = (byte) (checksum >>> 8);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    /**
     * Joins the arrays in argument order into a new array; a null element throws.
     */
    public static byte[] concat(byte[]... arrays) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        for (byte[] array : arrays) {
            output.write(array, 0, array.length);
        }
        return output.toByteArray();
    }

    /**
     * Computes the MAC over the concatenation of all values, so splitting the input across
     * arguments gives the same result as passing it joined.
     */
    public static byte[] hmacSha256(byte[] key, byte[]... values)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] value : values) {
            mac.update(value);
        }
        return mac.doFinal();
    }

    /**
     * Finds the first varint entry (wire type 0) of the field, whose key is field << 3, e.g. 8 for
     * field 1. Returns -1 when absent, so callers comparing against an expected value treat
     * absence as a mismatch.
     */
    public static long readVarintField(int field, byte[] data) throws IOException {
        WireReader reader = new WireReader(data);
        while (reader.pos < data.length) {
            long key = reader.readVarint();
            if (key == (field << 3)) {
                return reader.readVarint();
            }
            reader.skipField((int) key & 7);
        }
        return -1L;
    }

    public static byte[] encodeVarintField(int field, int value) {
        return concat(encodeVarint(field << 3), encodeVarint(value));
    }

    /**
     * Little-endian base-128 varint: 300 becomes AC 02, and values up to 127 take one byte.
     */
    public static byte[] encodeVarint(int value) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        int current = value;
        while (current > 0x7F) {
            output.write((current & 0x7F) | 0x80);
            current >>>= 7;
        }
        output.write(current);
        return output.toByteArray();
    }

    /**
     * Null entries are skipped so finally blocks can pass arrays that were never assigned.
     */
    public static void wipe(byte[]... values) {
        for (byte[] value : values) {
            if (value != null) {
                Arrays.fill(value, (byte) 0);
            }
        }
    }

    public static final byte[] EMPTY = new byte[0];

    /**
     * Filled by the static block at the end of the class, which runs after this allocation because
     * static initializers run in textual order.
     */
    public static final int[] CRC_TABLE = new int[256];

    /**
     * Reads input directly throughout, so no other reader may consume the stream while it runs. On
     * success rxKey and txKey hold copies of the derived keys; any mismatch or malformed reply
     * throws.
     */
    public void authenticate(byte[] deviceKey, MethodCallDispatcher dispatcher)
            throws IOException, GeneralSecurityException {
        if (deviceKey.length != 16) {
            throw new IllegalArgumentException("Device key length");
        }
        // The dispatcher's target must be a BandConnection or the cast throws; its phase is posted
        // before each step.
        BandConnection band = (BandConnection) dispatcher.target;
        band.phase = "authenticating";
        band.postStatus();
        // The version request: the reply's envelope with an empty payload.
        writeRaw(new byte[] {(byte) 0xBA, (byte) 0xDC, (byte) 0xFE, 0, 0, 0, 0, (byte) 0xEF});
        // Reply envelope: BA DC FE, a flags byte, one ignored byte, a little-endian length, the
        // payload and a closing EF.
        if (input.readUnsignedByte() != 0xBA || input.readUnsignedByte() != 0xDC
                || input.readUnsignedByte() != 0xFE) {
            throw new InvalidProtocolBufferException("");
        }
        int flags = input.readUnsignedByte();
        input.readUnsignedByte();
        int length = input.readUnsignedByte() | (input.readUnsignedByte() << 8);
        // The low four flag bits must be zero and the payload must be 3 to 256 bytes long.
        if ((flags & 15) != 0 || length < 3 || length > 256) {
            throw new InvalidProtocolBufferException("\u4e32\u53e3\u7248\u672c\u54cd\u5e94\u683c\u5f0f\u4e0d\u53d7\u652f\u6301\u3002");
        }
        byte[] payloadData = new byte[length];
        input.readFully(payloadData);
        if (input.readUnsignedByte() != 0xEF) {
            throw new InvalidProtocolBufferException("\u4e32\u53e3\u7248\u672c\u54cd\u5e94\u4e0d\u5b8c\u6574\u3002");
        }

        band.phase = "authenticating";
        band.postStatus();
        // An empty type 2 frame with seq 0 opens the link; up to 12 frames are then read looking
        // for a type 2 reply whose first byte is 2, and other frames are discarded.
        writeFrame(new byte[0], 2, 0);
        for (int handshakeReads = 0; handshakeReads < 12; handshakeReads++) {
            Frame frame = readFrame();
            if (frame.type == 2) {
                byte[] payload = (byte[]) frame.payload;
                if (payload.length > 0 && payload[0] == 2) {
                    TransferLimits capabilities;
                    if (payload.length == 0 || payload[0] != 2) {
                        capabilities = new TransferLimits(1, 10000, 2);
                    } else {
                        // Capability entries: id, little-endian value length, value.
                        boolean seenAccounts = false;
                        boolean seenRounds = false;
                        int accounts = 1;
                        int rounds = 10000;
                        int offset = 1;
                        while (offset < payload.length) {
                            // Any malformed entry resets both limits to their defaults and stops
                            // parsing, for example fewer than 3 bytes left for an entry header.
                            if (payload.length - offset < 3) {
                                accounts = 1;
                                rounds = 10000;
                                break;
                            }
                            int parameter = payload[offset] & 255;
                            int valueLength = (payload[offset + 1] & 255)
                                    | ((payload[offset + 2] & 255) << 8);
                            int value = offset + 3;
                            if (valueLength > payload.length - value) {
                                accounts = 1;
                                rounds = 10000;
                                break;
                            }
                            // Only ids 3 and 4 are read, each as a two-byte little-endian value; a
                            // different length or a repeated id counts as malformed, and other ids
                            // are skipped by their length.
                            if (parameter == 3 || parameter == 4) {
                                if (valueLength != 2 || (parameter == 3 && seenAccounts)
                                        || (parameter == 4 && seenRounds)) {
                                    accounts = 1;
                                    rounds = 10000;
                                    break;
                                }
                                int decoded = (payload[value] & 255)
                                        | ((payload[value + 1] & 255) << 8);
                                if (parameter == 3) {
                                    // Values 1..255 are capped at 32 and anything else becomes 1:
                                    // 50 gives 32, 0 or 300 gives 1.
                                    accounts = decoded >= 1 && decoded <= 255
                                            ? Math.min(32, decoded) : 1;
                                    seenAccounts = true;
                                } else {
                                    if (decoded > 0) {
                                        // Clamped into 1000..10000: 500 gives 1000, 20000 gives
                                        // 10000, while 0 keeps the default 10000.
                                        rounds = Math.max(1000, Math.min(10000, decoded));
                                    }
                                    seenRounds = true;
                                }
                            }
                            offset = value + valueLength;
                        }
                        capabilities = new TransferLimits(accounts, rounds, 2);
                    }
                    transferLimits = capabilities;

                    band.phase = "authenticating";
                    band.postStatus();
                    // A fresh 16-byte host nonce goes out as field 1 on service 26, command 30.
                    // awaitResponse gets a null key, so the command 31 reply must arrive
                    // unencrypted.
                    byte[] hostNonce = new byte[16];
                    new SecureRandom().nextBytes(hostNonce);
                    byte[] request = concat(
                            writeBytesField(1, hostNonce));
                    sendControl(request, 26, 30);
                    byte[] challenge = awaitResponse(null, 26, 31);

                    byte[] peerNonce = readBytesField(1, challenge);
                    byte[] peerProof = readBytesField(2, challenge);
                    // The device must send a 16-byte nonce and a 32-byte proof, the size of an
                    // HMAC-SHA256 output.
                    if (peerNonce.length != 16 || peerProof.length != 32) {
                        throw new InvalidProtocolBufferException("\u624b\u73af\u8ba4\u8bc1\u54cd\u5e94\u683c\u5f0f\u4e0d\u53d7\u652f\u6301\u3002");
                    }

                    // Derivation in the pattern of HKDF extract and expand: prk is HMAC keyed by
                    // hostNonce||peerNonce over deviceKey, session is HMAC(prk, info||01), and
                    // sessionKey is HMAC(prk, session||info||02).
                    byte[] salt = concat(hostNonce, peerNonce);
                    byte[] prk = hmacSha256(salt, deviceKey);
                    byte[] session = null;
                    byte[] sessionKey = null;
                    byte[] temp = null;
                    byte[] authKey = null;
                    byte[] localProof = null;
                    try {
                        byte[] infoSession = "miwear-auth".getBytes(StandardCharsets.US_ASCII);
                        session = hmacSha256(prk, infoSession, new byte[] {
                                0x01
                        });
                        sessionKey = hmacSha256(prk, session, infoSession, new byte[] {
                                0x02
                        });
                        // The first half of session checks the device's proof and later becomes
                        // rxKey; the second half, authKey, makes the host's proof and later
                        // becomes txKey.
                        temp = Arrays.copyOfRange(session, 0, 16);
                        authKey = Arrays.copyOfRange(session, 16, 32);
                        // The device proves over peerNonce then hostNonce; the host proof below
                        // uses the reverse order. MessageDigest.isEqual compares without stopping
                        // at the first differing byte.
                        byte[] expectedProof = hmacSha256(temp, peerNonce, hostNonce);
                        boolean equal = MessageDigest.isEqual(expectedProof, peerProof);
                        wipe(expectedProof);
                        if (!equal) {
                            throw new InvalidProtocolBufferException("");
                        }

                        band.phase = "authenticating";
                        band.postStatus();
                        localProof = hmacSha256(authKey, hostNonce, peerNonce);
                        // The 12-byte CCM nonce is bytes 4..7 of sessionKey followed by eight zero
                        // bytes.
                        byte[] nonceNoSegmentKey = new byte[12];
                        System.arraycopy(sessionKey, 4, nonceNoSegmentKey, 0, 4);
                        byte[] addtionalData = concat(
                                encodeVarintField(1, 0),
                                writeBytesField(3, "".getBytes(StandardCharsets.UTF_8)),
                                encodeVarintField(4, 0));
                        request = concat(
                                writeBytesField(1, localProof),
                                writeBytesField(2, ccmEncrypt(authKey, nonceNoSegmentKey, addtionalData)));
                        // The confirmation goes out on service 27, command 32; the command 33
                        // reply may be encrypted under temp and must carry varint field 1 equal to
                        // 1.
                        sendControl(request, 27, 32);
                        if (readVarintField(1, awaitResponse(temp, 27, 33)) != 1L) {
                            throw new InvalidProtocolBufferException("\u624b\u73af\u62d2\u7edd\u4e86\u8bbe\u5907\u8ba4\u8bc1\u3002");
                        }

                        // Clones are kept because the finally block wipes temp and authKey on
                        // every exit, including this return.
                        rxKey = temp.clone();
                        txKey = authKey.clone();
                        return;
                    } finally {
                        wipe(salt, prk, session, sessionKey, temp, authKey, localProof,
                                hostNonce, peerNonce, peerProof, challenge);
                    }
                }
            }
        }
        // Reached when 12 frames arrive without a capability reply.
        throw new InvalidProtocolBufferException("");
    }

    /**
     * Loops until a frame yields application data, handling acks and window control frames on the
     * way; a close request or a protocol error ends the call with an exception.
     */
    public byte[] receive() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        frames:
        while (true) {
            Frame frame = readFrame();
            // Type 1 is an ack: it advances the send window and completes any future waiting on
            // the same 8-bit seq.
            if (frame.type == 1) {
                SendWindow window = sendWindow;
                if (window != null) {
                    window.onAck(frame.seq);
                }
                CompletableFuture<Void> completableFuture = pendingAcks.get(frame.seq);
                if (completableFuture != null) {
                    completableFuture.complete(null);
                }
                continue;
            }
            // Type 0 reports a sequence number the peer rejects; it is valid only while a send
            // window is active.
            if (frame.type == 0) {
                SendWindow sendWindow = this.sendWindow;
                if (sendWindow == null) {
                    throw new IOException("\u624b\u73af\u62d2\u6536\u6570\u636e\u5206\u7247");
                }
                int seq = frame.seq;
                // Locks the window's monitor so its queue and flags change atomically for threads
                // woken by notifyAll.
                synchronized (sendWindow) {
                    if (!sendWindow.closed && sendWindow.error == null && !sendWindow.inFlight.isEmpty()) {
                        for (SendPacket packet : (ArrayDeque<SendPacket>) sendWindow.inFlight) {
                            if (packet.seq == seq) {
                                if (packet.acked) {
                                    continue frames;
                                }
                                // batchState remembers the seq last handled, so a repeated report
                                // of the same seq is ignored.
                                if (sendWindow.batchState == seq) {
                                    continue frames;
                                }
                                sendWindow.batchState = seq;
                                // Packets before the rejected one count as delivered, the rest are resent.
                                boolean afterSeq = false;
                                for (SendPacket item : (ArrayDeque<SendPacket>) sendWindow.inFlight) {
                                    if (item.seq == seq) {
                                        afterSeq = true;
                                    }
                                    if (!afterSeq) {
                                        item.acked = true;
                                    } else if (!item.acked) {
                                        item.timedOut = true;
                                    }
                                }
                                sendWindow.notifyAll();
                                continue frames;
                            }
                        }
                        // A seq one past the newest in-flight packet acknowledges that packet,
                        // e.g. newest seq 255 and reported seq 0.
                        if (seq == ((((SendPacket) sendWindow.inFlight.getLast()).seq + 1) & 0xFF)) {
                            sendWindow.onAck(((SendPacket) sendWindow.inFlight.getLast()).seq);
                        }
                    }
                }
                continue;
            }
            if (frame.type == 2) {
                byte[] body = (byte[]) frame.payload;
                // A type 2 frame starting with byte 3 is a close request: an empty type 2 frame
                // with the same seq is echoed, then the read fails.
                if (body.length > 0 && body[0] == 3) {
                    writeFrame(new byte[0], 2, frame.seq);
                    throw new IOException("\u624b\u73af\u7ed3\u675f\u4e86\u8fde\u63a5");
                }
            }
            if (handleSeqFrame(frame)) {
                byte[] body = (byte[]) frame.payload;
                // Byte 0 must be 1 and byte 1 selects plain data (1) or AES-CTR under rxKey (2);
                // any other mode, or mode 2 before authentication, throws.
                if (body.length >= 2 && body[0] == 1) {
                    byte[] payload = Arrays.copyOfRange(body, 2, body.length);
                    if (body[1] == 1) {
                        return payload;
                    }
                    if (body[1] != 2 || rxKey == null) {
                        throw new IOException("");
                    }

                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    // The key bytes also serve as the CTR IV, matching sendPayload, so both sides
                    // must use the same convention.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rxKey, "AES"), new IvParameterSpec(rxKey));

                    byte[] decrypted = cipher.doFinal(payload);
                    wipe(payload);
                    return decrypted;
                }
            }
        }
    }

    /**
     * Blocks until a whole frame is read; bad magic, a length above 0x1000 or a CRC mismatch
     * throws rather than skipping ahead.
     */
    public Frame readFrame() throws IOException {
        if (input.readUnsignedByte() != 0xA5 || input.readUnsignedByte() != 0xA5) {
            throw new InvalidProtocolBufferException("\u6536\u5230\u4e0d\u652f\u6301\u7684\u4e32\u53e3\u534f\u8bae\u5e27\u3002");
        }
        int control = input.readUnsignedByte();
        int seq = input.readUnsignedByte();
        int length = input.readUnsignedByte() | (input.readUnsignedByte() << 8);
        int crc = input.readUnsignedByte() | (input.readUnsignedByte() << 8);
        if (length > 0x1000) {
            throw new InvalidProtocolBufferException("\u8bbe\u5907\u8fd4\u56de\u7684\u6570\u636e\u5e27\u8fc7\u957f\u3002");
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        if (crc16(payload) != crc) {
            throw new InvalidProtocolBufferException("");
        }
        // Low four bits of the control byte are the type and bit 4 is the flag.
        return new Frame(control & 15, seq, (control & 16) != 0, payload);
    }

    /**
     * Reads up to 32 frames for a reply from serviceId carrying commandId, consuming and dropping
     * unrelated frames; a type 0 frame aborts at once.
     */
    public byte[] awaitResponse(byte[] key, int serviceId, int commandId)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        for (int attempt = 0; attempt < 32; attempt++) {
            Frame frame = readFrame();
            if (frame.type == 0) {
                throw new InvalidProtocolBufferException("");
            }
            if (handleSeqFrame(frame)) {
                byte[] body = (byte[]) frame.payload;
                if (body.length >= 3 && body[0] == 1) {
                    byte[] data = Arrays.copyOfRange(body, 2, body.length);
                    try {
                        // Encrypted bodies are decrypted only when a key is given; otherwise only
                        // plain bodies (mode 1) are considered.
                        if (body[1] == 2 && key != null) {
                            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
                            data = cipher.doFinal(data);
                        } else if (body[1] != 1) {
                            continue;
                        }
                        // The reply envelope mirrors sendControl: field 1 equals 1, field 2 is the
                        // service, field 3 nests the result.
                        if (readVarintField(1, data) != 1 || readVarintField(2, data) != serviceId) {
                            continue;
                        }
                        byte[] result = readBytesField(3, data);
                        // A positive status varint in the result is an error; an absent status
                        // reads as -1 and passes.
                        long status = readVarintField(3, result);
                        if (status > 0) {
                            throw new InvalidProtocolBufferException("" + status + "");
                        }
                        // An empty or missing command field means this frame is not the reply, so
                        // reading continues.
                        byte[] response = readBytesField(commandId, result);
                        if (response.length != 0) {
                            return response;
                        }
                    } finally {
                        wipe(data);
                    }
                }
            }
        }
        throw new InvalidProtocolBufferException("\u672a\u6536\u5230\u5339\u914d\u7684\u624b\u73af\u8ba4\u8bc1\u54cd\u5e94\u3002");
    }

    /**
     * Body is 01 01 (data, plain) followed by fields 1 = 1, 2 = service and 3 = {command: data};
     * it is sent as a type 3 frame without waiting for an ack.
     */
    public void sendControl(byte[] data, int service, int command) throws IOException {
        int seq = txSeq++ & 0xFF;
        byte[] messageBody = concat(
                new byte[] {
                        0x01,
                        0x01
                },
                encodeVarintField(1, 1),
                encodeVarintField(2, service),
                writeBytesField(3, writeBytesField(command, data)));
        writeFrame(messageBody, 3, seq);
    }

    /**
     * Sends one encrypted data frame and waits up to 10 seconds per attempt for its ack, resending
     * the same frame up to 3 times, so a silent peer fails after about 30 seconds.
     */
    public void sendPayload(byte[] data) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (closed || sendWindow != null) {
            throw new IOException("\u8bbe\u5907\u8fde\u63a5\u5df2\u7ed3\u675f\u6216\u6b63\u5728\u4f20\u8f93\u5b89\u88c5\u5305");
        }
        if (txKey == null) {
            throw new IOException("\u8bbe\u5907\u8ba4\u8bc1\u5c1a\u672a\u5b8c\u6210");
        }
        // Two header bytes are added before framing, and buildFrame allows at most 65535, so the
        // data may be 65533 bytes.
        if (data.length > 65535 - 2) {
            throw new IOException("\u8bbe\u5907\u901a\u4fe1\u5206\u7247\u8fc7\u5927");
        }
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(txKey, "AES"), new IvParameterSpec(txKey));
            encrypted = cipher.doFinal(data);

            byte[] packetBody = new byte[encrypted.length + 2];
            packetBody[0] = 0x01;
            packetBody[1] = 0x02;
            System.arraycopy(encrypted, 0, packetBody, 2, encrypted.length);
            int seq = txSeq++ & 0xFF;
            byte[] frame = null;
            try {
                frame = buildFrame(packetBody, 3, seq);

                CompletableFuture<Void> future = new CompletableFuture<>();
                // The future is registered before the first write so an ack arriving immediately
                // still finds it.
                pendingAcks.put(seq, future);
                System.nanoTime();
                try {
                    for (int retry = 0; retry < 3; retry++) {
                        try {
                            writeRaw(frame);
                            future.get(10, TimeUnit.SECONDS);
                            break;
                        } catch (TimeoutException e) {
                            if (retry == 2) {
                                throw new IOException("\u7b49\u5f85\u624b\u73af\u786e\u8ba4\u5206\u7247\u8d85\u65f6", e);
                            }
                        }
                    }
                } finally {
                    System.nanoTime();
                    // Removes the entry only if it still maps to this call's future.
                    pendingAcks.remove(seq, future);
                }
            } finally {
                wipe(packetBody, frame);
            }
        } finally {
            if (encrypted != data) {
                wipe(encrypted);
            }
        }
    }

    public void writeRaw(byte[] frame) throws IOException {
        synchronized (writeLock) {
            // Flushing pushes each frame out immediately rather than leaving it buffered.
            output.write(frame);
            output.flush();
        }
    }

    public void writeFrame(byte[] payload, int control, int seq) throws IOException {
        byte[] frame = null;
        try {
            // The frame copy is wiped after writing; the caller's payload array is left untouched.
            frame = buildFrame(payload, control, seq);
            writeRaw(frame);
        } finally {
            wipe(frame);
        }
    }

    // One serial frame: the control's low four bits are the type, bit 4 the flag.
    public static final class Frame {
        public final int type;
        public final int seq;
        public final boolean flag;
        public final byte[] payload;

        public Frame(int type, int seq, boolean flag, byte[] payload) {
            this.type = type;
            this.seq = seq;
            this.flag = flag;
            this.payload = payload;
        }
    }

    // CRC-16 lookup table for the reflected polynomial 0xA001.
    static {
        for (int value = 0; value < CRC_TABLE.length; value++) {
            int current = value;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts the byte through 8 rounds of the reflected polynomial; entry 1, for
                // example, becomes 0xC0C1.
                current = (current & 1) == 1 ? 0xA001 ^ (current >>> 1) : current >>> 1;
            }
            CRC_TABLE[value] = current;
        }
    }
}
