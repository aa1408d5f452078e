package tasks;

import app.bridge.AccountExchangeCallback;
import app.bridge.ExchangeSession;

import org.json.JSONObject;

/** Kind 3 polls the page-side account exchange once; kind 4 ends an attempt that did not answer in time. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ExchangeSession session = (ExchangeSession) this.target;
        if (session.finished || !session.running) {
            return;
        }
        if (kind == 4) {
            session.fail("transport", 0, -1, false, false);
            return;
        }
        session.pollCount++;
        // The page-side object is read only while it belongs to this attempt; anything else is null
        // and polled again.
        String poll = "(function(){var e=window.__mewBoxAccountExchange;return e&&e.id===" + JSONObject.quote(session.pendingState) + "?JSON.stringify(e):null;})()";
        session.webView.evaluateJavascript(poll, new AccountExchangeCallback(session, session.generation, this));
    }
}
