/*
 * Animates a Movie by redrawing it over and over: start records a start time and invalidates, and
 * each draw picks the frame from the time elapsed since then and invalidates again while running,
 * which keeps frames coming until stop. After stop the next draw shows the frame at time 0.
 */
package flipboard.gui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Plays a decoded animated GIF ({@link Movie}) as a drawable, scaled to its bounds. It loops while
 * started and shows the first frame otherwise.
 */
public class MovieDrawable extends Drawable implements Animatable {

    private final Movie movie;
    private boolean running;
    /** Uptime at which the current loop started (while running). */
    private long startTime;
    private int alpha = 255;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
    }

    @Override
    public void draw(Canvas canvas) {
        int duration = movie.duration();
        int time = 0;
        if (running && duration > 0) {
            // Elapsed time wraps by the duration: 2350 ms into a 1000 ms animation shows frame
            // 350. A zero duration keeps time at 0 and avoids a modulo by zero.
            time = (int) ((SystemClock.uptimeMillis() - startTime) % duration);
        }
        movie.setTime(time);
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (movie.width() > 0 && movie.height() > 0) {
            // Width and height scale separately, so a 100 by 100 movie in 200 by 100 bounds is
            // stretched to twice its width; a movie of zero size is drawn unscaled.
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        }
        movie.draw(canvas, 0, 0);
        // Restoring to the saved count undoes the translate and scale before anything else is
        // drawn on the same canvas.
        canvas.restoreToCount(save);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // A second start while running keeps the current start time, so the loop does not jump
        // back to the first frame.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        // Nothing is invalidated here; the first frame shows when the drawable is next drawn.
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
