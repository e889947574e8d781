/*
 * Adds to the base reply one page of contributor entries and the key for requesting the following
 * page.
 */
package flipboard.model.flapresponse;

import java.util.List;
import flipboard.model.Commentary;

/**
 * A page of a magazine's or group's contributors; pageKey fetches the next page, null at the end.
 */
public class ContributorsResponse extends FlipboardBaseResponse {

    public List<Commentary> contributors;
    public String pageKey;
}
