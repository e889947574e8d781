/*
 * Keeps user mentions as MentionSpan objects attached to the editable text. addMention inserts a
 * display name and covers it with a span. The watcher installed by setupMentions removes any span
 * that an edit touches, checking both the old range being replaced and the new range inserted.
 * getMentions reads the surviving spans back in text order and writes their current offsets into
 * their MentionLink objects.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.comments.CommentReplyController;
import flipboard.model.MentionLink;

/**
 * Text field for comments and captions that can carry mentions of users: each mention is a
 * {@link MentionSpan} over the text naming the user. {@link #getMentions()} reports them with their
 * current position, and a mention whose text is edited is dropped.
 */
public class FLMentionEditText extends EditText {

    /** Marks the part of the text that names a mentioned user. */
    public static final class MentionSpan {
        /**
         * The same object is returned by getMentions, which updates its start and length in place.
         */
        public final MentionLink link;

        public MentionSpan(MentionLink link) {
            this.link = link;
        }
    }

    private FlipboardActivity2 activity;
    private String service;
    private CommentReplyController replyController;

    public FLMentionEditText(Context context) {
        super(context);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the field to the activity, the service whose users can be mentioned and the reply
     * controller (may be null), and starts keeping the mentions in step with edits.
     */
    public void setupMentions(FlipboardActivity2 activity, String service, CommentReplyController replyController) {
        this.activity = activity;
        this.service = service;
        this.replyController = replyController;
        // Both callbacks are needed: before the change the range covers the old text being
        // replaced, and after it the new text. That way both a deletion and an insertion inside a
        // mention are caught.
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                dropEditedMentions(start, start + count);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dropEditedMentions(start, start + count);
            }
        });
    }

    private void dropEditedMentions(int start, int end) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            // Overlap of half-open ranges. Example with a mention at 5..10: typing at 7 checks
            // 7..7, and 7 < 10 with 7 > 5, so the mention is dropped. Typing at 5 checks 5..5 (5 >
            // 5 fails), then 5..6 against the span now at 6..11 (6 > 6 fails), so it is kept.
            if (start < spanEnd && end > spanStart) {
                text.removeSpan(span);
            }
        }
    }

    /** The mentions in the text, in text order, with their current start and length. */
    public List<MentionLink> getMentions() {
        List<MentionLink> mentions = new ArrayList<>();
        Editable text = getText();
        if (text == null) {
            return mentions;
        }
        MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        // Sorted by start so the list follows the text; offsets are non-negative, so the
        // subtraction cannot overflow.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (MentionSpan span : spans) {
            MentionLink link = span.link;
            // Writes the current offsets into the span's own MentionLink, so the result reflects
            // earlier edits that moved the mention.
            link.start = text.getSpanStart(span);
            link.length = text.getSpanEnd(span) - link.start;
            mentions.add(link);
        }
        return mentions;
    }

    /** The text without leading and trailing white space. */
    public String getStrippedText() {
        Editable text = getText();
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Inserts the user's display name at the cursor as a mention of userid, followed by a space.
     */
    public void addMention(String userid, String displayName) {
        Editable text = getText();
        if (text == null || displayName == null) {
            return;
        }
        MentionLink link = new MentionLink();
        link.userid = userid;
        link.displayName = displayName;
        // getSelectionStart is -1 when there is no cursor, and the name then goes at the very
        // start.
        int start = Math.max(getSelectionStart(), 0);
        text.insert(start, displayName + " ");
        // The span is set after the insert, so the watcher run by that insert cannot drop it. It
        // covers only the name, and its exclusive ends keep text typed directly before or after it
        // outside the span.
        text.setSpan(new MentionSpan(link), start, start + displayName.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The cursor lands after the added space, outside the mention, so the next keystroke does
        // not touch it.
        setSelection(start + displayName.length() + 1);
    }

    /**
     * Flushes the usage events of mention searches not yet reported. This field runs no mention
     * search of its own, so there is never one pending.
     */
    public void sendAllPendingSearchResultEvents() {
    }

    /** Removes every mention (the text stays). */
    public void resetMentions() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        // Only spans of this type are removed; other styling stays.
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            text.removeSpan(span);
        }
    }
}
