package flipboard.model;

import flipboard.base.BaseModel;

public class Invite extends BaseModel {
    public String title;
    public String magazineTarget;
    public String authorDisplayName;
    public String inviteToken;
}
