/*
 * When Firebase issues a new registration token, this logs it at debug level and asks Firebase
 * Messaging to subscribe to the topic named in the call.
 */
package com.selletra.powerpanelenterprise;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.d("TAG", "Refreshed token: " + token);
        FirebaseMessaging.getInstance().subscribeToTopic("");
    }
}
