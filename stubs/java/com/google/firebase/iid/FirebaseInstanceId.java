// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served by any registry).
// No push service is reached: the token is an id made up once per process, which the app hands to
// its own server as the device's push registration.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
