/*
 * Records one request for debugging; isFlipboardApiRequest tells the app's own API calls from the
 * rest.
 */
package flipboard.model;

import java.util.Map;

import flipboard.base.BaseModel;

/**
 * One logged network request for debug reports: what was asked, when, and what came back (the
 * parsed JSON, or an error note).
 */
public class RequestLogEntry extends BaseModel {

    public String url;
    public String httpMethod;
    public long startTimeUTC;
    public int statusCode;
    public long responseSizeBytes;
    public String flJobId;
    public Map response;
    public boolean finished;

    /**
     * Whether the request went to the app's own API, whose paths start with "v1/".
     */
    public boolean isFlipboardApiRequest() {
        return url != null && url.contains("/v1/");
    }
}
