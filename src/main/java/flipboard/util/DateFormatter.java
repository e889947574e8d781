/*
 * Chooses between Android's relative span and its date formatting: format picks one by age, the
 * other methods force one or the other, and the overloads without abbreviate pass false. Every
 * call reads the clock itself, so the same time can format differently later.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats item and comment times (milliseconds since the epoch). Recent times read relative
 * ("5 minutes ago", or "5 min. ago" abbreviated); from a week back the date is shown instead,
 * with the year only when it is not the current year.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** Relative for times less than a week old, else the date. */
    public static CharSequence format(Context context, long timeMillis, boolean abbreviate) {
        long now = System.currentTimeMillis();
        // The difference is absolute, so times up to a week in the future also read relative; for
        // example, 3 days ago is relative and 8 days ago is a date.
        if (Math.abs(now - timeMillis) < DateUtils.WEEK_IN_MILLIS) {
            return relative(timeMillis, now, abbreviate);
        }
        return formatDate(context, timeMillis, abbreviate);
    }

    public static CharSequence format(Context context, long timeMillis) {
        return format(context, timeMillis, false);
    }

    /** Same as {@link #format(Context, long, boolean)}, as a string. */
    public static String formatTimestamp(Context context, long timeMillis, boolean abbreviate) {
        return format(context, timeMillis, abbreviate).toString();
    }

    /** Always relative, whatever the age ("3 weeks ago"). */
    public static CharSequence formatRelativeTime(Context context, long timeMillis) {
        return relative(timeMillis, System.currentTimeMillis(), false);
    }

    /** The date alone: "March 5", "Mar 5" abbreviated, with the year when it is another year. */
    public static CharSequence formatDate(Context context, long timeMillis, boolean abbreviate) {
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (abbreviate) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Years are compared in the device's default time zone, so an item from last December read
        // in January shows its year.
        flags |= then.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)
                ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }

    public static CharSequence formatDate(Context context, long timeMillis) {
        return formatDate(context, timeMillis, false);
    }

    private static CharSequence relative(long timeMillis, long now, boolean abbreviate) {
        // Minutes are the finest unit, so times under a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS,
                abbreviate ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
    }
}
