/*
 * Implemented by FlipView: resume re-lays out the pages, pause ends a running turn, destroy drops
 * the adapter, and the two flip calls turn one page with animation.
 */
package flipboard.app.flipping;

/**
 * A page flipper an activity drives with the D-pad keys and tells about its lifecycle.
 */
public interface FlipController {

    void onActivityResumed();

    void onActivityPaused();

    void onActivityDestroyed();

    /** True when pages turn up and down, false when they turn sideways. */
    boolean isVertical();

    void flipNext();

    void flipPrevious();

    /** Time (System.currentTimeMillis) the last flip started; 0 before any. */
    long getLastFlipTime();
}
