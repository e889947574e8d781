/*
 * onCreate resolves the section once from the "sid" extra and copies it to usageSection.
 * Subclasses must call super.onCreate before reading either field, as DetailActivity does, since
 * both stay null until then. getSection exposes the same section to shared code.
 */
package flipboard.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Base of the screens that show one item of a section (the article reader, the video player). It
 * finds the section named by the "sid" extra; that section is also the one usage events of the
 * item are reported for.
 */
public abstract class DetailBaseActivity extends FlipboardActivity2 {
    /** The section whose item is shown, or null when the screen was opened without one. */
    protected Section section;
    /** The section the item was opened from, for usage events. */
    protected Section usageSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sectionId = getIntent().getStringExtra("sid");
        if (sectionId != null) {
            // Looked up among the user's sections, so an id the user does not have can still leave
            // section null.
            section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        }
        // Starts as the shown section; it is a separate field so the usage section can differ from
        // the shown one.
        usageSection = section;
    }

    @Override
    public Section getSection() {
        return section;
    }

    /** Turns the screen to landscape and keeps it there, for media that plays wide. */
    public void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
