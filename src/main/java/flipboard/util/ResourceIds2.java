/*
 * A public, reassignable array that starts empty, so anything iterating it finds no ids.
 */
package flipboard.util;

/**
 * The resource ids of the support SDK's own screens, counted with the app's resources at start-up.
 * This build has no support SDK, so there are none.
 */
public final class ResourceIds2 {

    public static int[] helpshiftResourceIds = {};

    private ResourceIds2() {
    }
}
