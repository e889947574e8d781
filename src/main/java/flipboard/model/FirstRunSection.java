/*
 * Plain data for one first-launch choice: remoteid and feedType identify the section, and imageURL
 * and selectedImageName supply its art.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * A section offered to follow on first launch; selectedImageName names the tile art shown once
 * it is picked.
 */
public class FirstRunSection extends BaseModel {

    public String remoteid;
    public String title;
    public String feedType;
    public String imageURL;
    public String selectedImageName;
}
