/*
 * Shows a magazine's owner and contributors in a list, and lets the magazine's owner invite people
 * and remove contributors with an undo window. onCreate resolves the Section from the argument id
 * and sets canInvite from ownership. onCreateView fills the adapter, subscribes to section update
 * events that refill it, and asks the server for the contributor list. A removal is staged:
 * confirming hides the row locally and stores it in pendingRemoval, and removeContributor sends it
 * later when the undo snackbar is dismissed or the fragment resumes, unless undo has cleared it
 * first.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.snackbar.widget.SnackbarBuilder;
import com.snackbar.widget.SnackbarManager;
import com.snackbar.widget.listeners.SnackbarActionListener;
import com.snackbar.widget.listeners.SnackbarDismissListener;

import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.StringFormatter;
import flipboard.util.FlipboardIntents;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.toolbox.events.ReferralSource;

/**
 * Allows the user to manage magazine contributors.
 */
public final class MagazineContributorsFragment extends FlipboardFragment {

    /**
     * Found in onCreateView and installed as the action bar in onActivityCreated, which runs after
     * it, so the options menu appears on this toolbar.
     */
    private FLToolbar toolbar;
    ListView listView;
    ContributorAdapter contributorAdapter;
    Section section;
    /**
     * True only when the current user owns the section; it gates both the invite menu item and
     * long-press removal, and is computed once in onCreate.
     */
    boolean canInvite;
    /**
     * Holds at most one contributor that was confirmed for removal but not yet sent; cleared by
     * undo or by removeContributor just before the request.
     */
    Commentary pendingRemoval;

