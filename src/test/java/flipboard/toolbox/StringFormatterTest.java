/*
 * Checks StringFormatter.format: it fills printf-style patterns, and when an argument does not fit
 * its conversion it returns the pattern unchanged.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFormatterTest {

    @Test
    public void formatsPrintfStyle() {
        assertEquals("Sports: 3 new", StringFormatter.format("%s: %d new", "Sports", 3));
    }

    @Test
    public void formatThatDoesNotFitItsArgumentsComesBackUnformatted() {
        // String.format would throw IllegalFormatConversionException for a String passed to %d.
        assertEquals("%d items", StringFormatter.format("%d items", "many"));
    }
}
