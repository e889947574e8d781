// Stand-in for the snackbar library's com.snackbar.widget.listeners.SnackbarActionListener (not served by any
// registry): called when the snackbar's action is pressed.
package com.snackbar.widget.listeners;

public interface SnackbarActionListener {
    void onAction();
}
