/*
 * Checks three custom views under Robolectric's native graphics mode, so text measuring does real
 * layout: colour inversion in FLTextView, wrapping in FLStaticTextView, and the checked colour in
 * FLChameleonImageView. Each test builds its view on the application context and drives it through
 * its setters or fields alone.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the app's text views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void invertedTextIsWhiteAndTurnsBackToItsOwnColour() {
        FLTextView view = new FLTextView(context);
        view.setTextColor(Color.BLUE);
        // Inverting forces white text. Turning it off must restore the colour set earlier, so the
        // view has to keep that colour while inverted.
        view.setInverted(true);
        assertEquals(Color.WHITE, view.getCurrentTextColor());
        view.setInverted(false);
        assertEquals(Color.BLUE, view.getCurrentTextColor());
    }

    @Test
    public void narrowWrapAreaMakesTheTextTaller() {
        FLStaticTextView view = new FLStaticTextView(context);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("word ");
        }
        view.setText(text);
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Forty repeated words in 600 pixels, with an unbounded height, give the baseline height
        // for the wrapped measure.
        view.measure(width, height);
        int plain = view.getMeasuredHeight();
        // Narrow wrap mode over a span of the plain height leaves the text less room, so it needs
        // more height.
        view.setWrapArea(FLStaticTextView.WRAP_MODE_NARROW, 100, plain);
        view.measure(width, height);
        assertTrue("wrapped " + view.getMeasuredHeight() + " plain " + plain, view.getMeasuredHeight() > plain);
        // All zeros clears the wrap area, and the height must return exactly to the baseline.
        view.setWrapArea(0, 0, 0);
        view.measure(width, height);
        assertEquals(plain, view.getMeasuredHeight());
    }

    @Test
    public void chameleonUsesTheCheckedColourOnlyWhenItIsSet() {
        FLChameleonImageView view = new FLChameleonImageView(context);
        view.defaultColor = Color.BLACK;
        view.defaultColorSet = true;
        view.checkedColor = Color.RED;
        // The view is checked, but with checkedColorSet still false it keeps the default colour.
        // The checked colour takes effect only once its set flag is true.
        view.setChecked(true);
        assertEquals(Integer.valueOf(Color.BLACK), view.currentColor());
        view.checkedColorSet = true;
        assertEquals(Integer.valueOf(Color.RED), view.currentColor());
    }
}
