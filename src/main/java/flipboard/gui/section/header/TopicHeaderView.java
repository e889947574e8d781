/*
 * Shows a header for a topic section: the section title as hashtag text with the follower count
 * below it. Both lines are centered horizontally, and the pair is centered vertically. setItem
 * sets the title at once, then loads the follower metric asynchronously, maps it to display text
 * and applies it on the main thread. If loading fails, the count is hidden.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.Metric;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;

public class TopicHeaderView extends LayoutHelperView {
    protected TextView followerCount;
    private FLTextView tagView;

    public TopicHeaderView(Context context) {
        super(context);
    }

    public TopicHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagView = (FLTextView) findViewById(R.id.topic_header_tag);
        followerCount = (TextView) findViewById(R.id.topic_header_follower_count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(tagView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(followerCount, widthMeasureSpec, 0, heightMeasureSpec, 0);

        // Padding is included here, so resolveSize gets the full height the header wants.
        int height = getHeightWithMargins(tagView) + getHeightWithMargins(followerCount) + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean z, int l, int t, int r, int b) {
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int contentHeight = getHeightWithMargins(tagView) + getHeightWithMargins(followerCount);
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();

        // Offsetting by half the spare height centers the pair. For example, 200 available and 120
        // of content start the tag 40 below the top padding.
        int childHeight = layoutChild(tagView, top + (height - contentHeight) / 2, left, right, Gravity.CENTER_HORIZONTAL);

        // The follower count goes directly under the tag, using the tag's returned height.
        layoutChild(followerCount, top + (height - contentHeight) / 2 + childHeight, left, right, Gravity.CENTER_HORIZONTAL);
    }

    public void setItem(Section section) {
        CharSequence title = SectionCoverUtil.getHashtagText(section.getDisplayTitle());
        tagView.setText(title);

        section.loadMetric("follower")
                .map(new Func1<Metric, String>() {
                    @Override
                    public final String call(Metric metric) {
                        // A null metric maps to null, which is then passed on to setTextOrGone.
                        if (metric != null) {
                            return SectionCoverUtil.getFollowerText(getContext(), metric);
                        } else {
                            return null;
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public final void call(String string) {
                DisplayUtil.setTextOrGone(followerCount, string);
            }
        }, new Action1<Throwable>() {
            @Override
            public final void call(Throwable throwable) {
                // Any load or mapping error hides the follower count.
                followerCount.setVisibility(View.GONE);
            }
        });
    }
}
