/*
 * Reads protocol-buffer style wire data from a byte array, moving pos past each varint, length or
 * skipped field, and fails with IOException instead of running past the end. readLength,
 * readVarint and skipField cast buf to byte[], so they need a reader built from a byte array; the
 * other constructors only store a list or array in buf.
 */
package app.bridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import keymap.KeyEntry;

public final class WireReader {
    public final Object buf;
    public int pos;

    public WireReader(int pos, KeyEntry[] entries) {
        this.pos = pos;
        this.buf = entries;
    }

    public int readLength() throws IOException {
        long length = readVarint();
        // A ten-byte varint with the top bit set reads as negative and is rejected, as is any
        // length longer than the bytes left.
        if (length >= 0 && length <= ((byte[]) this.buf).length - this.pos) {
            return (int) length;
        }
        throw new IOException("Incomplete field");
    }

    // Base-128 varint, lowest seven bits first.
    public long readVarint() throws IOException {
        long result = 0;
        int shift = 0;
        // At most ten bytes are read, at shifts 0 to 63 in steps of 7. Example: bytes 0xAC 0x02
        // give 44 | (2 << 7) = 300.
        while (shift < 70) {
            int index = this.pos;
            byte[] data = (byte[]) this.buf;
            if (index >= data.length) {
                break;
            }
            this.pos = index + 1;
            byte b = data[index];
            // At shift 63 only one bit still fits in the long, so any larger byte value would
            // overflow and is rejected.
            if (shift == 63 && (b & 255) > 1) {
                break;
            }
            result |= ((long) (b & Byte.MAX_VALUE)) << shift;
            if ((b & 128) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("Invalid message integer");
    }

    public void skipField(int wireType) throws IOException {
        int length;
        if (wireType == 0) {
            readVarint();
            return;
        }
        if (wireType == 2) {
            length = readLength();
        } else if (wireType == 1 || wireType == 5) {
            // Wire type 1 is a fixed 8-byte value and type 5 a fixed 4-byte value; other types are
            // rejected.
            length = wireType == 1 ? 8 : 4;
        } else {
            throw new IOException("Unsupported message field");
        }
        if (length > ((byte[]) this.buf).length - this.pos) {
            throw new IOException("Incomplete field");
        }
        this.pos += length;
    }

    public WireReader() {
        this.pos = 1;
        this.buf = Collections.singletonList(null);
    }

    public WireReader(int maxPoolSize) {
        // Zero or negative sizes are rejected before the array is made.
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.buf = new Object[maxPoolSize];
    }

    public WireReader(byte[] data) {
        this.buf = data;
    }

    public WireReader(ArrayList list) {
        this.pos = 0;
        this.buf = list;
    }
}
