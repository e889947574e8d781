/*
 * Holds one cookie's name, domain and value, and compares cookies by value.
 */
package flipboard.model

import flipboard.base.BaseModel

data class Cookie(val name: String, val domain: String, val value: String) : BaseModel()
