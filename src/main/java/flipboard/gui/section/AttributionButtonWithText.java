/*
 * Builds a horizontal row of an icon and a count in code. bind picks the icon for the service and
 * action and colors both parts for a light or dark background. setNumber fills in the count.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.util.ShareUtil;

/**
 * A social button of an attribution (like, comment or share): the service's icon for the action
 * and, next to it, how many times it was done.
 */
public class AttributionButtonWithText extends LinearLayout {

    public enum ButtonType {
        LIKE, COMMENT, SHARE
    }

    private final ImageView iconView;
    private final TextView numberView;

    public AttributionButtonWithText(Context context) {
        this(context, null);
    }

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        numberView = new TextView(context);
        // Padding on the left only puts a small gap between the icon and the number.
        numberView.setPadding(getResources().getDimensionPixelSize(R.dimen.item_space_very_small), 0, 0, 0);
        addView(iconView);
        addView(numberView);
    }

    /**
     * Shows the icon the service uses for the action (a like shows its filled icon when selected),
     * white on dark backgrounds.
     */
    public void bind(ConfigService service, ButtonType type, boolean selected, boolean darkMode) {
        int icon;
        // COMMENT, and any type not listed, uses the same comment drawable for every service.
        switch (type) {
            case LIKE:
                icon = ShareUtil.getLikeIcon(service, selected);
                break;
            case SHARE:
                icon = ShareUtil.getShareIcon(service);
                break;
            case COMMENT:
            default:
                icon = R.drawable.actionbar_comment;
                break;
        }
        // A resource of 0 means the service has no icon for this action, so any earlier icon is
        // cleared.
        if (icon != 0) {
            iconView.setImageResource(icon);
        } else {
            iconView.setImageDrawable(null);
        }
        int color = ContextCompat.getColor(getContext(), darkMode ? R.color.white : R.color.gray_dark);
        // A selected like keeps the icon's own colors; every other case is tinted white on dark or
        // dark gray on light.
        if (!(type == ButtonType.LIKE && selected)) {
            iconView.setColorFilter(color);
        } else {
            iconView.clearColorFilter();
        }
        // The count always gets the tint color, even when the icon keeps its own colors.
        numberView.setTextColor(color);
    }

    /** Shows the count next to the icon; a count of zero shows nothing. */
    public void setNumber(int number) {
        // A count of 0 (or less) gives an empty text, so only the icon shows.
        numberView.setText(number > 0 ? SectionCoverUtil.formatCount(number) : "");
    }
}
