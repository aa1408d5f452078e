package app.bridge;

import android.webkit.WebView;
import android.widget.Button;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class NextStepHandler implements Function1 {
    public final Ref.BooleanRef state;
    public final Ref.BooleanRef retryState;
    public final Button button;
    public final WebView webView;

    public NextStepHandler(Ref.BooleanRef state, Ref.BooleanRef retryState, Button button, WebView webView) {
        this.state = state;
        this.retryState = retryState;
        this.button = button;
        this.webView = webView;
    }

    /**
     * Loads a further verification page into the same web view. retryState is reset so that page's
     * result is handled again. Ignored once the flow is done.
     */
    @Override public Object invoke(Object arg) {
        String next = (String) arg;
        Intrinsics.checkNotNullParameter(next, "next");
        if (state.element) return Unit.INSTANCE;
        retryState.element = false;
        button.setText("请完成小米进一步验证");
        webView.loadUrl(next);
        return Unit.INSTANCE;
    }
}
