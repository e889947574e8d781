/*
 * onCreate builds a FeedItem holding only the link's URL, and a FlipComposeView for it and the
 * named section. It then opens the compose view's content in the bottom sheet after the activity's
 * empty content has been attached. A dismiss listener, added at the same time, finishes the
 * activity, so closing the sheet closes the screen.
 */
package flipboard.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.gui.FlipComposeView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.SheetCloseListener;
import flipboard.util.SheetOpenListener;

/**
 * Flips a section into one of the user's magazines with a comment: the flip sheet opens at once
 * for the link in the "sectionLink" extra, as the section named by "remoteId". Closing the sheet
 * closes the screen.
 */
public class FlipComposeActivity extends FlipboardActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sourceUrl = getIntent().getStringExtra("sectionLink");
        // Without a link there is nothing to flip, so the screen closes without showing anything.
        if (sourceUrl == null) {
            finish();
            return;
        }
        enableBottomSheet();
        // An empty content view; the compose sheet is the only thing the user sees.
        setContentView(new FrameLayout(this));
        FeedItem item = new FeedItem();
        item.setSourceURL(sourceUrl);
        final FlipComposeView composeView = new FlipComposeView(this,
                FlipboardManager.getInstance().getUser().findSection(getIntent().getStringExtra("remoteId")),
                item, "flip_compose", new SheetCloseListener(this));
        composeView.focusListener = new SheetOpenListener(this);
        // Posted so the sheet is opened only after the content view has been attached.
        bottomSheet.post(new Runnable() {
            @Override
            public void run() {
                bottomSheet.addOnSheetDismissedListener(new com.flipboard.bottomsheet.OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout sheet) {
                        // The listener removes itself so it runs only for this one dismissal.
                        sheet.removeOnSheetDismissedListener(this);
                        finish();
                    }
                });
                bottomSheet.showWithSheetView(composeView.contentView);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "flip_compose";
    }
}
