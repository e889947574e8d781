/*
 * Robolectric tests that drive a feed item's comments screen the way signed-up readers would. They
 * cover posting a comment and a reply, removing the reply, flagging or blocking another reader's
 * comment, and upvoting. Each test signs a reader up, loads a section's feed and opens the first
 * item's comments through open. It then acts only through views: row, find and textViews locate a
 * comment by its visible text, and tapSpan taps a link in that comment's footer. Comments and
 * votes arrive asynchronously, so every check runs inside awaitTrue, and the main looper is idled
 * after taps so that dialogs and posted work can run.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import flipboard.app.R;
import flipboard.app.Readers;
import flipboard.app.Screens;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.SocialActions;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    @Test
    public void aReaderCommentsRepliesToTheCommentAndRemovesTheReply() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-comments@example.com");
        Section section = Readers.feed("flipboard/source%2Fdaily-example");
        FeedItem item = section.getItems().get(0);
        CommentsActivity comments = open(screen, section, item);

        // The comment must be on screen before the reply step, because tapSpan finds the comment's
        // row by its text and throws an AssertionError if it is not shown.
        send(comments, "A week on one charge");
        awaitTrue(() -> shows(comments, "A week on one charge"));
        tapSpan(comments, "A week on one charge", 0); // "reply"
        send(comments, "Two weeks next year");
        awaitTrue(() -> shows(comments, "Two weeks next year"));

        // Index -1 picks the footer's last link, and on this row that link opens a list dialog of
        // the comment's options.
        tapSpan(comments, "Two weeks next year", -1); // "more": the comment's options
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // remove
        // Idling lets the confirmation dialog that follows the option appear, so the next
        // getLatestDialog call returns the confirmation and not the options list.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both halves are checked, so the reply must disappear while its parent comment stays.
        awaitTrue(() -> !shows(comments, "Two weeks next year") && shows(comments, "A week on one charge"));
    }

    @Test
    public void flaggingAnotherReadersCommentMutesItsAuthor() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-commenter@example.com");
        // The id is read while the commenter is still the current user, because the second sign-up
        // below replaces FlipboardManager's user.
        String commenter = FlipboardManager.getInstance().getUser().userId;
        Section section = Readers.feed("flipboard/topic%2Fscience");
        FeedItem item = section.getItems().get(0);
        CommentsActivity comments = open(screen, section, item);
        send(comments, "Not a real photo");
        awaitTrue(() -> shows(comments, "Not a real photo"));

        FlipboardActivity2 other = Readers.signUp("m-flagger@example.com");
        CommentsActivity seen = open(other, section, item);
        awaitTrue(() -> shows(seen, "Not a real photo"));
        tapSpan(seen, "Not a real photo", -1);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option is matched by its localized label rather than by its position, so the order
        // of the options list does not matter.
        for (int i = 0; i < options.getListView().getAdapter().getCount(); i++) {
            if (seen.getString(R.string.flag_inappropriate).equals(options.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(options).clickOnItem(i);
            }
        }
        // Let the confirmation dialog open before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The current user here is the flagger, so the commenter's id must now be in the flagger's
        // muted authors.
        assertTrue(FlipboardManager.getInstance().getUser().getUserState().state.data.mutedAuthors.stream().anyMatch(a -> commenter.equals(a.authorID)));
    }

    @Test
    public void anUpvoteShowsWhenTheCommentsOpenAgainAndBlockingTheCommenterHidesTheirComments() throws Exception {
        FlipboardActivity2 screen = Readers.signUp("m-blocked@example.com");
        Section section = Readers.feed("flipboard/topic%2Ftechnology");
        FeedItem item = section.getItems().get(0);
        CommentsActivity comments = open(screen, section, item);
        send(comments, "Batteries never last");
        awaitTrue(() -> shows(comments, "Batteries never last"));

        FlipboardActivity2 other = Readers.signUp("m-blocker@example.com");
        CommentsActivity voted = open(other, section, item);
        awaitTrue(() -> shows(voted, "Batteries never last"));
        // The upvote button is looked up inside the comment's own row, so the vote goes to that
        // comment and not to another comment on the screen.
        row(voted, "Batteries never last").findViewById(R.id.comment_upvote).performClick();
        // A lambda can only capture effectively final locals, so the holder carries the last
        // screen opened out of the retry loop for the blocking steps below.
        AtomicReference<CommentsActivity> reopened = new AtomicReference<>();
        // Each attempt opens a fresh comments screen and waits for the comment. The attempt
        // succeeds once that screen shows the upvote button as checked, which means the vote was
        // reloaded rather than only kept in the first screen's view.
        awaitTrue(() -> { // opened again once the vote is in
            reopened.set(open(other, section, item));
            awaitTrue(() -> shows(reopened.get(), "Batteries never last"));
            return ((Checkable) row(reopened.get(), "Batteries never last").findViewById(R.id.comment_upvote)).isChecked();
        });
        CommentsActivity seen = reopened.get();
        tapSpan(seen, "Batteries never last", -1);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < options.getListView().getAdapter().getCount(); i++) {
            // Any option whose label starts with "Block" is clicked; no confirmation is pressed
            // afterwards.
            if (options.getListView().getAdapter().getItem(i).toString().startsWith("Block")) {
                shadowOf(options).clickOnItem(i);
            }
        }
        // The comment must vanish from the screen the blocker is still looking at.
        awaitTrue(() -> !shows(seen, "Batteries never last"));
    }

    /** Opens the item's comments as the item's comment button does. */
    private static CommentsActivity open(FlipboardActivity2 screen, Section section, FeedItem item) {
        // openComments only starts an activity from screen. The intent it started is taken from
        // the shadow, and the comments activity is built from it with setup, which runs create,
        // start, resume and visible.
        SocialActions.openComments(item, section, screen, "test", false);
        return Robolectric.buildActivity(CommentsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static void send(CommentsActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.comments_input)).setText(text);
        comments.findViewById(R.id.comments_input_fab).performClick();
    }

    private static boolean shows(CommentsActivity comments, String text) {
        // This is a substring match, so a shorter text also matches a longer comment that contains
        // it.
        return Screens.texts(comments).stream().anyMatch(t -> t.contains(text));
    }

    /** The row of the comment that shows the text. */
    private static View row(CommentsActivity comments, String text) {
        // find returns the first visible TextView, in depth-first order, that contains the text
        // and is not an EditText.
        View row = find(comments.getWindow().getDecorView(), text);
        // The walk climbs parents until the direct child of the RecyclerView is reached, and that
        // child is the comment's whole row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps a link of the footer of the comment that shows the text: index 0 the first, -1 the last. */
    private static void tapSpan(CommentsActivity comments, String text, int index) {
        View row = row(comments, text);
        ClickableSpan[] spans = null;
        TextView footer = null;
        // The footer is the last TextView in the row, in depth-first order, that holds more than
        // one ClickableSpan. A text with a single link is skipped.
        for (TextView view : textViews(row, new java.util.ArrayList<>())) {
            if (view.getText() instanceof Spanned && ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class).length > 1) {
                footer = view;
                spans = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
            }
        }
        // A negative index counts from the end: with three spans, -1 gives 3 - 1 = 2, the last
        // one. The footer view is passed as the view being clicked.
        spans[index < 0 ? spans.length + index : index].onClick(footer);
        // Idle the main looper so that whatever the click posted, such as a dialog or the reply
        // state, runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order walk that adds the view itself before its children, appending every TextView into
     * found and returning that same list.
     */
    private static java.util.List<TextView> textViews(View view, java.util.List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // For a view that is not a ViewGroup, the loop condition fails at once, so leaves end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static View find(View root, String text) {
        for (TextView view : textViews(root, new java.util.ArrayList<>())) {
            // An EditText is excluded so the input box still holding the typed text never counts
            // as the posted comment.
            if (view.getVisibility() == View.VISIBLE && view.getText().toString().contains(text) && !(view instanceof EditText)) {
                return view;
            }
        }
        throw new AssertionError("not shown: " + text);
    }
}
