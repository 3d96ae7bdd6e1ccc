/*
 * Requests status display metadata from the server at the stored ip and port, using ApiClient
 * action code 3 and an empty body. When the reply carries Content and a true Flag, it builds a map
 * from status name to StatusInfo (label, color, level) and publishes it as
 * AppState.statusInfoById. The outcome goes to the login screen's serverCheckResult, which ends up
 * true only in that case and false otherwise.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads status names, colors, and levels.
 */
public class StatusStyleLoader implements Runnable {
    public final LoginActivity activity;
    public final String port;
    public final String ip;

    /**
     * Fetches status display metadata and records whether the request succeeded.
     */
    @Override
    public void run() {
        ApiClient apiClient = new ApiClient(activity);
        String reponse = apiClient.sendRequest(3, ip, port, "");
        // Null means undecided; it stays null when Flag or Content is absent and is turned into
        // false at the end.
        Boolean success = null;
        try {
            JSONObject loginResponseObject =  new JSONObject(reponse);

            if (!loginResponseObject.isNull("Flag") && !loginResponseObject.isNull("Content")) {
                success = loginResponseObject.getBoolean("Flag");

                if (success) {
                    Map<String, StatusInfo> deviceInfoById = new HashMap<String, StatusInfo>();
                    JSONArray devices = new JSONArray(loginResponseObject.getString("Content"));

                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject deviceObject = devices.getJSONObject(i);
                        // Entries missing a name, color or level are skipped; a non-numeric SLEVEL
                        // makes getInt throw, which counts as failure.
                        if (!deviceObject.isNull("EQP_STATUS_NAME") && !deviceObject.isNull("EQP_STATUS_LAYOUT_COLOR") && !deviceObject.isNull("SLEVEL")) {
                            StatusInfo deviceInfo = new StatusInfo();
                            deviceInfo.label = deviceObject.getString("EQP_STATUS_NAME");
                            deviceInfo.color = deviceObject.getString("EQP_STATUS_LAYOUT_COLOR");
                            deviceInfo.sortOrder = deviceObject.getInt("SLEVEL");

                            // The first entry for a status name wins; later duplicates are
                            // ignored.
                            if (!deviceInfoById.containsKey(deviceObject.getString("EQP_STATUS_NAME"))) {
                                deviceInfoById.put(deviceObject.getString("EQP_STATUS_NAME"), deviceInfo);
                            }
                        }
                    }

                    // The shared map is replaced only after the whole array is read, so a failure
                    // partway keeps the previous map.
                    AppState.statusInfoById = deviceInfoById;
                }
            }

        } catch (Exception exception) {
            success = false;
        }

        // Assigned first and then corrected, so serverCheckResult is never left null.
        activity.serverCheckResult = success;
        if (success == null) {
            activity.serverCheckResult = false;
        }
    }

    /**
     * Creates a loader for the server at the given address and port.
     */
    public StatusStyleLoader(LoginActivity a, String ip, String port) {
        activity = a;
        this.ip = ip;
        this.port = port;
    }
}
