/*
 * Links a mutable URL and an id to optional feed-item customizations.
 */
package flipboard.model

import flipboard.base.BaseModel

class FeedItemCustomizer(var url: String?, val id: String?, val customizations: FeedItemCustomizations?) : BaseModel()
