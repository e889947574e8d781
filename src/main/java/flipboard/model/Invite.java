/*
 * Plain data of one magazine invitation: its title, target magazine, inviter's name and token.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * An invitation to contribute to a magazine, accepted with its token.
 */
public class Invite extends BaseModel {

    public String title;
    public String magazineTarget;
    public String authorDisplayName;
    public String inviteToken;
}
