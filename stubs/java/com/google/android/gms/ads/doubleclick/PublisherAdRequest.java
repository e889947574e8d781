// Stand-in for Google Play services ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest (not served by any registry).
package com.google.android.gms.ads.doubleclick;

/**
 * The builder takes no options, so every request it builds is empty.
 */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
