/*
 * An immutable pair of strings, set once in the constructor; neither is checked for null.
 */
package flipboard.util;

/**
 * A local image to upload: the id the server gave the upload and the path of the image file.
 */
public class ImageUpload {

    public final String id;

    public final String path;

    public ImageUpload(String id, String path) {
        this.id = id;
        this.path = path;
    }
}
