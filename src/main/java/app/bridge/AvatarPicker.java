package app.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.core.RustCore;

import com.lantelio.linklab.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarPicker {
    public final Activity activity;
    public final q0.h_2 channel;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public c0.m_2 pendingCallback;
    public boolean pending;

    public AvatarPicker(MainActivity activity, RustCore messenger) {
        this.activity = activity;
        // Registers AuthContext(6, this) on the "wristbox/avatar_picker" channel at construction.
        channel = new q0.h_2(messenger, "wristbox/avatar_picker", 1);
        channel.b(new AuthContext(6, this));
    }
}
