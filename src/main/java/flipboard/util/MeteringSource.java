/*
 * Metering pages implement this so callers can record exit and display state and read their
 * service and display style.
 */
package flipboard.util;

/**
 * A page shown by article metering (an interstitial or a roadblock): which service it meters, how
 * it is displayed, how the user left it, and whether it was displayed.
 */
public interface MeteringSource {

    void setExitPath(MeteringHelper.ExitMethod exitMethod);

    MeteringHelper.DisplayStyle getViewType();

    String getService();

    boolean setDisplayed(boolean displayed);
}
