/*
 * Builds the explore screen: a tab layout bound to a view pager whose pages come from the watched
 * content guide file, plus a search box that launches a search activity. createView inflates the
 * layout, wires the pager and subscribes to the file's ready events. Those events are tied to the
 * activity lifecycle and delivered on the main thread, where the file is then read and parsed. It
 * then asks the file to reload. onEnter and onExit start and stop the adapter's auto flip, and
 * both need createView to have run first, since pagerAdapter is set there.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rx.Observable;
import rx.functions.Func1;

import flipboard.activities.FlipboardActivity2;
import flipboard.base.JsonParser;
import flipboard.app.R;
import flipboard.gui.ExploreViewPagerAdapter;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.GuideSwitch;
import flipboard.service.WatchedFile;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.ExtensionsKt;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.usage.UsageEvent;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public final class DiscoveryView {
    private final FlipboardActivity2 activity;
    private final ViewGroup parentContainer;
    ExploreViewPagerAdapter pagerAdapter;
    /**
     * Last selected page, -1 before any selection; it lets onPageSelected stop auto flip only when
     * leaving page 0.
     */
    int lastPagePosition = -1;

    public DiscoveryView(FlipboardActivity2 flipboardActivity, ViewGroup container) {
        this.activity = flipboardActivity;
        this.parentContainer = container;
    }

    public final View createView() {
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_discovery, parentContainer, false);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.fragment_discovery_explore_tab);
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.fragment_discovery_explore_view_pager);

        TextView searchBoxPlaceholder = (TextView) view.findViewById(R.id.search_box_place_holder);
        // Returning true consumes every touch on this screen's root, so taps on its empty areas
        // are not passed on to the parent container.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        pagerAdapter = new ExploreViewPagerAdapter(activity);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager makes the tabs follow the adapter's page titles, so the later
        // notifyDataSetChanged call refreshes the tabs too.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageSelected(int position) {
                // control the showing of the auto flip spotlight
                if (position == 0) {
                    pagerAdapter.startAutoFlip();
                } else if (lastPagePosition == 0) {
                    pagerAdapter.stopAutoFlip();
                }
                lastPagePosition = position;
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });

        WatchedFile contentGuideFile = FlipboardManager.getInstance().getWatchedFile("contentGuide.json");
        Observable contentGuideObservable = contentGuideFile.readySubject.events()
                .compose(ReferralSource.bindToLifecycle(activity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<WatchedFile, ConfigContentGuide>() {
                    @Override
                    public final ConfigContentGuide call(WatchedFile watchedFile2) {
                        // A null read gives null, which the filter below drops, as it also drops a
                        // parsed guide with no sections.
                        byte[] bytes = watchedFile2.readContents();
                        return bytes == null ? null : (ConfigContentGuide) JsonParser.fromJson(bytes, ConfigContentGuide.class);
                    }
                })
                .filter(new Func1<ConfigContentGuide, Boolean>() {
                    @Override
                    public final Boolean call(ConfigContentGuide config) {
                        return config != null && config.sections != null;
                    }
                });

        contentGuideObservable.subscribe(new BaseSubscriber<ConfigContentGuide>() {
            // Each guide rebuilds every tab. Tab 0 is always the popular page built here. After it
            // comes one tab per folder, in guide order, that is not the spotlight, "new" or
            // "simplifiedui" group and has sections.
            public final void onNext(ConfigContentGuide configContentGuide) {
                FlipboardManager.getInstance().setEditions(configContentGuide.editions);
                ExploreViewPagerAdapter adapter = pagerAdapter;
                List<ConfigFolder> sections = configContentGuide.sections;
                List pages = new ArrayList();
                List<String> titles = new ArrayList<>();
                List popularPage = new ArrayList();
                titles.add(adapter.getActivity().getResources().getString(R.string.vertical_group_popular));
                pages.add(popularPage);
                for (ConfigFolder folder : sections) {
                    if (folder.isGroup("exploreSpotlight")) {
                        List<ConfigSection> spotlightSections = folder.sections;
                        if (spotlightSections != null && !spotlightSections.isEmpty()) {
                            CarouselCard card = new CarouselCard();
                            card.sections = spotlightSections;
                            // Inserting at index 0 puts the spotlight carousel above any items a
                            // "new" folder already added, whatever the folder order. A later
                            // spotlight folder would land above an earlier one.
                            popularPage.add(0, card);
                        }
                    } else if (folder.isGroup("new")) {
                        // The "new" folder's header and items go onto the popular page instead of
                        // getting a tab of their own.
                        popularPage.add(new ContentDrawerListItemHeaderWithGuideSwitcher(folder.title, new GuideSwitch()));
                        popularPage.addAll(ExploreViewPagerAdapter.toPageItems(folder.sections));
                    } else if (!folder.isGroup("simplifiedui") && ExtensionsKt.isNonEmpty(folder.sections)) {
                        // A missing or empty title falls back to "..." so the tab still has a
                        // label.
                        String title = folder.title == null || folder.title.length() == 0 ? "..." : folder.title;
                        titles.add(title);
                        pages.add(ExploreViewPagerAdapter.toPageItems(folder.sections));
                    }
                }
                adapter.setTabTitles(titles);
                adapter.setTabItems(pages);
                adapter.notifyDataSetChanged();
                // Resets the tab strip's scroll to its start once the titles have been replaced.
                tabLayout.setScrollX(0);
            }

            @Override
            public final void onError(Throwable t) {

            }
        });
        // Subscribing above comes first, so the ready event from this reload reaches onNext.
        contentGuideFile.reload();

        Drawable searchIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tabbar_search, null);
        // setBounds is required because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, uses the drawable's bounds as already set.
        searchIcon.setColorFilter(ColorUtils.createColorFilter(activity, R.color.nav_gray));
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        searchBoxPlaceholder.setCompoundDrawables(searchIcon, null, null, null);

        searchBoxPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openSearch(null);
            }
        });

        Intent intent = activity.getIntent();
        if (intent.hasExtra("search_text")) {
            String searchText = intent.getStringExtra("search_text");
            openSearch(searchText);
        }

        return view;
    }

    public final void onEnter() {
        pagerAdapter.startAutoFlip();
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();
        // The flag defaults to true when never written and is cleared on the first entry; the
        // check skips the write on later entries.
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }
    }

    public final void onExit() {
        pagerAdapter.stopAutoFlip();
    }

    public final void openSearch(String searchText) {
        Intent intent;
        // This preference is off by default, so SearchActivity opens unless it has been set.
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_show_new_search", false)) {
            intent = new Intent(activity, SearchPhoneActivity.class);
        } else {
            intent = new Intent(activity, SearchActivity.class);
        }
        // Only a non-empty query is passed on, so the placeholder tap, which passes null, opens an
        // empty search.
        if (searchText != null && !searchText.isEmpty()) {
            intent.putExtra("search_text", searchText);
        }
        activity.startActivity(intent);
        // Prevent the real searchView from flashing on the screen during transition
        activity.overridePendingTransition(0, 0);
    }
}
