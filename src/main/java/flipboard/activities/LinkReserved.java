/*
 * Applies a reserved URL on the UI thread. The "result" entry becomes the post link, and it is
 * paired with the callback's url in uploadedImage, which makes send() upload the image before
 * posting.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.StringUtil;
import flipboard.util.ReservedUrl;

import java.util.Map;

final class LinkReserved implements Runnable {
    final LinkReserveCallback callback;
    final Map response;

    LinkReserved(LinkReserveCallback callback, Map response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.fragment.link = StringUtil.getString(response, "result");
        callback.fragment.uploadedImage = new ReservedUrl(callback.fragment.link, callback.url);
        View rootView = callback.fragment.rootView;
        if (rootView != null) {
            // The preview shows the new link for non-twitter accounts.
            callback.fragment.updateLinkPreview(rootView);
            rootView.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);
            TextView composeText = (TextView) rootView.findViewById(R.id.compose_post);
            // Twitter hides the preview, so the link is appended to the post text instead.
            if ("twitter".equals(callback.fragment.serviceName)) {
                composeText.append(" " + callback.fragment.link);
            }
        }
    }
}
