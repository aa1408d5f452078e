package app.bridge;

import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Map;

public final class LoginWebViewClient extends WebViewClient {
    public final K0.n_2 loginState;
    public final K0.n_2 otherState;
    public final Map cookies;
    public final Button button;
    public final ExchangeSession session;
    public final CookieManager cookieManager;

    public LoginWebViewClient(K0.n_2 objectRef, K0.n_2 objectRef2, Map map, Button button, ExchangeSession exchangeSession, CookieManager cookieManager) {
        super();
        this.loginState = objectRef;
        this.otherState = objectRef2;
        this.cookies = map;
        this.button = button;
        this.session = exchangeSession;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        K0.i_2.e(webView, "view");
        K0.i_2.e(str, "url");
        ExchangeSession session = this.session;
        CookieManager cookies = cookieManager;
        login.AccountLoginHolder.checkPage(loginState, otherState, cookies, webView, button, session, str, this.cookies);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        K0.i_2.e(webView, "view");
        K0.i_2.e(webResourceRequest, "request");
        return !CookieUtil.isTrustedUrl(webResourceRequest.getUrl().toString());
    }
}
