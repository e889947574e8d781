package flipboard.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class BoxerImage {
    @Expose
    public String url;

    @Expose
    public long width;

    @Expose
    public long height;

    @Expose
    public Point focus;

    @Expose
    public long refWidth;

    @Expose
    public long refHeight;

    @Expose
    public boolean graphic;

    @Expose
    public List<BoxerImage> alternates = Collections.emptyList();

    /**
     * Find the best image for a given display canvas size.
     * Picks a smaller alternate as long as it stays above 75% of the canvas in both dimensions.
     *
     * @param width target width
     * @param height target height
     * @return the url of the chosen image
     */
    public String bestUrlForSize(int width, int height) {
        BoxerImage best = this;
        for (BoxerImage bi : this.alternates) {
            if (bi.width < best.width && bi.height < best.height) {
                if (bi.width > (width * 0.75) && bi.height > (height * 0.75)) {
                    best = bi;
                }
            }
        }
        return best.url;
    }

    /**
     * Focus is scaled into 0..1 against the reference size; null when there is no focus or the
     * reference size is not positive.
     */
    public PointF getRelativeFocus() {
        if (this.focus != null && this.refHeight > 0 && this.refWidth > 0) {
            return new PointF((float) focus.x / (float) this.refWidth, (float) focus.y / (float) this.refHeight);
        } else {
            return null;
        }
    }

    /**
     * Return the largest image available.
     *
     * @return the largest alternate with a url, or this image.
     */
    public BoxerImage biggest() {
        BoxerImage biggest = this;
        // Alternates without a url are skipped; a candidate must be larger in both dimensions.
        for (BoxerImage alt : this.alternates) {
            if (alt.url != null) {
                if (alt.width > biggest.width && alt.height > biggest.height) {
                    biggest = alt;
                }
            }
        }
        return biggest;
    }
}
