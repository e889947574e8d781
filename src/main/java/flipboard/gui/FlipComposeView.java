/*
 * Builds the bottom-sheet view for flipping a feed item into a magazine: a mention-aware
 * commentary field, Twitter and Facebook share toggles, and a magazine picker whose choice goes to
 * flipToMagazine. flipToMagazine has three paths: upload a local image first and retry with the
 * returned URL, create a placeholder magazine through the API and flip into it once created, or
 * flip directly. composeFlip logs usage and the ad impression, sends the compose request and shows
 * a success toast. The done listener is told when a flip is started, and also when a newly added
 * magazine is matched by remote id.
 */
package flipboard.gui;

import android.Manifest;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.io.FavoritesRepository;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.perf.AdUtil;
import flipboard.service.Account;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

public final class FlipComposeView {
    final FlipboardActivity2 activity;
    public final View contentView;
    private FLMentionEditText commentary;
    private FLChameleonToggleButton twitterToggle;
    private FLChameleonToggleButton facebookToggle;
    public CommentaryFocusListener focusListener;
    /**
     * This is the URL that gets flipped, and it is replaced by the uploaded image URL once a local
     * image has been uploaded.
     */
    String sourceUrl;
    /**
     * True when the item is an image whose source is not a network URL, meaning it has to be
     * uploaded before it can be flipped; it is cleared after a successful upload.
     */
    boolean isLocalImage;
    final String navFrom;
    private final Section section;
    private final FeedItem feedItem;
    /**
     * Called once a flip has been started, either from the post in flipToMagazine or when a newly
     * added magazine is matched.
     */
    FlipDoneListener doneListener;
    public FlipComposeView(FlipboardActivity2 activity, Section section, FeedItem feedItem, String navFrom, FlipDoneListener listener) {
        // Passing false for attachToRoot means the view takes layout params from the bottom sheet
        // but is not added to it here.
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.flip_ui, activity.bottomSheet, false);
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.flip_ui_layout);
        commentary = (FLMentionEditText) contentView.findViewById(R.id.flip_ui_commentary);
        twitterToggle = (FLChameleonToggleButton) contentView.findViewById(R.id.flip_ui_share_twitter);
        facebookToggle = (FLChameleonToggleButton) contentView.findViewById(R.id.flip_ui_share_facebook);
        // These gray defaults are passed to setColors alongside each service's tile color.
        int defaultThumbOnColor = ContextCompat.getColor(activity, R.color.gray_medium);
        int defaultTranckOnColor = ContextCompat.getColor(activity, R.color.gray);
        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navFrom = navFrom;
        commentary.setupMentions(activity, "flipboard", null);
        commentary.setText(null);
        doneListener = listener;
        sourceUrl = feedItem.getSourceURL();
        // For example, an image item whose source is a file path rather than an http or https URL
        // counts as local, while a non-image item is never local whatever its URL.
        isLocalImage = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);
        // The picker's callback receives the chosen magazine as an Object and casts it; returning
        // null satisfies the Function1 contract.
        layout.addView(new FlipUIPresenter(activity, new kotlin.jvm.functions.Function1() {
            @Override
            public Object invoke(Object o) {
                Magazine magazine = (Magazine) o;
                flipToMagazine(magazine);
                return null;
            }
        }).contentView);
        // Only services the user has a compose account for get their toggle made visible here; the
        // other toggles keep their layout visibility.
        List<Account> composeAccounts = new ArrayList<>(FlipboardManager.getInstance().getComposeAccounts());
        UserSessionManager userSessionManager = FlipboardManager.getInstance().getUser();
        // This is null when there is no user state, and in that case every toggle starts
        // unchecked.
        final List<String> selectedShareServices = userSessionManager.getUserState() != null ? userSessionManager.getUserState().getSelectedShareServices() : null;
        for (Account account : composeAccounts) {
            switch (account.getService()) {
                case "twitter": {
                    // Prefixing FF turns a six-digit RRGGBB value into a fully opaque AARRGGBB
                    // color; a value of another length makes Color.parseColor throw.
                    int thumbOnColor = Color.parseColor("#FF"
                            + FlipboardManager.getInstance().getConfigService("twitter").tocServiceTileColor);
                    twitterToggle.setColors(defaultThumbOnColor, thumbOnColor, defaultTranckOnColor, thumbOnColor);
                    // The toggle is checked only when the user's saved share services include
                    // twitter.
                    twitterToggle.setChecked(selectedShareServices != null && selectedShareServices.contains("twitter"));
                    twitterToggle.setVisibility(View.VISIBLE);
                    break;
                }
                case "facebook": {
                    int thumbOnColor = Color.parseColor("#FF"
                            + FlipboardManager.getInstance().getConfigService("facebook").tocServiceTileColor);
                    facebookToggle.setColors(defaultThumbOnColor, thumbOnColor, defaultTranckOnColor, thumbOnColor);
                    facebookToggle.setChecked(selectedShareServices != null && selectedShareServices.contains("facebook"));
                    facebookToggle.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // Both a click and gaining focus notify the listener, so tapping a field that already has
        // focus still reports.
        commentary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusListener != null) {
                    focusListener.onCommentaryFocused();
                }
            }
        });
        commentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null && hasFocus) {
                    focusListener.onCommentaryFocused();
                }
            }
        });
        // Watches favorites updates while contentView is attached. The first of the user's
        // magazines whose remote id matches an added section gets the item flipped into it, and
        // the flip is then reported done.
        FavoritesRepository.updates.events()
                .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(contentView))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        super.onNext(o);
                        if (o instanceof FavoritesRepository.FavoritesAction.SectionAdded) {
                            FavoritesRepository.FavoritesAction.SectionAdded addSection = (FavoritesRepository.FavoritesAction.SectionAdded) o;
                            String newSectionId = addSection.getRemoteId();
                            List<Magazine> magazines = FlipboardManager.getInstance().getUser().getAllMagazines();
                            for (Magazine magazine :
                                    magazines) {
                                if (magazine.remoteid.equals(newSectionId)) {
                                    composeFlip(magazine);
                                    listener.onFlipDone();
                                    break;
                                }
                            }
                        }
                    }
                });
    }
    public final View getContentView() {
        return contentView;
    }
    /**
     * Called with the picker's choice. The local-image path is asynchronous and re-enters this
     * method with isLocalImage false, so the second pass takes the else branch.
     */
    final void flipToMagazine(Magazine magazine) {
        if (isLocalImage) {
            // A local image is uploaded first and the resulting URL is flipped instead
            final String src = sourceUrl;
            // The chain checks the storage permission result, then PermissionCheckFunc resolves
            // the image path and reserves an upload URL, and FlipSourceFunc uploads the image. The
            // emitted string is the new source URL; the chain is bound to contentView and shows
            // progress while it runs.
            activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .flatMap(new PermissionCheckFunc(this, src))
                    .flatMap(new FlipSourceFunc(this))
                    .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(contentView))
                    .compose(activity.newProgressBuilder().toTransformer())
                    .subscribe(new BaseSubscriber() {
                        @Override
                        public void onNext(Object o) {
                            String sourceUrl = (String) o;
                            FlipComposeView.this.sourceUrl = sourceUrl;
                            isLocalImage = false;
                            // Re-entering here treats the uploaded URL as a network source.
                            flipToMagazine(magazine);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure in the chain, including a denied permission, ends here
                            // with a generic error toast, and doneListener is not called on this
                            // path.
                            Toaster.showError(activity, activity.getResources().getString(R.string.flip_error_generic));
                        }
                    });
        } else {
            // A dummy magazine is created on the server first, and MagazineCreateCallback flips
            // into the created magazine once that request succeeds.
            if (magazine.isDummyMagazine) {
                FlipboardManager manager = FlipboardManager.getInstance();
                MagazineCreateCallback callback = new MagazineCreateCallback(this, manager);
                // A missing link is passed on as null rather than as a string.
                String link = magazine.link != null ? magazine.link.toString() : null;
                manager.flapApi.new CreateMagazineRequest(manager.getUser()).start(magazine.title, magazine.magazineVisibility, link, callback);
            } else {
                composeFlip(magazine);
            }
            // Done is posted right after the flip or creation request is started, not after the
            // server replies.
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    doneListener.onFlipDone();
                }
            });
        }
    }
    /**
     * Reads the commentary and mentions, builds the flip usage event, logs the ad impression, then
     * sends the compose request on an IO thread. FlipResultFunc submits the usage event only after
     * a successful response.
     */
    final void composeFlip(Magazine magazine) {
        List<MentionLink> mentions = commentary.getMentions();
        String text = commentary.getStrippedText();
        UsageEvent usage = AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip,
                section, feedItem, null);
        String id = magazine.getAuthStrippedRemoteId();
        // Share services are added only when the commentary field has text; for example, an empty
        // caption with Twitter checked shares to no service.
        List<String> servicesSelected = new ArrayList<>();
        if (commentary.length() > 0) {
            if (twitterToggle.isChecked()) servicesSelected.add("twitter");
            if (facebookToggle.isChecked()) servicesSelected.add("facebook");
        }
        // target_id records the chosen share services, number_items the stripped caption length
        // and tap_count the mention count. For example, a 12-character caption with 2 mentions
        // gives number_items 12 and tap_count 2.
        usage.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory)
                .set(UsageEvent.CommonEventData.magazine_id, id)
                .set(UsageEvent.CommonEventData.method, text.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption)
                .set(UsageEvent.CommonEventData.target_id, servicesSelected)
                .set(UsageEvent.CommonEventData.number_items, text.length())
                .set(UsageEvent.CommonEventData.tap_count, mentions.size())
                .set(UsageEvent.CommonEventData.nav_from, navFrom);

        // The ad's flip impression is logged when the flip is sent, but only if the item carries
        // ad metric values.
        AdMetricValues adMetricValues = feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            AdManager.logImpression(adMetricValues.getFlip(), feedItem.getFlintAd(), true, false);
        }
        // Default magazines record a type made from default_ followed by the magazine title.
        if (magazine.magazineIsDefault) {
            String magazineType = DisplayUtil.concat("default_", magazine.title);
            usage.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }
        // The source type is the remote id of the section the item came from, or null when there
        // is no section.
        String sourceType = section != null ? section.tocSection.getRemoteid() : null;
        // The target list puts the magazine target first, then any selected share services.
        List<String> targetIds = new ArrayList<>();
        targetIds.add(magazine.magazineTarget);
        targetIds.addAll(servicesSelected);
        String sourceUrl = this.sourceUrl;
        FeedItem feedItem = this.feedItem;
        // The request runs on the IO scheduler, FlipResultFunc checks the response, and
        // FlipAdMetricsSubscriber handles the outcome on the main thread.
        FlipboardManager.getInstance().getFlapClient2().getClient().compose(text, magazine.service, sourceUrl, sourceType, targetIds, mentions).subscribeOn(rx.schedulers.Schedulers.io())
                .map(new FlipResultFunc(magazine, usage))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new FlipAdMetricsSubscriber(feedItem));
        // This toast is shown as soon as the request is sent; a later failure is reported by
        // FlipAdMetricsSubscriber's error toast.
        Toaster.showSuccess(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
    }
    public final void setFocusListener(CommentaryFocusListener listener) {
        focusListener = listener;
    }
    public interface FlipDoneListener {
        void onFlipDone();
    }
    public interface CommentaryFocusListener {
        void onCommentaryFocused();
    }
}
