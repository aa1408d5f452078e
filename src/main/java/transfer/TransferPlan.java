package transfer;

import java.io.IOException;

/**
 * The transfer plan from the band's binding reply: offset is the package byte to resume from, and
 * capacity the stream bytes one data frame carries.
 */
public final class TransferPlan {
    // A frame's payload is 2 header bytes, 4 frame header bytes and the capacity, within 65535.
    public static final int MAX_CAPACITY = 65535 - 6;

    public final int offset;
    public final int capacity;

    public TransferPlan(int offset, int capacity) {
        this.offset = offset;
        this.capacity = capacity;
    }

    /**
     * The retained bytes are resumed from only when they lie inside the package; otherwise the
     * transfer starts at 0. The slice size wins over the prepare reply's fallback size.
     */
    public static TransferPlan create(int length, long retained, long slice, long fallback)
            throws IOException {
        long size = slice > 0 ? slice : fallback;
        if (size <= 0) {
            throw new IOException("手环未提供可用的传输分片大小");
        }
        int offset = retained > 0 && retained < length ? (int) retained : 0;
        return new TransferPlan(offset, (int) Math.min(size, MAX_CAPACITY));
    }
}
