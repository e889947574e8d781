/*
 * Adds nothing to ImpressionHelper; it only gives callers their own type and Listener interface to
 * implement.
 */
package flipboard.util;

/**
 * The impression periods of a view that is shown and hidden as its page becomes visible; see
 * {@link ImpressionHelper}.
 */
public class VisibilityHelper extends ImpressionHelper {

    public interface Listener extends ImpressionHelper.Listener {
    }

    public VisibilityHelper(Listener listener) {
        super(listener);
    }
}
