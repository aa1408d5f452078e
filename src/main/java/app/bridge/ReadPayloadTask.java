package app.bridge;

import com.lantelio.linklab.MainActivity;

import java.util.concurrent.CompletableFuture;

import channels.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sends a readPayload request over the device channel and hands the future to FutureCallback for
 * the reply.
 */
public final class ReadPayloadTask implements Runnable {
    public final MainActivity activity;
    public final CompletableFuture future;
    public final String id;
    public final int offset;
    public final int count;

    public ReadPayloadTask(MainActivity mainActivity, String id, int offset, int count, CompletableFuture completableFuture) {
        this.activity = mainActivity;
        this.id = id;
        this.offset = offset;
        this.count = count;
        this.future = completableFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        MethodChannel deviceChannel = activity.methodChannel;
        // methodChannel must be set before run; otherwise an exception is thrown and the future is
        // never completed. offset and count go out unchecked.
        if (deviceChannel != null) {
            deviceChannel.invokeMethod(
                "readPayload",
                MapsKt.mapOf(
                    new Pair("id", this.id),
                    new Pair("offset", Integer.valueOf(this.offset)),
                    new Pair("count", Integer.valueOf(this.count))
                ),
                new FutureCallback(this.future)
            );
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("deviceChannel");
        throw null;
    }
}
