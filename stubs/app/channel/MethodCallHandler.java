// Stand-in for the Flutter engine's method call handler: the app's side of a channel.
package app.channel;

import app.method.MethodCall;
import app.result.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
