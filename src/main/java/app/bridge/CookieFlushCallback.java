/*
 * Reacts to a cookie operation's completion by flushing the CookieManager and clearing the
 * controller's dialog reference. The Boolean result is ignored.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieFlushCallback implements ValueCallback {
    public final CookieManager cookieManager;
    public final login.AccountLoginHolder controller;

    public CookieFlushCallback(CookieManager cookieManager, login.AccountLoginHolder controller) {
        this.cookieManager = cookieManager;
        this.controller = controller;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Boolean bool = (Boolean) obj;
        cookieManager.flush();
        controller.dialog = null;
    }
}
