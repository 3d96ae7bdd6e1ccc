/*
 * Turns each incoming push message that has a notification part into a local "notification"
 * broadcast carrying title, message, deviceId and mapId extras. The activities'
 * notificationReceiver objects pass these extras to the equipment dialog. Messages without a
 * notification part produce no broadcast.
 */
package com.selletra.powerpanelenterprise;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : "";
            String body = remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "";
            // Data keys are renamed for the activities: eqp_sid becomes deviceId and map_sid
            // becomes mapId. A missing key, or a null title or body, becomes an empty string.
            String eqpSid = remoteMessage.getData().containsKey("eqp_sid") ? remoteMessage.getData().get("eqp_sid") : "";
            String mapSid = remoteMessage.getData().containsKey("map_sid") ? remoteMessage.getData().get("map_sid") : "";

            Intent intent = new Intent("notification");
            intent.putExtra("title", title);
            intent.putExtra("message",body);
            intent.putExtra("deviceId",eqpSid);
            intent.putExtra("mapId",mapSid);
            // Only receivers registered with the local broadcast manager get this, such as the
            // activities while they are shown.
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }
    }
}
