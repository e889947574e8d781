/*
 * Dialog-style fragment that shows a full-screen custom view handed over through showCustomView,
 * matching WebChromeClient's custom-view protocol. showCustomView must run before the view is
 * created, since onCreateView attaches the stored view and onViewCreated removes the fragment when
 * none is stored. removeCustomView detaches the view and tells its callback it is hidden, and
 * onDestroyView always runs it.
 */
package flipboard.gui.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import flipboard.app.R;

public final class VideoFragment extends BaseFragment {
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ViewGroup container;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int floydTheme = R.style.FloydTheme;
        // style 2 falls back to the panel theme unless a theme id is given
        setStyle(STYLE_NO_FRAME, floydTheme);
        // The user cannot cancel it; it goes away through removeCustomView or removal of the
        // fragment.
        setCancelable(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_fragment, container, true);
        this.container = (ViewGroup) rootView.findViewById(R.id.videoview_container);
        if (customView != null) {
          this.container.addView(customView);
        }
        return rootView;
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        if (this.customView == null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
      if (this.customView != null) {
        // While a view is already held, a second request is refused at once by telling its
        // callback the view is hidden.
        callback.onCustomViewHidden();
      } else {
        this.customView = view;
        this.customViewCallback = callback;
      }
    }

    public final void removeCustomView() {
        if (this.customView != null) {
            this.container.removeView(this.customView);
            // The field is cleared before the callback runs, so a repeated call does nothing.
            this.customView = null;
            this.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onDestroyView() {
      // Runs before super so the custom view leaves the container and its callback is notified
      // while the view hierarchy still exists.
      this.removeCustomView();
      super.onDestroyView();
    }
}
