/*
 * Data holder for a partner ID, template path and URL.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class FeedArticle extends BaseModel {

    public String partnerID;

    public String templatePath;

    public String url;

}
