/*
 * Rx action that stores the result of a successful shorten-URL response in a bundle under the
 * reference-link key, and does nothing unless a bundle is present.
 */
package flipboard.service

import android.os.Bundle
import rx.functions.Action1
import flipboard.model.flapresponse.ShortenURLResponse

internal class ShortUrlBundleSetter : Action1<ShortenURLResponse> {
    private val bundle: Bundle? = null

    override fun call(shortenUrlResponseObj: ShortenURLResponse) {
        if (shortenUrlResponseObj.success && bundle != null) {
            bundle.putString("flipboard.extra.reference.link", shortenUrlResponseObj.result)
        }
    }
}
