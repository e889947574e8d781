/*
 * Data holder for one connected account; every field is a mutable property, nullable except
 * confirmedEmail.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * A service account the user connected, as the server lists it.
 */
class UserService : BaseModel() {
    var service: String? = null
    var remoteid: String? = null
    var name: String? = null
    var screenname: String? = null
    var profileImageUrl: String? = null
    var profileSection: FeedSectionLink? = null
    var userid: String? = null
    var email: String? = null
    /**
     * Defaults to false when nothing sets it.
     */
    var confirmedEmail: Boolean = false
    var description: String? = null
    /** The account's subscription level at the service, as the server reports it (e.g. "premium"). */
    var subscriptionLevel: String? = null
}
