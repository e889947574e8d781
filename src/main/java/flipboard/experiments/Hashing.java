/*
 * Packs the first four digest bytes big-endian; a fresh MessageDigest per call keeps concurrent
 * calls independent.
 */
package flipboard.experiments;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The number a device is bucketed by in an experiment. It must be the same on every run and every
 * device for the same text, and spread evenly, so it is taken from a digest rather than from
 * String.hashCode (whose values for "231" + id and "232" + id differ only by a constant).
 */
final class Hashing {

    private Hashing() {
    }

    /** The first four bytes of the MD5 digest of the text's UTF-8 bytes, as a signed int. */
    static int hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Masking with 0xff stops negative bytes from sign-extending; e.g. bytes 0x80, 0x00,
            // 0x00, 0x01 give 0x80000001, a negative int.
            return ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only rewraps a checked exception as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
