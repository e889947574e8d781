package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-row preview of the item being discussed: its image on the start side, then its title
 * (up to two lines) over its source domain. The owner fills the three views.
 */
public class SocialItemPreview extends LinearLayout {

    private static final int IMAGE_DP = 56;
    private static final int SPACE_DP = 8;

    public final ImageView imageView;
    public final TextView titleView;
    public final TextView domainView;

    public SocialItemPreview(Context context) {
        this(context, null);
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int space = Math.round(SPACE_DP * density);
        setPadding(space, space, space, space);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int imageSize = Math.round(IMAGE_DP * density);
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        imageParams.setMarginEnd(space);
        addView(imageView, imageParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        domainView = new TextView(context);
        domainView.setTextColor(Color.GRAY);
        domainView.setSingleLine(true);
        domainView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(domainView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
