package app.bridge;

import android.webkit.CookieManager;

import java.util.Map;

/**
 * Each call to invoke() rebuilds the header from cookieManager and cookies, so callers see cookies set
 * after construction.
 */
public final class CookieHeaderSupplier extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public final CookieManager cookieManager;
    public final Map cookies;

    public CookieHeaderSupplier(CookieManager cookieManager, Map cookies) {
        super(0, login.AccountLoginHolder.class, "cookieHeader", "open$cookieHeader(Landroid/webkit/CookieManager;Ljava/util/Map;)Ljava/lang/String;", 0);
        this.cookieManager = cookieManager;
        this.cookies = cookies;
    }

    @Override
    public final Object invoke() {
        return login.AccountLoginHolder.cookieHeader(cookieManager, cookies);
    }
}
