package login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import app.bridge.CookieUtil;
import app.bridge.ExchangeSession;
import app.bridge.LoginCheckCallback;
import app.bridge.MethodCallDispatcher;
import app.bridge.ValidationCallback;
import app.result.MethodResult;

import channels.MethodChannel;

import com.lantelio.linklab.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.jvm.internal.Ref;

import messaging.BinaryMessenger;

import org.json.JSONObject;

import tasks.DispatchTask;

/**
 * The account verification plug-in: MethodCallDispatcher(4, this) on "wristbox/account" opens the
 * web dialog. The dialog field is the lock; it is released once the closed dialog's cookies are gone.
 */
public final class AccountLoginHolder {
    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MethodChannel channel;
    public Dialog dialog;

    /** Asks the page whether it shows the account service's finished sign-in (its JSON answer). */
    static final String PAGE_CHECK = "(function(){var b=document.body;return !!b&&b.innerText.trim().indexOf('&&&START&&&')===0;})()";

    public AccountLoginHolder(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "wristbox/account");
        channel.setMethodCallHandler(new MethodCallDispatcher(4, this));
    }

    /** The caller's cookies with the web view's account cookies over them, as one Cookie header. */
    public static String cookieHeader(CookieManager cookieManager, Map cookies) {
        LinkedHashMap merged = new LinkedHashMap();
        for (Object entry : cookies.entrySet()) {
            merged.put(String.valueOf(((Map.Entry) entry).getKey()), String.valueOf(((Map.Entry) entry).getValue()));
        }
        merged.putAll(CookieUtil.parseCookies(cookieManager.getCookie("https://account.xiaomi.com/")));
        StringBuilder header = new StringBuilder();
        for (Object entry : merged.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(((Map.Entry) entry).getKey()).append('=').append(((Map.Entry) entry).getValue());
        }
        return header.toString();
    }

    /**
     * Sets the safe cookie at index, and the next one from its callback; after the last one the
     * page loads.
     */
    public static void applyCookies(int index, Ref.BooleanRef state, Dialog dialog, CookieManager cookieManager, WebView webView, MethodResult result, String url, ArrayList cookies) {
        if (state.element) {
            return;
        }
        if (index >= cookies.size()) {
            cookieManager.flush();
            webView.loadUrl(url);
            return;
        }
        Map.Entry cookie = (Map.Entry) cookies.get(index);
        cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue() + "; Path=/; Secure", new ValidationCallback(index, state, dialog, cookieManager, webView, result, url, cookies));
    }

    /** Runs the page check on a trusted page until the flow is done. */
    public static void checkPage(Ref.BooleanRef state, Ref.BooleanRef verified, CookieManager cookieManager, WebView webView, Button button, ExchangeSession session, String url, Map cookies) {
        if (!state.element && CookieUtil.isTrustedUrl(url)) {
            webView.evaluateJavascript(PAGE_CHECK, new LoginCheckCallback(state, verified, cookieManager, webView, button, session, url, cookies));
        }
    }

    /**
     * Starts one attempt of the in-page account exchange on the current trusted page and polls it.
     * Only one attempt runs at a time, and a failed one is followed by the next only after its
     * cooldown.
     */
    public static void completeLogin(Ref.BooleanRef state, Ref.BooleanRef verified, Map cookies, Button button, ExchangeSession session, CookieManager cookieManager) {
        WebView webView = session.webView;
        String url = webView.getUrl();
        if (state.element || session.finished || session.running || url == null || !CookieUtil.isTrustedUrl(url) || SystemClock.elapsedRealtime() < session.cooldownUntil) {
            return;
        }
        cookieManager.flush();
        session.generation++;
        session.running = true;
        session.redirectAllowed = true;
        session.attempts++;
        session.pollCount = 0;
        session.currentUrl = url;
        session.startTime = SystemClock.elapsedRealtime();
        session.pendingState = UUID.randomUUID().toString();
        webView.evaluateJavascript("(" + session.tag + ")(" + JSONObject.quote(session.pendingState) + ")", null);
        session.handler.postDelayed(session.timeoutTask, 15000L);
        session.handler.postDelayed(new DispatchTask(3, session), 200L);
    }

    /** The button: the user is back from verification, so the exchange starts now. */
    public static void startWebLogin(Ref.BooleanRef state, Ref.BooleanRef verified, Map cookies, Button button, ExchangeSession session, CookieManager cookieManager) {
        completeLogin(state, verified, cookies, button, session, cookieManager);
    }
}
