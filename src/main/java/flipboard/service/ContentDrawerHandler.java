/*
 * Builds and publishes the list of items shown in the content drawer. The constructor seeds a
 * synchronized item list with a header at index 0. It also subscribes to manager events and user
 * session changes and relays them to its own observers as ContentDrawerEvent values. loadTopLevel
 * starts a single background thread, which on tablets inserts fixed folders after the header and
 * then registers a ContentGuideCallback on the content guide file. The thread then waits on the
 * list's monitor until the callback has merged the guide sections, set loaded and called notify.
 * arrangeBricks then folds adjacent brick sections into combined rows.
 */
package flipboard.service;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.DualBrick;
import flipboard.model.TripleBrick;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.MessageBus;
import flipboard.toolbox.EventSource.EventNotifier;
import flipboard.util.Logger2;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the items of the content drawer and notifies listeners when they change.
 */
public final class ContentDrawerHandler {
    public static final Logger2 log = Logger2.getLogger("contentdrawerhandler");

    /**
     * Cleared when an account is added or the user logs in; nothing in this class sets it back to
     * true.
     */
    public boolean showAddFavorites = true;
    /** Set while a content drawer is open, so its state saved on stop is restored on return. */
    public boolean contentDrawerActive;

    public enum ContentDrawerEvent {
        TOPLEVEL_INVALIDATED, FAIL_FETCH_SECTIONS, SECTIONS_INVALIDATED, SECTIONS_RESET, FLIPBOARD_ACCOUNT_UPDATED, FLIPBOARD_ACCOUNT_LOGGED_IN
    }

    /**
     * Observers of this handler. Each event carries either the item list, a message or null.
     */
    final EventNotifier<ContentDrawerHandler, ContentDrawerEvent, Object> listeners;
    /**
     * Synchronized list shared with ContentGuideCallback. Code that spans several calls on it
     * holds its monitor, and the loader thread waits on that same monitor.
     */
    final public List<ContentDrawerListItem> items;

    Context context;
    /**
     * Volatile because the content guide callback sets it while the loader thread and
     * addListenerAndNotify read it, sometimes without the lock.
     */
    volatile boolean loaded;
    /** Set once a loader thread has been started, so only one ever runs. */
    private boolean loading;

    public ContentDrawerHandler(final Context context) {
        this.context = context;
        listeners = new EventNotifier<ContentDrawerHandler, ContentDrawerEvent, Object>(this);
        items = Collections.synchronizedList(new ArrayList<ContentDrawerListItem>());
        // The header at index 0 is what the loader's fixed insert positions 1 to 3 count from.
        items.add(0, new ContentDrawerListItemHeader(context.getResources().getString(R.string.add_more_favorites_title), context.getResources().getString(R.string.add_more_favorites_title)));
        // Manager events are mapped to drawer events. Events not named in the switch have no
        // effect.
        FlipboardManager.getInstance().addObserver(new EventListener() {
            @Override
            public void onEvent(Object source, Object event, Object message) {
                ContentDrawerEvent const_event;
                switch ((FlipboardManager.FlipboardEvent) event) {
                    case RESET_SECTIONS:
                        const_event = ContentDrawerEvent.SECTIONS_RESET;
                        log.debug("reset sections received in ContentDrawerHandler");
                        synchronized (items) {
                            listeners.notifyObservers(const_event, null);
                        }
                        break;
                    case FLIPBOARD_ACCOUNT_UPDATED:
                        log.debug("flipboard account updated in ContentDrawerHandler");
                        synchronized (items) {
                        }
                        const_event = ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED;
                        listeners.notifyObservers(const_event, message);
                        break;
                    // Account creation is reported to observers as FLIPBOARD_ACCOUNT_UPDATED, so
                    // they handle it exactly like an update.
                    case FLIPBOARD_ACCOUNT_CREATED:
                        log.debug("flipboard account created in ContentDrawerHandler");
                        const_event = ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED;
                        listeners.notifyObservers(const_event, message);
                        break;
                    case FLIPBOARD_ACCOUNT_LOGGED_IN:
                        log.debug("flipboard account logged in in ContentDrawerHandler");
                        // A login also hides the add-favorites prompt.
                        showAddFavorites = false;
                        const_event = ContentDrawerEvent.FLIPBOARD_ACCOUNT_LOGGED_IN;
                        listeners.notifyObservers(const_event, message);
                        break;
                }
            }
        });

        // For session changes, an added account hides the add-favorites prompt and a removed one
        // is only logged. A sections change makes observers redraw from the current item list. The
        // trailing subscribe() is what starts delivery to doOnNext; without it the callback never
        // runs.
        FlipboardManager.getInstance().getUser().eventBus.events().doOnNext(new Action1() {
            @Override
            public void call(Object event) {
                UserSessionManager.SessionChange message = (UserSessionManager.SessionChange) event;
                switch (message.type) {
                    case ACCOUNT_ADDED:
                        log.debug("add account received in ContentDrawerHandler");
                        showAddFavorites = false;
                        break;
                    case ACCOUNT_REMOVED:
                        log.debug("remove account received in ContentDrawerHandler");
                        break;
                    case SECTIONS_CHANGED:
                        log.debug("sections changed received in ContentDrawerHandler");
                        synchronized (items) {
                            listeners.notifyObservers(ContentDrawerEvent.SECTIONS_INVALIDATED, items);
                        }
                        break;
                }
            }
        }).subscribe();
    }

