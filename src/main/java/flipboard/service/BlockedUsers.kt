/*
 * Keeps the ids of users that one user has blocked in a set. load fills it from the server and add
 * extends it, while isBlocked reads it; a null id is never stored and is never blocked.
 */
package flipboard.service

import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.toolbox.events.BaseSubscriber
import rx.schedulers.Schedulers
import java.util.Collections

/** The users that the user [uid] has blocked on the "flipboard" service; their comments are left out. */
class BlockedUsers(val uid: String) {
    /**
     * Synchronized because load adds ids on the I/O scheduler's thread, while isBlocked and add
     * may run on other threads at the same time.
     */
    private val userIds: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    fun isBlocked(userid: String?): Boolean = userid != null && userIds.contains(userid)

    /** Records a user the server has just blocked. */
    fun add(userid: String?) {
        userid?.let { userIds.add(it) }
    }

    /** Fetches the blocked users from the server, adding them to the set. */
    fun load() {
        FlipboardManager.instance.flapClient2.client.blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .subscribe(object : BaseSubscriber<BlockedUsersResponse>() {
                    override fun onNext(response: BlockedUsersResponse) {
                        response.items?.forEach { link -> link.userID?.let { userIds.add(it) } }
                    }
                })
    }
}
