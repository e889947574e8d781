/*
 * Checks the cell fractions of MediaLayout. An empty layout has no cells. The
 * one-landscape-two-portrait arrangement has a full-width first cell and a last cell that starts
 * at the middle of the group and is half the group wide.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cells of the image group layouts, as fractions of the group. */
public class MediaLayoutTest {

    @Test
    public void noCellsUntilAnArrangementIsChosen() {
        assertEquals(0, new MediaLayout().getCount());
    }

    @Test
    public void oneLandscapeOverTwoPortraits() {
        MediaLayout layout = new MediaLayout();
        // The type field is set directly, and cells exist only once an arrangement is chosen.
        layout.type = MediaLayout.LayoutType.TRIPLE_ONE_LAND_TWO_PORT;
        assertEquals(3, layout.getCount());
        assertEquals(1f, layout.getCell(0).width, 0f);
        MediaLayout.LayoutCell last = layout.getCell(2);
        assertEquals(0.5f, last.left, 0f);
        assertEquals(0.5f, last.top, 0f);
        assertEquals(0.5f, last.width, 0f);
    }
}
