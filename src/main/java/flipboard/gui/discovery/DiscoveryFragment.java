/*
 * Fragment host for DiscoveryView. onCreateView builds the view, opening search first when the
 * launching intent carries a "search_text" extra. The visibility and hidden callbacks forward
 * enter and exit to it, which start and stop the explore pages' auto flip. Both callbacks check
 * the view for null because the field is only set in onCreateView.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;

public final class DiscoveryFragment extends BaseFragment {
    private DiscoveryView discoveryView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        discoveryView = new DiscoveryView(getFlipboardActivity(), container);
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("search_text")) {
            String searchText = intent.getStringExtra("search_text");
            discoveryView.openSearch(searchText);
        }
        return discoveryView.createView();
    }

    @Override
    public final void onVisibilityChanged(boolean doesHaveVisibility) {
        super.onVisibilityChanged(doesHaveVisibility);
        if (discoveryView != null && doesHaveVisibility) {
            discoveryView.onEnter();
        } else if (discoveryView != null) {
            discoveryView.onExit();
        }
    }

    @Override
    public final void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (discoveryView != null && isHidden) {
            discoveryView.onExit();
        }
    }
}
