/*
 * Adds the server's favourites list and the limit flag to the base reply.
 */
package flipboard.model.flapresponse;


/**
 * Reply to adding favourites; on failure it carries the server's current list, and maxReached when the limit is full.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {

    public FavoritesResponse favorites;
    public boolean maxReached;
}
