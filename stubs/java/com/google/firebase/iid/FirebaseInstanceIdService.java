/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no served firebase-iid version holds
 * any more: a plain Service that the platform starts for com.google.firebase.INSTANCE_ID_EVENT,
 * whose onTokenRefresh it calls when the registration token is issued or replaced.
 */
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
