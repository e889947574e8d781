/*
 * Lets the signed-in user edit the "flipboard" account's name, username, bio, avatar and profile
 * privacy. The form fields start from the stored account, and live validation of each field
 * decides whether the update button is enabled. Clicking update captures the trimmed values, shows
 * a progress dialog and submits one UpdateProfileRequest. An EventListener receives the result: on
 * success it writes the values into the cached account, broadcasts them and finishes the screen,
 * and on failure it shows an error. The privacy switch works on its own: changing it asks for
 * confirmation, calls the privacy endpoint at once, and flips the switch back on cancel or
 * failure.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.R;
import flipboard.gui.AvatarChooser;
import flipboard.gui.FLEditText;
import flipboard.gui.SimpleTextWatcher;
import flipboard.gui.Toaster;
import flipboard.gui.UsernameEditText;
import flipboard.gui.video.AlertDialogs;
import flipboard.gui.video.FlipboardProgressDialog;
import flipboard.model.UserInfo;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;
import flipboard.service.ConfigAccessor;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;
import kotlin.jvm.functions.Function0;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lets the user edit the Flipboard account: name, username, bio, avatar and profile privacy.
 */
public class UpdateAccountActivity extends FlipboardActivity2 {
	/**
	 * Used only to record the error text when the profile update fails.
	 */
	Logger2 log = Logger2.getLogger("update account");

	FLEditText nameEditText;
	UsernameEditText usernameEditText;
	FLEditText bioEditText;

    SwitchCompat privateToggle;

