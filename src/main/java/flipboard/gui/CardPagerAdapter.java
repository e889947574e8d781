/*
 * Supplies a ViewPager with one image card per ConfigSection. Page views are recycled through an
 * ObjectPool: destroyItem parks a page's view there, and instantiateItem takes one back and
 * rebinds it, inflating a new one only when none is free. Each card shows the section's subhead
 * and title over its brick image, and shows the gradient only when the brick shows an author or a
 * title. A tap adds the section to the user's sections if no section with its remote id is there
 * yet, then opens it.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import flipboard.model.ConfigSection;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.ObjectPool;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

import java.util.List;

public final class CardPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private List<ConfigSection> sections;
    Context context;

    /**
     * Holds the four child views, looked up once per inflated card. The holder is stored as the
     * card view's tag, so a pooled view can be rebound without further findViewById calls.
     */
    static class BrickViewHolder {
        FLMediaView image;
        FLStaticTextView title;
        FLStaticTextView author;
        View gradient;

        public BrickViewHolder(View root) {
            this.image = (FLMediaView) root.findViewById(R.id.brickImage);
            this.title = (FLStaticTextView) root.findViewById(R.id.brickTitle);
            this.author = (FLStaticTextView) root.findViewById(R.id.brickAuthor);
            this.gradient = root.findViewById(R.id.brick_gradient);
        }
    }

    public CardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.sections = sections;
        viewPool = new ObjectPool<>(1, sections.size());
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their root view, because instantiateItem returns the view itself as
        // the page object.
        return view == object;
    }

    private ObjectPool<Class> viewPool;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = this.context;
        // Null means the pool has no free card, so a new one is inflated and styled below. Pooled
        // cards already carry that styling, so only their content is rebound.
        View view = viewPool.get(BrickViewHolder.class, View.class);
        BrickViewHolder brickViewHolder;

        if (view == null) {
            // attachToRoot is false because the view is added to the container explicitly at the
            // end of this method.
            view = inflater.inflate(R.layout.content_drawer_brick_item, container, false);
            brickViewHolder = new BrickViewHolder(view);

            brickViewHolder.author.setTextSize(2, 16);
            brickViewHolder.title.setTextSize(2, 25);
            int horizontalOffset = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_brick_padding_top);
            int verticalOffset = DisplayUtil.dpToPx(8.0f, context);

            // Set text properties
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) brickViewHolder.title.getLayoutParams();
            layoutParams.setMargins(horizontalOffset, verticalOffset, horizontalOffset, 0);
            brickViewHolder.title.setLayoutParams(layoutParams);
            brickViewHolder.title.setTypeface(FlipboardManager.getInstance().getBoldSerifTypeface());

            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the image fills the card in both
            // directions.
            brickViewHolder.image.getLayoutParams().width = -1;
            brickViewHolder.image.getLayoutParams().height = -1;

            // The else branch below depends on this tag to recover the holder of a reused card.
            view.setTag(brickViewHolder);
        } else {
            brickViewHolder = (BrickViewHolder) view.getTag();
        }

        final ConfigSection configSection = sections.get(position);
        brickViewHolder.author.setText(configSection.subhead);
        brickViewHolder.title.setText(configSection.getTitle());
        // The gradient becomes GONE only when the brick shows neither the author nor the title.
        boolean showText = (configSection.brick.showAuthor || configSection.brick.showTitle);

        DisplayUtil.setVisibility(brickViewHolder.gradient, showText ? View.VISIBLE : View.GONE);

        ImageLoader
                .newRequest(context)
                .load(configSection.brick.getImageURL())
                .centerCrop()
                .placeholder(R.drawable.light_gray_box)
                .into(brickViewHolder.image);

        // Each bind sets a new listener over the previous one, so a reused card opens the section
        // it now shows rather than an earlier one.
        brickViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Section section = new Section(configSection);
                String str = section.tocSection.getRemoteid();
                // The section is added only when findSection returns null, so a section the user
                // already has is not added twice. The intent then opens it by remote id in either
                // case.
                if (FlipboardManager.getInstance().getUser().findSection(str) == null) {
                    FlipboardManager.getInstance().getUser().addSection(section);
                }

                // Start an intent
                Intent intent = FlipboardIntents.createSectionIntentAtPage(
                        CardPagerAdapter.this.context, str, "spotlight", 1);
                CardPagerAdapter.this.context.startActivity(intent);
            }
        });

        // Save some info about the card to the view, so we can retrieve it in the click handler to
        // figure out which card was clicked.
        brickViewHolder.image.setTag(configSection);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view goes back to the pool before it is detached, so the next instantiateItem can
        // reuse it. The object here is the view that instantiateItem returned.
        viewPool.put(BrickViewHolder.class, object);
        container.removeView((View) object);
    }
}
