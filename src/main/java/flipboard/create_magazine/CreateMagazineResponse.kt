/*
 * Extends FlapObjectResult with the type argument Any and adds one nullable magazine, null until
 * set.
 */
package flipboard.create_magazine

import flipboard.model.FlapObjectResult
import flipboard.model.Magazine

/**
 * The server's reply to creating a magazine: the new magazine, or null when none was made.
 */
class CreateMagazineResponse : FlapObjectResult<Any>() {
    var magazine: Magazine? = null
}
