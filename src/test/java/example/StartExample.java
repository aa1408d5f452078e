/*
 * Builds the activity, sends one version call on the update channel, and waits for the answer as
 * the Dart side would. The test passes only on a success value, and prints either that value or
 * the error code and message.
 */
package example;

import static org.junit.Assert.assertNotNull;

import com.lantelio.linklab.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Answer;

/** The README's start: creates MainActivity and does the Dart side's part for one call. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answer answer = new Answer();
        activity.getMessenger().send("wristbox/update", "version", null, answer);
        // Runs the main looper until the handler answers, failing after 20 seconds; without it the
        // fields may still be empty when read.
        answer.await();
        System.out.println("wristbox/update version -> " + (answer.code != null ? answer.code + ": " + answer.message : answer.value));
        assertNotNull(answer.value);
    }
}
