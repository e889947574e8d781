/*
 * One row of the notifications list: either a feed item (TYPE_ITEM) or a load-more row, which
 * carries a null item.
 */
package flipboard.gui.notifications;

import flipboard.model.FeedItem;

public final class NotificationItem {
  public static final int TYPE_ITEM = 0;

  public static final int TYPE_LOAD_MORE = 2;

  public static NotificationItem forItem(FeedItem item) {
    return new NotificationItem(TYPE_ITEM, item);
  }

  NotificationItem(int type, FeedItem item) {
    this.type = type;
    this.item = item;
    subtitle = null;
  }

  public final int type;

  public final FeedItem item;

  public final String subtitle;
}
