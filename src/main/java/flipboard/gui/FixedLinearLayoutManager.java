/*
 * Lays out recycler view items in one row or column like the parent class does, with only the
 * support for predictive item animations switched off.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A linear layout manager without predictive item animations, so adapter changes made while a
 * layout is pending cannot leave the recycler view inconsistent.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes the recycler view skip the pre-layout pass that predictive
        // animations rely on.
        return false;
    }
}
