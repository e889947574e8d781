/*
 * Is the common reply shape that other responses extend, adding their own fields to the success
 * and error data.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;

/**
 * The server's plain reply to an action: success, or the error code and messages.
 */
public class FlipboardBaseResponse extends BaseModel {

    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
