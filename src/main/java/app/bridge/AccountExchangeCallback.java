/*
 * Handles the JavaScript result of one account-exchange poll and turns it into one of four
 * outcomes: a failure reported to the session, a one-time redirect to a notification URL, a
 * credential map handed to the session's result sink, or another poll 200 ms later. The result is
 * used only while the session is running and unfinished, its generation equals the one captured
 * here, and the WebView is still on the session's URL. The account body is merged with the
 * message's extension object and the cookie header before it is checked. Every change of outcome
 * goes through ExchangeSession, whose fields are read and written here.
 */
package app.bridge;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class AccountExchangeCallback implements ValueCallback {
    public final ExchangeSession session;
    /**
     * Session generation captured when this callback was created; a result is dropped once the
     * session's generation has moved on.
     */
    public final int generation;
    /**
     * Posted again after 200 ms while the session is still running and unfinished, for example
     * when the page reported a state other than invalid, transport or received.
     */
    public final tasks.DispatchTask retryTask;

    public AccountExchangeCallback(ExchangeSession exchangeSession, int generation, tasks.DispatchTask retryTask) {
        this.session = exchangeSession;
        this.generation = generation;
        this.retryTask = retryTask;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // Any throwable is passed on unchanged through rethrow, so JSON errors not caught below
        // still reach the caller.
        try {
            String str = (String) obj;
            ExchangeSession session = this.session;
            boolean finished = session.finished;
            Handler handler = session.handler;
            if (!finished && session.running) {
                int current = session.generation;
                // Drops stale results: a redirect or finish() increments session.generation, and a
                // navigation changes the WebView URL, so a late reply from an earlier page is
                // ignored.
                if (generation == current && kotlin.jvm.internal.Intrinsics.areEqual(session.webView.getUrl(), session.currentUrl)) {
                    String exchangeState = null;
                    JSONObject message;
                    if (str != null) {
                        try {
                            // Results longer than 180000 characters are treated like no message.
                            // The value arrives JSON-encoded, so a JavaScript string comes back
                            // quoted; nextValue unquotes it, and only a string result is parsed
                            // again as an object.
                            if (str.length() <= 180000) {
                                Object value = new JSONTokener(str).nextValue();
                                String text;
                                if (value instanceof String) {
                                    text = (String) value;
                                } else {
                                    text = null;
                                }
                                if (text != null) {
                                    message = new JSONObject(text);
                                } else {
                                    message = null;
                                }
                            } else {
                                message = null;
                            }
                        } catch (Exception e) {
                            message = null;
                        }
                    } else {
                        message = null;
                    }
                    if (message != null) {
                        // optString returns an empty string when "state" is absent, so a message
                        // without a state matches no branch and only leads to a retry.
                        exchangeState = message.optString("state");
                    }
                    // Each terminal branch breaks out of this block, so control always reaches the
                    // retry check below.
                    exchange: {
                        if (exchangeState != null) {
                            if (exchangeState.equals("invalid")) {
                                session.fail("invalid", 0, -1, false, false);
                            } else if (exchangeState.equals("transport")) {
                                session.fail("transport", 0, -1, false, false);
                            } else if (exchangeState.equals("received")) {
                                // Boxed zero is reused both for the securityStatus comparison and
                                // as the "code" value in the result map.
                                Integer zero = 0;
                                int status = message.optInt("status", 0);
                                if (status == 200) {
                                    String body = message.optString("body");
                                    // Trim whitespace and space characters from both ends
                                    int end = body.length() - 1;
                                    int start = 0;
                                    boolean startFound = false;
                                    // Scans forward for the first non-blank character, then
                                    // backward from the end. Example: for "  {}\n", start stops at
                                    // 2 and end at 3, giving "{}". For an all-blank body, start
                                    // passes end and the result is empty, which then fails JSON
                                    // parsing.
                                    while (start <= end) {
                                        char charAt = body.charAt(startFound ? end : start);
                                        boolean blank = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
                                        if (!startFound) {
                                            if (!blank) {
                                                startFound = true;
                                                continue;
                                            }
                                            start++;
                                            continue;
                                        }
                                        if (!blank) {
                                            break;
                                        }
                                        end--;
                                    }
                                    String trim = body.subSequence(start, end + 1).toString();
                                    // Removes the 11-character "&&&START&&&" prefix that may come
                                    // before the JSON body.
                                    if (kotlin.text.StringsKt.startsWith(trim, "&&&START&&&", false)) {
                                        trim = trim.substring(11);
                                    }
                                    JSONObject accountJson;
                                    try {
                                        accountJson = new JSONObject(trim);
                                    } catch (Exception exception) {
                                        // An unparseable body counts as invalid and keeps the HTTP
                                        // status for the report.
                                        session.fail("invalid", status, -1, false, false);
                                        break exchange;
                                    }
                                    JSONObject exchangeResponse;
                                    try {
                                        // The extension object is optional; a missing or malformed
                                        // one becomes an empty object, so the lookups below find
                                        // nothing.
                                        exchangeResponse = new JSONObject(message.optString("extension"));
                                    } catch (Exception exception) {
                                        exchangeResponse = new JSONObject();
                                    }
                                    LinkedHashMap cookies = CookieUtil.parseCookies((String) session.cookieSupplier.invoke());
                                    // Works on a copy so that accountJson keeps the body as
                                    // received, which the notificationUrl null check below depends
                                    // on.
                                    JSONObject account = new JSONObject(accountJson.toString());
                                    String[] securityKeys = {"ssecurity", "psecurity"};
                                    // Fills ssecurity and psecurity from the extension object only
                                    // when the body leaves them empty and the extension has a
                                    // non-empty value.
                                    for (int i = 0; i < 2; i++) {
                                        String key = securityKeys[i];
                                        if (app.util.ByteWriter.optStringField(account, key).isEmpty() && !app.util.ByteWriter.optStringField(exchangeResponse, key).isEmpty()) {
                                            account.put(key, app.util.ByteWriter.optStringField(exchangeResponse, key));
                                        }
                                    }
                                    String[] identityKeys = {"userId", "cUserId", "passToken"};
                                    // Fills userId, cUserId and passToken from the cookie header
                                    // only when the body lacks them. userId is read through
                                    // optUserId, the other two through optStringField.
                                    for (int i = 0; i < 3; i++) {
                                        String key = identityKeys[i];
                                        if ((key.equals("userId") ? app.util.ByteWriter.optUserId(account) : app.util.ByteWriter.optStringField(account, key)).isEmpty()
                                                && cookies.get(key) != null) {
                                            account.put(key, cookies.get(key));
                                        }
                                    }
                                    int accountCode = app.util.ByteWriter.optResultCode(account);
                                    String notificationUrl = app.util.ByteWriter.optStringField(account, "notificationUrl");
                                    boolean isSecurityOk = app.util.ByteWriter.optStringField(account, "ssecurity").length() > 0;
                                    boolean hasIdentity = app.util.ByteWriter.optUserId(account).length() > 0;
                                    boolean hasNotification = notificationUrl.length() > 0;
                                    boolean nullNotification = accountJson.has("notificationUrl") && accountJson.isNull("notificationUrl");
                                    String headerSecurity = app.util.ByteWriter.optStringField(exchangeResponse, "ssecurity");
                                    // Logs only the HTTP status, the result code and presence
                                    // flags, never the token values themselves.
                                    Log.i("MewMiLogin", "account http=" + status + " code=" + accountCode
                                            + " security=" + isSecurityOk + " identity=" + hasIdentity
                                            + " notification=" + hasNotification + " nullNotification=" + nullNotification
                                            + " headerSecurity=" + (headerSecurity.length() > 0) + " passCookie="
                                            + cookies.containsKey("passToken") + " webServiceCookie="
                                            + cookies.containsKey("serviceToken"));
                                    // A redirect needs all of the following: redirects still
                                    // allowed, a non-empty notification URL of at most 8192
                                    // characters, fewer than 2 redirects so far, a URL different
                                    // from the current one, a URL accepted by isTrustedUrl, and
                                    // one fixed host.
                                    if (session.redirectAllowed && notificationUrl.length() > 0 && session.redirects < 2
                                            && notificationUrl.length() <= 8192 && !notificationUrl.equals(session.currentUrl)
                                            && CookieUtil.isTrustedUrl(notificationUrl)
                                            && kotlin.jvm.internal.Intrinsics.areEqual(Uri.parse(notificationUrl).getHost(), "account.xiaomi.com")) {
                                        session.redirects++;
                                        // Incrementing the generation invalidates callbacks
                                        // already queued for the old page. Clearing running stops
                                        // the retry below, and clearing redirectAllowed keeps this
                                        // branch from being taken again while it stays false.
                                        session.generation++;
                                        session.running = false;
                                        session.redirectAllowed = false;
                                        session.attempts = 0;
                                        session.pollCount = 0;
                                        session.pendingState = "";
                                        handler.removeCallbacks(session.timeoutTask);
                                        session.navigator.invoke(notificationUrl);
                                    } else {
                                        // Full acceptance needs result code 0, a non-empty
                                        // ssecurity, a user id and no pending notification URL.
                                        boolean accepted = app.util.ByteWriter.optResultCode(account) == 0
                                                && !app.util.ByteWriter.optStringField(account, "ssecurity").isEmpty()
                                                && !app.util.ByteWriter.optUserId(account).isEmpty()
                                                && app.util.ByteWriter.optStringField(account, "notificationUrl").isEmpty();
                                        if (!accepted) {
                                            Object securityStatusValue = account.opt("securityStatus");
                                            // securityStatus counts as OK only when it is the
                                            // integer 0 or the string "0"; a missing value fails.
                                            boolean securityStatusOk = zero.equals(securityStatusValue) || "0".equals(securityStatusValue);
                                            // The fallback allows a missing ssecurity, but it
                                            // still needs code 0, an OK securityStatus, a user id,
                                            // no notification URL and a non-empty passToken
                                            // cookie. Otherwise the session fails with "session",
                                            // noting whether a _sign value or a notification URL
                                            // was present.
                                            if (app.util.ByteWriter.optResultCode(account) != 0 || !securityStatusOk
                                                    || app.util.ByteWriter.optUserId(account).isEmpty()
                                                    || !app.util.ByteWriter.optStringField(account, "notificationUrl").isEmpty()
                                                    || (cookies.get("passToken") == null
                                                    || ((String) cookies.get("passToken")).isEmpty())) {
                                                String sign = app.util.ByteWriter.optStringField(account, "_sign");
                                                session.fail("session", status, accountCode, sign.length() > 0, notificationUrl.length() > 0);
                                                break exchange;
                                            }
                                        }
                                        kotlin.Pair[] pairs = {new kotlin.Pair("code", zero)};
                                        // The result always carries code 0. securityStatus 0 is
                                        // added only in the fallback case, which tells the two
                                        // outcomes apart.
                                        LinkedHashMap result = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(1));
                                        kotlin.collections.MapsKt.putAll(result, pairs);
                                        if (!accepted) {
                                            result.put("securityStatus", zero);
                                        }
                                        // Copies only String or Number values, so absent keys,
                                        // JSON nulls and nested objects are left out. "location"
                                        // is copied if present.
                                        for (String key : (List<String>) kotlin.collections.CollectionsKt.listOf(new String[]{"userId", "cUserId",
                                                "passToken", "ssecurity", "psecurity", "location"})) {
                                            Object value = account.opt(key);
                                            if (!(value instanceof String) && !(value instanceof Number)) {
                                                continue;
                                            }
                                            result.put(key, value);
                                        }
                                        // finish() runs before the sink is invoked, so the session
                                        // is already marked finished and its generation advanced
                                        // when the result is delivered.
                                        session.finish();
                                        Log.i("MewMiLogin", accepted ? "account_exchange=accepted"
                                                : "account_exchange=web_verified_service_pending");
                                        session.resultSink.invoke(result);
                                    }
                                } else {
                                    session.fail("http", status, -1, false, false);
                                }
                            }
                        }
                    }
                    // After fail, a redirect or finish, running is false or finished is true, so a
                    // retry is posted only when no outcome was reached.
                    if (!session.finished && session.running) {
                        handler.postDelayed(retryTask, 200L);
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw statement is never reached; it only lets the
            // method end on a throw.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from JSON handling without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast is never checked at run time, so a checked exception
        // passes through unwrapped.
        throw (T) thrown;
    }
}