    public final void removeListener(EventListener<ContentDrawerHandler, ContentDrawerEvent, Object> listener) {
        listeners.removeObserver(listener);
    }

    /**
     * A new listener is told at once. If loading has finished it receives the item list. Otherwise
     * it receives null, and a load is requested.
     */
    public final void addListenerAndNotify(EventListener<ContentDrawerHandler, ContentDrawerEvent, Object> listener) {
        listeners.addObserver(listener);
        if (loaded) {
            listener.onEvent(this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
        } else {
            listener.onEvent(this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, null);
            loadTopLevel();
        }
    }

    /**
     * The method is synchronized, and together with the loading flag this makes concurrent calls
     * start at most one loader thread. Once loaded, a call only re-sends the current items to all
     * observers; calls made while loading is in progress do nothing.
     */
    public final synchronized void loadTopLevel() {
        if (loaded) {
            listeners.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
        } else if (!loading) {
            loading = true;
            new Thread() {
                public void run() {
                    // Read once on the loader thread. The same value decides the fixed folders
                    // below and is passed to ContentGuideCallback, which keeps that many leading
                    // items.
                    boolean haveAccount = FlipboardManager.getInstance().getUser().hasUid();

                    // Only on tablets are the profile, optional notifications and following
                    // folders inserted. On phones the list holds just the header before the guide
                    // is merged.
                    if (FlipboardManager.getInstance().isTablet2()) {
                        ConfigFolder topSection = new ConfigFolder();
                        topSection.groupid = "_favorites_";
                        topSection.title = context.getString(R.string.profile);
                        topSection.icon = "content_guide_flipboard";
                        // Index 1 relies on the header at 0. Only one load runs, so this is
                        // inserted once.
                        items.add(1, topSection);

                        if (haveAccount) {
                            ConfigFolder notificationsSection = new ConfigFolder();
                            notificationsSection.groupid = "_favorites_";
                            notificationsSection.title = context.getString(R.string.content_guide_notifications_section_display_name);
                            notificationsSection.icon = "content_guide_notifications";

                            // With an account the order becomes header, profile, notifications,
                            // following (4 items). This matches the break index of 4 that the
                            // callback uses when hasUid is true.
                            items.add(2, notificationsSection);
                        }

                        ConfigFolder followingSection = new ConfigFolder();
                        followingSection.groupid = "_favorites_";
                        followingSection.title = context.getString(R.string.following_title);
                        followingSection.icon = "content_guide_notifications";
                        // Without an account the list has only 2 elements at this point, so the
                        // entry goes at index 2 instead of 3.
                        items.add(haveAccount ? 3 : 2, followingSection);

                        }

                    // The file watch is registered only if the callback has not already marked the
                    // list loaded.
                    if (!loaded) {
                        FlipboardManager.getInstance().watchFile("contentGuide.json", new ContentGuideCallback(ContentDrawerHandler.this, haveAccount));
                    }

                    // wait until the content guide callback has filled the items
                    synchronized (items) {
                        // A loop is used rather than a single wait so that a wake-up before loaded
                        // is set goes back to waiting. The callback sets loaded and calls notify
                        // while holding this same monitor, so the wake-up cannot slip in between
                        // the check and the wait.
                        while (!loaded) {
                            try {
                                items.wait();
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop keeps waiting until loaded
                                // is true.
                                e.printStackTrace();
                            }
                        }

                        // Sent while the list's monitor is still held, so the callback's merge
                        // cannot run during this send.
                        listeners.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
                    }
                }
            }.start();
        }
    }

    /**
     * Merges consecutive sections showing two or three bricks per row into one item
     * and clears subheads repeated from the previous section.
     */
    public static <T extends ContentDrawerListItem> List<T> arrangeBricks(List<T> items) {
        // Merged sections are collected here and removed after the loop, so the indexes used
        // during the scan stay valid.
        List<T> toRemove = new ArrayList<T>();
        String lastSubhead = null;
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            T nextItem;
            if (i + 1 < items.size()) {
                nextItem = items.get(i + 1);
            } else {
                nextItem = null;
            }
            // Items of type 4 are cast to ConfigSection. Items of type 3 that have children are
            // processed recursively below.
            if (item != null && item.getItemType() == 4) {
                ConfigSection section = (ConfigSection) item;
                if (section.brick != null) {
                    // Two per row: the section's brick is wrapped in a DualBrick. If the next item
                    // is also a two-per-row section, its brick becomes the child, and that item is
                    // skipped and later removed. Example: sections A, B and C all with perRow 2
                    // give A holding A+B, then C wrapped alone with no child.
                    if (section.brick.perRow == 2) {
                        DualBrick b = new DualBrick();
                        b.setBrick(section.brick);
                        if (nextItem != null && nextItem.getItemType() == 4) {
                            ConfigSection nextSection = (ConfigSection) nextItem;
                            if (nextSection.brick != null && nextSection.brick.perRow == 2) {
                                b.childBrick = nextSection.brick;
                                b.childBrick.section = nextSection;
                                toRemove.add(nextItem);
                                i++;
                            }
                        }
                        section.brick = b;
                    } else if (section.brick.perRow == 3) {
                        TripleBrick b = new TripleBrick();
                        b.setBrick(section.brick);
                        if (nextItem != null && nextItem.getItemType() == 4) {
                            ConfigSection nextSection = (ConfigSection) nextItem;
                            if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                b.secondColumn = nextSection.brick;
                                b.secondColumn.section = nextSection;
                                toRemove.add(nextItem);
                                i++;
                            }
                        }

                        T nextItem2;
                        if (i + 1 < items.size()) {
                            nextItem2 = items.get(i + 1);
                        } else {
                            nextItem2 = null;
                        }

                        if (nextItem2 != null && nextItem2.getItemType() == 4) {
                            ConfigSection nextSection = (ConfigSection) nextItem2;
                            if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                b.thirdColumn = nextSection.brick;
                                b.thirdColumn.section = nextSection;
                                toRemove.add(nextItem2);
                                i++;
                            }
                        }
                        section.brick = b;
                    }
                }
                // A subhead equal to the last remembered one is cleared, even if items of other
                // types lie in between. Sections that were merged away and skipped are never
                // compared.
                if (lastSubhead != null && lastSubhead.equals(section.subhead)) {
                    section.subhead = null;
                } else {
                    lastSubhead = section.subhead;
                }
            }
            // Folder children are arranged in place, so the return value is not needed.
            if (item != null && item.getItemType() == 3 && item.getChildren() != null) {
                arrangeBricks(item.getChildren());
            }
        }
        items.removeAll(toRemove);
        // The same list that was passed in is returned, after the in-place removal.
        return items;
    }
}
