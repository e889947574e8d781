/*
 * Wraps the magazines list of one reply; it is null when the reply leaves it out.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * A user's magazines, those they own or those they contribute to.
 */
public class MagazineListResult extends BaseModel {

    public List<Magazine> magazines;
}
