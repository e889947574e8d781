/*
 * Checks that Hashing.hash takes the leading bytes of the MD5 digest, and that 10,000 device keys
 * split evenly between the lower and upper halves of the 1..100 percent buckets.
 */
package flipboard.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashingTest {

    @Test
    public void hashIsTheFirstFourBytesOfTheMd5Digest() {
        // MD5("abc") = 900150983cd24fb0...
        assertEquals(0x90015098, Hashing.hash("abc"));
    }

    @Test
    public void hashesSpreadEvenlyOverThePercentBuckets() {
        // Bucketer scales |hash| / Integer.MAX_VALUE to 1..100; half the devices must land in 1-50.
        int inLowerHalf = 0;
        for (int i = 0; i < 10000; i++) {
            double hash = Hashing.hash("231" + "device-" + i);
            // Example: a hash of -Integer.MAX_VALUE / 4 gives abs 0.2499..., times 100 truncates
            // to 24, plus 1 is bucket 25, which counts toward the lower half.
            if ((int) (Math.abs(hash / Integer.MAX_VALUE) * 100) + 1 <= 50) {
                inLowerHalf++;
            }
        }
        // The 4700..5300 window allows 6 percent either side of 5000 for sampling noise.
        assertTrue("in 1-50: " + inLowerHalf, inLowerHalf > 4700 && inLowerHalf < 5300);
    }
}
