// Stand-in for the Flutter engine's FlutterUiDisplayListener: a() when the UI stops being displayed, b() when it is displayed.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void a();

    void b();
}
