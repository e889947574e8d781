/*
 * A rate-the-app prompt card with yes, no and support controls. A yes or no tap records the answer
 * in shared preferences and on the current user, and submits an alert-exit usage event carrying
 * the stored shown count. Yes then opens the rating page and, after one second, swaps the prompt
 * for follow-up text. No animates the buttons and message away and fades in a support link. The
 * child views are looked up once in onFinishInflate, so the listeners rely on them being present
 * in the inflated layout.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;

public class RateMeItemView extends FrameLayout implements SectionItem {

    /**
     * Kept only to be returned by getItem; nothing in this view reads it.
     */
    private FeedItem item;
    View yesButton;
    View noButton;
    View messageView;
    TextView afterTopText;
    TextView afterBottomText;
    FLTextView supportLink;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        yesButton = findViewById(R.id.rate_me_yes_button);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final RateMeItemView itemView = RateMeItemView.this;

                // The same "yes" value is written both to local preferences and to the user
                // object.
                FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "yes").apply();
                FlipboardManager.getInstance().getUser().setRateState("yes");
                ConfigSetting settings = ConfigAccessor.getConfig();
                // When isBriefingPlus() is true the AppRatingBriefingURL setting is opened;
                // otherwise AppRatingURL is opened. Both come from the current config.
                Uri rateUri = Uri.parse(FlipboardManager.getInstance().isBriefingPlus() ? settings.AppRatingBriefingURL : settings.AppRatingURL);
                itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, rateUri));

                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                event.set(UsageEvent.CommonEventData.type, "rate_app");
                event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
                // Defaults to 0 when no count was stored. The same number goes into the usage
                // event and, as quantity, into the willing_to_rate analytics event.
                int shownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
                event.set(UsageEvent.CommonEventData.number_items, shownCount);
                event.submit();

                Bundle params = new Bundle();
                params.putInt("quantity", shownCount);
                FlipboardManager.getInstance().getAnalytics().logEvent("willing_to_rate", params);

                // The prompt stays unchanged for one second after the rating page is started, then
                // the follow-up texts replace it.
                itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemView.afterTopText.setText(itemView.getResources().getString(R.string.confirm_email_follow_up_completion_alert_title));
                        itemView.afterBottomText.setText(itemView.getResources().getString(R.string.section_swipe_up_for_more_content));

                        itemView.afterTopText.setVisibility(VISIBLE);
                        itemView.afterBottomText.setVisibility(VISIBLE);
                        // INVISIBLE rather than GONE keeps the hidden views' space in the layout
                        // instead of collapsing it.
                        itemView.yesButton.setVisibility(INVISIBLE);
                        itemView.noButton.setVisibility(INVISIBLE);
                        itemView.messageView.setVisibility(INVISIBLE);

                    }
                }, 1000);
            }
        });

        noButton = findViewById(R.id.rate_me_no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RateMeItemView itemView = RateMeItemView.this;
                FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "no").apply();
                FlipboardManager.getInstance().getUser().setRateState("no");

                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                event.set(UsageEvent.CommonEventData.type, "rate_app");
                event.set(UsageEvent.CommonEventData.target_id, "rate denied");
                event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0));
                event.submit();

                itemView.afterTopText.setText(itemView.getResources().getString(R.string.section_swipe_up_for_more_content));

                // Turning off child clipping keeps the buttons and message drawn while they slide
                // past the card's bounds during the 400 ms animation.
                itemView.setClipChildren(false);
                int duration = 400;
                // The buttons slide down and the message slides up, each by its own height, while
                // fading to transparent, so they leave in opposite directions.
                itemView.yesButton.animate().translationY(itemView.yesButton.getHeight()).alpha(0).setDuration(duration).start();
                itemView.noButton.animate().translationY(itemView.noButton.getHeight()).alpha(0).setDuration(duration).start();
                itemView.messageView.animate().translationY(-itemView.messageView.getHeight()).alpha(0).setDuration(duration).start();

                itemView.afterTopText.setVisibility(VISIBLE);
                itemView.supportLink.setVisibility(VISIBLE);
                // The start offsets and zero alpha must be set before the animations below, which
                // bring both views back to offset 0 and full opacity over the same 400 ms.
                itemView.afterTopText.setTranslationY(itemView.afterTopText.getHeight());
                itemView.supportLink.setTranslationY(-itemView.supportLink.getHeight());
                itemView.afterTopText.setAlpha(0);
                itemView.supportLink.setAlpha(0);
                itemView.afterTopText.animate().alpha(1).translationY(0).setDuration(duration).start();
                itemView.supportLink.animate().alpha(1).translationY(0).setDuration(duration).start();

                // Redraws the whole card once the 400 ms animations have had time to finish.
                itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemView.invalidate();
                    }
                }, duration);

            }
        });

        View supportButton = findViewById(R.id.rate_me_support_button);
        supportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires this view to be hosted by an Activity context; any other
                // Context throws ClassCastException on tap.
                HelpshiftHelper.openHelpshiftChat((Activity) getContext(), "layout");
            }
        });

        messageView = findViewById(R.id.rate_me_message);
        afterTopText = (TextView) findViewById(R.id.rate_me_after_top);
        afterBottomText = (TextView) findViewById(R.id.rate_me_after_bottom);

        // This is the same view as supportButton, looked up again under its FLTextView type. The
        // underline flag is OR-ed into the existing paint flags, so the other flags are kept.
        supportLink = (FLTextView) findViewById(R.id.rate_me_support_button);
        supportLink.setPaintFlags(supportLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        // The section argument is ignored, and every bind paints the card brand red.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public void setActionClickListener(int action, OnClickListener listener) {

    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setTopOffset(int insetPx) {
        return false;
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }

}
