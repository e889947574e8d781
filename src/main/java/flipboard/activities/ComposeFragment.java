/*
 * Runs the compose-and-share screen. onCreate picks the posting account and reads the shared
 * reference, text and link from the arguments. onCreateView fills the editor and handles an
 * incoming file. bindAccount redraws the account, share targets, generated text, counter and link
 * preview each time the account or its targets change. Network replies are handed to small
 * callback and Runnable classes in this package, which write back into package-private fields such
 * as link, uploadedImage and shareTargetsRequest and then call bindAccount or updateLinkPreview
 * again. send() posts through flapApi.composeMessage and shows a LoadingDialog tagged "uploading",
 * which the send callbacks later find and dismiss.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.Toaster;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.gui.video.LoadingDialog;
import flipboard.model.ConfigService;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Account;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.ReloginCallback;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.ReferralSource;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.ReservedUrl;
import flipboard.util.ShareHelper;
import flipboard.util.ShareUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComposeFragment extends FlipboardFragment {

    /**
     * Shared logger; the callback classes of this package log through ComposeFragment.log as well.
     */
    static Logger2 log = Logger2.getLogger("compose");

    /**
     * Reference
     */
    String reference;
    private String referenceTitle;
    private String referenceService;
    /**
     * URL of the shared item. It is the starting value of link, the URL that twitter counting
     * replaces with a shortened length, and the URL the text watcher removes when the user deletes
     * into it.
     */
    String referenceLink;
    /**
     * SendSucceeded compares this with "section" to choose which usage event to submit.
     */
    String referenceType;
    private String referenceAuthor;
    /**
     * Id of an account that onCreateView binds before trying to match referenceService.
     */
    private String postServiceId;

    /**
     * Link
     */
    String link;

    /**
     * Text
     */
    private String text;
    /**
     * True once the box holds text the user typed or text handed in from outside the app. While it
     * is true, bindAccount keeps the text and only adds a missing link for twitter, and hasContent
     * can report content.
     */
    boolean prefilledText = false;

    /**
     * Account
     */
    Account account;

    /**
     * Request fetching the available share targets
     */
    FlapApi.ShareListsRequest shareTargetsRequest;

    /**
     * Fetching the share targets failed
     */
    boolean shareTargetsFailed;

    /**
     * Selected share targets (Facebook walls, Weibo channels)
     */
    private Map<String, Object> shareTargets;

    /**
     * Service of the selected account
     */
    String serviceName;

    /**
     * Section given by the caller
     */
    Section section;

    /**
     * Nav from
     */
    String navFrom;

    /**
     * Filled by loadComposableAccounts in onCreate and filled again when the account chooser
     * returns, so an account linked there can be found by id.
     */
    private List<Account> composableAccounts;
    /**
     * After onCreate this is never null, because an empty Bundle replaces missing arguments.
     */
    private Bundle arguments;
    FlipboardManager flipboardManager = FlipboardManager.getInstance();

    /**
     * Set by LinkReserved once a URL has been reserved for an attached image. While it is
     * non-null, send() uploads the image before it posts.
     */
    ReservedUrl uploadedImage;

    /** The view and fragment manager of the shown screen, kept from onCreateView for the send callbacks. */
    View rootView;
    android.support.v4.app.FragmentManager fragmentManager;

    public ComposeFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later read of arguments relies on this replacement; without it each getString call
        // would need its own null check.
        arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        navFrom = arguments.getString("extra_nav_from");
        // Text handed in by the app's own activity is not marked as prefilled user text; see the
        // end of this method.
        boolean launchedByFlipboard = arguments.getBoolean("launched_by_flipboard_activity", false);
        String sectionId = arguments.getString("extra_section_id");
        if (sectionId != null) {
            section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        }
        // Without a user id nothing can be composed. User data is cleared, the first-launch flow
        // is started and the activity finishes. The early return leaves account and all reference
        // fields unset.
        if (!flipboardManager.getUser().hasUid()) {
            log.error("User id not exist because user has not built TOC yet, no way to compose anything. Cancelling compose");
            FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
            if (activity != null) {
                FlipboardManager.getInstance().clearUserData();
                Intent intent = FlipboardIntents.createFirstLaunchIntent(getActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityWithTransition(intent);
                activity.finish();
            }
            return;
        }
        composableAccounts = loadComposableAccounts();
        // With no composable account the keyboard stays hidden and the account chooser opens at
        // once. Its result returns to onActivityResult under request code 7801.
        if (composableAccounts == null || composableAccounts.isEmpty()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            chooseAccount();
        }

        File externalDir = getActivity().getExternalCacheDir();
        // photoPath stays null when there is no external cache dir, and the take-photo menu item
        // then only shows a toast. A cache dir of /x/cache gives /x/cache/sharePhoto.jpg.
        if (externalDir != null) {
            photoPath = externalDir.getAbsolutePath();
            if (!photoPath.endsWith("/")) {
                photoPath += "/";
            }
            photoPath += "sharePhoto.jpg";
        }

        // The account is chosen in this order: the selectedAccount extra, then the saved compose
        // preference, then the first composable account. An extra with an unknown id leaves
        // account null, and bindAccount then shows the select-an-account prompt.
        if (account == null) {
            if (!composableAccounts.isEmpty()) {
                String selectedAccountId = arguments.getString("flipboard.extra.selectedAccount");
                if (selectedAccountId != null) {
                    account = flipboardManager.getUser().getAccountById(selectedAccountId);
                } else {
                    String composeAccountId = FlipboardManager.getInstance().getPreferences().getString("pref_compose_account_id", null);
                    if (composeAccountId != null) {
                        account = flipboardManager.getUser().getAccountById(composeAccountId);
                    }
                    if (account == null) {
                        account = composableAccounts.get(0);
                    }
                }
            }
        }

        if (arguments != null) {
            reference = arguments.getString("flipboard.extra.reference");
            referenceTitle = arguments.getString("flipboard.extra.reference.title");
            referenceAuthor = arguments.getString("flipboard.extra.reference.author");
            referenceLink = arguments.getString("flipboard.extra.reference.link");
            referenceService = arguments.getString("flipboard.extra.reference.service");
            postServiceId = arguments.getString("flipboard.extra.post.service.id");
            referenceType = arguments.getString("flipboard.extra.reference.type");

            // The reference link is only the default link; a URL found in the shared text below
            // replaces it.
            link = referenceLink;
            text = arguments.getString(Intent.EXTRA_TEXT);
            log.info("User wants to share this text: " + text);
        }

        if (text != null) {
            Set<String> links = DisplayUtil.findUrls(text, 0);
            if (links.size() > 0) {
                link = links.iterator().next();

                if (account != null && !account.getService().equals("twitter") && link.equals(text)) {
                    text = "";
                }
            }
            // Blank text is never treated as prefilled. Any other text from outside the app is
            // prefilled, so bindAccount will not replace it with generated text.
            if (text.length() > 0) {
                prefilledText = !launchedByFlipboard;
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is also kept in the field, because the send, reserve and share-target callbacks
        // reach it through fragment.rootView.
        final View rootView = this.rootView = inflater.inflate(R.layout.compose_screen, container, false);
        fragmentManager = getFragmentManager();
        setHasOptionsMenu(true);
        final EditText composeText = (EditText) rootView.findViewById(R.id.compose_post);
        composeText.setTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        // shareTargets is still null on this first bind, so a service that has share lists starts
        // fetching them here.
        bindAccount(rootView, account, shareTargets);

        // bindAccount returns early for a null account without updating the counter or the
        // preview, so this call makes sure a link is still previewed in that case.
        if (link != null) {
            updateCharCount(rootView);
            updateLinkPreview(rootView);
        }
        Uri imageUri = null;
        if (arguments != null) {
            imageUri = (Uri) arguments.get(Intent.EXTRA_STREAM);
        }
        // EXTRA_STREAM may point to an image or to a plain-text file. A URI that cannot be turned
        // into a path gets the bad-image toast instead.
        if (imageUri != null) {
            log.info("User wants to share this URI: %s", imageUri);
            String path = ShareUtil.getImagePathFromUri(imageUri, getActivity());
            if (path == null) {
                FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
                Toaster.show(activity, activity.getString(R.string.upload_bad_image));
            } else {
                File file = new File(path);
                String mime = UrlUtil.getMimeType(file);
                // A text/plain file becomes the compose text instead of being attached.
                if (mime != null && mime.equalsIgnoreCase("text/plain")) {
                    try {
                        log.info("User wants to share a text file, trying to read it: %s", path);
                        FileReader fileReader = new FileReader(file);
                        BufferedReader reader = new BufferedReader(fileReader);
                        try {
                            StringBuilder builder = new StringBuilder();
                            String line = reader.readLine();
                            // Lines are joined with "\n" and capped near 10000 chars. For example,
                            // with 9990 chars already kept and a 20-char next line, the first 7
                            // chars of that line and "..." are added, which reaches 10000 and ends
                            // the loop.
                            while (builder.length() < 10000 && line != null) {
                                if (builder.length() + line.length() > 10000) {
                                    builder.append(line.substring(0, Math.max(0, 10000 - 3 - builder.length())));
                                    builder.append("...");
                                } else {
                                    builder.append(line);
                                }
                                line = reader.readLine();
                                if (line != null) {
                                    builder.append("\n");
                                }
                            }
                            log.info("File read successfully");
                            text = builder.toString();
                        } catch (IOException ex) {
                            Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            fileReader.close();
                            reader.close();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    log.info("User wants to share this image: %s", path);
                    attachImage(path);
                }
            }
        }

        // The bound account is switched to one that matches the shared item: first the account
        // with id postServiceId, otherwise a composable account whose service equals
        // referenceService.
        Account defaultAccount = null;
        if (postServiceId != null) {
            defaultAccount = flipboardManager.getUser().getAccountById(postServiceId);
        }
        if (defaultAccount == null && referenceService != null) {
            // loadComposableAccounts reversed the list, so walking it from the end visits accounts
            // in getConfigServices order, and the earliest matching config service wins.
            for (int i = composableAccounts.size(); i-- > 0; ) {
                Account account = composableAccounts.get(i);
                if (referenceService.equals(account.getService())) {
                    defaultAccount = account;
                    break;
                }
            }
        }
        if (defaultAccount != null) {
            // Rebinding with the account's saved share targets replaces the account chosen in
            // onCreate.
            bindAccount(rootView, defaultAccount, defaultAccount.settings.selectedShareTargets);
        }
        // This runs after the bindAccount calls, so the incoming text replaces any text they
        // generated for the service.
        if (text != null) {
            composeText.setText("");
            composeText.append(text);
            updateCharCount(rootView);
        }
        // The watcher is attached only after the initial text is set, so that text does not
        // trigger it.
        composeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isTwitter = account != null && "twitter".equals(account.getService());
                String text = composeText.getText().toString();
                if (isTwitter && referenceLink != null && text.endsWith(referenceLink.substring(0, referenceLink.length() - 1))) {
                    // Don't automatically add the embedded URL back into the share text if the user removes it
                    String newText = text.substring(0, text.length() - (referenceLink.length() - 1));
                    // setText runs this watcher again. The shortened text no longer ends with the
                    // partial link, so the second pass only updates the counter.
                    composeText.setText(newText);
                    composeText.setSelection(newText.length());
                } else {
                    updateCharCount(rootView);
                    // Any other change marks the text as the user's. bindAccount sets the flag
                    // back to false after its own generated setText.
                    prefilledText = true;
                }
            }
        });
        rootView.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseAccount();
            }
        });
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        if (shareTargetsRequest != null) {
            shareTargetsRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.compose_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens ChooseAccountActivity with the current account and targets preselected. The choice
     * returns to onActivityResult under request code 7801.
     */
    final void chooseAccount() {
        Intent intent = new Intent(getActivity(), ChooseAccountActivity.class);
        if (account != null) {
            intent.putExtra("flipboard.extra.selectedAccount", account.getAccountId());
        }
        if (shareTargets != null) {
            ShareHelper.putShareTargets(intent, shareTargets);
        }
        startActivityForResult(intent, 7801);
    }

    /**
     * Collects the user's account for each config service that allows composing; services with no
     * account are skipped. The order is the reverse of getConfigServices.
     */
    private List<Account> loadComposableAccounts() {
        ArrayList<Account> list = new ArrayList<>();
        for (ConfigService cs : flipboardManager.getConfigServices()) {
            Account account = flipboardManager.getUser().getAccountById(cs.id);
            if (account != null && cs.canCompose) {
                list.add(account);
            }
        }

        // reverse the ordering
        Collections.reverse(list);

        return list;
    }

    /**
     * Posts the text with the selected account, targets, reference, link and section. The outcome
     * reaches SendCallback, which hands it to SendSucceeded, SendFailed or SendFinished.
     */
    public void send() {
        log.debug("Send pressed");
        FlipboardActivity2 activity = getFlipboardActivity();
        if (activity != null) {
            // The keyboard is hidden before the sending dialog appears.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        // Without an account only a toast is shown and nothing is sent.
        if (account == null) {
            log.error("No services logged in, no way to compose anything. Cancelling compose");
            if (activity != null) {
                Toaster.show(activity, activity.getString(R.string.login_alert_compose_msg));
            }
        } else {
            // The text is read from the view because the text field holds only the text from the
            // arguments, not the user's edits.
            String text = null;
            View rootView = this.rootView;
            if (rootView != null) {
                TextView tv = (TextView) rootView.findViewById(R.id.compose_post);
                if (tv != null) {
                    text = String.valueOf(tv.getText());
                }
            }
            // Get keys (IDs) of chosen share targets to set in compose call
            List<String> targets = null;
            // Only the keys, the target ids, are sent. For services without share lists,
            // bindAccount stored the service id as the single key.
            if (shareTargets != null) {
                targets = new ArrayList<>(shareTargets.keySet());
            }
            final ReloginCallback callback = new SendCallback(this);

            final String postText = text;
            final List<String> targetKeys = targets;
            // SendSucceeded, SendFailed and SendFinished find this dialog by the "uploading" tag
            // and dismiss it.
            final LoadingDialog dialog = new LoadingDialog();
            dialog.setMessage(R.string.sending);
            // Cancelling dismisses the dialog; the listener does nothing else.
            dialog.listener = new ConfirmDialogListener() {
                @Override
                public void onCancel(DialogFragment dialog) {
                    dialog.dismiss();
                }
            };
            dialog.show(fragmentManager, "uploading");

            // With an image attached, the image is uploaded first and the post goes out only after
            // that succeeds. link already holds the URL that LinkReserved reserved for the image,
            // so the URL passed to onNext is only logged.
            if (uploadedImage != null) {
                FlipboardManager.getInstance().getFlapClient2().uploadImage2(uploadedImage)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                log.warn("Uploading image failed: %s", e);
                                // An upload failure ends the send here with an alert, and
                                // composeMessage is never called.
                                dialog.dismiss();
                                AlertDialogBuilder alert = new AlertDialogBuilder();
                                alert.setTitle(R.string.compose_upload_failed_title);
                                alert.setMessage(R.string.compose_upload_failed_message);
                                alert.setPositiveButton(R.string.ok_button);
                                alert.show(fragmentManager, "error");
                            }

                            @Override
                            public void onNext(String url) {
                                log.info("Upload successful: %s", url);
                                FlipboardManager.getInstance().flapApi.composeMessage(reference, postText, serviceName, targetKeys, link, section, callback);
                            }
                        });
            } else {
                FlipboardManager.getInstance().flapApi.composeMessage(reference, text, serviceName, targets, link, section, callback);
            }
        }
    }

    /**
     * True when the service offers share targets but none is selected yet. In that case
     * bindAccount should fetch them and the service line shows no target name.
     */
    final boolean supportsShareTargetsNow(ConfigService service) {
        return service.supportsShareTargets && (shareTargets == null || shareTargets.isEmpty());
    }

    /**
     * Makes account the selected account and redraws everything derived from it. It runs on first
     * show, after the chooser returns, and when share targets load or fail to load.
     */
    final void bindAccount(View rootView, Account account, Map<String, Object> targets) {
        if (account == null) {
            rootView.findViewById(R.id.compose_avatar).setBackgroundResource(R.drawable.avatar_default);
            ((FLAgeTextView) rootView.findViewById(R.id.compose_service_name)).setText(getResources().getString(R.string.compose_select_an_account));
            return;
        }

        serviceName = account.getService();
        ConfigService service = flipboardManager.getConfigService(String.valueOf(serviceName));
        // Passed targets are dropped for services without share lists.
        if (!service.supportsShareTargets) {
            targets = null;
        }

        // Switching accounts forgets the pending request and the failure flag, so the new account
        // can fetch its own lists. A late reply for the old account is ignored by the account
        // check in ShareTargetsLoaded and ShareTargetsFailed.
        if (this.account != account) {
            if (shareTargetsRequest != null) {
                shareTargetsRequest = null;
            }
            shareTargetsFailed = false;
        }
        this.account = account;
        this.shareTargets = targets;

        Account selectedAccount = this.account;
        Map<String, Object> selectedTargets = this.shareTargets;
        Logger2.main.debug("saving selected targets for %s - %s", selectedAccount.getService(), selectedTargets);
        // The choice is stored on the account, so onCreateView can pass it back through
        // defaultAccount.settings.selectedShareTargets.
        selectedAccount.settings.selectedShareTargets = selectedTargets;
        selectedAccount.save();

        // A fetch starts at most once per account: not while a request is pending and not after
        // one has failed.
        if (supportsShareTargetsNow(service) && shareTargetsRequest == null && !shareTargetsFailed) {
            Account account2 = this.account;
            shareTargetsRequest = flipboardManager.flapApi.getShareLists(flipboardManager.getUser(),
                    service, new ShareTargetCallback(this, account2, service));
        }
        ImageView avatar = (ImageView) rootView.findViewById(R.id.compose_avatar);
        ImageLoader.newRequest(getFlipboardActivity()).useCache().load(account.userInfo.getProfileImageUrl()).placeholder(R.drawable.avatar_default).into(avatar);

        ((FLAgeTextView) rootView.findViewById(R.id.compose_username)).setText(account.getName());
        ((FLAgeTextView) rootView.findViewById(R.id.compose_service_name)).setText(account.getService());

        String serviceDisplayName = service.getName();
        if (service.supportsShareTargets) {
            if (!supportsShareTargetsNow(service)) {
                // One target shows its own name. Several show a count, for example three targets
                // give "3 " followed by the plural target name. Either form is appended to the
                // service name after the list separator.
                String targetsDisplayName = this.shareTargets.size() == 1 ?
                        this.shareTargets.entrySet().iterator().next().getValue().toString() :
                        StringFormatter.format("%d %s", this.shareTargets.size(), service.pluralShareTargetDisplayName());
                assert targetsDisplayName != null;
                serviceDisplayName += StringFormatter.format("%s%s", getResources().getString(R.string.list_tags_separator), targetsDisplayName);
            }
        } else {
            // service without share lists: the service id is used as the only target
            Map<String, Object> nonListService = new ArrayMap<>();
            // This is set after the save above, so the stored settings keep null for services
            // without share lists.
            nonListService.put(service.id, service.id);
            this.shareTargets = nonListService;
        }
        ((FLAgeTextView) rootView.findViewById(R.id.compose_service_name)).setText(serviceDisplayName);
        // The spinner stays visible while a share-list request is pending. For the same period
        // updateSendButton keeps send disabled.
        rootView.findViewById(R.id.busy).setVisibility(shareTargetsRequest != null ? View.VISIBLE : View.GONE);

        View charsLeft = rootView.findViewById(R.id.compose_chars_left);
        // Only these four services show the chars-left counter. It fades in or out over 700 ms,
        // and only when its visibility actually changes.
        if ("twitter".equals(account.getService()) || "weibo".equals(account.getService())
                || "tcweibo".equals(account.getService()) || "qzone".equals(account.getService())) {
            if (charsLeft.getVisibility() == View.GONE) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(700);
                anim.setFillAfter(true);
                charsLeft.startAnimation(anim);
                charsLeft.setVisibility(View.VISIBLE);
            }
        } else if (charsLeft.getVisibility() == View.VISIBLE) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(700);
            anim.setFillAfter(true);
            charsLeft.startAnimation(anim);
            charsLeft.setVisibility(View.GONE);
        }

        TextView composeText = (TextView) rootView.findViewById(R.id.compose_post);
        // Generated text replaces the box only when it holds no user text. Twitter gets
        // buildShareText for a reference, or else the bare link. Weibo gets the default format
        // filled with the reference title, or an empty title. Other services get the text field.
        if (!prefilledText) {
            if ("twitter".equals(account.getService())) {
                if (reference != null) {
                    composeText.setText(buildShareText());
                } else {
                    if (link != null) {
                        composeText.setText(link);
                    }
                }
            } else if ("weibo".equals(account.getService())) {
                String title = "";
                if (referenceTitle != null) {
                    title = referenceTitle;
                }
                composeText.setText(StringFormatter.format(getResources().getString(R.string.weibo_share_default_format), title));
            } else {
                composeText.setText(text);
            }
            // The setText calls above fire the text watcher, which sets prefilledText to true.
            // Resetting it here keeps generated text from counting as user content.
            prefilledText = false;
        } else {
            String currentText = String.valueOf(composeText.getText());
            if (reference != null) {
                if ("twitter".equals(account.getService())) {
                    if (currentText.length() == 0) {
                        composeText.setText(buildShareText());
                    } else if (referenceLink != null && (!currentText.contains("http://") && !currentText.contains("https://"))) {
                        String fmt = currentText.endsWith(" ") ? "%s%s" : "%s %s";
                        String partialText = StringFormatter.format(fmt, composeText.getText(), referenceLink);
                        composeText.setText(partialText);
                    }
                }
            } else {
                // Without a reference, a twitter post gets the link appended after a space unless
                // the text already contains it.
                if (link != null && "twitter".equals(account.getService()) && !currentText.contains(link)) {
                    if (!currentText.endsWith(" ")) {
                        composeText.append(" ");
                    }
                    composeText.append(link);
                }
            }
        }

        // The hint is taken from the config service of the account's service.
        composeText.setHint(flipboardManager.getConfigService(String.valueOf(account.getService())).shareItemPlaceholderString());
        updateCharCount(rootView);
        updateLinkPreview(rootView);
    }

    private String buildShareText() {
        assert reference != null;

        String result;
        String combined;
        if ("twitter".equals(referenceService) && referenceAuthor != null && referenceTitle != null) {
            combined = StringFormatter.format("RT @%s: %s", referenceAuthor, referenceTitle);
            result = combined;
        } else if (referenceTitle != null && referenceLink != null) {
            if (referenceTitle.contains(referenceLink)) {
                combined = referenceTitle;
                result = combined;
            } else {
                String fmt = referenceTitle.endsWith(" ") ? "%s%s" : "%s %s";
                combined = StringFormatter.format(fmt, referenceTitle, referenceLink);
                result = combined;
            }
        } else {
            if (referenceLink != null) {
                result = referenceLink;
            } else {
                result = "";
            }
        }
        return result;
    }

    private void updateSendButton(View rootView) {
        Button send = (Button) rootView.findViewById(R.id.compose_send);
        TextView composeText = (TextView) rootView.findViewById(R.id.compose_post);
        boolean enabled = true;
        // This is the counted length, not the remainder. For twitter, the reference link counts as
        // ShortenedURLCharacterCount characters.
        int charsLeft = composeText.getText().length();
        if (account != null && "twitter".equals(account.getService())) {
            charsLeft = countUrlCharacters(composeText.getText().toString());
        }
        if (account != null && account.getService() != null) {
            if (account.getService().equals("twitter") || account.getService().equals("tcweibo") || account.getService().equals("qzone")) {
                // Here send needs between 1 and 140 counted chars; for example, 150 chars or an
                // empty box disables it.
                if (charsLeft <= 0 || charsLeft > 140) {
                    enabled = false;
                }
            } else if (account.getService().equals("weibo")) {
                // Weibo counts ASCII as half a char, so 200 ASCII chars count as 100 and pass. A
                // link enables send even when the box is empty.
                charsLeft = countCharacters(composeText.getText());
                if (!(charsLeft > 0 && charsLeft <= 140 || link != null)) {
                    enabled = false;
                }
            } else {
                // Other services need either a link or some text.
                if (link == null && charsLeft <= 0) {
                    enabled = false;
                }
            }
        } else {
            enabled = false;
        }
        // Send also waits for any pending share-list request.
        send.setEnabled(enabled && shareTargetsRequest == null);
    }

    /**
     * Shows 140 minus the service-specific count. For example, 150 counted chars show -10 in red.
     * It ends with updateSendButton, so the button follows every edit.
     */
    final void updateCharCount(View rootView) {
        CharSequence text = ((TextView) rootView.findViewById(R.id.compose_post)).getText();
        int charsLeft = text.length();
        final TextView charsLeftTextView = (TextView) rootView.findViewById(R.id.compose_chars_left);
        if (account != null && "twitter".equals(account.getService())) {
            charsLeft = countUrlCharacters(text.toString());
        }
        if (account != null && "weibo".equals(account.getService())) {
            charsLeft = countCharacters(text);
        }
        charsLeftTextView.setText(String.valueOf(140 - charsLeft));
        if ((140 - charsLeft) < 0) {
            charsLeftTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        } else {
            charsLeftTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightgray));
        }

        updateSendButton(rootView);
    }

    final void updateLinkPreview(View rootView) {
        final FLTextView linkURL = (FLTextView) rootView.findViewById(R.id.link_URL);
        ImageView icon = (ImageView) rootView.findViewById(R.id.compose_link_icon);
        // The preview shows the link when there is no account or the account is not twitter;
        // twitter carries the link inside the text instead.
        if (this.link != null && (account == null || !account.getService().equals("twitter"))) {
            if (linkURL.getVisibility() == View.GONE) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(700);
                anim.setFillAfter(true);
                linkURL.setText(link);
                linkURL.startAnimation(anim);
                linkURL.setVisibility(View.VISIBLE);
                icon.startAnimation(anim);
                icon.setVisibility(View.VISIBLE);
            } else {
                // A different link fades the old text out, and LinkPreviewAnimationListener then
                // sets the new text and fades it back in.
                if (!this.link.equals(linkURL.getText())) {
                    final String l = link;
                    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(700);
                    fadeOut.setFillAfter(true);
                    fadeOut.setAnimationListener(new LinkPreviewAnimationListener(this, linkURL, l));
                    linkURL.startAnimation(fadeOut);
                }
            }
        } else {
            if (linkURL.getVisibility() == View.VISIBLE) {
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(700);
                fadeOut.setFillAfter(true);
                linkURL.startAnimation(fadeOut);
                linkURL.setVisibility(View.GONE);
                icon.startAnimation(fadeOut);
                icon.setVisibility(View.GONE);
            }
        }
        // Whether a link exists changes whether send is enabled for weibo and for the other
        // services.
        updateSendButton(rootView);
    }

    /**
     * Fixed output file for the camera in the external cache, set in onCreate. It is null when
     * there is no cache dir.
     */
    private String photoPath;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera, picker or chooser changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            String path = null;
            // Code 7802 is the camera started from the menu, and the photo is at photoPath. Code
            // 7803 is the library picker, whose URI must first be turned into a path.
            if (requestCode == 7802) {
                log.info("Picture taken, using path %s", photoPath);
                path = photoPath;
            } else if (requestCode == 7803) {
                path = ShareUtil.getImagePathFromUri(data.getData(), getActivity());
                log.info("Selected image with path: " + path);
                if (path == null) {
                    FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
                    if (activity != null) {
                        Toaster.show(activity, activity.getString(R.string.upload_bad_image));
                    }
                    return;
                }
            }
            if (path != null) {
                attachImage(path);
            }
            // Code 7801 is the account chooser, which returns the chosen account id and its share
            // targets.
            if (requestCode == 7801 && data != null) {
                String accountId = data.getStringExtra("flipboard.extra.selectedAccount");
                Map<String, Object> targets = ShareHelper.getShareTargets(data);
                if (accountId != null) {
                    // have to find the new account from the ID, so reload the list and go through it
                    composableAccounts = loadComposableAccounts();
                    // The first account with that id is bound together with the targets chosen in
                    // the chooser. An id that is not found leaves the current account in place.
                    for (Account newAccount : composableAccounts) {
                        if (newAccount.getAccountId().equals(accountId)) {
                            bindAccount(rootView, newAccount, targets);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the link spinner and gets a string from ShareHelper.uploadImageForShare. If that
     * string is null, the spinner is hidden and nothing else happens. Otherwise a URL is reserved,
     * and LinkReserveCallback carries the string to LinkReserved, which pairs it with the reserved
     * URL in uploadedImage. The upload itself waits until send().
     */
    private void attachImage(String path) {
        View rootView = this.rootView;
        if (rootView != null) {
            rootView.findViewById(R.id.compose_link_busy).setVisibility(View.VISIBLE);
        }
        String format = ShareHelper.uploadImageForShare(getActivity(), path);
        if (format == null) {
            if (rootView != null) {
                rootView.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);
            }
        } else {
            flipboardManager.reserveUrl(new LinkReserveCallback(this, format));
        }
    }

    /**
     * Reports content only when the view exists, the box is not empty and prefilledText is true,
     * so text generated by bindAccount alone does not count.
     */
    final boolean hasContent() {
        boolean hasContent = true;
        View rootView = this.rootView;
        if (rootView == null) {
            hasContent = false;
        } else {
            TextView composeText = (TextView) rootView.findViewById(R.id.compose_post);
            CharSequence content = composeText.getText();
            if (content == null || content.length() <= 0 || !prefilledText) {
                hasContent = false;
            }
        }
        return hasContent;
    }

    /**
     * Counts twitter text with the reference link at its shortened length. A 60-char text
     * containing a 40-char referenceLink counts as 20 plus ShortenedURLCharacterCount. Text
     * without that link keeps its plain length.
     */
    private int countUrlCharacters(String cur) {
        int charsLeft = cur.length();
        if (referenceLink != null && cur.contains(referenceLink)) {
            charsLeft -= referenceLink.length();
            charsLeft += ConfigAccessor.getConfig().ShortenedURLCharacterCount;
        }
        return charsLeft;
    }

    private static int countCharacters(CharSequence text) {
        // ASCII characters count as half a character
        int c = 0;
        double result = 0;
        // Examples: "ab" plus one CJK char gives 0.5 + 0.5 + 1 = 2. Three ASCII chars give 1.5,
        // which Math.round turns into 2.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Chars 1 to 126 count as half; NUL, DEL and everything above count as one.
            if (ch > 0 && ch < 127) {
                result += 0.5;
            } else {
                result++;
            }
        }
        c = (int) Math.round(result);
        return c;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;
        if (item.getItemId() == R.id.compose_change_service) {
            chooseAccount();
            didHandle = true;
        } else if (item.getItemId() == R.id.compose_take_photo) {
            // Without an output path the camera is not started and a toast is shown instead.
            if (photoPath == null) {
                FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
                if (activity != null) {
                    Toaster.show(activity, activity.getString(R.string.compose_need_sd_card));
                }
                return true;
            }

            Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            log.info("Starting camera with output path %s", photoPath);
            File photoFile = new File(photoPath);
            // A capture left at the fixed path is removed before the camera writes there.
            if (photoFile.exists()) {
                photoFile.delete();
            }
            takePicture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePicture, 7802);
            didHandle = true;
        } else if (item.getItemId() == R.id.compose_from_library) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(photoPickerIntent, 7803);
            didHandle = true;
        } else if (item.getItemId() == R.id.compose_shorten_links) {
            final TextView postView = (TextView) rootView.findViewById(R.id.compose_post);
            String currentText = String.valueOf(postView.getText());
            // The URLs found in the text, plus link, are shortened in parallel on the io
            // scheduler. toList waits for every reply, so the text changes only once. A single
            // failure fails the whole chain and shows the error toast.
            final Set<String> urls = DisplayUtil.findUrls(currentText, 21);
            if (link != null) {
                urls.add(link);
            }
            if (!urls.isEmpty()) {
                final String originalText = postView.getText().toString();
                Observable<String> shortenedURLs = Observable.from(urls)
                        .subscribeOn(Schedulers.io())
                        .flatMap(new Func1<String, Observable<ShortenURLResponse>>() {
                            @Override
                            public Observable<ShortenURLResponse> call(String url) {
                                return FlipboardManager.getInstance().getFlapClient2().getClient().shortenURL(url);
                            }
                        })
                        .toList()
                        .map(new Func1<List<ShortenURLResponse>, String>() {
                            @Override
                            public String call(List<ShortenURLResponse> responses) {
                                // Replacements start from the text as it was when the item was
                                // tapped, so edits made while shortening runs are replaced.
                                // Responses without a long URL are skipped.
                                String result = originalText;
                                for (ShortenURLResponse response : responses) {
                                    if (response.getLongUrl() != null) {
                                        result = result.replace(response.getLongUrl(), response.result);
                                    }
                                }
                                return result;
                            }
                        })
                        .compose(ReferralSource.bindToLifecycle(this))
                        .observeOn(AndroidSchedulers.mainThread());

                FlipboardActivity2.ProgressBuilder progressBuilder = getFlipboardActivity().newProgressBuilder();
                progressBuilder.delayed = true;
                shortenedURLs.compose(progressBuilder.toTransformer())
                        .doOnError(new Action1() {
                            @Override
                            public void call(Object o) {
                                FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
                                if (activity != null) {
                                    Toaster.show(activity, activity.getString(R.string.compose_url_shorten_error));
                                }
                            }
                        })
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String newText) {
                                postView.setText(newText);
                            }
                        })
                        .subscribe(new BaseSubscriber());
            }
            didHandle = true;
        } else if (item.getItemId() == R.id.compose_clear) {
            ((ComposeActivity) getActivity()).confirmDiscard(new Runnable() {
                @Override
                public void run() {
                    TextView postView = (TextView) rootView.findViewById(R.id.compose_post);
                    // This runs after the activity confirms the discard. ClearComposeTask does the
                    // clearing on the UI thread.
                    flipboardManager.runOnUiThread(new ClearComposeTask(ComposeFragment.this, postView));
                }
            });
            didHandle = true;
        }
        return didHandle;
    }
}
