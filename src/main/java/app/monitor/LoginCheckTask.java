/*
 * Runs as a timer task that logs in again with the stored account, password and server, then
 * reports the outcome through a local "httpResult" broadcast. A successful login cancels and
 * clears the shared ApiClient.timer and broadcasts alertType 1; missing credentials do the same
 * with alertType 0. A failed or unreadable reply changes nothing and leaves the timer running.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

import org.json.JSONObject;

public final class LoginCheckTask extends TimerTask {
    public final Context context;
    public LoginCheckTask(Context context) {
        this.context = context;
    }
    @Override
    public void run() {
        boolean result = false;
        // All four values must be non-null before a request is sent; if any is missing the check
        // cannot run, so the timer is stopped.
        if (AppState.serverIp != null && AppState.serverPort != null && AppState.account != null && AppState.password != null) {
            String accountPart = "\"Account\":" + JSONObject.quote(AppState.account);
            String passwordPart = "\"Password\":" + JSONObject.quote(AppState.password);
            String loginTypePart = "\"LoginType\":\"Mobile\"";
            String requestBody = "{" + accountPart + "," + passwordPart + "," + loginTypePart + "}";
            String response = new ApiClient(context).sendRequest(
                    0,
                    AppState.serverIp,
                    AppState.serverPort,
                    requestBody);
            try {
                JSONObject reply = new JSONObject(response);
                // A reply that is not JSON or has no Flag counts as a failed login.
                if (!reply.isNull("Flag")) {
                    result = reply.getBoolean("Flag");
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                result = false;
            }
            if (result) {
                if (ApiClient.timer != null) {
                    ApiClient.timer.cancel();
                    ApiClient.timer = null;
                    ApiClient.timerStarted = false;
                }
                Intent intent = new Intent("httpResult");
                intent.putExtra("alertType", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            if (ApiClient.timer != null) {
                ApiClient.timer.cancel();
                ApiClient.timer = null;
                ApiClient.timerStarted = false;
            }
            Intent intent = new Intent("httpResult");
            intent.putExtra("alertType", 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
