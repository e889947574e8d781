/*
 * Checks HashUtil: a single string hashes to a 40-digit lowercase hex digest, and a hash over
 * several values depends on their order.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HashUtilTest {

    @Test
    public void hashOfAStringIsItsHexSha1() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.hash("abc"));
    }

    @Test
    public void hashOfValuesDependsOnTheirOrder() {
        // The same three values in reverse order must give a different digest.
        assertNotEquals(HashUtil.hash(1, 2, 3), HashUtil.hash(3, 2, 1));
    }
}
