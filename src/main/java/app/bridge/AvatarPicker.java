/*
 * Keeps the activity, a single background executor and a main-looper handler for avatar picking,
 * and binds them to a method channel whose handler dispatches calls back into this object.
 */
package app.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.result.MethodResult;

import channels.MethodChannel;

import com.lantelio.linklab.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messaging.BinaryMessenger;

public final class AvatarPicker {
    public final Activity activity;
    public final MethodChannel channel;
    /**
     * Running work on one thread means tasks run one at a time in submission order; the handler is
     * there to post results back to the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MethodResult pendingCallback;
    public boolean pending;

    public AvatarPicker(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        // Registers MethodCallDispatcher(6, this) on the "wristbox/avatar_picker" channel at construction.
        channel = new MethodChannel(messenger, "wristbox/avatar_picker", 1);
        channel.setMethodCallHandler(new MethodCallDispatcher(6, this));
    }
}
