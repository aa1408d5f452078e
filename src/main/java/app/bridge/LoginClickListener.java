package app.bridge;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import java.util.Map;

import kotlin.jvm.internal.Ref;

import login.AccountLoginHolder;

public final class LoginClickListener implements View.OnClickListener {
    public final Ref.BooleanRef loading;
    public final Ref.BooleanRef done;
    public final Map<String, String> headers;
    public final Button button;
    public final ExchangeSession webHolder;
    public final CookieManager cookieManager;

    public LoginClickListener(Ref.BooleanRef loading, Ref.BooleanRef done, Map<String, String> headers, Button button, ExchangeSession webHolder, CookieManager cookieManager) {
        this.loading = loading;
        this.done = done;
        this.headers = headers;
        this.button = button;
        this.webHolder = webHolder;
        this.cookieManager = cookieManager;
    }

    /**
     * The loading flag is raised before the web login starts. startWebLogin takes done first and
     * loading second, the reverse of this class's field order.
     */
    @Override public void onClick(View v) {
        loading.element = true;
        AccountLoginHolder.startWebLogin(done, loading, headers, button, webHolder, cookieManager);
    }
}
