/*
 * Under Robolectric, a tracker event string is split on !@#$%^&*!@#$%^&* into an event name, an
 * Action parameter and a Label parameter. A string with only two parts must log nothing.
 */
package c.f.a.analytics;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void eventsSplitIntoGroupActionAndLabel() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Counting earlier events lets the test hold whatever else has already been logged.
        int before = analytics.getLoggedNames().size();
        // The tracker is given a context before anything is logged.
        AnalyticsTracker.getInstance().setContext(RuntimeEnvironment.getApplication());

        AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic");
        // Only a group and an action: the count check below requires this call to log nothing.
        AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Read block");

        assertEquals(before + 1, analytics.getLoggedNames().size());
        // The first new event is the three-part one, named after its group.
        assertEquals("Tag Operation", analytics.getLoggedNames().get(before));
        assertEquals("Read block", analytics.getLoggedEvents().get(before).getString("Action"));
        assertEquals("Classic", analytics.getLoggedEvents().get(before).getString("Label"));
    }
}
