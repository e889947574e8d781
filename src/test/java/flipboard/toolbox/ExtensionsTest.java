/*
 * Checks two Kotlin top-level functions, reached from Java through ExtensionsKt: the title
 * comparison, which ignores case and treats a null title as similar, and float clamping.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtensionsTest {

    @Test
    public void titlesAreSimilarWhenOneTwentyCharPrefixContainsTheOther() {
        assertFalse(ExtensionsKt.isNotSimilar("Breaking news today", "breaking NEWS"));
        assertFalse(ExtensionsKt.isNotSimilar(null, "anything"));
        // Titles with no words in common are reported as not similar.
        assertTrue(ExtensionsKt.isNotSimilar("Markets rally", "Storm warning"));
    }

    @Test
    public void clampKeepsTheValueWithinBounds() {
        assertEquals(1f, ExtensionsKt.clamp(4.25f, 0f, 1f), 0f);
        assertEquals(0.25f, ExtensionsKt.clamp(0.25f, 0f, 1f), 0f);
    }
}
