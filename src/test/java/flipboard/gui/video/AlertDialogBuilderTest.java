/*
 * Checks that the dialog from AlertDialogBuilder passes button clicks to its
 * ConfirmDialogListener, and that the autoDismiss flag decides whether a click closes it. The
 * builder is shown as a fragment on a bare activity, and the pending fragment transaction and main
 * looper are run so the dialog exists. The positive button is then clicked with the flag off, and
 * the negative button with it on.
 */
package flipboard.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderTest {

    @Test
    public void buttonsReportToTheListenerAndCloseOnlyWithAutoDismiss() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> calls = new ArrayList<>();
        AlertDialogBuilder builder = new AlertDialogBuilder()
                .setTitle("Title")
                .setMessage("Message")
                .setPositiveButton("OK")
                .setNegativeButton("Cancel")
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        calls.add("positive");
                    }

                    @Override
                    public void onNegative(DialogFragment dialog) {
                        calls.add("negative");
                    }
                });
        // The flag is set before show, but the test changes it again later, so the builder must
        // read it when a button is clicked rather than when the dialog is built.
        builder.autoDismiss = false;
        builder.show(activity, "alert");
        // Until the pending transaction and the looper have run, the fragment has no dialog yet,
        // and getDialog would give nothing to click.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) builder.getDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        builder.autoDismiss = true;
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal may be posted to the main looper, so the looper is run before isShowing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Order counts here: exactly one positive call, then one negative call, and no other call
        // from the dismiss.
        assertEquals(java.util.Arrays.asList("positive", "negative"), calls);
    }
}
