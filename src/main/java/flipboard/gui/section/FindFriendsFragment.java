/*
 * Builds a tabbed pager of suggested-user lists, with one tab per entry in sources. newInstance
 * packs the user id and navigation origin into the arguments bundle, and onCreate reads them back.
 * onCreateView picks the source list according to whether the contacts permission is already
 * granted. It then connects a ViewPager and SlidingTabLayout to an adapter that lazily creates and
 * caches one FindFriendsFragment2 per position. A usage event is submitted only on the first view
 * creation for this instance.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.tabs.IconPagerAdapter;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.app.R;
import flipboard.service.FlapApi.FollowListType;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment that shows suggested users to follow, with one tab per source
 * (Flipboard, Facebook, Twitter, contacts when permitted, and Google+).
 */
public final class FindFriendsFragment extends FlipboardFragment {

    /**
     * Child fragments cached by pager position, so repeated getItem calls for a position return
     * the same instance; replaced with an empty array on every onCreateView.
     */
    SparseArray<Fragment> adapterPages;
    String userId;
    /**
     * Ordered source keys, where index i is both the tab at position i and the page built by
     * getItem(i); assigned in onCreateView, so it is null before the view is first created.
     */
    List<String> sources;
    private String navFrom;
    /**
     * Stays zero until the first onCreateView ends, which is what limits the show event to once
     * per fragment instance.
     */
    private long lastViewedTime = 0L;

    /**
     * Both values travel in the arguments bundle under keys that onCreate reads back; if the key
     * strings differ, both fields end up null.
     */
    public static FindFriendsFragment newInstance(String uid, String from) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_user_id", uid);
        bundle.putString("argument_nav_from", from);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        userId = arguments.getString("argument_user_id");
        navFrom = arguments.getString("argument_nav_from");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        // The contacts tab is included only when READ_CONTACTS is already granted, giving five
        // sources instead of four, so the fourth position holds a different source in each case.
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS,
                getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            sources = Arrays.asList("flipboard", "facebook", "twitter", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(), "googleplus");
        } else {
            sources = Arrays.asList("flipboard", "facebook", "twitter", "googleplus");
        }
        adapterPages = new SparseArray<Fragment>();
        ViewGroup suggestedUsers = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
        ViewPager pager = (ViewPager) suggestedUsers.findViewById(R.id.suggested_users_pager);
        IconPagerAdapter adapter = new IconPagerAdapter(getChildFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
                // Lazily builds and caches the page; after the first call for a position, getItem
                // returns the cached fragment.
                Fragment fragment = adapterPages.get(position);
                if (fragment == null) {
                    FindFriendsFragment2 fragment1 = new FindFriendsFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", userId);
                    String service = sources.get(position);
                    // Example: with the permission, position 3 gets listType
                    // SUGGESTED_FOLLOWERS_FROM_EMAIL and no serviceId; without it, position 3 is
                    // "googleplus" with listType SUGGESTED_FOLLOWERS and serviceId "googleplus".
                    if (service.equals(FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", FollowListType.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", service);
                    }
                    fragment1.setArguments(bundle);
                    adapterPages.put(position, fragment1);
                    fragment = fragment1;
                }
                return fragment;
            }

            @Override
            public final int getCount() {
                return sources.size();
            }

            @Override
            public final int getPageIconResId(int position) {
                // Maps each source key to its tab icon; a key with no match yields 0.
                String service = sources.get(position);
                if ("flipboard".equals(service)) {
                    return R.drawable.find_friends_flipboard;
                } else if ("facebook".equals(service)) {
                    return R.drawable.find_friends_fb;
                } else if ("twitter".equals(service)) {
                    return R.drawable.find_friends_twitter;
                } else if (FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(service)) {
                    return R.drawable.find_friends_contacts;
                } else if ("googleplus".equals(service)) {
                    return R.drawable.find_friends_google;
                } else if ("weibo".equals(service)) {
                    return R.drawable.find_friends_weibo;
                } else {
                    return 0;
                }

            }
        };
        pager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) suggestedUsers.findViewById(R.id.suggested_users_tab_strip);
        slidingTabLayout.setViewPager(0, pager, adapter);
        // True only on the first view creation of this instance; when the view is recreated on the
        // same instance, the time is nonzero and no event is sent.
        if (lastViewedTime == 0L) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.submit();
        }
        // elapsedRealtime counts from boot and is positive here, so every later zero check on this
        // instance fails.
        lastViewedTime = SystemClock.elapsedRealtime();
        return suggestedUsers;
    }
}
