/*
 * Checks CommentaryStats.areEqual: two null stats are equal, a null one never equals a non-null
 * one, and two stats stay equal only while their like counts match.
 */
package flipboard.model;

import org.junit.Test;

import flipboard.model.flapresponse.CommentaryStats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommentaryStatsTest {

    @Test
    public void statsAreEqualWhenBothMissingOrAllCountsMatch() {
        CommentaryStats a = new CommentaryStats();
        CommentaryStats b = new CommentaryStats();
        a.likeCount = b.likeCount = 3;

        assertTrue(CommentaryStats.areEqual(null, null));
        assertTrue(CommentaryStats.areEqual(a, b));
        assertFalse(CommentaryStats.areEqual(a, null));
        // Changing a single count on one side is enough to make the pair unequal.
        b.likeCount = 4;
        assertFalse(CommentaryStats.areEqual(a, b));
    }
}
