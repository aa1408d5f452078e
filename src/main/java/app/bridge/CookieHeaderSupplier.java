package app.bridge;

import android.webkit.CookieManager;

import java.util.Map;

/**
 * Each call to b() rebuilds the header from cookieManager and cookies, so callers see cookies set
 * after construction.
 */
public final class CookieHeaderSupplier extends K0.g_2 implements J0.a_2 {
    public final CookieManager cookieManager;
    public final Map cookies;

    public CookieHeaderSupplier(CookieManager cookieManager, Map map) {
        super(0, K0.h_2.class, "cookieHeader", "open$cookieHeader(Landroid/webkit/CookieManager;Ljava/util/Map;)Ljava/lang/String;", 0);
        this.cookieManager = cookieManager;
        this.cookies = map;
    }

    @Override
    public final Object b() {
        return login.AccountLoginHolder.cookieHeader(cookieManager, cookies);
    }
}
