// Stand-in for the Flutter engine's BasicMessageChannel, of which the app uses only Reply: reply(answer) receives the Dart side's answer to a message.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply {
        void reply(Object reply);
    }
}
