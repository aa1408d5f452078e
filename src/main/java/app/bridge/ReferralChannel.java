package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantelio.linklab.MainActivity;

import channels.MethodChannel;

import format.HexFormatter;

import messaging.BinaryMessenger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReferralChannel implements AutoCloseable {
    public final Context appContext;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final MethodChannel channel;
    public final String keyAlias;

    /**
     * Every Java platform must provide SHA-256, so NoSuchAlgorithmException is not expected here.
     * Digest bytes are joined with no separator.
     */
    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        return kotlin.collections.ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(data), "", "", "", -1, "...", new HexFormatter(1));
    }

    @Override
    public void close() {
        // The handler is cleared before shutdown so no new call is queued. Tasks already submitted
        // still finish.
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }

    public ReferralChannel(MainActivity activity, BinaryMessenger messenger) {
        this.appContext = activity.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.channel = new MethodChannel(messenger, "mewbox/referrals", 1);
        this.keyAlias = "mewbox.referral.ec.v1";
        // The handler is installed last, after every field it may use is set.
        this.channel.setMethodCallHandler(new MethodCallDispatcher(3, this));
    }
}
