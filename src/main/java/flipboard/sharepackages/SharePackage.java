/*
 * Data passed along the share chain: the plain fields identify the item and its URLs, while the
 * transient fields hold per-share results such as the section link, image URI and composed text.
 */
package flipboard.sharepackages;

import android.net.Uri;

import flipboard.base.BaseModel;

public final class SharePackage extends BaseModel {
    public String sourceURL;
    public String id;
    public String shortURL;

    public transient String sectionUrl;
    public transient Uri imageUri;
    public transient String text;
}
