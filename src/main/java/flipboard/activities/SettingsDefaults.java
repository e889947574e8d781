package flipboard.activities;

/**
 * Default values of the preferences on the settings screen, for readers of a preference that the
 * user has not set yet.
 */
public final class SettingsDefaults {
    /** GIFs animate by default only on devices with memory to spare. */
    public static final boolean animateGifsDefault = SettingsFragment.highMemoryDevice;

    private SettingsDefaults() {
    }
}
