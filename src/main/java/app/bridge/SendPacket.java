/*
 * Tracks one chunk in a SendWindow: its sequence, its stream end offset, how often it was written,
 * its last send time and its ack and timeout flags.
 */
package app.bridge;

public final class SendPacket {
    public final int seq;
    public final byte[] payload;
    public final int endOffset;
    public int attempts = 1;
    public long sentNanos = System.nanoTime();
    public boolean acked, timedOut;

    public SendPacket(byte[] payload, int seq, int endOffset) {
        this.seq = seq;
        this.payload = payload;
        this.endOffset = endOffset;
    }
}
