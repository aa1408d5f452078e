package keymap;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.embedding.engine.renderer.h_2;

public final class OneShotFrameListener implements FlutterUiDisplayListener {
    public final Runnable callback;
    public final ButtonClickListener owner;

    public OneShotFrameListener(ButtonClickListener owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Empty; only b() runs the callback.
     */
    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public final void a() {
    }

    // Runs the callback once, then unregisters itself.
    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public final void b() {
        this.callback.run();
        // Without a renderer the listener stays registered, so a later b() runs the callback
        // again.
        h_2 renderer = this.owner.renderer;
        if (renderer != null) {
            renderer.a.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
