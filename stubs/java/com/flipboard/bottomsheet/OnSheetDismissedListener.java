// Stand-in for the bottom sheet library's com.flipboard.bottomsheet.OnSheetDismissedListener (not served by any registry).
package com.flipboard.bottomsheet;

/**
 * BottomSheetLayout calls this after removing the sheet and switching to HIDDEN, before any
 * runAfterDismiss runnable.
 */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
