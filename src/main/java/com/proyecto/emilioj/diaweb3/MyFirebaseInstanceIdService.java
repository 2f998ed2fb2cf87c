/*
 * Handles Firebase Instance ID token refreshes by fetching the current registration token. The
 * returned value is not stored or passed anywhere.
 */
package com.proyecto.emilioj.diaweb3;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService{

    private static final String TAG = "MyAndroidFCMIIDService";
    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        FirebaseInstanceId.getInstance().getToken();
    }

    private void sendRegistrationToServer(String token) {
    }

}
