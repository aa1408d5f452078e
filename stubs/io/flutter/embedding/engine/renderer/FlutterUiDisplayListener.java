// Stand-in for the Flutter engine's FlutterUiDisplayListener: told when the Flutter UI is displayed and when it no longer is.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiNoLongerDisplayed();

    void onFlutterUiDisplayed();
}