    /**
     * The id is stored under the key onCreate reads, so the fragment must be created through this
     * method for getArguments to hold it.
     */
    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final String sectionId = getArguments().getString("extra_section_id");
        section = FlipboardManager.getInstance().getUser().createSection(sectionId, "magazine", null, null, null);
        canInvite = section.isOwnedBy(FlipboardManager.getInstance().getUser());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_contributors, container, false);
        toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
        listView = (ListView) view.findViewById(R.id.magazine_contributors_list);

        toolbar.setTitle(R.string.manage_people_title);

        contributorAdapter = new ContributorAdapter();
        // The adapter is filled at once from whatever the section holds now; with no contributors
        // yet it shows the two headers and the owner row, with the members header formatted for 0.
        contributorAdapter.populate(section);
        listView.setAdapter(contributorAdapter);
        // The contributors come from the server, and the owner from the magazine's feed when it
        // was not loaded yet; the list is filled again once the section has them.
        Section.Companion.getSectionEventsBus().events()
                .filter(new Func1<Section.SectionUpdate, Boolean>() {
                    @Override
                    public Boolean call(Section.SectionUpdate update) {
                        // Only contributor updates and item updates for this same section pass, so
                        // events for other sections never rebuild the list.
                        return (update instanceof Section.SectionUpdate.ContributorsUpdate || update instanceof Section.SectionUpdate.SectionUpdateItem)
                                && update.section.sameAs(section);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(ReferralSource.<Section.SectionUpdate>bindToLifecycle(this))
                .subscribe(new Action1<Section.SectionUpdate>() {
                    @Override
                    public void call(Section.SectionUpdate update) {
                        contributorAdapter.populate(section);
                        contributorAdapter.notifyDataSetChanged();
                    }
                });
        // The section events subscription is in place before this request starts, so an update
        // raised for its result is not missed; the network call runs on the io scheduler.
        FlipboardManager.getInstance().getFlapClient2().getClient().magazineContributors(section.tocSection.getRemoteid())
                .subscribeOn(Schedulers.io())
                .subscribe(new Section.ContributorsObserver(section));
        if (section.getAuthorName() == null) {
            SectionUpdater.refreshSection(section, false);
        }

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity exists by now, so the toolbar can become its support action bar.
        getFlipboardActivity().setSupportActionBar(toolbar);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A removal staged before the fragment paused is sent on return, even if the undo
        // snackbar's dismiss callback has not run; if nothing is pending this does nothing.
        removeContributor();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contributors, menu);
        if (!canInvite) {
            menu.removeItem(R.id.menu_invite_contributors);
        }

        // The count includes three fixed rows, two headers and the owner row, so search is offered
        // only with 7 or more contributors (7 + 3 = 10). The count is read when the menu is built,
        // and populate does not rebuild the menu.
        if (contributorAdapter.getCount() < 10) {
            // don't bother with search
            menu.removeItem(R.id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to SearchView's default handling; the list is
                    // already filtered on each text change.
                    return false;
                }

                @Override
                public final boolean onQueryTextChange(String newText) {
                    // Android's Filter runs performFiltering on a worker thread and publishResults
                    // on the UI thread, so visibleContributors is changed only on the UI thread.
                    contributorAdapter.getFilter().filter(newText);
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Clearing the query changes the text, which through the listener above
                    // filters with an empty string and restores every row.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_invite_contributors) {
            ShareHelper.inviteContributors(getFlipboardActivity(), section, "magazine_contributors");
        }
        // The invite item is handled, but super still runs and its result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the pending removal, if any, to the server.
     */
    final void removeContributor() {
        // The pending item is copied and the field cleared before the request, so a second call,
        // for example from onResume after the dismiss callback, sends nothing.
        if (pendingRemoval != null) {
            Commentary toRemove = pendingRemoval;
            pendingRemoval = null;
            Section targetSection = section;
            FlapApi.Callback callback = new FlapApi.Callback() {
                // Nothing is needed on success: the row was already removed from both adapter
                // lists when the removal was confirmed.
                @Override
                public void onSuccess(Object o) {
                }

                @Override
                public void onError(String errorMessage) {
                    FlipboardActivity2 activity = getFlipboardActivity();
                    // The toast is shown only while the activity is attached and resumed; the list
                    // is rebuilt either way.
                    if (activity != null && activity.resumed) {
                        Toaster.show(activity, activity.getString(R.string.please_try_again_later));
                    }
                    // On failure the list is rebuilt from the section's own contributors, which
                    // still hold the row that was hidden locally, so it reappears.
                    // The error callback may arrive off the UI thread, so the rebuild and the
                    // adapter notification are posted there.
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contributorAdapter.populate(section);
                            contributorAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };
            // The magazine target from the section's metadata identifies the magazine the
            // contributor is removed from.
            String magazineTarget = targetSection.getMeta2().getMagazineTarget();
            targetSection.removeContributor(magazineTarget, toRemove, callback);
        }
    }

    /**
     * Keeps two lists: contributors is the full set of rows and visibleContributors is what the
     * ListView shows. Search results are always taken from the full set, and local removals are
     * applied to both.
     */
    final class ContributorAdapter extends BaseAdapter implements Filterable {
        /**
         * Stores full set.
         */
        final List<Commentary> contributors = new ArrayList<Commentary>();

        /**
         * Stores filtered set.
         */
        final List<Commentary> visibleContributors = new ArrayList<Commentary>();

        /**
         * Rebuilds both lists in a fixed order: owner header, owner row, members header, then the
         * section's contributors. The visible list is reset to the full set, so any active filter
         * is dropped. For example, 3 contributors give 6 rows and a members header formatted with
         * 3.
         */
        public final void populate(Section section) {
            List<Commentary> contributors = section.contributors;
            visibleContributors.clear();
            this.contributors.clear();
            Commentary ownerHeaderRow = new Commentary();
            ownerHeaderRow.type = "header";
            ownerHeaderRow.authorDisplayName = FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_owner);
            this.contributors.add(ownerHeaderRow);

            Commentary ownerRow = new Commentary();
            ownerRow.type = "owner";
            ownerRow.authorDisplayName = section.getAuthorName();
            FeedItem cover = section.coverItem;
            if (cover != null) {
                // Without a cover item the owner row has no image or username; the image loader
                // then shows its placeholder, and the bottom text is empty.
                ownerRow.authorImage = cover.getPrimaryItem().getAuthorImage();
                ownerRow.authorUsername = cover.getPrimaryItem().getAuthorUsername();
            }
            this.contributors.add(ownerRow);

            Commentary contributorHeader = new Commentary();
            contributorHeader.type = "header";
            // A null contributor list counts as 0, so it gets the plural format with 0 rather than
            // the singular string, which is used for exactly 1.
            int numContributors = contributors != null ? contributors.size() : 0;
            if (numContributors == 1) {
                contributorHeader.authorDisplayName = FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                contributorHeader.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().appContext.getString(R.string.manage_people_magazine_members_plural_format), numContributors);
            }
            this.contributors.add(contributorHeader);

            if (contributors != null) {
                // The section's contributors are copied into this list, not shared, so removing a
                // row here leaves section.contributors intact; undo and the error path rely on
                // this to bring the row back through populate.
                this.contributors.addAll(contributors);
            }

            visibleContributors.addAll(this.contributors);
        }

        @Override
        public final int getCount() {
            return visibleContributors.size();
        }

        private Commentary getCommentary(int position) {
            return visibleContributors.get(position);
        }

        @Override
        public final Object getItem(int i) {
            return getCommentary(i);
        }

        @Override
        public final long getItemId(int i) {
            // The id is just the position, so it changes when filtering or removal shifts rows.
            return i;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            // Header rows are type 1 and everything else, including the owner row, is type 0; both
            // values stay below getViewTypeCount.
            return "header".equals(getCommentary(position).type) ? 1 : 0;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Headers are not selectable, and their view holder sets no click listeners.
            return !"header".equals(getCommentary(position).type);
        }

        @Override
        public final View getView(int i, View convertView, ViewGroup viewGroup) {
            Commentary commentary = getCommentary(i);
            View v = convertView;
            // ListView hands back only a convertView of the same view type, so the tag holds the
            // matching holder class.
            if (getItemViewType(i) == 0) {
                ContributorViewHolder holder;
                if (v == null) {
                    v = View.inflate(viewGroup.getContext(), R.layout.content_drawer_row_default, null);
                    holder = new ContributorViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (ContributorViewHolder) v.getTag();
                }

                // The holder's commentary is updated on every bind because its click listeners
                // were set once and read this field when the row is tapped.
                holder.commentary = commentary;
                holder.topText.setText(commentary.authorDisplayName);
                holder.bottomText.setText(commentary.authorUsername);
                // A recycled row may still show the previous avatar, so the view is reset before
                // the new image loads.
                holder.avatarView.reset();
                ImageLoader.newRequest(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(commentary.authorImage).into(holder.avatarView);
                // Only the first section link drives the follow button; rows without links, such
                // as the owner row, hide it.
                if (commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
                    holder.followButton.setVisibility(View.GONE);
                } else {
                    holder.followButton.setSection(FlipboardManager.getInstance().getUser().getSectionForLink(commentary.sectionLinks.get(0)));
                    holder.followButton.setVisibility(View.VISIBLE);
                }
            } else {
                HeaderViewHolder holder;
                if (v == null) {
                    v = View.inflate(viewGroup.getContext(), R.layout.content_drawer_row_header, null);
                    holder = new HeaderViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) v.getTag();
                }

                holder.titleText.setText(commentary.authorDisplayName);
            }
            return v;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filtered;
                    // An empty query returns the full list itself; publishResults copies it into
                    // visibleContributors, so the two lists never become the same object.
                    if (constraint.length() == 0) {
                        filtered = contributors;
                    } else {
                        filtered = new ArrayList<Commentary>();
                        String query = constraint.toString().toLowerCase();
                        // Matching is a case-insensitive substring test on display names, and
                        // header rows are tested by their label text like any other row, so a
                        // query can hide or keep headers. For example, "ann" keeps a contributor
                        // named "Joanne".
                        for (Commentary commentary : contributors) {
                            // A row without a display name does not match.
                            if (commentary.authorDisplayName != null
                                    && commentary.authorDisplayName.toLowerCase().contains(query)) {
                                filtered.add(commentary);
                            }
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleContributors.clear();
                    // visibleContributors is cleared and refilled in place, so later removals from
                    // it do not affect the full list.
                    visibleContributors.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * One holder serves a recycled row for its whole life; its listeners are attached once in
         * the constructor and act on whatever commentary was bound last.
         */
        final class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            Commentary commentary;

            FLAgeTextView topText;
            FLAgeTextView bottomText;
            FLMediaView avatarView;
            FollowButton followButton;

            ContributorViewHolder(View v) {
                topText = (FLAgeTextView) v.findViewById(R.id.toptext);
                bottomText = (FLAgeTextView) v.findViewById(R.id.bottomtext);
                avatarView = (FLMediaView) v.findViewById(R.id.listview_icon);
                followButton = (FollowButton) v.findViewById(R.id.follow_button);

                v.setBackgroundResource(R.drawable.rich_item_grey_selector);
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
                // Avatar size comes from a dimension resource and is written into the existing
                // layout params, so every row's icon has the same square size.
                int size = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams params = avatarView.getLayoutParams();
                params.width = size;
                params.height = size;
                avatarView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            @Override
            public final void onClick(View v) {
                Commentary commentary = this.commentary;
                if (commentary != null) {
                    FeedSectionLink sectionLink;
                    // The owner row carries no section links, so tapping it opens the magazine's
                    // profile link from the section metadata; contributors open their first link,
                    // and rows without links do nothing.
                    if (commentary.type.equals("owner")) {
                        sectionLink = section.getMeta2().getProfileSectionLink();
                    } else if (commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
                        sectionLink = null;
                    } else {
                        sectionLink = commentary.sectionLinks.get(0);
                    }

                    if (sectionLink != null) {
                        FlipboardIntents.openSectionLink(getActivity(), sectionLink, "contributor_list");
                    }
                }
            }

            @Override
            public final boolean onLongClick(View v) {
                // Only the owner may remove people, and never the owner row. Removal takes two
                // steps: this long snackbar asks for confirmation, and its action stages the
                // removal and shows an undo snackbar.
                if (canInvite && !"owner".equals(commentary.type)) {
                    final Commentary contributor = commentary;
                    SnackbarBuilder builder = SnackbarBuilder.make((Context) getActivity());
                    builder.duration = SnackbarBuilder.Duration.LENGTH_LONG;
                    builder = builder.backgroundColor(R.color.gray_dark)
                            .text(R.string.manage_people_remove_member)
                            .textColor(R.color.white);
                    builder.typeface = FlipboardManager.getInstance().getMediumTypeface();
                    builder = builder.actionText(R.string.remove_button)
                            .actionTextColor(R.color.red);
                    builder.actionTypeface = FlipboardManager.getInstance().getMediumTypeface();
                    builder.actionListener = new SnackbarActionListener() {
                        @Override
                        public final void onAction() {
                            // hide the row now; the server call runs once the undo snackbar is dismissed
                            pendingRemoval = contributor;
                            // The row is taken out of both lists so a later search, which reads
                            // the full list, cannot bring it back before the request is sent.
                            contributorAdapter.visibleContributors.remove(contributor);
                            contributorAdapter.contributors.remove(contributor);
                            contributorAdapter.notifyDataSetChanged();

                            SnackbarBuilder undoBuilder = SnackbarBuilder.make((Context) getActivity());
                            // The undo snackbar stays until it is dismissed, and only its
                            // dismissal sends the staged removal.
                            undoBuilder.duration = SnackbarBuilder.Duration.LENGTH_INDEFINITE;
                            undoBuilder = undoBuilder.backgroundColor(R.color.gray_dark)
                                    .text(R.string.manage_people_removed_member_singular_format)
                                    .textColor(R.color.white);
                            undoBuilder.typeface = FlipboardManager.getInstance().getMediumTypeface();
                            undoBuilder = undoBuilder.actionText(R.string.undo_button)
                                    .actionTextColor(R.color.blue);
                            undoBuilder.actionTypeface = FlipboardManager.getInstance().getMediumTypeface();
                            undoBuilder.actionListener = new SnackbarActionListener() {
                                @Override
                                public void onAction() {
                                    pendingRemoval = null;
                                    // Undo rebuilds from the section, whose contributor list never
                                    // lost the row, so the contributor reappears in place.
                                    contributorAdapter.populate(section);
                                    contributorAdapter.notifyDataSetChanged();
                                }
                            };
                            undoBuilder.dismissListener = new SnackbarDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // If undo already cleared pendingRemoval, this sends nothing;
                                    // otherwise the removal request is sent now.
                                    removeContributor();
                                }
                            };
                            // Both snackbars are attached to the list view and shown without
                            // animation.
                            undoBuilder = undoBuilder.attachTo(listView);
                            undoBuilder.animated = false;
                            SnackbarManager.show(undoBuilder);
                        }
                    };
                    builder = builder.attachTo(listView);
                    builder.animated = false;
                    SnackbarManager.show(builder);
                    return true;
                }
                return false;
            }
        }

        final class HeaderViewHolder {
            FLAgeTextView titleText;

            HeaderViewHolder(View v) {
                titleText = (FLAgeTextView) v.findViewById(R.id.title);
            }
        }
    }
}
