// Stand-in for the snackbar library's com.snackbar.widget.listeners.SnackbarDismissListener (not served by any
// registry): called once the snackbar has been removed.
package com.snackbar.widget.listeners;

public interface SnackbarDismissListener {
    void onDismiss();
}
