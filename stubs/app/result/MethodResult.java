// Stand-in for the Flutter engine's method result: one answer to one method call.
package app.result;

public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
