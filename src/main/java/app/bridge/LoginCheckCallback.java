/*
 * Handles the JavaScript result of a login check on a page. It completes the login either when the
 * page reports "true" or when the cookies show a new pass token. Both paths require that the login
 * is not yet complete and that the WebView is still on the URL that was checked.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Map;

import kotlin.jvm.internal.Ref;

public final class LoginCheckCallback implements ValueCallback {
    public final Ref.BooleanRef loginState;
    public final CookieManager cookieManager;
    public final WebView webView;
    public final Button button;
    public final ExchangeSession session;
    public final String url;
    public final Map cookies;
    public final Ref.BooleanRef otherState;

    public LoginCheckCallback(Ref.BooleanRef loginState, Ref.BooleanRef otherState, CookieManager cookieManager, WebView webView, Button button, ExchangeSession exchangeSession, String url, Map cookies) {
        this.loginState = loginState;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.button = button;
        this.session = exchangeSession;
        this.url = url;
        this.cookies = cookies;
        this.otherState = otherState;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        Ref.BooleanRef ref = loginState;
        boolean completed = ref.element;
        WebView view = webView;
        String currentUrl = url;
        Ref.BooleanRef ref2 = otherState;
        Map cookies = this.cookies;
        Button button = this.button;
        ExchangeSession session = this.session;
        CookieManager cookies2 = cookieManager;
        // The value arrives JSON-encoded, so a JavaScript true is the exact string "true". A
        // page-reported success also needs the URL to pass isTrustedUrl.
        if (!completed && kotlin.jvm.internal.Intrinsics.areEqual(view.getUrl(), currentUrl) && CookieUtil.isTrustedUrl(currentUrl) && "true".equals(str)) {
            // Setting this flag makes later cookie checks accept a pass token equal to the
            // baseline.
            ref2.element = true;
            login.AccountLoginHolder.completeLogin(ref, ref2, cookies, button, session, cookies2);
            return;
        }
        // Fallback used when the page did not report success: completeLogin runs only if the
        // current cookie header has a passToken and a user id, and that token is new or the flag
        // from a previous page signal is set.
        if (!ref.element && kotlin.jvm.internal.Intrinsics.areEqual(view.getUrl(), currentUrl)) {
            Ref.BooleanRef ref3 = loginState;
            if (CookieUtil.hasNewPassToken(login.AccountLoginHolder.cookieHeader(cookies2, cookies), cookies, ref2.element)) {
                login.AccountLoginHolder.completeLogin(ref3, ref2, cookies, button, session, cookies2);
            }
        }
    }
}
