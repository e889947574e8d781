/*
 * Hosts a section's toolbar, one of several header variants and a bottom divider, and measures and
 * lays these out itself. The toolbar comes in through setToolbar. Each header builder (group,
 * topic, profile or franchise) inflates or builds a header view, binds section data to it, adds it
 * as a child and stores it in headerView. The headerLaidOver flag is set by the group and profile
 * builders. It makes onMeasure let the header overlap the toolbar instead of stacking below it.
 * Sidebar group data arrives through Observables and fills metric bars once it is emitted.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import rx.Observable;
import rx.functions.Action1;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.GenericFragmentActivity;
import flipboard.perf.AdUtil;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardActions;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.gui.community.GroupHeaderView;
import flipboard.gui.followers.FollowersListView;
import flipboard.gui.section.header.TopicHeaderView;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.app.R;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ExtensionsKt;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A flexible header view that switches out the content on the fly and lays itself properly
 */
public class SectionHeaderView extends LayoutHelperView {
    /**
     * The current header child. Each builder overwrites this reference, and onMeasure and onLayout
     * position only the view it points to.
     */
    private View headerView;
    /**
     * Looked up in onFinishInflate, so the inflated layout must contain R.id.bottom_line. The
     * group, topic and profile builders make it visible.
     */
    private View bottomLine;
    /**
     * When true, the header overlaps the toolbar vertically. bindSection and addProfileHeader set
     * it, and nothing here resets it.
     */
    private boolean headerLaidOver;
    private FLToolbar toolbar;

    /**
     * addView(View) uses these params for a child that carries none, such as the topic header
     * inflated without a parent. Such a child fills the width and wraps its height.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public SectionHeaderView(Context context) {
        super(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bottomLine = findViewById(R.id.bottom_line);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured with this view's own specs. The view's height is then derived
        // from the children's heights including margins.
        measureView(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureView(headerView, widthMeasureSpec, heightMeasureSpec);
        measureView(bottomLine, widthMeasureSpec, heightMeasureSpec);

        int measuredHeight;
        // When overlaid, the header plus divider share the toolbar's vertical space, so the taller
        // side wins. E.g. toolbar 56, header 200 and divider 1 give 201, where stacking would give
        // 257.
        if (headerLaidOver) {
            measuredHeight = Math.max(getHeightWithMargins(toolbar), getHeightWithMargins(headerView) + getHeightWithMargins(bottomLine));
        } else {
            measuredHeight = getHeightWithMargins(toolbar) + getHeightWithMargins(headerView) + getHeightWithMargins(bottomLine);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The toolbar is pinned to the top padding, while the divider and header stack upward from
        // the bottom padding. In overlaid mode the header's top can therefore reach under the
        // toolbar.
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        layoutChild(toolbar, getPaddingTop(), left, right, 1);
        int bottom = b - t - getPaddingBottom();
        // The value layoutChildFromBottom returns for the divider is taken off the bottom edge, so
        // the header ends just above the divider.
        bottom -= layoutChildFromBottom(bottomLine, bottom, left, right, 1);
        layoutChildFromBottom(headerView, bottom, left, right, 1);
    }

    /**
     * Builds a group header in code. The display title and author description go to its text
     * views, and the TOC image URL, when present, loads as the background. Sidebar groups load
     * through the computation scheduler, are mapped by SidebarGroupFilter, and are delivered on
     * the main thread, where MetricBarBinder fills the metric bar.
     */
    public final void bindSection(Section section) {

        GroupHeaderView header = new GroupHeaderView(getContext());
        Intrinsics.checkParameterIsNotNull(section, "section");
        ExtensionsKt.setTextOrHide(header.getTitleTextView(), section.getDisplayTitle());
        ExtensionsKt.setTextOrHide(header.getSubtitleTextView(), section.getMeta2().getAuthorDescription());

        String imageUrl = section.tocSection.getImageUrl();
        if (imageUrl != null) {
            Context context = header.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            ImageLoader.newRequest(context).setUrl(imageUrl).into(header.getBackgroundImageView());
        }

        Observable sub = ExtensionsKt.observeComputation(section.loadSidebarGroups())
                .map(GroupHeaderView.SidebarGroupFilter.INSTANCE);
        Intrinsics.checkExpressionValueIsNotNull(sub, "section.getSidebarGroups…s != null }\n            }");
        // A failed load leaves the metric bar unbound.
        ExtensionsKt.observeMainThread(sub).doOnNext(new GroupHeaderView.MetricBarBinder(header)).subscribe(new BaseSubscriber());
        // Metric taps go to a listener that receives both the header and the section.
        header.getMetricBar().setOnMetricClickListener(new GroupHeaderView.MetricTypeClickListener(header, section));

        addView(header);
        bottomLine.setVisibility(View.VISIBLE);
        headerView = header;
        // Group headers overlap the toolbar, which switches onMeasure to the max-height formula.
        headerLaidOver = true;
    }

