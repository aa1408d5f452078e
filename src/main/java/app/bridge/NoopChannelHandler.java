package app.bridge;

import com.lantelio.linklab.MainActivity;

import calls.MethodCall;
import channel.MethodCallHandler;
import commands.MethodResult;
import runtime.Checks;

public final class NoopChannelHandler implements MethodCallHandler, io.flutter.view.i_2 {
    @Override // channel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodResult result) {
        int i = MainActivity.DEFAULT_CODE;
        Checks.checkNotNullParameter(call, "<unused var>");
        result.success(null);
    }
}
