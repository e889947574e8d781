/*
 * Carries an author's user id, username, display name and profile image.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class Author extends BaseModel {

    public String userid;

    public String authorUsername;

    public String authorDisplayName;

    public Image authorImage;
}
