// Stand-in for the Flutter engine's BasicMessageChannel.Reply: n(reply) receives the Dart side's answer to a message.
package q0;

public interface c_2 {
    void n(Object reply);
}
