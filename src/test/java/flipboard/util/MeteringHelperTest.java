/*
 * Checks MeteringHelper's article limit for a metered partner under Robolectric. Reading a new
 * article counts against the limit until it is reached, articles already read stay open, and an
 * item marked readable skips metering. All calls share one application context, so the count
 * carries from one call to the next in order.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.base.JsonParser;
import flipboard.model.FeedItem;
import flipboard.util.MeteringHelper.MeteringResult;

@RunWith(RobolectricTestRunner.class)
public class MeteringHelperTest {

    /**
     * Parsing JSON sets only the id, the partner and the metering flag. Every item has the same
     * partner, so all of them count against one limit.
     */
    private static FeedItem metered(String id) {
        return JsonParser.fromJson("{\"id\":\"" + id + "\",\"partnerID\":\"partner\",\"meteringEnabled\":true}", FeedItem.class);
    }

    @Test
    public void theArticleLimitHoldsOnceReachedAndAReadArticleStaysOpen() {
        Context context = RuntimeEnvironment.getApplication();
        // The partner has no config, so the default of three articles a session applies.
        for (String id : new String[]{"a", "b", "c"}) {
            // Each of the first three new articles is allowed, with an interstitial.
            assertEquals(MeteringResult.INTERSTITIAL, MeteringHelper.getMeteringResult(context, metered(id)));
        }
        // The fourth new article is blocked.
        assertEquals(MeteringResult.ROADBLOCK, MeteringHelper.getMeteringResult(context, metered("d")));
        // "b" was already read, so it opens without metering even though the limit is reached.
        assertEquals(MeteringResult.NONE, MeteringHelper.getMeteringResult(context, metered("b")));
        FeedItem free = metered("e");
        free.setCanRead(true);
        // A readable item opens without metering even after the limit is reached.
        assertEquals(MeteringResult.NONE, MeteringHelper.getMeteringResult(context, free));
    }
}
