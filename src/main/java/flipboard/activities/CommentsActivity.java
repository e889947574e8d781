/*
 * Shows the comment thread of a feed item and lets the user post a comment or a reply to it.
 * onCreate resolves the section and item from intent ids, picks the ConfigService whose account
 * posts the comment, and wires the input bar, send button and CommentsView together. On phones the
 * CommentsView goes into a bottom sheet whose drag position slides the input bar in. submitComment
 * sends text and mentions through the flap client, with the CommentReplyController supplying the
 * reply target, then reloads the list. Unsent text is cached in CommentsView on finish and
 * restored the next time the same item instance is opened.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.SocialItemPreview;
import flipboard.gui.comments.CommentReplyController;
import flipboard.gui.comments.ReplyState;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.perf.AdUtil;
import flipboard.app.R;
import flipboard.service.AdManager;
import flipboard.service.Account;
import flipboard.service.ActivityDialogs;
import flipboard.service.ConfigAccessor;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemPreloader;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommentsActivity extends FlipboardActivity2 {
    Section section;
    /**
     * Item the screen was opened for; primaryItem, taken from its getPrimaryItem, is the one whose
     * service, reply permission and comments are used.
     */
    FeedItem commentItem;
    FeedItem primaryItem;
    CommentsView commentsView;
    View inputContainer;
    FLMentionEditText commentInput;
    FloatingActionButton sendButton;
    /**
     * Extra gap in pixels added to the input's right padding beside the send button.
     */
    int containerMargin;
    private CommentReplyController commentaryHandler;
    /**
     * Service whose account posts the comment; submitComment replaces it after a successful login
     * prompt.
     */
    ConfigService configService;

    /**
     * Only the section remote id and the item id string travel in the extras, and the item itself
     * is put in FeedItemCache first. onCreate reads these keys back and also reads the optional
     * "from_user" and "show_preview" extras, which are not set here.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String navFrom, boolean showKeyboard) {
        FeedItemCache.put(item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.tocSection.getRemoteid());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 26 and up the keyboard starts hidden and the window resizes for it, so the input
        // bar is laid out above the keyboard.
        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        bottomSheetEnabled = false;

        setContentView(R.layout.comments_screen);
        ViewStub contentStub = findViewById(R.id.comments_content_stub);
        // Phones inflate comments_content and build the CommentsView separately for the bottom
        // sheet. Other devices inflate commentary_view, whose CommentsView is looked up by
        // comments_view_global further down.
        contentStub.setLayoutResource(FlipboardManager.getInstance().isPhone() ? R.layout.comments_content : R.layout.commentary_view);
        contentStub.inflate();

        if (FlipboardManager.getInstance().isTablet2()) {
            setFinishOnTouchOutside(false);
        }

        inputContainer = findViewById(R.id.comments_input_container);
        commentInput = findViewById(R.id.comments_input);

        sendButton = findViewById(R.id.comments_input_fab);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                submitComment();
            }
        });

        containerMargin = getResources().getDimensionPixelSize(R.dimen.container_margin);

        disableBackGesture();

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            // An unknown section id gets a new Section added to the user, so a later lookup by the
            // same id finds it.
            section = service.getUser().findSection(sid);
            if (section == null) {
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getUser().addSection(section);
            }
        }

        String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            commentInput.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
        }

        String itemIDString = intent.getStringExtra("item_id_string");
        if (itemIDString != null && this.section != null) {
            commentItem = this.section.findItemById(itemIDString);
            commentItem = ItemPreloader.resolveActivityTarget(commentItem);
        }

        // Without both a section and a resolved item there is nothing to show, so the activity
        // closes before any further view setup.
        if (commentItem == null || this.section == null) {
            finish();
            return;
        }

        primaryItem = commentItem.getPrimaryItem();

        // Items with social context, or for which isGoogleReaderItem is true, comment through
        // their own service. All others go through the "flipboard" service, which is also the case
        // submitComment handles with its own login flow.
        if (commentItem.hasSocialContext() || commentItem.isGoogleReaderItem()) {
            configService = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
        } else {
            configService = FlipboardManager.getInstance().getConfigService("flipboard");
        }

        boolean canReply = primaryItem.getCanReply();
        if (canReply) {
            inputContainer.setVisibility(View.VISIBLE);
            // Posted so it runs after layout, when the send button has a measured width. The right
            // padding grows by that width plus containerMargin so typed text stays clear of the
            // button; a 56 px button with a 16 px margin adds 72 px.
            commentInput.post(new Runnable() {
                @Override
                public final void run() {
                    commentInput.setPadding(commentInput.getPaddingLeft(), commentInput.getPaddingTop(), commentInput.getPaddingRight() + sendButton.getMeasuredWidth() + containerMargin, commentInput.getPaddingBottom());
                }
            });
            // Replyable items start with @tags prefilled; items that cannot be replied to hide
            // both the input bar and the send button.
            prefillReplyText();
        } else {
            inputContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        commentInput.setupMentions(this, this.primaryItem.getService(), this.commentaryHandler);

        boolean showPreview = intent.getBooleanExtra("show_preview", false);

        BottomSheetLayout bottomSheet = null;
        if (FlipboardManager.getInstance().isPhone()) {
            bottomSheet = findViewById(R.id.comments_bottomsheet);
        }

        // On phones the view is inflated with the sheet as parent for layout params but not
        // attached; showWithSheetView attaches it later.
        commentsView = (CommentsView) (FlipboardManager.getInstance().isPhone() ? getLayoutInflater().inflate(R.layout.commentary_view, bottomSheet, false) : findViewById(R.id.comments_view_global));
        commentaryHandler = new CommentReplyController(commentInput);

        // Bind the comments view to the item's primary item and its service.
        commentsView.section = this.section;
        FeedItem viewItem = commentItem.getPrimaryItem();
        commentsView.item = viewItem;
        commentsView.commentaryHandler = commentaryHandler;
        // Registered as an observer so commentary changes on the item reach the list.
        viewItem.addObserver((FeedItem.CommentaryChangedObserver) commentsView);
        if (!viewItem.hasSocialContext() && !viewItem.isGoogleReaderItem()) {
            commentsView.setConfigService(FlipboardManager.getInstance().getConfigService("flipboard"));
        } else {
            commentsView.setConfigService(FlipboardManager.getInstance().getConfigService(viewItem.getService()));
        }

        // The preview card appears only when the intent asks for it and the item is not a status.
        // Its image falls back to the configured default magazine image when the item has no image
        // or no best-fit URL for the preview's measured size.
        if (showPreview && !commentItem.isStatus()) {
            commentsView.getPreview().setVisibility(View.VISIBLE);
            SocialItemPreview preview = commentsView.getPreview();
            if (commentItem != null) {
                preview.titleView.setText(commentItem.getTitle());
                preview.domainView.setText(commentItem.getSourceDomain());

                String imageUrl;
                if (commentItem.getAvailableImage() != null) {
                    preview.imageView.setVisibility(View.VISIBLE);
                    imageUrl = commentItem.getAvailableImage().getBestFitUrl(preview.getMeasuredWidth(), preview.getMeasuredHeight());
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = ConfigAccessor.getConfig().DefaultMagazineImageURLString;
                    }
                } else {
                    imageUrl = ConfigAccessor.getConfig().DefaultMagazineImageURLString;
                }
                ImageLoader.newRequest(preview.getContext()).load(imageUrl).into(preview.imageView);
            }
        } else {
            commentsView.getPreview().setVisibility(View.GONE);
        }

        // After a successful post this is called again with true to reload the list.
        commentsView.showComments(false, fromUser);

        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FlipboardIntents.openFeedItem(CommentsActivity.this, commentItem, "social_card");
            }
        });

        final RecyclerView recyclerView = commentsView.getCommentaryRecyclerView();
        final int offset = inputContainer.getPaddingBottom();
        // Each layout of the input bar resets the list's bottom padding to the bar's original
        // bottom padding plus its height plus half the send button, so the last comment can scroll
        // clear of both; for example 8 + 56 + 28 = 92 px.
        inputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), offset + v.getMeasuredHeight() + sendButton.getMeasuredHeight() / 2);
            }
        });

        CommentsView.CommentCache cache = CommentsView.getCommentCache();
        // A draft cached by finish is restored only for this exact FeedItem instance, since the
        // check compares references; its reply target is restored with it.
        if (cache != null && cache.item == commentItem) {
            commentInput.setText(cache.text);
            commentaryHandler.setFeedItem(cache.replyItem);
        }

        if (bottomSheet != null) {
            // The sheet peeks at two thirds of the screen height, e.g. 1280 px on a 1920 px
            // screen. The send button starts transparent so transformView can fade it in.
            bottomSheet.setPeekSheetTranslation(DisplayUtil.getScreenHeight() * 2 / 3);
            bottomSheet.setShouldDimContentView(true);
            sendButton.setAlpha(0f);
            final BottomSheetLayout fBottomSheet = bottomSheet;
            bottomSheet.post(new Runnable() {
                @Override
                public final void run() {
                    fBottomSheet.showWithSheetView(commentsView, new com.flipboard.bottomsheet.BaseViewTransformer() {
                        @Override
                        public final void transformView(float translationHeight, float maxTranslationHeight, BottomSheetLayout bottomSheetLayout, View nestedScrollView) {
                            // Slide the input bar and send button in as the sheet is pulled up.
                            if (inputContainer.getVisibility() != View.GONE) {
                                // ratio is the pulled-up fraction clamped to 0..1. The bar moves
                                // from one full height below its place to its place, while the
                                // button moves from half its height to zero and fades with the
                                // same ratio. At 300 of 600, ratio 0.5 leaves the bar half its
                                // height low and the button a quarter of its height low at alpha
                                // 0.5.
                                float ratio = StringUtil.clamp(translationHeight / maxTranslationHeight, 0f, 1f);
                                inputContainer.setTranslationY(inputContainer.getHeight() - inputContainer.getHeight() * ratio);
                                sendButton.setTranslationY(sendButton.getHeight() - sendButton.getHeight() * (0.5f + ratio / 2));
                                // Layer type 2 is used only while the sheet sits between zero and
                                // full height, and 0 at either end.
                                if (translationHeight != 0 && translationHeight != bottomSheetLayout.getHeight()) {
                                    DisplayUtil.setLayerType(sendButton, 2);
                                } else {
                                    DisplayUtil.setLayerType(sendButton, 0);
                                }
                                sendButton.setAlpha(ratio);
                            }
                        }
                    });
                }
            });

            bottomSheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public final void onSheetStateChanged(BottomSheetLayout.State newState) {
                    // Dismissing the sheet closes the activity; the listener removes itself so it
                    // is not called again for this sheet.
                    if (newState == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        fBottomSheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Records the screen view together with where the user came from.
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                // A user with a private profile gets a dialog offering UpdateAccountActivity.
                // Focus is then cleared, so each new tap into the field brings the dialog back.
                if (hasFocus && FlipboardManager.getInstance().getUser().privateProfile) {
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder();
                    alertDialogBuilder.setTitle(R.string.public_profile_to_comment_title);
                    alertDialogBuilder.setMessage(R.string.public_profile_to_comment_message);
                    alertDialogBuilder.setPositiveButton(R.string.public_profile_to_comment_make_public);
                    alertDialogBuilder.setNegativeButton(R.string.not_now_button);
                    alertDialogBuilder.listener = new ConfirmDialogListener() {
                        @Override
                        public final void onPositive(android.support.v4.app.DialogFragment dialog) {
                            Intent intent = new Intent(getApplicationContext(), UpdateAccountActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }

                        @Override
                        public final void onNegative(android.support.v4.app.DialogFragment dialog) {
                            dialog.dismiss();
                        }
                    };
                    alertDialogBuilder.show(getSupportFragmentManager(), "make_profile_public");

                    commentInput.clearFocus();
                }
            }
        });

        final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        // Text changes are reduced to an is-empty flag, and only changes of that flag pass. The
        // button therefore animates once per switch between empty and non-empty, not per
        // keystroke, and the subscription ends with the activity's lifecycle.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(commentInput).map(new rx.functions.Func1() {
            @Override
            public final Object call(Object o) {
                return TextUtils.isEmpty((CharSequence) o);
            }
        }).distinctUntilChanged().compose(ReferralSource.bindToLifecycle(this)).subscribe(new rx.functions.Action1() {
            @Override
            public final void call(Object o) {
                boolean isEmpty = (boolean) o;

                if (isEmpty) {
                    // Shrinks over 100 ms, then hides the button and resets its scale to 1 so it
                    // has normal size the next time it is shown.
                    ViewCompat.animate(sendButton).scaleX(0f).scaleY(0f).setDuration(100L).setInterpolator(accelerateInterpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(View view) {
                            sendButton.setVisibility(View.INVISIBLE);
                            sendButton.setScaleX(1f);
                            sendButton.setScaleY(1f);
                        }
                    }).start();
                } else {
                    // Any running shrink is cancelled first, and the lines after it set the start
                    // state, overriding whatever that shrink left. The null listener keeps the
                    // hide callback off the grow animation.
                    ViewCompat.animate(sendButton).cancel();
                    sendButton.setScaleX(0f);
                    sendButton.setScaleY(0f);
                    sendButton.setVisibility(View.VISIBLE);
                    ViewCompat.animate(sendButton).scaleX(1f).scaleY(1f).setDuration(100L).setInterpolator(accelerateInterpolator).setListener((ViewPropertyAnimatorListener) null).start();
                }
            }
        });


        // Opening with show_keyboard focuses the input and asks for the keyboard, overriding the
        // hidden state set for API 26 and up.
        if (intent.getBooleanExtra("show_keyboard", false)) {
            commentInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void prefillReplyText() {
        DisplayUtil.hideSoftKeyboard(this);
        commentInput.resetMentions();
        Editable existingText = commentInput.getText();
        if (existingText != null) {
            existingText.clear();
        }
        if (configService.defaultShareTextEnabled) {
            //set @tags first
            FeedItem item = this.primaryItem;
            Set<String> usernames = new HashSet<>();
            Account twitterAccount = FlipboardManager.getInstance().getUser().getAccountForService("twitter");
            if (twitterAccount != null) {
                usernames.add(twitterAccount.userInfo.getScreenname());
            }
            StringBuilder replyTagsBuilder = new StringBuilder();
            if (item.getAuthorUsername() != null) {
                String authorUsername = item.getAuthorUsername();
                if (usernames.add(authorUsername)) {
                    replyTagsBuilder.append(StringFormatter.format("@%s ", authorUsername));
                }
            }
            if (item.getSectionLinks() != null) {
                for (FeedSectionLink link : item.getSectionLinks()) {
                    if (link.username != null) {
                        String username = link.username;
                        if (usernames.add(username)) {
                            replyTagsBuilder.append(StringFormatter.format("@%s ", username));
                        }
                    }
                }
            }
            String replyTags = replyTagsBuilder.toString();
            commentInput.setText(replyTags);
            commentInput.setSelection(replyTags.length());
        }
    }

    /**
     * Without an account for configService nothing is sent. For "flipboard" the login flow calls
     * submitComment again once it reports true. For other services the prompt only swaps in the
     * returned ConfigService and nothing is resent.
     */
    public final void submitComment() {
        final Account account = service.getUser().getAccountForService(configService.id);
        if (account == null) {
            if ("flipboard".equals(configService.id)) {
                AccountLoginActivity.startForBriefing(this, "social_card_view", new ActivityTarget(null), new kotlin.jvm.functions.Function1() {
                    @Override
                    public final Object invoke(Object o) {
                        if ((Boolean) o) {
                            submitComment();
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                });
            } else {
                SocialActions.showServiceLoginPrompt(this, configService, new SocialActions.LoginResultListener() {
                    @Override
                    public final void onResult(boolean success, ConfigService service) {
                        if (success) {
                            configService = service;
                        }
                    }
                });
            }
            return;
        }

        final List mentions = commentInput.getMentions();
        final String message = commentInput.getStrippedText();
        // The controller's reply target takes precedence over the primary item, and its social id
        // is the one commented on.
        FeedItem feedItem = commentaryHandler.getFeedItem();
        if (feedItem == null) {
            feedItem = primaryItem;
        }

        Commentary reply = commentaryHandler.getComment();
        String id = null;
        // A parent id is sent only for an active reply: the parentCommentId of the replied-to
        // comment if set, otherwise that comment's own id. With no active reply, id stays null.
        if (commentaryHandler.getState() == ReplyState.ACTIVE && reply != null) {
            id = reply.parentCommentId != null ? reply.parentCommentId : reply.id;
        }
        // The request runs on the io scheduler and its result is handled on the main thread, since
        // the callbacks touch views and start activities.
        FlipboardManager.getInstance().getFlapClient2().getClient().comment(feedItem.getSocialId(), String.valueOf(message), mentions, id).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber() {
            @Override
            public final void onNext(Object obj) {
                FlapObjectResult flapObjectResult = (FlapObjectResult) obj;
                // On success the post is logged with the mention count as tap_count, an ad comment
                // impression is recorded when the item has ad metrics, and the list is reloaded. A
                // failed result whose map has action "relogin" opens ServiceLoginActivity; other
                // failed results show nothing.
                if (flapObjectResult.success) {
                    AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService()).set(UsageEvent.CommonEventData.tap_count, mentions.size()).submit();
                    AdMetricValues metric = commentItem.getAdMetricValues();
                    if (metric != null) {
                        AdManager.logImpression(metric.getComment(), commentItem.getFlintAd(), true, false);
                    }
                    commentsView.showComments(true, getIntent().getStringExtra("from_user"));

                } else if (flapObjectResult.result != null && "relogin".equals(((Map) flapObjectResult.result).get("action"))) {
                    Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", configService.getService());
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    startActivity(intent);
                }
            }

            @Override
            public final void onError(Throwable e) {
                String errorMessage;
                String errorTitle;
                // The message depends only on connectivity at the moment of failure; the title is
                // the same in both cases.
                if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
                    errorMessage = getString(R.string.reply_to_error_generic);
                    errorTitle = getString(R.string.social_action_reply_to_error_title);
                } else {
                    errorMessage = getString(R.string.reply_to_error_offline);
                    errorTitle = getString(R.string.social_action_reply_to_error_title);
                }

                ActivityDialogs.showErrorDialog(CommentsActivity.this, errorTitle, errorMessage, false);
            }
        });
        // This runs as soon as the request is started, not after its result, so the input is reset
        // and re-tagged while the post is still in flight.
        prefillReplyText();
    }

    @Override
    public final String getScreenName() {
        return "social_card";
    }

    @Override
    public final void finish() {
        super.finish();
        // The draft is cached after super.finish. Non-empty text is stored stripped, together with
        // the item and the current reply target; empty text clears any cached draft.
        if (!commentInput.getText().toString().isEmpty()) {
            CommentsView.setCommentCache(new CommentsView.CommentCache(commentItem, commentInput.getStrippedText(), commentaryHandler.getFeedItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
        if (FlipboardManager.getInstance().isPhone()) {
            // On phones the default exit transition is replaced with none.
            overridePendingTransition(0, 0);
        }
    }
}
