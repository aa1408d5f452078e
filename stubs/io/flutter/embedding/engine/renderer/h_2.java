// Stand-in for the Flutter engine's FlutterRenderer: a is its native bridge, which keeps the UI-display listeners.
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class h_2 {
    public final Jni a = new Jni();

    public static final class Jni {
        private final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();

        public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
            listeners.remove(listener);
        }
    }
}
