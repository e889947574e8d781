/*
 * Renders a pagebox as an education module whose data is the pagebox type string, and turns a tap
 * into a usage event plus an action chosen by that type. setPagebox must run before refresh or
 * onClick, since both read pagebox and renderHints. bind only records the section's remote id for
 * the usage event. The remaining SectionItem methods report no item, no top offset and no
 * full-bleed layout.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.gui.EducationModuleView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;

/**
 * Shows a call-to-action button to create an account, add an account, find friends or complete the profile,
 * depending on the pagebox type.
 */
public final class PageboxItemView extends EducationModuleView<String> implements View.OnClickListener, PageboxItem {
    private SidebarGroup.RenderHints renderHints;
    private SidebarGroup pagebox;
    /**
     * Stays null unless bind receives a non-null section; in that case the pagebox_tap event
     * carries a null section id.
     */
    private String sectionRemoteId;

    public PageboxItemView(Context context) {
        super(context);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        // The media view and the button both route to the same onClick, so tapping the image acts
        // like pressing the button.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public final void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
        // The render hints supply the type used as this view's data, plus the page index and
        // background image that are read later.
        renderHints = pagebox.getPageboxHints();
        // setData stores the type in data, and both refresh and onClick switch on it.
        setData(renderHints.type);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        if (section != null) {
            sectionRemoteId = section.tocSection.getRemoteid();
        }
    }

    @Override
    public final FeedItem getItem() {
        // Returns null because this view is built from a SidebarGroup rather than a FeedItem, and
        // bind ignores its item argument.
        return null;
    }

    @Override
    public final View getView() {
        return this;
    }

    /**
     * Accepts and discards the listener, since click handling is fixed in onClick.
     */
    @Override
    public final void setActionClickListener(int action, OnClickListener listener) {
    }

    @Override
    public final boolean setTopOffset(int insetPx) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public final void onClick(View v) {
        // With no type set, a tap neither logs nor navigates. The usage event is submitted for
        // every non-null type, including types the switch below does not match; those then do
        // nothing more.
        if (data != null) {
            UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, sectionRemoteId)
                    .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                    .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                    .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                    .submit();

            switch (data) {
                case "pageboxCreateAccount":
                    AccountLoginActivity.start(getContext(), "pagebox");
                    break;
                case "pageboxAddService":
                    Intent intent = GenericFragmentActivity.createIntent(getContext(), getResources().getString(R.string.your_accounts), 2, "pagebox");
                    getContext().startActivity(intent);
                    break;
                case "pageboxFindFriends":
                    // Reads the current user from FlipboardManager and passes that user's id
                    // along.
                    FlipboardIntents.startFindPeople(getContext(), FlipboardManager.getInstance().getUser().userId, "pagebox");
                    break;
                case "pageboxCompleteProfile":
                    Intent intent1 = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(intent1);
                    break;
            }
        }
    }

    @Override
    public final void refresh() {
        int actionTextResId;
        // Expects data to be set, because a switch on a null String throws NullPointerException.
        switch (data) {
            case "pageboxCreateAccount":
                actionTextResId = R.string.edu_create_an_account_button;
                break;
            case "pageboxAddService":
                actionTextResId = R.string.edu_add_social_account_button;
                break;
            case "pageboxFindFriends":
                actionTextResId = R.string.edu_find_friends_button;
                break;
            case "pageboxCompleteProfile":
                actionTextResId = R.string.edit_profile;
                break;
            default:
                // Unknown types get 0, which leaves the button without text.
                actionTextResId = 0;
        }
        // Title and description come from the pagebox itself, while the background image comes
        // from its render hints.
        titleView.setText(pagebox.title);
        bodyView.setText(pagebox.description);
        if (actionTextResId != 0) {
            actionButton.setText(actionTextResId);
        } else {
            actionButton.setText("");
        }
        ImageLoader.newRequest(this.getContext())
                .load(renderHints.backgroundImage)
                .into(mediaView);
        iconView.setImageResource(R.drawable.appwidget_f_logo);
    }
}
