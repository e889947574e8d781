/*
 * Acts as an empty selection listener for adapter views, so a subclass overrides only the callback
 * it needs instead of writing both methods.
 */
package flipboard.gui;

import android.widget.AdapterView;

/**
 * An {@link AdapterView.OnItemSelectedListener} whose callbacks do nothing; override the ones needed.
 */
public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
