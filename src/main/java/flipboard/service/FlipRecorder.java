/*
 * Adds one crash breadcrumb per page flip. For example, page 3 of 10 groups gives
 * "flip_to_page_3_of_10".
 */
package flipboard.service;

import java.util.List;

/** Records page flips in the crash breadcrumbs, so a crash report shows where the user was. */
public final class FlipRecorder {
    private FlipRecorder() {
    }

    public static void recordFlip(int pageIndex, List<?> groups) {
        FlipboardManager.getInstance().crashInfo.breadcrumbs.add("flip_to_page_" + pageIndex + "_of_" + groups.size());
    }
}
