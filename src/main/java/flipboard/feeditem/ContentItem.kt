/*
 * Parcelable base type for feed content that is built from FeedItems.
 */
package flipboard.feeditem

import android.os.Parcelable

sealed class ContentItem : Parcelable
