/*
 * Keeps one cookie list shared by two fixed hosts: each response from either host replaces the
 * whole list, and requests to any other host neither save nor receive cookies.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieStore : CookieJar {
    private var cookies: List<Cookie> = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isAllowedHost(url)) {
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (isAllowedHost(url)) {
            return cookies
        } else {
            return emptyList()
        }
    }

    private fun isAllowedHost(url: HttpUrl): Boolean {
        val host = url.host()
        return host == "prod.example" || host == "staging.example"
    }

}
