// Stand-in for the Flutter engine's method channel: a named channel on the messenger, calls from the Dart side go to its handler
// and invokeMethod sends a call to the Dart side.
package channels;

import app.channel.MethodCallHandler;
import app.result.MethodResult;
import messaging.BinaryMessenger;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, 0);
    }

    /** codec names the engine's message codec; the stand-in passes values as they are, checked like the standard codec. */
    public MethodChannel(BinaryMessenger messenger, String name, int codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.invokeDart(name, method, arguments, callback);
    }
}
