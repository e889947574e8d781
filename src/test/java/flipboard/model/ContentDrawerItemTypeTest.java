/*
 * Pins the item type number that each drawer list item reports. It also checks that a section
 * entry parsed from JSON reads keys that are Java reserved words.
 */
package flipboard.model;

import org.junit.Test;

import flipboard.base.JsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer screens pick a row layout and a click action from getItemType().
 */
public class ContentDrawerItemTypeTest {

    @Test
    public void headersAreType1() {
        ContentDrawerListItemHeader header = new ContentDrawerListItemHeader("SECTIONS", null);
        // The header keeps its first constructor argument, unchanged, as its title.
        assertEquals(1, header.getItemType());
        assertEquals("SECTIONS", header.getTitle());
    }

    @Test
    public void sectionListEntriesAreType8() {
        assertEquals(8, new SectionListItem().getItemType());
    }

    @Test
    public void guideSwitchIsType10() {
        assertEquals(10, new GuideSwitch().getItemType());
    }

    @Test
    public void searchHeadersAreType12() {
        assertEquals(12, new SearchResultHeader().getItemType());
    }

    @Test
    public void headersWithSwitcherAreType13() {
        // The combined header reports its own type, not the type of the GuideSwitch it wraps.
        assertEquals(13, new ContentDrawerListItemHeaderWithGuideSwitcher("New", new GuideSwitch()).getItemType());
    }

    @Test
    public void reservedWordKeysOfASectionEntryAreRead() {
        // default and private cannot be Java field names, so the parser must map these keys to the
        // underscored fields.
        SectionListItem item = JsonParser.fromJson(
                "{\"type\":\"feed\",\"remoteid\":\"s1\",\"default\":true,\"private\":true}", SectionListItem.class);
        assertTrue(item._default);
        assertTrue(item._private);
    }
}
