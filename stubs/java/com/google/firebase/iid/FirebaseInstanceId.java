// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served by any registry).
// Push is unavailable here: there is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
