/*
 * Filters the captured cookie map down to entries that can be copied into another cookie store,
 * then passes them to AccountLoginHolder.applyCookies together with the login flag, dialog,
 * WebView, listener and page URL.
 */
package app.bridge;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Ref;

public final class CookieSyncCallback implements ValueCallback {
    public final Map cookies;
    public final Ref.BooleanRef loginState;
    public final CookieManager cookieManager;
    public final WebView webView;
    public final String pageUrl;
    public final app.result.MethodResult listener;
    public final Dialog dialog;

    public CookieSyncCallback(Map cookies, Ref.BooleanRef loginState, CookieManager cookieManager, WebView webView, String pageUrl, app.result.MethodResult listener, Dialog dialog) {
        this.cookies = cookies;
        this.loginState = loginState;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.pageUrl = pageUrl;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Boolean bool = (Boolean) obj;
        // Entries are checked in the map's iteration order, and the kept list preserves that
        // order.
        Iterable<Map.Entry> iterable = cookies.entrySet();
        ArrayList<Map.Entry> safeCookies = new ArrayList<>();
        for (Map.Entry entry : iterable) {
            Object candidate = entry;
            Map.Entry cookie = (Map.Entry) candidate;
            String name = (String) cookie.getKey();
            String value = (String) cookie.getValue();
            // Credential cookies are never copied
            if (kotlin.collections.CollectionsKt.listOf(new String[]{"passToken", "serviceToken", "miothealth_serviceToken", "userId", "cUserId", "ssecurity", "psecurity"}).contains(name)) {
                candidate = null;
            }
            if (candidate != null) {
                // Names must consist only of ASCII letters, digits and underscores. Example:
                // "theme" passes, while "a-b" and "a.b" are dropped.
                Pattern compile = Pattern.compile("[A-Za-z0-9_]+");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "input");
                // Values longer than 4096 characters are dropped.
                if (compile.matcher(name).matches() && value.length() <= 4096) {
                    boolean harmless = true;
                    for (int i3 = 0; i3 < value.length(); i3++) {
                        char charAt = value.charAt(i3);
                        // A semicolon, CR, LF or NUL in a value could split or end a cookie
                        // string, so such an entry is dropped. Example: "x=1;y" is rejected, while
                        // "dark" is kept.
                        if (charAt == ';' || charAt == '\r' || charAt == '\n' || charAt == 0) {
                            harmless = false;
                            break;
                        }
                    }
                    if (harmless) safeCookies.add(entry);
                }
            }
        }
        // Receives only the filtered list, never the full map; the leading 0 is passed as given.
        login.AccountLoginHolder.applyCookies(0, loginState, dialog, cookieManager, webView, listener, pageUrl, safeCookies);
    }
}
