/*
 * Checks that FileUtil.formatBytes steps up by 1024 per unit, printing bytes as a whole number and
 * larger units with one decimal.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void formatBytesUsesBinaryUnits() {
        assertEquals("512 B", FileUtil.formatBytes(512));
        // 1536 / 1024 = 1.5, so this is 1.5 KB.
        assertEquals("1.5 KB", FileUtil.formatBytes(1536));
        assertEquals("2.0 MB", FileUtil.formatBytes(2L * 1024 * 1024));
    }
}
