/*
 * Checks DateFormatter.format under Robolectric: a time a few minutes old reads as relative text,
 * and one a month old falls back to the text formatDate gives for the same time.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    @Test
    public void recentTimesReadRelativeAndOlderOnesShowTheDate() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("5 minutes ago", DateFormatter.format(context, now - 5 * DateUtils.MINUTE_IN_MILLIS, false).toString());
        long monthAgo = now - 30 * DateUtils.DAY_IN_MILLIS;
        // Comparing with formatDate, not a literal, keeps the test independent of the current date
        // and the date format.
        assertEquals(DateFormatter.formatDate(context, monthAgo, false).toString(),
                DateFormatter.format(context, monthAgo, false).toString());
    }
}
