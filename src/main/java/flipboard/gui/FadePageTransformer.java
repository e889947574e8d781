/*
 * Cross-fades ViewPager pages in place. Each page is shifted back by its scroll offset and fades
 * linearly with distance; for example, position 0.5 gives alpha 0.5, and at ±1 or beyond the page
 * is invisible.
 */
package flipboard.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public final void transformPage(View page, float position) {
        page.setTranslationX(((float) page.getWidth()) * (-position));
        if (position <= -1.0f || position >= 1.0f) {
            page.setAlpha(0.0f);
        } else if (position == 0.0f) {
            page.setAlpha(1.0f);
        } else {
            page.setAlpha(1.0f - Math.abs(position));
        }
    }
}
