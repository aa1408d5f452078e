/*
 * Keeps the login WebView on trusted URLs and checks every finished page for completed login. Both
 * the page hook and the periodic poll feed the same flags, cookie map and exchange session into
 * AccountLoginHolder.checkPage.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Map;

import kotlin.jvm.internal.Ref;

public final class LoginWebViewClient extends WebViewClient {
    public final Ref.BooleanRef loginState;
    public final Ref.BooleanRef otherState;
    public final Map cookies;
    public final Button button;
    public final ExchangeSession session;
    public final CookieManager cookieManager;

    public LoginWebViewClient(Ref.BooleanRef loginState, Ref.BooleanRef otherState, Map cookies, Button button, ExchangeSession exchangeSession, CookieManager cookieManager) {
        super();
        this.loginState = loginState;
        this.otherState = otherState;
        this.cookies = cookies;
        this.button = button;
        this.session = exchangeSession;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webView, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "url");
        ExchangeSession session = this.session;
        CookieManager cookies = cookieManager;
        login.AccountLoginHolder.checkPage(loginState, otherState, cookies, webView, button, session, str, this.cookies);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webView, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        // Returning true cancels the navigation. Any URL that is not https, carries user info,
        // uses a port other than 443 or the default, or has a host outside allowedHosts is
        // therefore never loaded through this path.
        return !CookieUtil.isTrustedUrl(webResourceRequest.getUrl().toString());
    }
}
