/*
 * Copies what the player and its notification need out of a FeedItem once, in the constructor; the
 * fields are final, so a track never follows later changes to the item.
 */
package flipboard.service.audio;

import flipboard.model.FeedItem;
import flipboard.model.Image;

/**
 * The audio track of a feed item as the player and its notification show it: the stream url, the
 * title and artist or author, the description and the art.
 */
public class AudioTrack {
    public final FeedItem item;
    public final String url;
    public final String title;
    public final String artist;
    public final String author;
    public final String description;
    /** The item's image, shown in the notification. */
    public final String imageUrl;
    /** The album art, shown in the player. */
    public final String artUrl;
    /** What the player is asked to do with the track next ("play", ...). */
    public String action;

    public AudioTrack(FeedItem item) {
        this.item = item;
        this.url = item.getAudioURL();
        this.title = item.getTitle();
        this.artist = item.getArtist();
        this.author = item.getAuthorDisplayName();
        this.description = item.getDescription();
        Image image = item.getAvailableImage();
        this.imageUrl = image != null ? image.getLargestAvailableUrl() : null;
        // The art uses the same image as the notification, so both are null when the item has no
        // image.
        this.artUrl = imageUrl;
    }
}
