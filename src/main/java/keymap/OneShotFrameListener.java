package keymap;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class OneShotFrameListener implements FlutterUiDisplayListener {
    public final Runnable callback;
    public final RendererOwner owner;

    public OneShotFrameListener(RendererOwner owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Empty; only onFlutterUiDisplayed() runs the callback.
     */
    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public final void onFlutterUiNoLongerDisplayed() {
    }

    // Runs the callback once, then unregisters itself.
    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public final void onFlutterUiDisplayed() {
        this.callback.run();
        // Without a renderer the listener stays registered, so a later display runs the callback
        // again.
        FlutterRenderer renderer = this.owner.renderer;
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
