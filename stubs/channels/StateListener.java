// Stand-in for the Flutter engine's event sink: pushes connection snapshots and transfer progress to the Dart side.
package channels;

public interface StateListener {
    void onConnectionState(Object data);
}
