/*
 * Holds the ads list from one ad request; ads may be null or empty.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * The ad server's reply: the ads to place, possibly none.
 */
public class FlintObject extends BaseModel {

    public List<Ad> ads;
}
