package app.bridge;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.result.MethodResult;

import kotlin.jvm.internal.Ref;

import login.AccountLoginHolder;

public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final AccountLoginHolder owner;
    public final TaskRunnable timeoutTask;
    public final CookiePollTask pollTask;
    public final ExchangeSession holder;
    public final Ref.BooleanRef state;
    public final Ref.BooleanRef verifiedState;
    public final MethodResult callback;
    public final WebView webView;
    public final CookieManager cookieManager;

    public DismissCleanup(AccountLoginHolder owner, TaskRunnable timeoutTask, CookiePollTask pollTask, ExchangeSession holder, Ref.BooleanRef state, Ref.BooleanRef verifiedState, MethodResult callback, WebView webView, CookieManager cookieManager) {
        this.owner = owner;
        this.timeoutTask = timeoutTask;
        this.pollTask = pollTask;
        this.holder = holder;
        this.state = state;
        this.verifiedState = verifiedState;
        this.callback = callback;
        this.webView = webView;
        this.cookieManager = cookieManager;
    }

    /**
     * Runs on every dismissal, whether after success, error or user cancel. The timeout and poll
     * tasks are removed first so neither fires after teardown.
     */
    @Override public void onDismiss(DialogInterface d) {
        Handler handler = (Handler) owner.handler;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(pollTask);
        holder.finish();
        // A dismissal with no result yet still answers the caller. It reports
        // VERIFICATION_INCOMPLETE if verification had returned, otherwise CANCELLED.
        if (!state.element) {
            state.element = true;
            if (verifiedState.element) {
                callback.error("VERIFICATION_INCOMPLETE", "小米验证已返回，登录凭据尚未就绪", null);
            } else {
                callback.error("CANCELLED", "已取消小米验证", null);
            }
        }
        // The web view is detached from its parent before destroy, because it should not be
        // destroyed while still attached.
        webView.stopLoading();
        webView.clearHistory();
        ViewParent parent = webView.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (group != null) {
            group.removeView(webView);
        }
        webView.destroy();
        // All cookies are removed so this login's session does not persist in web storage.
        cookieManager.removeAllCookies(new CookieFlushCallback(cookieManager, owner));
    }
}
