/*
 * Counts the bytes read through a wrapped stream. Every read calls back into a LogScanner for a
 * timeout check. The stream throws LimitExceededException when its own count passes limit, or when
 * the scanner's shared pendingBytes passes 0x8000000 (134217728).
 */
package app.bridge;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    public final LogScanner limiter;
    public final long limit;
    public final boolean countAll;
    public long count;

    public LimitedInputStream(LogScanner limiter, InputStream base, long limit, boolean countAll) {
        super(base);
        this.limiter = limiter;
        this.limit = limit;
        this.countAll = countAll;
    }

    /**
     * Closing this wrapper leaves the base stream open, so the owner of the base stream must close
     * it.
     */
    @Override
    public final void close() {
    }

    @Override
    public final int read() throws IOException {
        int value = this.in.read();

        // End of stream counts as zero bytes but still runs the timeout check.
        this.account(value < 0 ? 0 : 1);

        return value;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int value = this.in.read(b, off, len);

        this.account(value);

        return value;
    }

    public final void account(int value) throws LimitExceededException {
        LogScanner b = this.limiter;

        b.checkTimeout();

        // A -1 or 0 from the base read adds nothing.
        if (value > 0) {
            this.count += value;

            // Only streams built with countAll add to the scanner-wide total; every stream still
            // tests that total.
            if (this.countAll) {
                b.pendingBytes += value;
            }

            // Example: with limit 1000, reads of 600 and then 500 bytes give a count of 1100 and
            // throw on the second read, after the bytes are already in the caller's buffer.
            if (this.count > this.limit || b.pendingBytes > 0x8000000L) {
                throw new LimitExceededException("日志超过安全读取大小限制，请重新导出较小的日志");
            }
        }

    }
}
