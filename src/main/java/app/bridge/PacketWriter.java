/*
 * Sends messages over a WearChannel through a SendWindow of its own. The constructor sizes the
 * window from the payload size and the channel's limits. write adds a two-byte header, builds a
 * frame with the next sequence number and sends it. flush pumps the window and adds the time spent
 * to blockedNanos. A write works only while the channel's sendWindow is this writer's window;
 * close detaches it.
 */
package app.bridge;

import protocol.TransferLimits;

import java.io.IOException;

public final class PacketWriter implements AutoCloseable {
    public final WearChannel connection;
    public final SendWindow frameWriter;
    public boolean closed;

    public PacketWriter(WearChannel wearChannel, int maxPayload) {
        this.connection = wearChannel;
        TransferLimits limits = wearChannel.transferLimits;

        if (maxPayload < 2 || maxPayload > 65535) {
            throw new IllegalArgumentException("Frame size");
        }

        // Caps the window at about 262144 bytes of frames: maxPayload 1024 gives 262144/1032 =
        // 254, which is then limited by windowLimit and raised to at least 1.
        int windowSize = Math.max(1, Math.min(limits.windowLimit, 262144 / (maxPayload + 8)));
        SendWindow window = new SendWindow(windowSize, limits.windowTimeout, new MethodCallDispatcher(0, wearChannel));
        this.frameWriter = window;
    }

    public final void flush() {
        SendWindow activeMtu = this.frameWriter;

        long j = System.nanoTime();

        try {
            boolean bl = true;
            activeMtu.pump(bl);
        } finally {
            long k = activeMtu.blockedNanos;
            long l = System.nanoTime();
            activeMtu.blockedNanos = k + (l - j);
        }

    }

    public final void write(int messageType, byte[] data) throws IOException {
        WearChannel wearChannel = this.connection;
        // Fails once the channel or this writer is closed, or once the channel has moved to
        // another window.
        if (wearChannel.closed || this.closed || wearChannel.sendWindow != this.frameWriter) {
            throw new IOException("\u5b89\u88c5\u8fde\u63a5\u5df2\u65ad\u5f00");
        }

        // 65533 bytes plus the 2 header bytes fit within 65535.
        if (data.length > 65533) {
            throw new IOException("\u8bbe\u5907\u901a\u4fe1\u5206\u7247\u8fc7\u5927");
        }

        byte[] payload = new byte[data.length + 2];

        payload[0] = 2;
        payload[1] = 1;
        System.arraycopy(data, 0, payload, 2, data.length);

        try {
            // The current counter is used before it is incremented, and only its low 8 bits are
            // kept, so 255 is followed by 0.
            int seq = wearChannel.txSeq++ & 255;
            byte[] frame = WearChannel.buildFrame(payload, 3, seq);

            this.frameWriter.send(frame, seq, messageType);
        } finally {
            // The payload copy is wiped whether or not the send fails; the caller's data array is
            // not touched.
            WearChannel.wipe(new byte[][]{payload});
        }
    }

    @Override
    public final void close() {
        // Calls after the first close do nothing.
        if (!this.closed) {
            this.closed = true;
            this.frameWriter.close();

            WearChannel wearChannel = this.connection;
            long blockedNanos = this.frameWriter.blockedNanos;

            // The channel's field is cleared only if it still points at this window, so a newer
            // writer stays attached.
            if (wearChannel.sendWindow == this.frameWriter) {
                this.connection.sendWindow = null;
            }

        }
    }
}
