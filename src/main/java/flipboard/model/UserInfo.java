/*
 * Holds a sign-in reply; get() hides the optional wrapping so callers read user fields from one
 * object either way.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.base.BaseModel;

/**
 * The server's reply to a sign-in or account change: the user, the services they connected and
 * the experiments they are in, or the error.
 */
public class UserInfo extends BaseModel {

    /**
     * success and the error fields belong to the outer reply; get() may return an inner object, so
     * read them from the reply itself.
     */
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
    public LoginDetails loginDetails;

    public String userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public Map<String, Object> experiments;
    /**
     * Some replies wrap the user one level down.
     */
    public UserInfo userInfo;

    /**
     * The user this reply describes: the wrapped one when there is one, else this.
     */
    public UserInfo get() {
        // E.g. a reply {userInfo: {...}} yields the inner object and a flat reply yields itself;
        // only one level is unwrapped.
        return userInfo != null ? userInfo : this;
    }

    /**
     * Why a sign-in failed, as a code of its own.
     */
    public static class LoginDetails extends BaseModel {
        public int error;
    }
}
