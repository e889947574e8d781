/*
 * Extends the generic String result with the original long URL, which is exposed only through a
 * getter.
 */
package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * Reply to shortening a URL: result is the short URL for longUrl.
 */
public class ShortenURLResponse extends FlapObjectResult<String> {

    private String longUrl;

    public String getLongUrl() {
        return longUrl;
    }
}
