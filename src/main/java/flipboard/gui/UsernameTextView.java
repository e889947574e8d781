package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import flipboard.app.R;

/**
 * Text view for a user's name: a badge follows the name when the user is verified
 * ({@link #setVerifiedType} with a type).
 */
public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the verified badge after the name for any verified type; null or empty removes it. */
    public void setVerifiedType(String verifiedType) {
        int badge = TextUtils.isEmpty(verifiedType) ? 0 : R.drawable.verified_badge;
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0);
        setCompoundDrawablePadding(badge == 0 ? 0 : Math.round(4 * getResources().getDisplayMetrics().density));
    }
}
