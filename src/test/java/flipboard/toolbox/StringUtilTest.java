/*
 * Checks StringUtil helpers: clamping that does not care which argument is the value, reading
 * booleans and strings out of loosely typed maps, and cutting strings to a length.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void clampGivesTheSameResultWhicheverArgumentIsTheValue() {
        assertEquals(1f, StringUtil.clamp(1.7f, 0f, 1f), 0f);
        // Each call yields the middle of its three values: 0, 1, 1.7 gives 1, and 0, 1, 0.25 gives
        // 0.25.
        assertEquals(1f, StringUtil.clamp(0f, 1f, 1.7f), 0f);
        assertEquals(0.25f, StringUtil.clamp(0f, 1f, 0.25f), 0f);
    }

    @Test
    public void getBooleanReadsBooleansAndBooleanStringsElseTheDefault() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", true);
        map.put("b", "true");
        map.put("c", 1);
        assertTrue(StringUtil.getBoolean(map, "a", false));
        assertTrue(StringUtil.getBoolean(map, "b", false));
        // The Integer 1 is neither a Boolean nor a string, so the default false comes back.
        assertFalse(StringUtil.getBoolean(map, "c", false));
        // A null map gives the default instead of throwing.
        assertTrue(StringUtil.getBoolean(null, "a", true));
    }

    @Test
    public void getStringConvertsNumbersAndKeepsAbsentAsNull() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", 42);
        assertEquals("42", StringUtil.getString(map, "id"));
        // A missing key gives null, not the text "null".
        assertEquals(null, StringUtil.getString(map, "missing"));
    }

    @Test
    public void truncateCutsToTheMaximumLength() {
        assertEquals("abc", StringUtil.truncate("abcdef", 3));
        // A string shorter than the limit comes back whole.
        assertEquals("ab", StringUtil.truncate("ab", 3));
    }
}
