/*
 * Answers every method call with success(null); a null call is rejected by the Kotlin parameter
 * check, which throws before any reply.
 */
package app.bridge;

import app.channel.MethodCallHandler;
import app.method.MethodCall;
import app.result.MethodResult;
import kotlin.jvm.internal.Intrinsics;

public final class NoopChannelHandler implements MethodCallHandler, io.flutter.view.i_2 {
    @Override // app.channel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodResult result) {
        Intrinsics.checkNotNullParameter(call, "<unused var>");
        result.success(null);
    }
}
