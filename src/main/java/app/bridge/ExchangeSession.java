/*
 * Holds the mutable state of one account-exchange run, shared by the callbacks that poll the page
 * and act on its result. All posting and cancelling go through a Handler on the main looper. The
 * generation counter lets callbacks detect that they belong to an earlier run. finish() ends the
 * session for good, while fail() only stops the current run and reports once the retry limit is
 * reached.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.Map;

public final class ExchangeSession {
    public final WebView webView;
    public final String tag;
    public final CookieHeaderSupplier cookieSupplier;
    public final CookieTokenExtractor resultSink;
    public final ExchangeFailureHandler reporter;
    public final NextStepHandler navigator;
    public final Handler handler;
    /**
     * Incremented by finish() and by redirects; callbacks compare their captured value with this
     * one and drop stale results.
     */
    public int generation;
    public boolean running;
    public boolean finished;
    public String currentUrl;
    public String pendingState;
    public String lastState;
    public int attempts;
    public boolean redirectAllowed;
    public int redirects;
    public long startTime;
    public int pollCount;
    public long cooldownUntil;
    public final tasks.DispatchTask timeoutTask;

    public ExchangeSession(WebView webView, String tag, CookieHeaderSupplier cookieSupplier, CookieTokenExtractor resultSink, ExchangeFailureHandler reporter, NextStepHandler navigator) {
        this.webView = webView;
        this.tag = tag;
        this.cookieSupplier = cookieSupplier;
        this.resultSink = resultSink;
        this.reporter = reporter;
        this.navigator = navigator;
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingState = "";
        this.lastState = "";
        this.currentUrl = "";
        // The timeout task is cancelled by finish(), by fail() and by a redirect.
        this.timeoutTask = new tasks.DispatchTask(4, this);
    }

    public final void finish() {
        // Sets finished, so callbacks check finished as well as running.
        finished = true;
        running = false;
        generation++;
        pendingState = "";
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Stops the current run, cancels its timeout and deletes the page's exchange global through
     * JavaScript, then sets a 700 ms cooldown on the elapsedRealtime clock. It finishes the
     * session and reports the state with its details only when redirects are still allowed and
     * attempts has reached 3. Otherwise finished stays false and nothing is reported.
     */
    public final void fail(String state, int httpStatus, int accountCode, boolean credentialStep, boolean furtherVerification) {
        running = false;
        handler.removeCallbacks(timeoutTask);
        webView.evaluateJavascript("delete window.__mewBoxAccountExchange", null);
        cooldownUntil = SystemClock.elapsedRealtime() + 700;
        if (redirectAllowed && attempts >= 3) {
            finish();
            kotlin.Pair[] pairs = {
                new kotlin.Pair("http", httpStatus),
                new kotlin.Pair("accountCode", accountCode),
                new kotlin.Pair("credentialStep", credentialStep),
                new kotlin.Pair("furtherVerification", furtherVerification)
            };
            Map map = kotlin.collections.MapsKt.mapOf(pairs);
            reporter.invoke(state, map);
        }
    }
}
