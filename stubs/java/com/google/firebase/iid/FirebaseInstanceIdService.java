// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (not served by any registry).
// A plain service; onTokenRefresh is never called since no token is ever issued.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
