/*
 * Builds a followers screen from an inflated layout, wiring a RecyclerView to a FollowersAdapter
 * and switching between the list and an empty or error state. Paging starts in init by inserting
 * the adapter's loading row; binding it calls loadFollowers, which requests the page after
 * pageKey. FollowersSubscriber appends each page, stores the next pageKey, and on the last page
 * adds a follower-count row with no loader, which stops paging. After every response or error,
 * updateEmptyState chooses which view to show. A separate fetchCommentary call writes the follower
 * count into the adapter.
 */
package flipboard.gui.followers

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.FlipboardIntents
import flipboard.util.SocialActions

class FollowersListView(private val context: Context, private val userId: String, entityType: String?) {
    /**
     * Null for the first request; after each non-empty page it holds the key returned for the next
     * one, and null once the last page arrives.
     */
    private var pageKey: String? = null

    val contentView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer = contentView.findViewById<View>(R.id.followers_list_empty_state_container)
    private val emptyStateIcon = contentView.findViewById<ImageView>(R.id.followers_list_empty_state_icon)
    private val emptyStateTitle = contentView.findViewById<TextView>(R.id.followers_list_empty_state_title)
    private val emptyStateDescription = contentView.findViewById<TextView>(R.id.followers_list_empty_state_description)
    private val emptyStateButton = contentView.findViewById<TextView>(R.id.followers_list_empty_state_button)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.followers_list_recyclerview)

    private val inviteSubjectProvider = ViewBindings.lazyContextString(context, R.string.follow_invite_email_subject)
    private val inviteBodyProvider = ViewBindings.lazyContextString(context, R.string.follow_invite_email_body_html)

    private val emailInviteSubject: String get() = inviteSubjectProvider.value
    private val emailInviteBody: String get() = inviteBodyProvider.value

    private val adapter: FollowersAdapter = FollowersAdapter()
    /**
     * Decided once at construction by comparing with the signed-in user's id; it picks the count
     * wording and the empty-state variant.
     */
    private val isOwnList: Boolean = userId == FlipboardManager.instance.user.userId

    init {
        // The invite button is only made visible in the own-list empty state.
        emptyStateButton.setOnClickListener {
            SocialActions.sendEmail(this@FollowersListView.context, emailInviteSubject, emailInviteBody)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        adapter.isOwnList = isOwnList
        adapter.entityType = entityType
        adapter.sectionClickListener = {
            FlipboardIntents.openSectionLink(context, it, "followers_list")
        }
        // The loader row's binding is what calls this, so paging runs off row binding rather than
        // a scroll listener.
        adapter.retryListener = {
            loadFollowers()
        }


        // Only the first returned item is used, and only if its id matches exactly; otherwise
        // followerCount stays 0. Example: 120 subscribers with authorFollowerCount 20 gives 100.
        // The count row reads the value only when it is bound.
        val commentaryId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentary(listOf(commentaryId)) {
            it.items?.takeIf { it.any() }?.get(0)?.let {
                if (commentaryId == it.id) {
                    adapter.followerCount = it.subscribersCount - it.authorFollowerCount
                }
            }

        }
        // Show loading spinner while the first page of content loads.
        adapter.addItems(emptyList(), true)
    }

    internal fun updateEmptyState(error: Boolean) {
        // The list counts as empty with no items or only the loader (&& binds tighter than ||).
        // Example: an error on the first page leaves [loader], so the error state shows; an error
        // after some pages leaves the list visible.
        if (adapter.itemCount == 0 || adapter.itemCount == 1 && adapter.items[0] === adapter.loadingLink) {
            if (error) {
                // Show error state.
                emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                // The connectivity check picks between a request-error message and a no-internet
                // message.
                emptyStateTitle.setText(if (FlipboardManager.instance.networkManager2.connected) R.string.find_friends_request_error_text else R.string.find_friends_no_internet_text)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isOwnList) {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.zero_state_followers_title)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

    }

    internal fun loadFollowers() {
        // Sends the current pageKey; the work is subscribed on an IO scheduler and results are
        // observed on the main thread because the subscriber changes views.
        FlipboardManager.instance.flapClient2.client.getFollowers(userId, pageKey)
                .subscribeIo()
                .observeMainThread()
                .subscribe(FollowersSubscriber(this))
    }

    internal class FollowersSubscriber(private val listView: FollowersListView) : BaseSubscriber<Any?>() {
        override fun onNext(o: Any?) {
            // A null result or null items appends nothing, but the empty state is still
            // re-evaluated below.
            val result = o as UserListResult?
            result?.items?.apply {
                // An empty page changes nothing, so pageKey and any trailing loader stay as they
                // were.
                if (any()) {
                    listView.pageKey = result.pageKey
                    if (listView.pageKey != null) {
                        // There are more pages to be loaded.
                        listView.adapter.addItems(this, true)
                    } else {
                        // Last page loaded.
                        val sectionLink = FeedSectionLink().apply {
                            subhead = "magazineFollowerCount"
                        }
                        // addItems drops the loader, then the followers and the count row go in
                        // together with no new loader, so no further page is requested.
                        listView.adapter.addItems(this + sectionLink, false)
                    }
                }
            }
            listView.updateEmptyState(false)
        }

        override fun onError(e: Throwable?) {
            // The loader is not removed on error, so the error view appears only when nothing else
            // has loaded.
            listView.updateEmptyState(true)
        }
    }
}
