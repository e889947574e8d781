package flipboard.model;

import flipboard.base.BaseModel;

public class RequestLogEntry extends BaseModel {
    public java.util.Map response;
    public String url;
    public int statusCode;
    public long startTimeUTC;
}
