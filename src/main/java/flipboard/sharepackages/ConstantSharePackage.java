/*
 * Used as an onErrorReturn handler in ShareUrlShortener. Whatever it receives, it returns the
 * stored package unchanged, so a failed shortening request still yields the package with its
 * earlier fields.
 */
package flipboard.sharepackages;

import rx.functions.Func1;

/**
 * Always returns the given share package.
 */
final class ConstantSharePackage implements Func1 {
    final ShareUrlShortener shareUrlShortener;
    final SharePackage sharePackage;

    ConstantSharePackage(ShareUrlShortener shareUrlShortener, SharePackage sharePackage) {
        this.shareUrlShortener = shareUrlShortener;
        this.sharePackage = sharePackage;
    }

    @Override
    public Object call(Object x) {
        return sharePackage;
    }
}
