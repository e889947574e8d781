/*
 * Extends the generic object result with a String result and exposes the section's permalink
 * through a read-only getter.
 */
package flipboard.model.flapresponse;

import flipboard.model.FlapObjectResult;

/**
 * Reply to shortening a section link: result is the section id, permalink its shareable URL.
 */
public class ShortenSectionResponse extends FlapObjectResult<String> {

    private String permalink;

    public String getPermalink() {
        return permalink;
    }
}
