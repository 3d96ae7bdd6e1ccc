package com.selletra.powerpanelenterprise;

import a.p.a.a_2;

import android.content.Intent;

import b.c.b.u.g0;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Turns a push message with a notification part into a local "notification" broadcast for the
 * activity that is showing.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(g0 remoteMessage) {
        // Messages without a notification part are dropped, even if they carry data.
        if (remoteMessage.r() != null) {
            // Missing title, body or data keys become empty strings, so receivers never get null
            // extras.
            String title = remoteMessage.r().a != null ? remoteMessage.r().a : "";
            String body = remoteMessage.r().b != null ? remoteMessage.r().b : "";
            String eqpSid = remoteMessage.c().containsKey("eqp_sid") ? remoteMessage.c().get("eqp_sid") : "";
            String mapSid = remoteMessage.c().containsKey("map_sid") ? remoteMessage.c().get("map_sid") : "";

            Intent intent = new Intent("notification");
            intent.putExtra("title", title);
            intent.putExtra("message",body);
            intent.putExtra("deviceId",eqpSid);
            intent.putExtra("mapId",mapSid);
            // Only receivers registered with the local broadcast manager get this, such as the
            // activities between onStart and onPause.
            a_2.a(getBaseContext()).c(intent);
        }
    }
}
