/*
 * Lists the user's muted source domains and muted authors under header rows, each with a checkbox,
 * and applies the changes when the screen pauses. Rows are built once from the user state read in
 * onCreate. Author checkboxes only record a checked flag and a dirty flag, and onPause sends the
 * dirty ones in a mute batch and an unmute batch. Unchecked domains are unmuted on pause and
 * dropped from the adapter's domain list. Checking one of those again mutes it right away.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.util.CrashReports;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity2 {
    UserState.State state;
    UserSessionManager service2;
    private MuteListAdapter adapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Everything below is skipped when the activity is already finishing, so the adapter and
        // service fields stay unset in that case.
        if (!isFinishing()) {
            this.service2 = service.getUser();
            this.state = this.service2.createUserState().state;
            this.adapter = new MuteListAdapter();
            setContentView(R.layout.settings_screen);
            getToolbar().setTitle(getText(R.string.settings_muted_authors_title));
            ListView listview = (ListView) findViewById(R.id.settings_listview);
            // The empty view is added to the settings root by hand because the list only toggles
            // its visibility and does not place it.
            View emptyView = View.inflate(this, R.layout.mute_list_empty, null);
            ((ViewGroup) findViewById(R.id.settings_root)).addView(emptyView);
            listview.setEmptyView(emptyView);
            listview.setAdapter(this.adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes are applied on every pause, not only on exit, so each pass must leave the rows
        // in a state where the next pause doesn't resend them.
        MuteListAdapter adapter = this.adapter;
        // Stays null when the user had no muted authors, so the author pass is skipped.
        if (adapter.authorRows != null) {
            List<UserState.MutedAuthor> muteAuthors = null;
            List<UserState.MutedAuthor> unmuteAuthors = null;
            for (MuteListAdapter.AuthorRow row : adapter.authorRows) {
                if (row.dirty) {
                    // Clearing the flag keeps the next pause from sending the same change again.
                    row.dirty = false;
                    // Rows A (checked, dirty), B (unchecked, dirty) and C (unchecked, not dirty)
                    // give mute [A] and unmute [B]. C is left out because it was never touched.
                    if (row.checked) {
                        // Each list is created only when needed, so a null list means there is
                        // nothing to send for that action.
                        if (muteAuthors == null) {
                            muteAuthors = new ArrayList();
                        }
                        muteAuthors.add(row.author);
                    } else {
                        if (unmuteAuthors == null) {
                            unmuteAuthors = new ArrayList();
                        }
                        unmuteAuthors.add(row.author);
                    }
                }
            }
            if (muteAuthors != null) {
                this.service2.muteAuthors(muteAuthors);
            }
            if (unmuteAuthors != null) {
                // The unmute path also saves the state and announces MUTED_AUTHORS_CHANGED both on
                // the event bus and through notify.
                Logger2.main.debug("Usage, unmute authors: %s", new Object[]{unmuteAuthors});
                this.service2.unmuteAuthors(unmuteAuthors);
                this.service2.saveState();
                this.service2.eventBus.send(new UserSessionManager.SessionChange(UserSessionManager.SessionEventType.MUTED_AUTHORS_CHANGED, this.service2, (Section) null));
                this.service2.notify(UserSessionManager.SessionEventType.MUTED_AUTHORS_CHANGED, null);
            }
        }
        List<MuteListAdapter.DomainRow> removedRows = new LinkedList();
        List<String> removedDomains = new LinkedList();
        // Every unchecked domain is collected here, not only the ones changed since the last
        // pause.
        for (MuteListAdapter.DomainRow row2 : adapter.domainRows) {
            if (!row2.checked) {
                removedRows.add(row2);
                removedDomains.add(row2.domain);
            }
        }
        if (!removedRows.isEmpty()) {
            // Removing the rows from domainRows keeps later pauses from unmuting them again. They
            // stay in the adapter, so the user still sees them and can check them again.
            adapter.domainRows.removeAll(removedRows);
            this.service2.unmuteSourceDomains(removedDomains);
        }
        // -1 is Activity.RESULT_OK.
        setResult(-1);
    }

    @Override
    public final String getScreenName() {
        return "mute";
    }

    /**
     * One flat list mixes header, domain and author rows, and getView picks a layout by each
     * item's class.
     */
    final class MuteListAdapter extends ArrayAdapter<Object> {
        List<DomainRow> domainRows = new ArrayList();
        List<AuthorRow> authorRows;

        final class AuthorRow {
            UserState.MutedAuthor author;
            /**
             * Rows start checked because every row shown is currently muted; unchecking a row
             * marks it for unmuting.
             */
            boolean checked = true;
            /**
             * Set by the checkbox listener and cleared in onPause; only dirty rows are sent to the
             * service.
             */
            boolean dirty;

            AuthorRow(UserState.MutedAuthor mutedAuthor) {
                this.author = mutedAuthor;
            }

            /**
             * Falls back from the display name to the username and then to an empty string, so
             * sorting never meets null.
             */
            final String getDisplayName() {
                String str = this.author.authorDisplayName != null ? this.author.authorDisplayName : this.author.authorUsername;
                return str == null ? "" : str;
            }
        }

        final class DomainRow {
            String domain;
            boolean checked = true;

            DomainRow(String str) {
                this.domain = str;
            }
        }

        final class HeaderRow {
            String title;

            HeaderRow(String str) {
                this.title = str;
            }
        }

        MuteListAdapter() {
            super(MuteActivity.this, 0, 0);
            // Each section gets its header only when it has entries, and domains come first in
            // stored order.
            if (!MuteActivity.this.state.data.mutedSourceDomains.isEmpty()) {
                add(new HeaderRow(MuteActivity.this.getString(R.string.hidden_domains)));
                for (String str : MuteActivity.this.state.data.mutedSourceDomains) {
                    DomainRow row = new DomainRow(str);
                    this.domainRows.add(row);
                    add(row);
                }
            }
            if (MuteActivity.this.state.data.mutedAuthors.size() > 0) {
                add(new HeaderRow(MuteActivity.this.getString(R.string.hidden_contributors)));
                this.authorRows = buildAuthorRows(MuteActivity.this.state.data.mutedAuthors);
            }
        }

        /**
         * An entry that fails the cast to MutedAuthor is reported with its JSON and skipped, so
         * the returned list can be shorter than the input.
         */
        private List<AuthorRow> buildAuthorRows(List<UserState.MutedAuthor> list) {
            List<AuthorRow> arrayList = new ArrayList(list.size());
            int size = list.size();
            for (int i = 0; i < size; i++) {
                try {
                    UserState.MutedAuthor mutedAuthor = list.get(i);
                    arrayList.add(new AuthorRow(mutedAuthor));
                } catch (ClassCastException e) {
                    CrashReports.reportWithInfo(new RuntimeException("Invalid muted author", e), flipboard.base.JsonParser.toJson(list.get(i)));
                }
            }
            // Case-insensitive sort by display name, so "alice", "Bob" and "carol" come out in
            // that order.
            Collections.sort(arrayList, new Comparator<AuthorRow>() {
                public final int compare(AuthorRow authorRow, AuthorRow authorRow2) {
                    return authorRow.getDisplayName().compareToIgnoreCase(authorRow2.getDisplayName());
                }
            });
            // Rows are added to the adapter after sorting so that they show in alphabetical order
            // beneath the header.
            for (AuthorRow item : arrayList) {
                add(item);
            }
            return arrayList;
        }

        /**
         * A new row is inflated on every call and the recycled view is ignored, so each row's
         * layout matches its item type.
         */
        public final View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater layoutInflater = (LayoutInflater) MuteActivity.this.getSystemService("layout_inflater");
            Object item = getItem(i);
            if (item instanceof HeaderRow) {
                view = layoutInflater.inflate(R.layout.content_drawer_row_header, viewGroup, false);
                ((FLAgeTextView) view.findViewById(R.id.title)).setText(((HeaderRow) item).title);
            } else if (item instanceof AuthorRow) {
                final AuthorRow row = (AuthorRow) item;
                view = layoutInflater.inflate(R.layout.mute_list_row, viewGroup, false);
                ConfigService serviceWithTest = MuteActivity.this.service.getConfigService(row.author.serviceName);
                FLMediaView fLMediaView = (FLMediaView) view.findViewById(R.id.service_icon);
                // The service icon is loaded only when the row layout has an icon view and the
                // author's service has a 64-pixel icon URL.
                if (!(fLMediaView == null || serviceWithTest.icon64URL == null)) {
                    ImageLoader.newRequest(MuteActivity.this).load(serviceWithTest.icon64URL).into(fLMediaView);
                }
                ((FLAgeTextView) view.findViewById(R.id.author_name)).setText(row.getDisplayName());
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkmark);
                // Binds from the row's own flag, which keeps unsaved checkbox changes when the row
                // scrolls back into view.
                checkBox.setChecked(((AuthorRow) item).checked);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        row.checked = checkBox.isChecked();
                        row.dirty = true;
                    }
                });
            } else if (item instanceof DomainRow) {
                final DomainRow row2 = (DomainRow) item;
                // Domain rows reuse the author layout but hide the service icon with GONE.
                view = layoutInflater.inflate(R.layout.mute_list_row, viewGroup, false);
                ((FLMediaView) view.findViewById(R.id.service_icon)).setVisibility(8);
                ((FLAgeTextView) view.findViewById(R.id.author_name)).setText(row2.domain);
                final CheckBox checkBox2 = (CheckBox) view.findViewById(R.id.checkmark);
                checkBox2.setChecked(row2.checked);
                checkBox2.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        row2.checked = checkBox2.isChecked();
                        // A domain unmuted at an earlier pause is muted again when checked again.
                        if (row2.checked && !domainRows.contains(row2)) {
                            domainRows.add(row2);
                            MuteActivity.this.service2.muteSourceDomain(row2.domain);
                        }
                    }
                });
            } else {
                view = null;
            }
            return view;
        }

        /**
         * Only author rows are enabled as list items; domain rows and headers are not, though
         * their checkboxes still react through their own listeners.
         */
        public final boolean isEnabled(int i) {
            return getItem(i) instanceof AuthorRow;
        }
    }
}
