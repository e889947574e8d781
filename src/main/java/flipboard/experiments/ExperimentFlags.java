/*
 * These global switches are overwritten by ExperimentLogger when server-assigned client-test
 * groups arrive.
 */
package flipboard.experiments;

public final class ExperimentFlags {
    public static boolean experiment323 = true;
    public static boolean experiment246 = false;
}
