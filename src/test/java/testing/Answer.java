/*
 * Records a method call's answer for a test. Each of the three callbacks stores its part and
 * increments count, so tests can tell no answer (0) from a repeated one (above 1). await idles the
 * main looper every 5 ms until count turns non-zero, and throws after 20 seconds.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.result.MethodResult;

/** The Dart side's view of one answer; await() runs the main looper until it comes. */
public final class Answer implements MethodResult {
    public Object value;
    public String code;
    public String message;
    public Object details;
    public boolean notImplemented;
    public int count;

    @Override public void success(Object value) {
        this.value = value;
        count++;
    }

    @Override public void error(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
        count++;
    }

    @Override public void notImplemented() {
        notImplemented = true;
        count++;
    }

    public Answer await() {
        long deadline = System.currentTimeMillis() + 20_000;
        while (count == 0) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer");
            // Answers posted from other threads reach the main looper only over time, hence the
            // short sleep between idles.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }
}
