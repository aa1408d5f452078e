/*
 * A sliding-window sender over WearChannel.writeRaw, reached through transport.target, with
 * cumulative acks and timed retransmission. send first calls pump to handle resends and wait for
 * room, then queues the packet and writes it. onAck, from another thread, marks packets
 * acknowledged and wakes waiters. pump releases acknowledged packets from the head, advancing
 * ackOffset and zeroing their payloads. All queue state is guarded by this object's monitor, while
 * the writes themselves happen outside it. The first error is kept, and every later call rethrows
 * it.
 */
package app.bridge;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class SendWindow implements AutoCloseable {
    /**
     * attempts starts at 1 for the first write, so a packet is written at most three times before
     * the window fails.
     */
    private static final int MAX_RETRIES = 3;

    public final MethodCallDispatcher transport;
    public final int windowSize;
    public final long timeoutNanos;
    public final ArrayDeque<SendPacket> inFlight = new ArrayDeque<>();
    /**
     * Holds the endOffset of the last packet released in order, i.e. how far the receiver has
     * confirmed the stream.
     */
    public int ackOffset;
    public long resendCount, blockedNanos;
    public IOException error;
    public boolean closed;
    /**
     * Reset to -1 whenever an ack changes a packet or a timeout marks packets for resending.
     */
    public int batchState = -1;

    public SendWindow(int windowSize, long timeoutMs, MethodCallDispatcher transport) {
        // Window sizes 1 to 32 and timeouts of at least 1 ms are accepted; anything else throws.
        if (windowSize < 1 || windowSize > 32 || timeoutMs < 1)
            throw new IllegalArgumentException("Send window");
        this.windowSize = windowSize;
        this.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        this.transport = transport;
    }

    public synchronized void fail(IOException failure) {
        // The first failure wins. notifyAll wakes any thread waiting in pump, which then rethrows
        // it.
        if (error == null) error = failure;
        notifyAll();
    }

    // Cumulative acknowledgement: marks every packet up to and including seq.
    public synchronized void onAck(int seq) {
        if (closed || error != null) return;
        // The first pass checks the seq is actually in flight, so an ack for a released or unknown
        // seq changes nothing. With 4, 5 and 6 in flight, an ack for 5 marks 4 and 5 but not 6.
        boolean found = false;
        for (SendPacket packet : inFlight) {
            found |= packet.seq == seq;
            if (found) break;
        }
        if (!found) return;
        boolean changed = false;
        for (SendPacket packet : inFlight) {
            changed |= !packet.acked;
            packet.acked = true;
            if (packet.seq == seq) break;
        }
        // batchState is reset only if the ack marked something new; duplicate acks still notify
        // but leave it alone.
        if (changed) batchState = -1;
        notifyAll();
    }

    /**
     * Not synchronized itself; it runs under the monitor because pump is its only caller in this
     * class. It stops at the first unacknowledged packet, so ackOffset only moves forward in
     * order.
     */
    public void releaseAcked() {
        while (!inFlight.isEmpty() && inFlight.getFirst().acked) {
            SendPacket packet = inFlight.removeFirst();
            ackOffset = packet.endOffset;
            // Once a payload is queued, the window owns it and clears it after release.
            Arrays.fill(packet.payload, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (SendPacket packet : inFlight) Arrays.fill(packet.payload, (byte) 0);
        inFlight.clear();
        notifyAll();
    }

    public void send(byte[] payload, int seq, int endOffset) {
        try {
            long started = System.nanoTime();
            boolean queued = false;
            try {
                // With false, pump returns once fewer than windowSize packets are in flight, which
                // keeps the window bound before a new packet is added.
                pump(false);
                synchronized (this) {
                    if (error != null) throw error;
                    if (closed) throw new IOException("传输窗口已结束");
                    for (SendPacket packet : inFlight) {
                        // A seq already in flight is refused; the unqueued payload is then zeroed
                        // in finally.
                        if (packet.seq == seq) throw new IOException("传输序号冲突，请重新连接");
                    }
                    inFlight.addLast(new SendPacket(payload, seq, endOffset));
                    queued = true;
                }
                // The write happens outside the monitor, so onAck can run while it blocks; a
                // failure is also recorded as the window error.
                try {
                    ((WearChannel) transport.target).writeRaw(payload);
                } catch (IOException e) {
                    fail(e);
                    throw e;
                }
            } finally {
                // A payload that never got queued is cleared here, so callers must not reuse an
                // array after passing it to send.
                if (!queued) Arrays.fill(payload, (byte) 0);
                // Adds all time spent in send, waits and the write included, to the running total.
                blockedNanos += System.nanoTime() - started;
            }
        } catch (Throwable t) {
            // Passes checked IOExceptions up unchanged through a method that declares none.
            throw sneakyThrow(t);
        }
    }

    // Resends timed-out packets and blocks while the window is full (or until drained when waitForCapacity).
    public void pump(boolean waitForCapacity) {
        try {
            while (true) {
                SendPacket resend = null;
                synchronized (this) {
                    releaseAcked();
                    if (error != null) throw error;
                    if (closed) throw new IOException("传输窗口已结束");
                    if (inFlight.isEmpty()) return;
                    long now = System.nanoTime();
                    SendPacket oldest = inFlight.getFirst();
                    // Only the oldest packet's age is checked. Once it expires, every
                    // unacknowledged packet is flagged and then resent one per loop pass in queue
                    // order.
                    if (now - oldest.sentNanos >= timeoutNanos) {
                        batchState = -1;
                        for (SendPacket packet : inFlight) if (!packet.acked) packet.timedOut = true;
                    }
                    Iterator<SendPacket> iterator = inFlight.iterator();
                    while (iterator.hasNext()) {
                        SendPacket packet = iterator.next();
                        if (!packet.acked && packet.timedOut) {
                            resend = packet;
                            break;
                        }
                    }
                    if (resend != null) {
                        // The failure is stored as the window error, so later calls fail the same
                        // way.
                        if (resend.attempts >= MAX_RETRIES) {
                            error = new IOException("等待手环确认分片超时，可重新连接后续传");
                            throw error;
                        }
                        resend.attempts++;
                        resend.timedOut = false;
                        // The timestamp is refreshed before the write, so the packet's next
                        // timeout counts from this resend.
                        resend.sentNanos = now;
                        resendCount++;
                    } else {
                        // With waitForCapacity true it keeps waiting until the queue drains, and
                        // then returns at the empty check above.
                        if (!waitForCapacity && inFlight.size() < windowSize) return;
                        // Waits until the oldest packet would time out, at least 1 ns so timedWait
                        // actually waits. onAck, fail and close wake it early, and the loop checks
                        // again.
                        long remaining = Math.max(1, timeoutNanos - (now - oldest.sentNanos));
                        try {
                            TimeUnit.NANOSECONDS.timedWait(this, remaining);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and turns the interrupt into the stored
                            // window error.
                            Thread.currentThread().interrupt();
                            error = new IOException("安装传输已取消", e);
                            throw error;
                        }
                    }
                }
                if (resend != null) {
                    byte[] payload = resend.payload;
                    // The resend also runs outside the monitor, and a failure stops the window for
                    // every caller.
                    try {
                        ((WearChannel) transport.target).writeRaw(payload);
                    } catch (IOException e) {
                        fail(e);
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked transport errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast into a no-op, so the original throwable escapes unchanged; the
        // return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
