/*
 * Confirms and performs sign-out from a single read-later account. The account name, username and
 * id come from the launching intent's extras, and the screen closes at once when there are none.
 * signOut shows a dialog titled with the service's configured name. Confirming logs that service
 * out, sets result code 10 and finishes, while cancelling only dismisses the dialog.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.video.AlertDialogs;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringFormatter;

public class ReadLaterSignOutActivity extends FlipboardActivity2 {
    String accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            setContentView(R.layout.read_later_sign_out);
            getToolbar().setTitle(extras.getString("account_name"));
            ((FLStaticTextView) findViewById(R.id.read_later_username)).setText(extras.getString("account_username"));
            this.accountId = extras.getString("account_id");
        }
    }

    public void signOut(View view) {
        // The configured service name for the account id fills both the title format and the
        // message format.
        String name = FlipboardManager.getInstance().getConfigService(String.valueOf(this.accountId)).getName();
        AlertDialogs.AlertBuilder builder = new AlertDialogs.AlertBuilder(this).setTitle(StringFormatter.format(getString(R.string.confirm_sign_out_title_format), name)).setMessage(StringFormatter.format(getString(R.string.confirm_sign_out_msg_format), name));
        builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dismissDialog(dialogInterface);
                ReadLaterSignOutActivity.this.service.logoutService(ReadLaterSignOutActivity.this.accountId);
                // ReadLaterActivity redraws on any result for this request, so it does not inspect
                // this code.
                ReadLaterSignOutActivity.this.setResult(10);
                ReadLaterSignOutActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dismissDialog(dialogInterface);
            }
        });
        showAlertDialog(builder);
    }

    @Override
    public final String getScreenName() {
        return "read_later_sign_out";
    }
}
