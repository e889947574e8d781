/*
 * Adds nothing to ImageUpload beyond a constructor naming its two values link and path.
 */
package flipboard.util;

/**
 * An image attached to a post: the link the server reserved for it (the upload's id) and the
 * path of the local image to upload.
 */
public class ReservedUrl extends ImageUpload {

    public ReservedUrl(String link, String path) {
        super(link, path);
    }
}
