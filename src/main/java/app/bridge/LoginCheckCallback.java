package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Map;

public final class LoginCheckCallback implements ValueCallback {
    public final K0.n_2 loginState;
    public final CookieManager cookieManager;
    public final WebView webView;
    public final Button button;
    public final ExchangeSession session;
    public final String url;
    public final Map cookies;
    public final K0.n_2 otherState;

    public LoginCheckCallback(K0.n_2 objectRef, K0.n_2 objectRef2, CookieManager cookieManager, WebView webView, Button button, ExchangeSession exchangeSession, String str, Map map) {
        this.loginState = objectRef;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.button = button;
        this.session = exchangeSession;
        this.url = str;
        this.cookies = map;
        this.otherState = objectRef2;
    }

    /**
     * Two routes to completeLogin. The first needs the script result to be exactly "true", the
     * view still on url, and url trusted; it also sets otherState first.
     */
    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        K0.n_2 ref = loginState;
        boolean completed = ref.g;
        WebView view = webView;
        String currentUrl = url;
        K0.n_2 ref2 = otherState;
        Map cookies = this.cookies;
        Button button = this.button;
        ExchangeSession session = this.session;
        CookieManager cookies2 = cookieManager;
        if (!completed && K0.i_2.a(view.getUrl(), currentUrl) && CookieUtil.isTrustedUrl(currentUrl) && "true".equals(str)) {
            ref2.g = true;
            login.AccountLoginHolder.completeLogin(ref, ref2, cookies, button, session, cookies2);
            return;
        }
        // Fallback: complete only if the cookie header has a passToken plus userId or cUserId.
        // That passToken must differ from the one in cookies, unless otherState's flag forces it.
        if (!ref.g && K0.i_2.a(view.getUrl(), currentUrl)) {
            K0.n_2 ref3 = loginState;
            if (CookieUtil.hasNewPassToken(login.AccountLoginHolder.cookieHeader(cookies2, cookies), cookies, ref2.g)) {
                login.AccountLoginHolder.completeLogin(ref3, ref2, cookies, button, session, cookies2);
            }
        }
    }
}