    /**
     * Inflates the topic layout with no parent, so addView applies the defaults from
     * generateDefaultLayoutParams. headerLaidOver is left as it was, so this header stacks under
     * the toolbar unless an earlier builder set the flag.
     */
    public final void addTopicHeader(Section section) {

        TopicHeaderView header = (TopicHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.section_header_topic, null);
        header.setItem(section);

        addView(header);
        bottomLine.setVisibility(View.VISIBLE);
        headerView = header;
    }

    /**
     * Inflates the profile layout against this view without attaching it, so the XML layout params
     * are kept. It then wires the metric bar, loads sidebar metrics and sets up the followers
     * sheet. Last, it binds the avatar, name, handle and bio from the section's profile link.
     */
    public final void addProfileHeader(final Section section) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.section_header_profile, this, false);

        final ProfileHeaderView profileHeaderView = (ProfileHeaderView) contentView.findViewById(R.id.section_header_profile_header);
        MetricBar metricBar = (MetricBar) contentView.findViewById(R.id.section_header_profile_metric_bar);
        // A "magazineCount" tap opens a generic fragment screen that carries this section's remote
        // id. A "favorite" tap opens the curator's likes. Other types do nothing, and the null
        // return only satisfies Function1.
        metricBar.setOnMetricClickListener(new Function1() {
            @Override
            public Object invoke(Object o) {
                String metricType = (String) o;
                Context context;
                switch (metricType) {
                case "magazineCount":
                    context = getContext();
                    Section profileSection = section;
                    Intent intent = GenericFragmentActivity.createIntent(context, profileSection
                            .getDisplayTitle(), 10, "profile");
                    intent.putExtra("extra_section_id", profileSection.tocSection.getRemoteid());
                    context.startActivity(intent);
                    break;
                case "favorite":
                    FlipboardIntents.openCuratorLikes(getContext(), section.tocSection.getUserid(), "profile");
                    break;
                default:
                    break;
                }
                return null;
            }
        });

        final MetricBar finalMetricBar = metricBar;
        // For each emitted list, every group with metrics is processed. The follower metric
        // becomes formatted header text instead of a bar entry, and at most four other metrics per
        // group are kept, since the counter restarts for each group. E.g. follower, articles,
        // magazines, likes, flips and views yield the follower text plus the first four others;
        // views is dropped.
        section.loadSidebarGroups().subscribe(new Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> groups) {
                if (groups != null) {
                    for (SidebarGroup group : groups) {
                        if (group.metrics != null) {

                            List<Metric> metrics = new ArrayList<>(group.metrics.size());
                            int numberOfMetricsToShow = 0;
                            for (Metric metric : group.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    // For users, the follower count is special, it gets shown as a text view
                                    String followerCountText = StringFormatter.format(
                                            getResources().getString(R.string.follower_header_view_placeholder_format),
                                            metric.getValue());
                                    profileHeaderView.setFollowersCount(followerCountText);
                                } else if (numberOfMetricsToShow < 4) {
                                    metrics.add(metric);
                                    numberOfMetricsToShow++;
                                }
                            }

                            // The predicate passed with the metrics is true only for the
                            // "articles" type, and that same type is then marked as selected.
                            finalMetricBar.addMetrics(metrics, new Function1() {
                                @Override
                                public Object invoke(Object metricType) {
                                    return "articles".equals((String) metricType);
                                }
                            });
                            finalMetricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // open followers panel
        profileHeaderView.setOnFollowersClickListener(new Function0() {
            @Override
            public Object invoke() {
                Context context = getContext();

                // Each tap builds a new bottom sheet holding a followers list for the section's
                // user id and author name.
                final BottomSheetDialog dialog = new BottomSheetDialog(context);
                FollowersListView followersListView = new FollowersListView(context, section.tocSection.getUserid(), section
                        .getAuthorName());
                dialog.setContentView(followersListView.getContentView());
                dialog.show();
                return null;
            }
        });

        Intrinsics.checkParameterIsNotNull(section, "section");
        String authorName = section.getAuthorName();
        Image avatarImage = null;
        String verified = null;
        String handle = null;
        String description = null;
        // Without a profile link, the avatar image, verified type, handle and bio all stay null
        // and are passed on as null.
        FeedSectionLink feedSectionLink = section.getMeta2().getProfileSectionLink();
        if (feedSectionLink != null) {
            avatarImage = feedSectionLink.image;
            verified = feedSectionLink.verifiedType;
            // The handle is the username with an @ prefix, e.g. "news" becomes "@news".
            handle = "@" + feedSectionLink.username;
            description = feedSectionLink.description;
        }
        // A drawable generated from the author name is the placeholder while a remote avatar
        // loads. When the link has no image, it is used as the avatar itself.
        Drawable defaultAvatar = SectionCoverUtil.getAvatarDrawable(profileHeaderView.getContext(),
                authorName, profileHeaderView.getProfileAvatarSize());
        if (avatarImage != null) {
            Context context = profileHeaderView.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            ImageLoader.Builder request = ImageLoader.newRequest(context).useDefaultTransform();
            Intrinsics.checkExpressionValueIsNotNull(defaultAvatar, "defaultAvatar");
            request.placeholderDrawable(defaultAvatar).setImage(avatarImage).into(profileHeaderView.getAvatarImageView());
        } else {
            profileHeaderView.getAvatarImageView().setImageDrawable(defaultAvatar);
        }
        ExtensionsKt.setTextOrHide(profileHeaderView.getNameTextView(), authorName);
        // Any non-null verified type, whatever its value, puts the vip icon at the right of the
        // name.
        if (verified != null) {
            profileHeaderView.getNameTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable
                    .vip_account, 0);
            profileHeaderView.getNameTextView().setCompoundDrawablePadding(profileHeaderView.getVerifiedIconPadding());
        }

        ExtensionsKt.setTextOrHide(profileHeaderView.getUsernameTextView(), handle);
        ExtensionsKt.setTextOrHide(profileHeaderView.getBioTextView(), description);

        addView(contentView);
        // Profile headers overlap the toolbar the same way group headers do.
        headerLaidOver = true;
        bottomLine.setVisibility(View.VISIBLE);
        headerView = contentView;
    }

    /**
     * Builds the franchise header from an item state. It shows an uppercased title, an optional
     * opt-out button, a header image, a promoted note and a read-more link that opens the
     * franchise section. Unlike the other builders, it leaves headerLaidOver and the divider's
     * visibility unchanged.
     */
    public final void addFranchiseHeader(final Section section, final ItemState itemState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.actionbar_franchise_components, this, false);
        FLTextView topLinkTextView = (FLTextView) customView.findViewById(R.id.actionbar_franchise_promoted_text);
        FLTextView actionbarTitleTextView = (FLTextView) customView.findViewById(R.id.actionbar_franchise_title);
        FLTextView actionbarLinkTextView = (FLTextView) customView.findViewById(R.id.actionbar_franchise_more_text);
        FLChameleonImageView optOutImageView = (FLChameleonImageView) customView.findViewById(R.id
                .actionbar_franchise_opt_out);

        FLChameleonImageView actionbarImageView = (FLChameleonImageView) customView.findViewById(R.id.actionbar_franchise_header_image);

        final String title = itemState.title;
        final String subtitle = itemState.subtitle;
        final FeedItem.Note topNote = itemState.item.getReason();
        final FeedItem item = itemState.item;
        actionbarTitleTextView.setVisibility(View.VISIBLE);
        actionbarTitleTextView.setText(title.toUpperCase());

        // Nonnull means "hide my content" is an option
        final FeedSectionLink optOutLink = item.getOptOutSectionLink();
        if (optOutLink != null) {
            optOutImageView.setVisibility(View.VISIBLE);
            optOutImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        // The click relies on this view's context being a FlipboardActivity2. The
                        // dialog also receives the item, the opt-out link and the title.
                        FlipboardActivity2 activity = (FlipboardActivity2) getContext();
                        BoardActions.showHideFranchiseDialog(activity, section, item, optOutLink, title);
                    }
                }
            });
        }

        // Show the optional header image
        FeedItemRenderHints groupRenderHints = item.getGroupRenderHints();
        if (groupRenderHints != null) {
            Image headerImage = groupRenderHints.headerImage;
            if (headerImage != null) {
                actionbarImageView.setVisibility(View.VISIBLE);
                ImageLoader.newRequest(context).setImage(headerImage).into(actionbarImageView);
            }
        }

        // The top "promoted by" link is optional
        if (topNote != null && topNote.getText() != null) {
            // When the note is shown, the read-more link's gravity is set to bottom. The cast
            // requires that link's parent to be a LinearLayout.
            topLinkTextView.setText(topNote.getText());
            topLinkTextView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) actionbarLinkTextView.getLayoutParams())
                    .gravity = Gravity.BOTTOM;
        }
        // Without a target section there is no read-more link
        if (subtitle == null) {
            actionbarLinkTextView.setVisibility(View.GONE);
        } else {
            // A read-more link also gives the whole header a selector background.
            customView.setBackgroundResource(R.drawable.rich_item_white_selector);
            actionbarLinkTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subtitle serves as the target section's id. An existing user section
                    // with that id is reused; otherwise a new one titled with the header title is
                    // created and added to the user.
                    Section franchiseSection = FlipboardManager.getInstance().getUser().findSection(subtitle);

                    if (franchiseSection == null) {
                        franchiseSection = new Section(subtitle, null, title, null, null, false);
                        FlipboardManager.getInstance().getUser().addSection(franchiseSection);
                    }

                    // For ad items, the opened section carries the ad id, the ad's section key and
                    // this section's remote id. The section is then opened and the ad click is
                    // logged with the item's click value and tracking URLs.
                    if (item.getFlintAd() != null) {
                        Ad ad = item.getFlintAd();
                        franchiseSection.count = ad.ad_id;
                        franchiseSection.sectionKey = AdUtil.getSectionKey(ad);
                        franchiseSection.name = section.tocSection.getRemoteid();
                    }
                    FlipboardIntents.openSection(context, franchiseSection, "franchiseReadMore");
                    AdManager.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });

        }

        addView(customView);
        headerView = customView;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Removes any previous toolbar child, so only one toolbar is measured and laid out.
     */
    public void setToolbar(FLToolbar toolbar) {
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }

}
