/*
 * Declares the hover callbacks as default methods, so an implementer overrides only the enter or
 * exit event it needs.
 */
package flipboard.gui;

import android.view.View;

/**
 * Told when a stylus pointer starts and stops hovering over a view (a table-of-contents tile or a
 * section preview). Both callbacks do nothing unless overridden.
 */
public interface HoverListener {

    default void onHoverEnter(View view) {
    }

    default void onHoverExit(View view) {
    }
}
