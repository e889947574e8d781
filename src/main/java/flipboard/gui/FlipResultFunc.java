/*
 * Maps a compose response to its result string. A failed response throws so the stream errors.
 * Otherwise the target magazine's section is refreshed if found and stale, the user's local flip
 * count is adjusted, and the usage event is submitted, so usage is recorded only for successful
 * flips.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.usage.UsageEvent;

final class FlipResultFunc implements rx.functions.Func1 {
    final Magazine magazine;
    final UsageEvent event;

    FlipResultFunc(Magazine magazine, UsageEvent event) {
        this.magazine = magazine;
        this.event = event;
    }

    @Override
    public Object call(Object object) {
        FlapObjectResult result = (FlapObjectResult) object;
        if (!result.success) {
            throw new RuntimeException("Flap returned false");
        }

        Section section = FlipboardManager.getInstance().getUser().findSection(magazine.remoteid);
        if (section != null) {
            SectionUpdater.refreshSectionIfStale(section, false);
        }
        FlipboardManager.getInstance().getUser().adjustLocalFlipCount(true);
        event.submit();
        return (String) result.result;
    }
}
