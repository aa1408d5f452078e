/*
 * Polls the login page once a second until the shared login flag becomes true. Each tick passes
 * the WebView's current URL, both flags, the cookie map, the button and the exchange session to
 * AccountLoginHolder.checkPage, then reschedules itself on the owner's handler.
 */
package app.bridge;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Map;

import kotlin.jvm.internal.Ref;

public final class CookiePollTask implements Runnable {
    public final Ref.BooleanRef state;
    public final WebView webView;
    public final login.AccountLoginHolder owner;
    public final Ref.BooleanRef otherState;
    public final Map cookies;
    public final Button button;
    public final ExchangeSession session;
    public final CookieManager cookieManager;

    public CookiePollTask(Ref.BooleanRef loginState, WebView webView, login.AccountLoginHolder owner, Ref.BooleanRef otherState, Map cookies, Button button, ExchangeSession session, CookieManager cookieManager) {
        this.state = loginState;
        this.webView = webView;
        this.owner = owner;
        this.otherState = otherState;
        this.cookies = cookies;
        this.button = button;
        this.session = session;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void run() {
        Ref.BooleanRef ref = state;
        // Once the flag is set, the task stops at once and does not reschedule, which ends the
        // polling loop.
        if (!ref.element) {
            WebView view = webView;
            String url = view.getUrl();
            // A WebView with no URL yet skips the check but still schedules the next tick.
            if (url != null) {
                ExchangeSession session = this.session;
                CookieManager cookies = cookieManager;
                login.AccountLoginHolder.checkPage(ref, otherState, cookies, view, button, session, url, this.cookies);
            }
            // The flag is read again because checkPage may have completed the login during this
            // tick; in that case no further poll is posted.
            if (!state.element) {
                Handler handler = (Handler) owner.handler;
                handler.postDelayed(this, 1000L);
            }
        }
    }
}
