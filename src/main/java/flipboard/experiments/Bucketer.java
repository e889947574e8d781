package flipboard.experiments;

/**
 * The purpose of the bucketer is to define if a user belongs in an experiment test group or not
 *
 */
public final class Bucketer {
    /**
     * A method to divide users into test groups
     *
     * @param experimentId  The id for the test. Hashed together with the device id so that a device does not get
     *                      the same hash in test A and test B
     * @param deviceId      The device ID for the current installation
     * @param minPercentage between 1 and 100
     * @param maxPercentage between 1 and 100
     * @return true when the user is in the test group
     */
    public static boolean isInBucket(Integer experimentId, String deviceId, int minPercentage, int maxPercentage) {
        // The id is prefixed to the device id, for example "231" + deviceId, so each experiment
        // buckets devices separately.
        double hashValue = Hashing.hash(experimentId.toString() + deviceId);
        // Scale the hash value to a number between 1 and 100
        int relativeHashValue = (int)(Math.abs(hashValue / (double)Integer.MAX_VALUE) * 100) + 1;

        // Both bounds are inclusive. A maxPercentage above 100 never matches.
        boolean isInBucket = relativeHashValue >= minPercentage && relativeHashValue <= maxPercentage && maxPercentage <= 100;
        return isInBucket;
    }
}
