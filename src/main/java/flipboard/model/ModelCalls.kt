package flipboard.model

/*
 * The spellings this package uses for members of FeedItem, each reading the member that class
 * declares under another name.
 */

val FeedItem.flipboardSocialActivityId: String? get() = getFlipboardSocialActivityId()
