/*
 * Non-instantiable holder of the Id marker; with SOURCE retention the mark exists only in source
 * and can't be read at run time.
 */
package flipboard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The one-time hints the app shows, named by string ids such as "hint_item_flips".
 */
public final class HintType {

    /**
     * Marks a String that is a hint id.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Id {}

    private HintType() {
    }
}
