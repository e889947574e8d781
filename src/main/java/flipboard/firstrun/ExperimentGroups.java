/*
 * Places this device into one variant of experiment 231. selectVariant hashes the udid through
 * Bucketer and walks the variants in declaration order. It returns the first variant whose
 * percentage range contains the hash and records "231_index" as a client experiment. Devices that
 * land in 11–80 fall in no range, so selectVariant returns null and records nothing.
 */
package flipboard.firstrun;

import flipboard.experiments.Bucketer;
import flipboard.experiments.ExperimentLogger;
import flipboard.service.FlipboardManager;

/**
 * Bucket assignment for experiment 231.
 */

public final class ExperimentGroups {
    /**
     * The ranges run 1–10, 81–90 and 91–100. They do not overlap, so at most one variant matches.
     */
    public enum Variant {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);

        public final boolean unloadFlippingBitmaps;
        int minPercent;
        int maxPercent;
        int index;

        Variant(int minPercent, int maxPercent, int index, boolean unloadFlippingBitmaps) {
            this.minPercent = minPercent;
            this.maxPercent = maxPercent;
            this.index = index;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    public static Variant selectVariant() {
        String udid = FlipboardManager.getInstance().udid;
        for (Variant variant: Variant.values()) {
            if (Bucketer.isInBucket(231, udid, variant.minPercent, variant.maxPercent)) {
                ExperimentLogger.addClientExperiment("231", String.valueOf(variant.index));
                return variant;
            }
        }
        return null;
    }

}
