/*
 * Wraps only the userId of such a user.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * The user an item of a user type stands for.
 */
public class UserServices extends BaseModel {

    public String userId;
}
