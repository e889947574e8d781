/*
 * Generic reply holder; subclasses such as LengthenURLResponse fix T to their own result type,
 * which lands in result.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * The server's usual reply: whether the call succeeded, its result, and on failure the error
 * code and the messages (errormessage for logs, displaymessage for the user).
 */
public class FlapObjectResult<T> extends BaseModel {

    public boolean success;
    public T result;
    public int code;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
