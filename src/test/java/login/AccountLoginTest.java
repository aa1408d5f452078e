/*
 * Drives the verify call on the account channel and checks the login dialog it opens: which URLs
 * it accepts, which cookies it sets before loading, and the single answer it gives on dismiss,
 * timeout, an accepted exchange or repeated rejection. Each test builds a fresh activity in start,
 * and verify sends the call and then runs due main-looper tasks so the dialog exists when the test
 * looks for it. The login page is never loaded for real. exchange presses the dialog's button and
 * feeds the WebView's pending script callback a hand-made exchange state. answer.count checks that
 * exactly one answer was given.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.lantelio.linklab.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.Answer;

/** The account channel's verify dialog, driven as the Dart side does; the account site itself is never called. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private static final String URL = "https://account.xiaomi.com/pass/serviceLogin?sid=health";
    private MainActivity activity;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends both a deviceId and a passToken cookie so tests can see which reach the cookie store.
     * It does not await, because verify stays unanswered while the dialog is open.
     */
    private Answer verify(String url) {
        Map<String, Object> cookies = new HashMap<>();
        cookies.put("deviceId", "d1");
        cookies.put("passToken", "old");
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("cookies", cookies);
        Answer answer = new Answer();
        activity.getMessenger().send("wristbox/account", "verify", args, answer);
        // Runs only tasks already due, without advancing the clock, so the dialog shows but no
        // timed step such as a poll or the timeout fires yet.
        idle(0);
        return answer;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ViewGroup layout() {
        // The helpers assume the dialog's content holds one layout whose child 0 is the button and
        // child 1 the WebView.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Presses the button, lets the first poll run and answers it with the page-side exchange state. */
    private static void exchange(String body) throws Exception {
        ((Button) layout().getChildAt(0)).performClick();
        // 200 ms of looper time lets the first poll run; the check confirms that the poll asked
        // the page for its state through script naming __mewBoxAccountExchange.
        idle(200);
        assertTrue(shadowOf((WebView) layout().getChildAt(1)).getLastEvaluatedJavascript().contains("__mewBoxAccountExchange"));
        JSONObject state = new JSONObject().put("state", "received").put("status", 200).put("body", body).put("extension", "");
        // The state is JSON-quoted because evaluateJavascript hands a string result back in that
        // quoted form.
        shadowOf((WebView) layout().getChildAt(1)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(state.toString()));
    }

    @Test public void verifyOpensTheDialogAndLoadsAfterSafeCookies() {
        Answer answer = verify(URL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf((WebView) layout().getChildAt(1)).getLastLoadedUrl());
        // Only deviceId is expected in the cookie store for the login URL; the passToken sent with
        // the call is left out. The answer stays pending (count 0) while the dialog is open.
        String cookies = CookieManager.getInstance().getCookie(URL);
        assertTrue(cookies.contains("deviceId=d1"));
        assertFalse(cookies.contains("passToken"));
        assertEquals(0, answer.count);
    }

    @Test public void otherHostOrLongUrlIsInvalid() {
        assertEquals("INVALID_URL", verify("https://hlth.io.mi.com/pass").code);
        // The second URL is on the accepted host but over 8192 characters long. Both are refused
        // before any dialog is made, so the holder stays null.
        assertEquals("INVALID_URL", verify(URL + "&x=" + "a".repeat(8192)).code);
        assertNull(activity.webDialogHolder.dialog);
    }

    @Test public void secondVerifyWhileOpenIsBusy() {
        verify(URL);
        assertEquals("BUSY", verify(URL).code);
    }

    @Test public void dismissAnswersCancelledOnceAndFreesTheDialog() {
        Answer answer = verify(URL);
        ShadowDialog.getLatestDialog().dismiss();
        // Advancing 300 seconds after the dismissal shows that the timeout adds no second answer.
        // The next verify stays pending instead of BUSY, which shows the dialog slot was freed.
        idle(300_000);
        assertEquals("CANCELLED", answer.code);
        assertEquals(1, answer.count);
        assertEquals(0, verify(URL).count);
    }

    @Test public void timeoutAnswersTimeout() {
        Answer answer = verify(URL);
        // 300 seconds of looper time reaches the dialog's timeout, giving TIMEOUT once and closing
        // the dialog.
        idle(300_000);
        assertEquals("TIMEOUT", answer.code);
        assertEquals(1, answer.count);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void acceptedExchangeAnswersPayloadAndServiceToken() throws Exception {
        Answer answer = verify(URL);
        // The service token cookie sits on the host named by the body's location, and the answer
        // is expected to carry it as serviceToken. The body keeps its &&&START&&& prefix, yet
        // userId and ssecurity are still expected to be read from the JSON after it.
        CookieManager.getInstance().setCookie("https://sts-hlth.io.mi.com/healthapp/sts", "miothealth_serviceToken=st1; Path=/; Secure");
        exchange("&&&START&&&{\"code\":0,\"ssecurity\":\"sec\",\"userId\":42,\"location\":\"https://sts-hlth.io.mi.com/healthapp/sts\"}");
        Map<?, ?> value = (Map<?, ?>) answer.value;
        assertEquals("st1", value.get("serviceToken"));
        Map<?, ?> payload = (Map<?, ?>) value.get("accountPayload");
        assertEquals(42, payload.get("userId"));
        assertEquals("sec", payload.get("ssecurity"));
        assertTrue(((String) value.get("cookieHeader")).contains("deviceId=d1"));
        assertEquals(1, answer.count);
    }

    /**
     * Account code 70016 is refused three times. No answer comes until the third attempt, and then
     * it comes once, as SESSION_REJECTED with the account code in details.
     */
    @Test public void rejectedExchangeAfterThreeAttemptsIsSessionRejected() throws Exception {
        Answer answer = verify(URL);
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(0, answer.count);
            exchange("{\"code\":70016}");
            // A failed attempt is followed by the next only after its 700 ms cooldown.
            idle(750);
        }
        assertEquals("SESSION_REJECTED", answer.code);
        assertEquals(70016, ((Map<?, ?>) answer.details).get("accountCode"));
        assertEquals(1, answer.count);
    }
}
