package app.bridge;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.result.MethodResult;

import kotlin.jvm.internal.Ref;

import login.AccountLoginHolder;

import java.util.ArrayList;

public final class ValidationCallback implements ValueCallback<Boolean> {
    public final int attempt;
    public final Ref.BooleanRef state;
    public final Dialog dialog;
    public final WebView webView;
    public final CookieManager cookieManager;
    public final String url;
    public final MethodResult callback;
    public final ArrayList<String> cookies;

    public ValidationCallback(int attempt, Ref.BooleanRef state, Dialog dialog, CookieManager cookieManager, WebView webView, MethodResult callback, String url, ArrayList<String> cookies) {
        this.state = state;
        this.attempt = attempt;
        this.callback = callback;
        this.dialog = dialog;
        this.cookies = cookies;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.url = url;
    }

    /**
     * A late result after the flow finished is ignored, so the caller is answered once. true
     * starts the next attempt; false ends the flow with INVALID_SESSION.
     */
    @Override public void onReceiveValue(Boolean v) {
        if (state.element) return;
        if (v) {
            AccountLoginHolder.applyCookies(attempt + 1, state, dialog, cookieManager, webView, callback, url, cookies);
            return;
        }
        state.element = true;
        callback.error("INVALID_SESSION", "无法初始化小米验证会话，请重新登录", null);
        dialog.dismiss();
    }
}
