/*
 * start and length mark characters start to start+length-1 of the text; e.g. start 6 with length 4
 * covers indices 6 to 9.
 */
package flipboard.model;

import flipboard.base.BaseModel;

/**
 * A user mentioned in a comment or caption: who, and the span of the text that names them. Sent
 * to the server as JSON with the text.
 */
public class MentionLink extends BaseModel {

    public String userid;
    public String displayName;
    public int start;
    public int length;
}
