package app.bridge;

import com.lantelio.linklab.MainActivity;

import java.util.concurrent.CompletableFuture;

import channel.DeviceChannel;
import collections.MapBuilder;
import core.KeyValue;
import runtime.Checks;

/**
 * Sends a readPayload request over the device channel and hands the future to SuccessCallback for
 * the reply.
 */
public final class ReadPayloadTask implements Runnable {
    public final MainActivity activity;
    public final CompletableFuture future;
    public final String id;
    public final int offset;
    public final int count;

    public ReadPayloadTask(MainActivity mainActivity, String str, int i, int i2, CompletableFuture completableFuture) {
        this.activity = mainActivity;
        this.id = str;
        this.offset = i;
        this.count = i2;
        this.future = completableFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        DeviceChannel deviceChannel = activity.channelHolder;
        // channelHolder must be set before run; otherwise an exception is thrown and the future is
        // never completed. offset and count go out unchecked.
        if (deviceChannel != null) {
            deviceChannel.invokeMethod(
                "readPayload",
                MapBuilder.mapOf(
                    new KeyValue("id", this.id),
                    new KeyValue("offset", Integer.valueOf(this.offset)),
                    new KeyValue("count", Integer.valueOf(this.count))
                ),
                new SuccessCallback(this.future)
            );
            return;
        }
        Checks.throwUninitializedPropertyAccessException("deviceChannel");
        throw null;
    }
}
