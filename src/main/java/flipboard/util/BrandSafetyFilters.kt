/*
 * Wraps the checker's safety calls as function objects used to filter or sort feed items.
 * ItemSafetyPredicate and GroupSafetyPredicate test an item against the preceding page group.
 * AdHolderSplitter and PaginationSafetyPredicate both take a Ref.ObjectRef: when given the same
 * one, the splitter records the last item carrying brand-safety keys and the predicate later uses
 * that item's ad as the preceding ad. If the predicate runs while the ref is still null, every
 * item without its own keys passes.
 */
package flipboard.util

import flipboard.gui.section.SectionPageGroup
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

class BrandSafetyFilters {
    class ItemSafetyPredicate(private val precedingGroup: SectionPageGroup?) : (FeedItem) -> Boolean {
        override fun invoke(item: FeedItem): Boolean {
            return BrandSafetyChecker.isSafeAgainstPrecedingGroup(item, precedingGroup)
        }
    }

    class GroupSafetyPredicate(private val precedingGroup: SectionPageGroup?) : (FeedItem) -> Boolean {
        override fun invoke(item: FeedItem): Boolean {
            // A group passes only if all its children do; a group whose items list is null fails,
            // since null == true is false.
            return if (item.isGroup) item.items?.all {
                BrandSafetyChecker.isSafeAgainstPrecedingAd(it, precedingGroup)
            } == true else BrandSafetyChecker.isSafeAgainstPrecedingAd(item, precedingGroup)
        }
    }

    class AdHolderSplitter(
        private val withAdHolder: Ref.ObjectRef<FeedItem?>,
        private val withoutAdHolder: MutableList<FeedItem>
    ) : (FeedItem) -> Unit {
        override fun invoke(item: FeedItem) {
            if (item.adHolder?.brandSafetyKeys != null) {
                // Only the last item with keys is kept; earlier ones are overwritten and are not
                // added to withoutAdHolder.
                withAdHolder.element = item
            } else {
                withoutAdHolder.add(item)
            }
        }
    }

    class PaginationSafetyPredicate(private val items: List<FeedItem>, private val precedingItem: Ref.ObjectRef<FeedItem?>) : (FeedItem) -> Boolean {
        override fun invoke(item: FeedItem): Boolean {
            // if there is any item from the update which is an ad,
            // and any items have a non-safe brand pairing with the update, we cant render an ad
            val itemAdHolder = item.adHolder
            val brandSafetyKeys: BrandSafetyKeys? = itemAdHolder?.brandSafetyKeys
            // An item with its own keys is allowed only if every item in items is safe for its ad;
            // the item itself is checked only when it is in that list.
            return if (brandSafetyKeys != null && itemAdHolder != null) {
                !items.any {
                    return@any !BrandSafetyChecker.isBrandSafe(it, itemAdHolder.ad, brandSafetyKeys)
                }
            } else {
                // A content item is checked against the ad of the item last recorded in the ref.
                val lastItemWithAdHolder = precedingItem.element
                val precedingKeys = lastItemWithAdHolder?.adHolder?.brandSafetyKeys
                val precedingAd = lastItemWithAdHolder?.flintAd
                precedingAd == null || precedingKeys == null // we dont have an ad etc. so the pagination content is safe by default
                    ||
                    BrandSafetyChecker.isBrandSafe(item, precedingAd, precedingKeys)
            }
        }
    }
}
