/*
 * Map step for the section-shortening request in ShareUrlShortener: copies the response permalink
 * into sectionUrl and passes the same package on, so the stream emits the updated package instead
 * of the response.
 */
package flipboard.sharepackages;

import rx.functions.Func1;

import flipboard.model.flapresponse.ShortenSectionResponse;

/**
 * Sets the section URL after a successful network call
 */
final class SectionUrlSetter implements Func1 {
    final SharePackage sharePackage;

    SectionUrlSetter(SharePackage sharePackage) {
        this.sharePackage = sharePackage;
    }

    @Override
    public Object call(Object response) {
        ShortenSectionResponse response_ = (ShortenSectionResponse)response;
        sharePackage.sectionUrl = response_.getPermalink();
        return sharePackage;
    }
}
