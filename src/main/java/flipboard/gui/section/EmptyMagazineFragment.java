/*
 * Fragment that inflates a fixed empty-magazine layout, without attaching it to the container, and
 * has no other behaviour.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;

public final class EmptyMagazineFragment extends FlipboardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_magazine, container, false);
    }
}
