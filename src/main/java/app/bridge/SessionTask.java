package app.bridge;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/**
 * The two forms BandConnection builds for one connect attempt. With a socket it is the watchdog:
 * it closes the socket of an attempt that is still current, which ends an authentication or status
 * load that has stalled.
 * With a channel it is the band-receiver loop: each message read from the channel completes the
 * pending request keyed "field1/field2"; when the link fails while this attempt is still current,
 * the connection disconnects and records the error.
 */
public final class SessionTask implements Runnable {
    public final BandConnection connection;
    public final long connectionId;
    public final BluetoothSocket socket;
    public final WearChannel channel;

    public SessionTask(BandConnection connection, long connectionId, BluetoothSocket socket) {
        this.connection = connection;
        this.connectionId = connectionId;
        this.socket = socket;
        this.channel = null;
    }

    public SessionTask(BandConnection connection, WearChannel channel, long connectionId) {
        this.connection = connection;
        this.connectionId = connectionId;
        this.socket = null;
        this.channel = channel;
    }

    @Override
    public final void run() {
        BandConnection connection = this.connection;
        if (channel == null) {
            if (connection.sequence.get() == connectionId) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            return;
        }
        try {
            while (true) {
                ProtoMessage message = ProtoMessage.decode(channel.receive());
                CompletableFuture<ProtoMessage> pending = connection.pendingRequests.get(
                        message.getLong(1) + "/" + message.getLong(2));
                if (pending != null) {
                    pending.complete(message);
                }
            }
        } catch (Exception error) {
            // Only the attempt that is still current tears down; after a disconnect or a newer
            // connect the sequence has moved on and the loop just ends.
            if (connection.sequence.get() != connectionId) {
                return;
            }
            connection.disconnect();
            String message = error.getMessage();
            connection.errorMessage = message == null || message.isEmpty() ? "连接已结束" : message;
            connection.postStatus();
        }
    }
}
