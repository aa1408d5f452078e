package app.bridge;

import android.app.Dialog;
import android.webkit.CookieManager;

import java.util.Map;

import app.result.MethodResult;

import kotlin.Pair;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.internal.Intrinsics;

import login.AccountLoginHolder;

import kotlin.jvm.functions.Function1;

public final class CookieTokenExtractor implements Function1 {
    public final Ref.BooleanRef state;
    public final CookieManager cookieManager;
    public final Dialog dialog;
    public final MethodResult callback;
    public final Map cookieNames;

    public CookieTokenExtractor(Ref.BooleanRef state, CookieManager cookieManager, Dialog dialog, MethodResult callback, Map cookieNames) {
        this.state = state;
        this.cookieManager = cookieManager;
        this.dialog = dialog;
        this.callback = callback;
        this.cookieNames = cookieNames;
    }

    /**
     * The shared done flag ensures the caller is answered at most once. Cookies are flushed before
     * the header is read so it reflects what the web view stored.
     */
    @Override public Object invoke(Object arg) {
        Map<String, Object> payload = (Map<String, Object>) arg;
        Intrinsics.checkNotNullParameter(payload, "payload");
        if (state.element) return Unit.INSTANCE;
        cookieManager.flush();
        if (!state.element) {
            String header = AccountLoginHolder.cookieHeader(cookieManager, cookieNames);
            // done is set before validation, so a rejected header also ends the flow.
            state.element = true;
            // Headers over 32768 characters are rejected outright.
            boolean valid = header.length() <= 32768;
            // Reject headers that could break the HTTP header line.
            for (int index = 0; valid && index < header.length(); index++) {
                char c = header.charAt(index);
                if (c == '\r' || c == '\n' || c == '\0') {
                    valid = false;
                }
            }
            if (valid) {
                String token = null;
                // Hosts are tried in order, and in each the health-specific cookie wins over
                // serviceToken. The first host with a token stops the search. If neither host has
                // one, token is sent as null.
                for (Object host : CollectionsKt.listOf(new String[]{"https://sts-hlth.io.mi.com/healthapp/sts", "https://hlth.io.mi.com/"})) {
                    Map<String, String> values = CookieUtil.parseCookies(cookieManager.getCookie((String) host));
                    token = values.get("miothealth_serviceToken");
                    if (token == null) {
                        token = values.get("serviceToken");
                    }
                    if (token != null) break;
                }
                callback.success(MapsKt.mapOf(
                    new Pair("cookieHeader", header),
                    new Pair("serviceToken", token),
                    new Pair("accountPayload", payload)
                ));
            } else {
                callback.error("INVALID_SESSION", "小米验证信息异常，请重新登录", null);
            }
        }
        // The dialog is dismissed on every path, including when the flow was already done.
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
