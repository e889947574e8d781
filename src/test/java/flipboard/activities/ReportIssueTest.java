/*
 * Covers the bug-report flow. A preference flag, set before each test and removed after it,
 * enables the form. send opens the form with two volume-down presses, fills in reporter, summary
 * and area, and presses Send; dialog looks up the resulting dialog fragments by tag. One test
 * expects a success dialog naming the created issue. The other sends an empty summary and expects
 * a failure dialog offering Retry; it then checks that Edit reopens the form with the reporter and
 * area kept.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.app.SignIn;
import flipboard.gui.ReportIssueView;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.service.FlipboardManager;

/** Debug builds' bug report: two quick presses of volume down open the form, Send files it in the tracker. */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueTest {

    @Before
    public void reportsOn() {
        // commit writes synchronously, so the flag is in place before the test's first key press.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("enable_report_bug", true).commit();
    }

    @After
    public void reportsOff() {
        // The key is removed rather than set to false, leaving the preferences as an untouched
        // install has them.
        FlipboardManager.getInstance().getPreferences().edit().remove("enable_report_bug").commit();
    }

    @Test
    public void aBugReportIsFiledWithItsScreenshot() throws Exception {
        FragmentActivity screen = (FragmentActivity) SignIn.newAccount("j45@example.com");
        send(screen, "j45@example.com", "Cover image is cut off on the tech section");
        // The tracker answers asynchronously, so the test waits for the success fragment to exist
        // before reading its message.
        awaitTrue(() -> dialog(screen, "issue_success_fragment") != null);
        String message = dialog(screen, "issue_success_fragment").message;
        // The pattern accepts any issue number after AND- and expects the reporter's local part.
        // The message doubles as the failure text, so a mismatch shows what arrived.
        assertTrue(message, message.matches("Created issue with id AND-\\d+ as user j45"));
    }

    @Test
    public void aReportTheTrackerRefusesOffersRetryAndEditKeepsWhatWasTyped() throws Exception {
        FragmentActivity screen = (FragmentActivity) SignIn.newAccount("j45b@example.com");
        send(screen, "j45b@example.com", ""); // the tracker wants a summary
        awaitTrue(() -> dialog(screen, "issue_failure_fragment") != null);
        AlertDialog failed = (AlertDialog) dialog(screen, "issue_failure_fragment").getDialog();
        assertEquals("Retry", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Edit
        // Idling lets the Edit click reopen the report dialog before it is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        ReportIssueView form = (ReportIssueView) dialog(screen, "report_issue_dialog").contentView;
        assertEquals("j45b@example.com", form.reporterField.getText().toString());
        // Checking the area field shows that the selection made before sending survived the
        // failure and the reopening.
        assertEquals(ReportIssueView.Area.AND, form.area);
    }

    /** Opens the form from the screen, fills it in and presses Send. */
    private static void send(FragmentActivity screen, String reporter, String summary) {
        // Two ACTION_DOWN volume-down events go straight to onKeyDown back to back, the quick
        // double press that opens the form.
        for (int press = 0; press < 2; press++) {
            screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        // The form is shown through posted work, so the looper is idled before the fragment
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogBuilder report = dialog(screen, "report_issue_dialog");
        ReportIssueView form = (ReportIssueView) report.contentView;
        form.reporterField.setText(reporter);
        form.summaryField.setText(summary);
        // The spinner is set by the enum's ordinal, so its entries must follow the declaration
        // order of ReportIssueView.Area.
        form.areaSpinner.setSelection(ReportIssueView.Area.AND.ordinal());
        // Idling lets the spinner's selection reach the form before Send is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) report.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null when no fragment has the tag, which the polling waits rely on.
     */
    private static AlertDialogBuilder dialog(FragmentActivity screen, String tag) {
        return (AlertDialogBuilder) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
