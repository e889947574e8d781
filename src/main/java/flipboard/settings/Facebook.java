/*
 * Holds the Facebook options as static fields, which Settings.getPrefsFor(Facebook.class) fills
 * from the preferences named "flipboard.settings.Facebook".
 */
package flipboard.settings;

/**
 * The stored settings of the Facebook service (see {@link Settings}): each field is an option, kept
 * in the preferences named after this class under the field's name.
 */
public final class Facebook {

    /**
     * Whether likes of the user's public magazine items are also shared to Facebook. Off until the
     * user agrees when first asked.
     */
    public static boolean implicit_share_facebook = false;

    /**
     * Never instantiated; all state is static.
     */
    private Facebook() {
    }
}