    AvatarChooser avatarLoader;
    private Button updateButton;
    /**
     * These limits are read from resources later in onCreate and read again on each validation, so
     * the validators always use the loaded values.
     */
    int nameMaxLength;
    int bioMaxLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate may already have finished the activity, in which case none of the views
		// or listeners are set up.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.updateaccount);
		ImageView avatarImageView = (ImageView) findViewById(R.id.update_account_avatar);
		nameEditText = (FLEditText) findViewById(R.id.update_account_name_edittext);
		usernameEditText = (UsernameEditText) findViewById(R.id.update_account_edit_username);
		bioEditText = (FLEditText) findViewById(R.id.update_account_edit_bio);
        privateToggle = (SwitchCompat) findViewById(R.id.update_account_toggle_private);
        // Fires for every change, including the initial setChecked and the toggle() calls that
        // revert the switch, so the comparison below is what prevents a loop of dialogs.
        privateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                UpdateAccountActivity activity = UpdateAccountActivity.this;
                // A dialog opens only when the switch differs from the stored privateProfile. When
                // the switch is reverted or initialised, it matches the stored value again and
                // nothing happens.
                if (FlipboardManager.getInstance().getUser().privateProfile != isChecked) {
                    int title;
                    int message;
                    int button;
                    if (isChecked) {
                        title = R.string.private_account_confirm_alert_title;
                        message = R.string.private_account_confirm_alert_message;
                        button = R.string.private_account_confirm_button;
                    } else {
                        title = R.string.public_account_confirm_alert_title;
                        message = R.string.public_account_confirm_alert_message;
                        button = R.string.ok_button;
                    }
                    AlertDialogs.AlertBuilder builder = new AlertDialogs.AlertBuilder(activity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request runs on the io scheduler and its result is
                                    // delivered on the main thread, so the switch and the toast
                                    // can be changed directly in the callbacks.
                                    FlipboardManager.getInstance().getFlapClient2().getClient().updateUserProfilePrivacy(isChecked)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new BaseSubscriber() {
                                        @Override
                                        public void onNext(Object o) {
                                            UserInfo userInfo = (UserInfo) o;
                                            // The server can answer without an error but with
                                            // success false; that case is handled like a network
                                            // error.
                                            if (userInfo.success) {
                                                // Stores the privacy value returned by the server
                                                // rather than isChecked, then refetches the user's
                                                // magazines.
                                                FlipboardManager.getInstance().getUser().privateProfile = userInfo.privateProfile;
                                                FlipboardManager.getInstance().getUser().fetchMagazines();
                                            } else {
                                                revertToggleAndShowError();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            revertToggleAndShowError();
                                        }

                                        // Flips the switch back to the stored value. Because
                                        // privateProfile was not changed, the listener sees a
                                        // match and shows no new dialog.
                                        private void revertToggleAndShowError() {
                                            privateToggle.toggle();
                                            Toaster.showError(UpdateAccountActivity.this,
                                                    getResources().getString(R.string.generic_social_error_message_generic));
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls cancel rather than dismiss so the cancel listener below runs.
                            // That listener also covers a back press or a tap outside the dialog.
                            dialog.cancel();
                        }
                    });
                    // Set on the underlying dialogBuilder, so every path that cancels the dialog
                    // reverts the switch.
                    builder.dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            privateToggle.toggle();
                        }
                    });
                    builder.show();
                }
            }
        });
        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While bug reporting is enabled, clicks on the update button are ignored.
                if (service.isReportBugEnabled()) {
                    return;
                }
                // The trimmed values are captured once. The same strings go into the request and,
                // on success, into the cached account and the broadcast.
                final String name = nameEditText.getText().toString().trim();
                final String description = bioEditText.getText().toString().trim();
                final String username = usernameEditText.getText().toString().trim();
                final String avatarUrl = avatarLoader.getAvatarUrl();
                final FlipboardProgressDialog dialog = new FlipboardProgressDialog(UpdateAccountActivity.this, R.string.updating_account);
                // Cancelling the progress dialog only closes it; the request keeps running and the
                // listener still acts on its result.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(dialog);
                    }
                });
                // The dialog is shown only while the activity is resumed, and any failure to show
                // it is logged instead of stopping the submit.
                if (resumed) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Logger2.main.errorException(e);
                    }
                }

                EventListener observer = new EventListener() {
                    @Override
                    public void onEvent(Object fm, Object reqy, final Object dat) {
                        // The second argument carries the RequestResult. For failures, the third
                        // argument is treated as the error message String.
                        final FlipboardManager.RequestResult result = (FlipboardManager.RequestResult) reqy;
                        ((FlipboardManager) fm).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Object data = dat;
                                switch (result) {
                                    case SUCCEEDED: {
                                        // The cached account is updated with the submitted values,
                                        // not with values from the server response.
                                        Account accountForService = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
                                        accountForService.userInfo.setScreenname(username);
                                        accountForService.setName(name);
                                        accountForService.userInfo.setDescription(description);
                                        accountForService.setAvatarUrl(avatarUrl);
                                        dismissDialog(dialog);
                                        Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                                        intent.putExtra("name", name);
                                        intent.putExtra("profile", avatarUrl);
                                        // The broadcast is limited to receivers holding the given
                                        // permission. The same intent, with its name and profile
                                        // extras, also becomes the activity result.
                                        FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                        onBackNavigation();
                                        break;
                                    }
                                    case FAILED_WITH_MESSAGE:
                                    case FAILED: {
                                        String errorMessage = (String) data;
                                        dismissDialog(dialog);
                                        log.info("failed to update account: %s", errorMessage);
                                        // Errors are chosen in order: no connection gives the
                                        // network message; otherwise a non-null message is shown
                                        // only for FAILED_WITH_MESSAGE; every other failure gets
                                        // the generic failure title.
                                        if (!FlipboardManager.getInstance().getNetworkManager2().getConnected()) {
                                            getMessageBar().showError(getResources().getString(R.string.network_not_available));
                                        } else if (errorMessage != null && result == FlipboardManager.RequestResult.FAILED_WITH_MESSAGE) {
                                            getMessageBar().showError(errorMessage);
                                        } else {
                                            getMessageBar().showError(getResources().getString(R.string.updateaccount_failed_title));
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                };
                FlipboardManager fm = service;
                FlapApi flapApi = fm.flapApi;
                UserSessionManager user = fm.getUser();
                // The callback wraps the observer. The request fields are filled in first, and
                // submit() is called last.
                FlipboardManager.AccountUpdateCallback callback = fm.new AccountUpdateCallback(observer);
                FlapApi.UpdateProfileRequest request = flapApi.new UpdateProfileRequest(user);
                request.callback = callback;
                request.realName = name;
                request.image = avatarUrl;
                request.description = description;
                request.username = username;
                request.submit();
            }
        });

        // The name limit applies to the untrimmed text in the validator, and the bio limit sets
        // only a maximum.
        nameMaxLength = getResources().getInteger(R.integer.user_full_name_max_length);
        bioMaxLength = getResources().getInteger(R.integer.user_bio_max_length);

        // A tap anywhere on the row toggles the switch, which goes through the same confirmation
        // listener as tapping the switch itself.
        findViewById(R.id.update_account_toggle_private_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateToggle.toggle();
            }
        });
		UserSessionManager user = FlipboardManager.getInstance().getUser();
		Account account = user.getAccountForService("flipboard");
		// Without a "flipboard" account there is nothing to edit. The screen closes and a
		// user-sync broadcast for that service is sent.
		if (account == null) {
			finish();
			ShareUtil.broadcastUserSync(null, null, "flipboard", true);
		} else {
            // The callback passed to the avatar chooser does nothing and returns null. The chosen
            // URL is read from avatarLoader when update is clicked.
            avatarLoader = new AvatarChooser(this, avatarImageView, new Function0() {
                @Override
                public Object invoke() {
                    return null;
                }
            });

            // The text is set before the watcher is attached, so filling in the stored name does
            // not call refreshUpdateButton.
            nameEditText.setText(account.getName() == null ? "" : account.getName());
            nameEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    refreshUpdateButton();
                }
            });
            // Empty text sets the "required" message and longer text sets the "too long" message.
            // If the limit resource were 40, a 41-character name would fail and 40 characters
            // would pass.
            nameEditText.addValidator(new METValidator("") {
                @Override
                public boolean isValid(CharSequence text, boolean isEmpty) {
                    // Measures the raw text as typed, before the trim that is applied on submit.
                    int length = text.length();
                    if (length == 0) {
                        errorMessage = getString(R.string.fl_account_reason_required);
                        return false;
                    } else if (length > nameMaxLength) {
                        errorMessage = getString(R.string.fl_account_reason_too_long);
                        return false;
                    }
                    return true;
                }
            });

            String username = account.userInfo.getScreenname() == null ? "" : account.userInfo.getScreenname();
            usernameEditText.setText(username);
            // The username field reports its own validity changes through this callback;
            // refreshUpdateButton reads its valid flag.
            usernameEditText.setOnStateChanged(new Function0() {
                @Override
                public Object invoke() {
                    refreshUpdateButton();
                    return null;
                }
            });

            bioEditText.setText(account.userInfo.getDescription() == null ? "" : account.userInfo.getDescription());
            bioEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    refreshUpdateButton();
                }
            });
            // An empty bio is valid; only a length above bioMaxLength fails.
            bioEditText.addValidator(new METValidator("") {
                @Override
                public boolean isValid(CharSequence text, boolean isEmpty) {
                    int length = text.length();
                    return length <= bioMaxLength;
                }
            });

            // The switch starts at the stored value, so the change listener's comparison matches
            // and no dialog appears.
            privateToggle.setChecked(FlipboardManager.getInstance().getUser().privateProfile);
		}
	}

    /**
     * Recomputes the button state whenever name, username or bio changes. validate() both shows
     * field errors and returns the result. Because && short-circuits, an invalid name stops the
     * username and bio checks, so the bio's error display is not refreshed in that pass. The text
     * colour follows the enabled state.
     */
    final void refreshUpdateButton() {
        boolean enabled = nameEditText.validate() &&
                usernameEditText.valid &&
                bioEditText.validate();

        updateButton.setEnabled(enabled);
        if (enabled) {
            updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            updateButton.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray));
        }
    }

	/**
	 * Opens the account help page, if one is configured.
	 * @param v the clicked view
     */
	public void more(View v) {
		// With no help URL configured the click does nothing. Otherwise the URL is passed through
		// buildUrl with the current user before it is opened.
		String url = ConfigAccessor.getConfig().AccountHelpURLString;
		if (url != null) {
			FlipboardIntents.openWebPage(this, null, service.flapApi.buildUrl(url, service.getUser()), "profile");
		}
	}

	@Override
	public final String getScreenName() {
		// A fixed screen identifier that does not depend on account state.
		return "account_update";
	}
}
