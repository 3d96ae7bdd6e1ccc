/*
 * Posts the account and the shown device's ID, with the Severity field sent as an empty string, to
 * the server when a dialog button is pressed. The request runs on a new background thread because
 * ApiClient.sendRequest returns the server's reply directly and so blocks until the call finishes.
 * Nothing is sent when either the activity's deviceId or AppState.account is null.
 */
package app.monitor;

import android.content.DialogInterface;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

import org.json.JSONObject;

public class ClearSeverityListener implements DialogInterface.OnClickListener {
    public final DeviceDetailActivity activity;
    public ClearSeverityListener(DeviceDetailActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (activity.deviceId != null && AppState.account != null) {
                    // JSONObject.quote escapes the values so the hand-built body stays valid JSON,
                    // giving {"Account":…,"EQPSID":…,"Severity":""}.
                    String accountPart = "\"Account\":" + JSONObject.quote(AppState.account);
                    String devicePart = "\"EQPSID\":" + JSONObject.quote(activity.deviceId);
                    String severityPart = "\"Severity\":\"\"";
                    String requestBody = "{" + accountPart + "," + devicePart + "," + severityPart + "}";
                    String result = new ApiClient(activity).sendRequest(
                            13,
                            AppState.serverIp,
                            AppState.serverPort,
                            requestBody
                    );
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.isNull("Flag")) {
                            jsonObject.getBoolean("Flag");
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            }
        });
        thread.start();
    }
}
