/*
 * Static helpers over java.io.File with no shared state. delete and folderSize walk a directory
 * tree depth-first by recursing on listFiles. formatBytes turns a byte count into a 1024-based
 * label, and closeQuietly closes a resource and swallows any failure.
 */
package flipboard.toolbox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Files: recursive delete and size, readable sizes, quiet closing. */
public final class FileUtil {

    private FileUtil() {
    }

    /** Deletes the file, or the directory with everything in it; true when it is gone. */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion. Children are deleted first because File.delete fails on a directory that is
        // not empty. A child that cannot be deleted does not stop the loop.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Also true when the delete call failed but the file is gone anyway, for example because
        // something else removed it meanwhile.
        return file.delete() || !file.exists();
    }

    /** The bytes taken by the files under the directory (a plain file gives its own length). */
    public static long folderSize(File dir) {
        if (dir == null) {
            return 0;
        }
        File[] children = dir.listFiles();
        // A null listing means a plain file or an unreadable directory, and its length becomes the
        // leaf value that the loop above sums.
        if (children == null) {
            return dir.length();
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    /** A size for people: 512 B, 1.5 KB, 2.0 MB, 3.2 GB (1024-based). */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        // exp is the power of 1024 at or below the value. For 1536, log(1536)/log(1024) is about
        // 1.06, so exp is 1, 1536/1024 gives 1.5 and the unit is K, giving "1.5 KB". Values below
        // 1024 return earlier, so exp is at least 1 and charAt(exp - 1) starts at K.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), units.charAt(exp - 1));
    }

    /** Closes without throwing; null is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
