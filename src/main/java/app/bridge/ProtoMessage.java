/*
 * A small protobuf wire-format codec. The static encoders each build one varint or
 * length-delimited field, and concat joins them into a message. decode parses a buffer into a map
 * from field number to a list of values in arrival order: Long for varints, byte[] for fixed64,
 * length-delimited and fixed32. The getters read the first value of a field and return empty or
 * zero defaults when it is absent. Nested messages stay raw bytes until getMessage or
 * getMessageList decodes them.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class ProtoMessage {
    /**
     * Insertion order keeps field numbers in first-seen order, and a repeated field collects every
     * occurrence in its list.
     */
    public final LinkedHashMap<Integer, List<Object>> fields = new LinkedHashMap<>();

    public static byte[] encodeLengthDelimited(int fieldNumber, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 2: field 3 with 5 bytes gives tag (3<<3)|2 = 26 (0x1A), then length 0x05, then
        // the data.
        writeVarint(out, ((long) fieldNumber << 3) | 2L);
        writeVarint(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public static byte[] encodeVarintField(long value, int fieldNumber) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 0 leaves the tag as fieldNumber<<3: field 1 with value 300 encodes as 0x08,
        // 0xAC, 0x02.
        writeVarint(out, (long) fieldNumber << 3);
        writeVarint(out, value);
        return out.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // Parses protobuf wire format: each tag is (field number << 3) | wire type.
    public static ProtoMessage decode(byte[] data) throws IOException {
        ProtoMessage message = new ProtoMessage();
        // A one-element array acts as a mutable cursor that readVarint advances as it consumes
        // bytes.
        int[] offset = {0};
        while (offset[0] < data.length) {
            long tag = readVarint(data, offset);
            int fieldNumber = (int) (tag >>> 3);
            // The low three bits give the wire type. Group types 3 and 4 and any unknown type
            // reach the default branch and are rejected.
            int wireType = (int) (tag & 7L);
            if (fieldNumber == 0) throw new IOException("设备消息字段无效");
            Object value;
            switch (wireType) {
                case 0 -> value = readVarint(data, offset);
                case 1 -> {
                    if (8 > data.length - offset[0]) {
                        throw new IOException("设备消息不完整");
                    }
                    value = Arrays.copyOfRange(data, offset[0], offset[0] + 8);
                    offset[0] += 8;
                }
                case 2 -> {
                    long length = readVarint(data, offset);
                    // The length is compared as a long before the int cast, so an oversized or
                    // negative varint length fails here instead of overflowing.
                    if (length < 0 || length > data.length - offset[0]) {
                        throw new IOException("设备消息不完整");
                    }
                    int intLength = (int) length;
                    value = Arrays.copyOfRange(data, offset[0], offset[0] + intLength);
                    offset[0] += intLength;
                }
                case 5 -> {
                    if (4 > data.length - offset[0]) {
                        throw new IOException("设备消息不完整");
                    }
                    value = Arrays.copyOfRange(data, offset[0], offset[0] + 4);
                    offset[0] += 4;
                }
                default -> throw new IOException("设备消息编码不受支持");
            }
            message.fields.computeIfAbsent(fieldNumber, ignored -> new ArrayList<>()).add(value);
        }
        return message;
    }

    public byte[] getBytes(int fieldNumber) throws IOException {
        List<Object> values = fields.get(fieldNumber);
        // An absent field yields an empty array, so getString returns "" and getMessage returns an
        // empty message rather than failing.
        if (values == null) return new byte[0];
        // Only the first occurrence is read; later duplicates of the field are ignored.
        Object value = values.get(0);
        if (!(value instanceof byte[] bytes)) throw new IOException("设备字段类型错误");
        return bytes;
    }

    public boolean hasField(int fieldNumber) {
        return fields.containsKey(fieldNumber);
    }

    public ProtoMessage getMessage(int fieldNumber) throws IOException {
        return decode(getBytes(fieldNumber));
    }

    public ArrayList<ProtoMessage> getMessageList() throws IOException {
        ArrayList<ProtoMessage> messages = new ArrayList<>();
        // Always reads field 1, whatever the caller wants; each occurrence must be bytes and is
        // decoded as its own message.
        for (Object value : fields.getOrDefault(1, new ArrayList<>())) {
            if (!(value instanceof byte[] bytes)) throw new IOException("设备列表类型错误");
            messages.add(decode(bytes));
        }
        return messages;
    }

    public long getLong(int fieldNumber) throws IOException {
        List<Object> values = fields.get(fieldNumber);
        // Absent gives 0. A fixed64 value is stored as byte[], so asking for it here fails the
        // Long check with an IOException.
        if (values == null) return 0L;
        Object value = values.get(0);
        if (!(value instanceof Long number)) throw new IOException("设备字段类型错误");
        return number.longValue();
    }

    public String getString(int fieldNumber) throws IOException {
        return new String(getBytes(fieldNumber), StandardCharsets.UTF_8);
    }

    public static long readVarint(byte[] data, int[] offset) throws IOException {
        long value = 0;
        // Accepts at most ten bytes (shifts 0 to 63). At shift 63 only bit 0 may be set, so any
        // larger tenth byte, or one with a continuation bit, is an overflow.
        for (int shift = 0; shift < 64; shift += 7) {
            if (offset[0] == data.length) throw new IOException("设备整数不完整");
            int current = data[offset[0]++] & 0xFF;
            if (shift == 63 && (current & 0xFE) != 0) throw new IOException("设备整数溢出");
            value |= (long) (current & 0x7F) << shift;
            if ((current & 0x80) == 0) return value;
        }
        throw new IOException("设备整数编码过长");
    }

    public static void writeVarint(ByteArrayOutputStream out, long value) {
        // The unsigned shift makes negative values end as well: -1 takes ten bytes. For 300 the
        // loop writes 0xAC (low seven bits 0x2C plus the continuation bit), then 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
