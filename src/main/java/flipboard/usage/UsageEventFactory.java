/*
 * Builds usage events already filled with the field their kind always carries, a section's remote
 * id or a screen type, and returns them unsent so the caller can set more data and submit them.
 */
package flipboard.usage;

import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/** Usage events with the data that every event of their kind carries. */
public final class UsageEventFactory {

    private UsageEventFactory() {
    }

    /** An event about a section, carrying the section's id. */
    public static UsageEvent createSectionEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action,
                                                Section section) {
        // UsageEvent.create takes the action before the category, and the section's tocSection is
        // dereferenced directly, so it must be present.
        return UsageEvent.create(action, category)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid());
    }

    /** The event of entering a general screen, the screen named by its type. */
    public static UsageEvent createGeneralEvent(String type) {
        return UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type);
    }
}
