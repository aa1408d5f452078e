package app.bridge;

import android.webkit.WebView;
import android.widget.Button;

import runtime.ObjectRef;

import runtime.Checks;

import core.Unit;

import functions.Function1;

public final class NextStepHandler implements Function1 {
    public final ObjectRef state;
    public final ObjectRef retryState;
    public final Button button;
    public final WebView webView;

    public NextStepHandler(ObjectRef state, ObjectRef retryState, Button button, WebView webView) {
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
        Checks.checkNotNullParameter(next, "next");
        if (state.done) return Unit.INSTANCE;
        retryState.done = false;
        button.setText("请完成小米进一步验证");
        webView.loadUrl(next);
        return Unit.INSTANCE;
    }
}
