/*
 * Width and height of an ad; only height has a getter.
 */
package flipboard.model.ads;

import flipboard.base.BaseModel;

/**
 * An ad's declared size in dp.
 */
public class AdSize extends BaseModel {

    public int width;
    public int height;

    public int getHeight() {
        return height;
    }
}
