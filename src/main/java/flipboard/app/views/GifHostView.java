/*
 * One callback; each implementer decides what to do when a held GIF is ready.
 */
package flipboard.app.views;

/**
 * A view that holds GIF media views and wants to know when one of them has a GIF ready to play.
 */
public interface GifHostView {

    void onGifLoaded();
}
