/*
 * Shows one service's list of sections in a drawer view, reading the service id, page key, title
 * and an optional serialized item from its arguments. With a page key it requests the list through
 * flapApi and lets SectionListCallback fill the drawer later; without one it parses the serialized
 * item and adds its children at once. Tapping a feed opens its section and tapping a folder opens
 * a nested list. The options menu offers the service's web links plus a sign-out or remove entry
 * that confirms through a dialog. serviceId and isGoogleReader, set in onCreateView, are read
 * later by the menu and signOut.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity2;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceListActivity;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.base.JsonParser;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.WebLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;
import flipboard.util.ShareUtil;

import java.util.List;

public final class ServiceMenuFragment extends FlipboardFragment implements AdapterView.OnItemClickListener {
    /**
     * Set from the arguments in onCreateView; the options menu and signOut read it afterwards.
     */
    String serviceId;
    private FLToolbar toolbar;
    private ListView menuList;
    /**
     * True only when a page key was given and the service id is googlereader; it switches the
     * sign-out wording and dialog to removal.
     */
    private boolean isGoogleReader;

    /**
     * Stores the four values under the argument keys that onCreateView reads, with accountId kept
     * as the service id. When pageKey is empty, onCreateView takes the items from listItem instead
     * of requesting them.
     */
    public static ServiceMenuFragment newInstance(String accountId, String pageKey, String title, String listItem) {
        Bundle args = new Bundle();
        args.putString("service_id", accountId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", listItem);
        ServiceMenuFragment instance = new ServiceMenuFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentDrawerView drawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
        toolbar = (FLToolbar) drawerView.findViewById(R.id.toolbar);
        menuList = (ListView) drawerView.findViewById(R.id.menu_list_common);
        // Registering the toolbar as the action bar and calling setHasOptionsMenu let
        // onCreateOptionsMenu build this fragment's menu on it.
        getFlipboardActivity().setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        serviceId = args.getString("service_id");
        // The service is looked up before the branch but is used only on the page-key path.
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        menuList.setOnItemClickListener(this);

        String title = args.getString("title");
        // Both branches fill the same adapter: this one synchronously, the other one later, after
        // the request returns.
        if (TextUtils.isEmpty(args.getString("pageKey"))) {
            // No page key: the items come serialized in the arguments.
            toolbar.setTitle(title);
            // A null parse result leaves the drawer empty, and no message is shown.
            SectionListItem flipboardSection = JsonParser.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (flipboardSection != null) {
                List<ContentDrawerListItem> tocList = flipboardSection.getChildren();
                for (ContentDrawerListItem item : tocList) {
                    drawerView.adapter.addItem(item);
                }
            }
        } else {
            // Falls back to the service name only when the title argument is absent; an empty
            // title is kept as is.
            if (title == null) {
                title = service.getName();
            }
            toolbar.setTitle(title);
            isGoogleReader = serviceId.equals("googlereader");
            String pageKey = args.getString("pageKey");
            UserSessionManager user = FlipboardManager.getInstance().getUser();
            // The callback keeps the drawer view and the service so it can fill the drawer when
            // the list arrives.
            FlipboardManager.getInstance().flapApi.getSectionLists(user, service, pageKey, new SectionListCallback(this, drawerView, service));
        }
        return drawerView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any existing items before rebuilding the menu from the user's web links and the
        // sign-out entry.
        menu.clear();
        // Maps each link title's hash code to its URL, so a clicked item is matched back to its
        // link by hashing its title.
        final SparseArray urlsByHash = new SparseArray();
        for (WebLink url : FlipboardManager.getInstance().getUser().getWebLinks(serviceId)) {
            menu.add(url.getTitle());
            urlsByHash.put(url.getTitle().hashCode(), url.getUrl());
        }
        // The link listener is added only when at least one link exists; the sign-out listener is
        // added on every call.
        if (urlsByHash.size() > 0) {
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    int itemHash = item.getTitle().hashCode();
                    // Items whose title hash has no URL, such as the sign-out entry, fall through
                    // and return false.
                    if (item.getTitle() != null && urlsByHash.get(itemHash) != null) {
                        ShareUtil.openDetailUrl(getActivity(), (String) urlsByHash.get(itemHash), null);
                        return true;
                    }

                    return false;
                }
            });
        }

        // The label reads remove for googlereader and sign out otherwise; both labels lead to
        // signOut.
        menu.add(0, R.id.menu_sign_out, 0, isGoogleReader ? R.string.remove_button : R.string.sign_out);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_sign_out) {
                    signOut();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Every clicked item is cast to SectionListItem. Only the types feed and folder are acted
        // on; any other type is ignored.
        ContentDrawerListItem item = (ContentDrawerListItem) menuList.getItemAtPosition(position);
        SectionListItem sectionListItem = (SectionListItem) item;
        Section section;
        if (sectionListItem.type.equals("feed")) {
            // An existing user section with this remote id is reused. Otherwise a new one is built
            // from the drawer item and added as pending before it is opened.
            section = FlipboardManager.getInstance().getUser().findSection(sectionListItem.remoteid.toString());
            if (section == null) {
                section = Section.fromDrawerItem(item);
                FlipboardManager.getInstance().getUser().addPendingSection(section);
            }

            FlipboardIntents.openSection(getActivity(), section, "toc");
        } else {
            if (sectionListItem.type.equals("folder")) {
                ConfigService service = FlipboardManager.getInstance().getConfigService(sectionListItem.service);
                // A folder without a page key opens ServiceListActivity with the service id, the
                // item's string form and its title. With a page key, openServiceList is given the
                // key instead.
                if (sectionListItem.pageKey == null) {
                    Context context = getActivity();
                    Intent intent = new Intent(context, ServiceListActivity.class);
                    intent.putExtra("key_account_id", service.id);
                    intent.putExtra("key_section_list_item", sectionListItem.toString());
                    intent.putExtra("key_title", sectionListItem.getTitle());
                    context.startActivity(intent);
                } else {
                    FlipboardIntents.openServiceList(getActivity(), service, sectionListItem.pageKey, sectionListItem.getTitle());
                }
            }
        }
    }

    public final void signOut() {
        // When report-bug mode is enabled, nothing happens and no dialog is shown.
        if (!FlipboardManager.getInstance().isReportBugEnabled()) {
            final String serviceName = FlipboardManager.getInstance().getConfigService(serviceId).getName();
            final FlipboardActivity2 activity = (FlipboardActivity2) getActivity();
            AlertDialogBuilder dialog = new AlertDialogBuilder();
            dialog.setNegativeButton(R.string.cancel_button);
            // All three dialogs share the cancel button. googlereader gets remove wording,
            // flipboard gets its own message and an app-wide sign-out, and any other service gets
            // a message formatted with its name and a per-service logout.
            if (isGoogleReader) {
                dialog.title = activity.getString(R.string.confirm_remove_gr_title);
                dialog.message = activity.getString(R.string.confirm_remove_gr_msg);
                dialog.setPositiveButton(R.string.remove_button);
                dialog.listener = new ConfirmDialogListener() {
                    @Override
                    public final void onPositive(DialogFragment fragment) {
                        // Each positive handler dismisses the dialog before logging out and
                        // finishing the activity.
                        fragment.dismiss();
                        FlipboardManager.getInstance().logoutService(serviceId);
                        getActivity().finish();
                    }
                };
            } else {
                dialog.title = StringFormatter.format(activity.getString(R.string.confirm_sign_out_title_format), serviceName);
                dialog.setPositiveButton(R.string.sign_out);
                if (serviceId != null && serviceId.equals("flipboard")) {
                    dialog.setMessage(R.string.confirm_sign_out_msg_flipboard);
                    dialog.listener = new ConfirmDialogListener() {
                        @Override
                        public final void onPositive(DialogFragment fragment) {
                            fragment.dismiss();
                            activity.finish();
                            // On this path the user is signed out of the whole app, not just one
                            // service.
                            FlipboardManager.getInstance().signOut(getActivity());
                        }
                    };
                } else {
                    dialog.message = StringFormatter.format(activity.getString(R.string.confirm_sign_out_msg_format), serviceName);
                    dialog.listener = new ConfirmDialogListener() {
                        @Override
                        public final void onPositive(DialogFragment fragment) {
                            fragment.dismiss();
                            FlipboardManager.getInstance().logoutService(serviceId);
                            getActivity().finish();
                        }
                    };
                }
            }

            // The dialog is shown with the tag sign_out on the activity's support fragment
            // manager.
            dialog.show(activity.getSupportFragmentManager(), "sign_out");
        }
    }
}
