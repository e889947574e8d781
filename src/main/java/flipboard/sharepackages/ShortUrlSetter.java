/*
 * Map step for the item-shortening request: copies the response result into shortURL and returns
 * the same package. doShare and generatePackageText read that field and fall back to the source
 * URL when it is missing.
 */
package flipboard.sharepackages;

import rx.functions.Func1;

import flipboard.model.flapresponse.ShortenURLResponse;

/**
 * Sets the shortened URL based on a network response
 */
final class ShortUrlSetter implements Func1 {
    final SharePackage sharePackage;

    ShortUrlSetter(SharePackage sharePackage) {
        this.sharePackage = sharePackage;
    }

    @Override
    public Object call(Object response) {
        ShortenURLResponse r = (ShortenURLResponse)response;
        sharePackage.shortURL = r.result;
        return sharePackage;
    }
}
