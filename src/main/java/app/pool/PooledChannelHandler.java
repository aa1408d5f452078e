package app.pool;

import android.os.Handler;
import android.os.Looper;

import app.bridge.MethodCallDispatcher;
import app.core.RustCore;
import app.method.MethodCall;

import channels.MethodChannel;

import com.lantelio.linklab.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messaging.BinaryMessenger;

/**
 * The store session: each call runs on its own executor and goes to the native store core. A
 * failure closes the session for good, so later calls are refused too.
 */
public final class PooledChannelHandler {
    public final MethodChannel channel;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RustCore core;
    public volatile boolean closed;

    public PooledChannelHandler(MainActivity activity, BinaryMessenger messenger) {
        core = new RustCore(activity);
        channel = new MethodChannel(messenger, "wristbox/store_session");
        channel.setMethodCallHandler(new MethodCallDispatcher(0, this));
    }

    public Object compute(MethodCall call) {
        return core.call(call.method, call.arguments);
    }

    public void close() {
        closed = true;
    }
}
