/*
 * Shows the signed-in user's blocked accounts and lets them unblock some of them. On create, the
 * blocks request runs on the io scheduler and its response fills the adapter. Every row then
 * starts checked, so a row the user unchecks marks that user to be unblocked. Each row tap
 * recomputes whether the save item shows. Save gathers the user IDs of every unchecked position,
 * sends them in one unblock request, and closes the screen once that request completes. A failed
 * request leaves the screen open and shows an error toast.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Observable;
import rx.functions.Func1;

import flipboard.gui.UsernameTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.ReferralSource;
import flipboard.util.ImageLoader;

import java.util.List;

public class ManageBlockedUsersActivity extends FlipboardActivity2 {
    /**
     * Row check state lives in this list view, not in the adapter, so save and the visibility
     * check both read it from here.
     */
    ListView listView;
    BlockedUsersAdapter adapter;
    /**
     * Assigned in onCreateOptionsMenu, and shown only while at least one row is unchecked.
     */
    private MenuItem saveMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_blocked_users);
        listView = (ListView) findViewById(R.id.blocked_list);
        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Returning false for any item other than save leaves that item to other handlers.
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled;
                if (menuItem.getItemId() == R.id.save) {
                    // Unblock every user whose row was unchecked, then close the screen
                    Observable.range(0, adapter.getCount()
                    ).subscribeOn(rx.schedulers.Schedulers.io(
                    )
                    ).filter(new Func1() {
                        @Override
                        public final Object call(Object item) {
                            Integer position = (Integer) item;
                            return !listView.isItemChecked(position);
                        }
                    }
                    ).map(new Func1() {
                        @Override
                        public final Object call(Object item) {
                            Integer position = (Integer) item;
                            return adapter.getLink(position).userID;
                        }
                    }
                    ).toList(
                    ).flatMap(new Func1() {
                        @Override
                        public final Object call(Object item) {
                            List<String> userIDs = (List) item;
                            return FlipboardManager.getInstance().getFlapClient2().getClient(
                            ).unblock(userIDs, "flipboard"
                            ).subscribeOn(rx.schedulers.Schedulers.io()
                            );
                        }
                    }
                    ).compose(ReferralSource.bindToLifecycle(ManageBlockedUsersActivity.this)
                    ).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()
                    ).subscribe(new BaseSubscriber<FlapObjectResult>() {
                        @Override
                        public final void onCompleted() {
                            // The screen closes only when the unblock request completes, not on
                            // each emitted result.
                            finish();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            flipboard.gui.Toaster.showError(ManageBlockedUsersActivity.this, getString(R.string.compose_upload_failed_title));
                        }
                    }
                    );
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        adapter = new BlockedUsersAdapter(this);
        listView.setAdapter(adapter);
        // Until the response arrives items is null, so getCount is 0 and this empty view shows.
        listView.setEmptyView(findViewById(R.id.list_empty_text));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateSaveItemVisibility();
            }
        });

        FlipboardManager.getInstance().getFlapClient2().getClient(
        ).blocks("flipboard"
        ).subscribeOn(rx.schedulers.Schedulers.io()
        ).compose(ReferralSource.bindToLifecycle(this)
        ).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()
        ).compose(newProgressBuilder().toTransformer()
        ).subscribe(new BaseSubscriber<BlockedUsersResponse>() {
            // Replaces the whole list with the server's items, then checks every row so that
            // nothing is marked for unblocking yet.
            @Override
            public final void onNext(BlockedUsersResponse result) {
                BlockedUsersResponse response = result;
                adapter.items = response.items;
                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
            }
        }
        );
    }

    /**
     * Scans rows in order and stops at the first unchecked one, so save becomes visible as soon as
     * any single user would be unblocked. With no rows the loop finds nothing and save stays
     * hidden.
     */
    final void updateSaveItemVisibility() {
        boolean checkedMuteItem = false;
        for (int i = 0; i < listView.getCount(); i++) {
            if (!listView.isItemChecked(i)) {
                checkedMuteItem = true;
                break;
            }
        }
        saveMenuItem.setVisible(checkedMuteItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_manage_blocked_users, menu);
        saveMenuItem = menu.findItem(R.id.save);
        updateSaveItemVisibility();
        return true;
    }

    @Override
    public final String getScreenName() {
        return "manage_blocked_users";
    }

    /**
     * Holds the blocked users as feed section links and binds each one to an avatar, a name with
     * verified badge and a description.
     */
    static final class BlockedUsersAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Set directly by the activity from the response, which is why getCount treats null as an
         * empty list.
         */
        List<FeedSectionLink> items;

        @Override
        public final Object getItem(int position) {
            return getLink(position);
        }

        BlockedUsersAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        public final FeedSectionLink getLink(int position) {
            // Expects a position below getCount; it reads items without a null check.
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return this.items.get(position).title.hashCode();
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            BlockedUserHolder localBlockedUserHolder;
            // Inflates a row only when none is recycled, and keeps the looked-up child views in
            // the tag so later binds skip the findViewById calls.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_blocked_user, parent, false);
                localBlockedUserHolder = new BlockedUserHolder(view);
                view.setTag(localBlockedUserHolder);
            } else {
                localBlockedUserHolder = (BlockedUserHolder) view.getTag();
            }
            FeedSectionLink link = getLink(position);
            // Without an image or a usable URL the default avatar is set directly. Otherwise the
            // loader shows a gray placeholder and then the circle-cropped image.
            if (link.image == null || !link.image.hasValidUrl()) {
                localBlockedUserHolder.avatar.setImageResource(R.drawable.avatar_default);
            } else {
                ImageLoader.newRequest(inflater.getContext()
                ).circleCrop(
                ).placeholder(R.drawable.light_gray_box
                ).load(link.image
                ).into(localBlockedUserHolder.avatar
                );
            }
            localBlockedUserHolder.title.setText(link.title);
            localBlockedUserHolder.title.setVerifiedType(link.verifiedType);
            localBlockedUserHolder.description.setText(link.description);
            return view;
        }

        static final class BlockedUserHolder {
            ImageView avatar;
            UsernameTextView title;
            TextView description;

            BlockedUserHolder(View localView) {
                this.avatar = (ImageView) localView.findViewById(R.id.avatar_image);
                this.title = (UsernameTextView) localView.findViewById(R.id.title);
                this.description = (TextView) localView.findViewById(R.id.description);
            }
        }
    }
}
