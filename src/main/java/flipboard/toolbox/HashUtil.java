/*
 * Two unrelated, stateless hashes. One is a lower-case hex SHA-1 digest of a string, which
 * HttpUtil.fileNameFor uses for cache file names. The other is an order-sensitive int hash over
 * several ints.
 */
package flipboard.toolbox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Hashes: a hex SHA-1 digest for ids and file names, and a combined hash code for values. */
public final class HashUtil {

    private HashUtil() {
    }

    /** The SHA-1 digest of the string's UTF-8 bytes as 40 lower-case hex digits; null stays null. */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. Masking with 0xf drops the
                // sign extension of negative bytes, so the byte 0xA3 (-93) gives 'a' then '3', and
                // a leading zero digit is kept.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen; it is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** One hash code for several values, depending on their order. */
    public static int hash(int... values) {
        // Arrays.hashCode starts at 1 and folds each value as 31 * h + v. So hash(1, 2) is 31 * 32
        // + 2 = 994, while hash(2, 1) is 31 * 33 + 1 = 1024.
        return Arrays.hashCode(values);
    }
}
