/*
 * Like ReservedUrl, a constructor-only subclass of ImageUpload, here naming its values result and
 * imagePath.
 */
package flipboard.util;

/**
 * The answer to a share request (the server's "result" value, the upload's id) together with the
 * path of the local image that still has to be uploaded for it.
 */
public class ShareResult extends ImageUpload {

    public ShareResult(String result, String imagePath) {
        super(result, imagePath);
    }
}
