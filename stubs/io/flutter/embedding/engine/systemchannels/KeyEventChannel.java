// Stand-in for the Flutter engine's KeyEventChannel, of which the app uses only EventResponseHandler: told whether the framework handled a key event.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
