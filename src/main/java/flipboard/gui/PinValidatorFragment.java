/*
 * Builds a padded text view in code that shows how many pin entries the current config holds.
 */
package flipboard.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import flipboard.model.PinWrapper;
import flipboard.service.ConfigAccessor;

/**
 * Debug screen that reports the entries of the config's "Pins" list (how many are configured).
 */
public class PinValidatorFragment extends Fragment {

    public static PinValidatorFragment newInstance() {
        return new PinValidatorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // 16 dp in pixels, e.g. 32 px at density 2.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        List<PinWrapper> pins = ConfigAccessor.getConfig().Pins;
        // A config without a Pins list reports 0 instead of failing.
        int count = pins == null ? 0 : pins.size();
        text.setText("Pins in config: " + count);
        return text;
    }
}
