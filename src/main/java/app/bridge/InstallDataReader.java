/*
 * Reads byte ranges of a fixed-length payload by fetching it in 64 KiB blocks from the activity
 * and caching the current block. Each fetch posts a ReadPayloadTask to the activity's mainHandler
 * and blocks for up to 60 s on a CompletableFuture for the bytes. Old and rejected blocks are
 * zero-filled before being dropped. The reader counts fetches and the time spent on them, and
 * close() makes later reads fail.
 */
package app.bridge;

import com.lantelio.linklab.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class InstallDataReader implements AutoCloseable {
    public final int length;
    public final BluetoothMethodHandler source;
    public boolean closed;
    public byte[] buffer;
    /**
     * -1 means no block is cached; otherwise it holds the payload offset of the cached block,
     * which is always a multiple of 65536.
     */
    public int bufferOffset = -1;
    public long fetchCount;
    /**
     * Total nanoseconds spent waiting on fetches, including fetches that failed.
     */
    public long fetchNanos;

    public InstallDataReader(int length, BluetoothMethodHandler source) {
        // A payload must hold at least one byte.
        if (length < 1) {
            throw new IllegalArgumentException("payload length");
        }
        this.length = length;
        this.source = source;
    }

    public final void read(int offset, int count, byte[] destination, int destinationOffset) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Writing offset > length - count instead of offset + count > length keeps the check from
        // overflowing. Example: with length 100 and count 10, any offset above 90 is rejected.
        if (closed || offset < 0 || count < 0 || offset > length - count || destinationOffset < 0 || destinationOffset > destination.length - count) {
            throw new IOException("\u5b89\u88c5\u6570\u636e\u8bfb\u53d6\u8303\u56f4\u65e0\u6548");
        }

        int position = offset;
        int targetOffset = destinationOffset;
        int remaining = count;
        while (remaining > 0) {
            // Data is fetched in 64 KiB blocks
            int blockStart = (position / 65536) * 65536;
            if (buffer == null || bufferOffset != blockStart) {
                byte[] old = buffer;
                if (old != null) {
                    Arrays.fill(old, (byte) 0);
                }
                buffer = null;
                bufferOffset = -1;
                // The last block is shorter than 65536 bytes whenever the length is not a multiple
                // of 65536.
                int requestLength = Math.min(65536, length - blockStart);
                long startNanos = System.nanoTime();
                try {
                    BluetoothMethodHandler source = this.source;
                    BandConnection connection = (BandConnection) source.activity;
                    String payloadId = (String) source.adapter;
                    MainActivity activity = connection.onDisconnected.activity;
                    CompletableFuture future = new CompletableFuture<>();
                    activity.mainHandler.post(new ReadPayloadTask(activity, payloadId, blockStart, requestLength, future));
                    // The call blocks until the posted task completes the future. If read runs on
                    // the thread that mainHandler serves, the task cannot run during the wait, and
                    // the call times out after 60 s.
                    buffer = (byte[]) future.get(60L, TimeUnit.SECONDS);
                } finally {
                    // Runs even when the fetch throws. In that case buffer stays null and
                    // bufferOffset stays -1, so the next read fetches again.
                    fetchNanos += System.nanoTime() - startNanos;
                    fetchCount++;
                }
                // A missing block or one of the wrong size is zeroed and rejected, so a short
                // reply is never cached.
                if (buffer == null || buffer.length != requestLength) {
                    byte[] invalid = buffer;
                    if (invalid != null) {
                        Arrays.fill(invalid, (byte) 0);
                    }
                    buffer = null;
                    bufferOffset = -1;
                    throw new IOException("\u5b89\u88c5\u7f13\u51b2\u5757\u957f\u5ea6\u4e0d\u5339\u914d");
                }
                bufferOffset = blockStart;
            }
            // Copying stops at the end of the cached block, so a range spanning a block boundary
            // is read over several passes of the loop.
            int copyLength = Math.min(remaining, buffer.length - (position - bufferOffset));
            System.arraycopy(buffer, position - bufferOffset, destination, targetOffset, copyLength);
            position += copyLength;
            targetOffset += copyLength;
            remaining -= copyLength;
        }
    }

    @Override
    public final void close() {
        // Can be called more than once; any later read throws because closed is set.
        closed = true;
        byte[] old = buffer;
        if (old != null) {
            Arrays.fill(old, (byte) 0);
        }
        buffer = null;
        bufferOffset = -1;
    }
}
