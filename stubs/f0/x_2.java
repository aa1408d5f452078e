// Stand-in for the Flutter engine's KeyEventChannel.EventResponseHandler: a(handled) tells whether the framework handled a key event.
package f0;

public interface x_2 {
    void a(boolean handled);
}
