/*
 * One constant and no instances; changing it takes a new build, unlike the server config it is
 * combined with.
 */
package flipboard.flavor;

/**
 * What this build flavor of the app allows. The server's config decides the rest: ad blocking in
 * web views runs when the config asks for it and the flavor permits it.
 */
public final class FlavorConfig {

    /** This flavor lets web views block ads. */
    public static final boolean adBlockingEnabled = true;

    private FlavorConfig() {
    }
}
