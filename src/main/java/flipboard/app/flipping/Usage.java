/*
 * Plain static fields with no synchronization; FlipboardParentView reads listener on each page
 * report and Screenshots reads unloadFlippingBitmaps on each release.
 */
package flipboard.app.flipping;

/**
 * Settings of the flipping views that the app sets at start-up: who hears about page flips, and
 * whether screenshots of flipping pages are freed instead of kept for reuse.
 */
public final class Usage {

    /** Hears each page a flipping view comes to rest on. */
    public interface Listener {
        void onPageShown(FlipboardParentView flipper, int pageIndex);
    }

    /**
     * Null means page shows are not reported.
     */
    public static Listener listener;
    /** When true, released screenshots are recycled instead of pooled (saves memory). */
    public static boolean unloadFlippingBitmaps;

    private Usage() {
    }
}
