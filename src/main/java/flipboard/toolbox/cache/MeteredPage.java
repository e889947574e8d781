package flipboard.toolbox.cache;

/**
 * A page (a view) that is told whether the network is metered, so that it can hold back
 * costly loads such as autoplaying video. Pages that do not care keep the default, which
 * ignores it.
 */
public interface MeteredPage {
    default void setMetered(boolean metered) {
    }
}
