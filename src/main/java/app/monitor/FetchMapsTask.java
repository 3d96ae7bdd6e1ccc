/*
 * Fetches an account's maps with request code 5 and replaces AppState.groups with a lookup from
 * map id to MapInfo. Each MapInfo lists the device ids found in that map's DeviceList. run()
 * stores the outcome in activity.deviceResult: true when Flag is true and the reply parses, and
 * false otherwise. A parse error leaves the previous groups in place, because they are assigned
 * only after the loop.
 */
package app.monitor;

import app.util.AppUtils;

import com.selletra.powerpanelenterprise.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchMapsTask implements Runnable {
    public final LoginActivity activity;
    public final String account;
    public final String ip;
    public final String port;

    public void run() {
        // Builds the same {"Account":...} body as the other fetch tasks, with JSONObject.quote
        // escaping the account.
        String content = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
        ApiClient client = new ApiClient(activity);
        String response = client.sendRequest(5, ip, port, content);

        Boolean success = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.isNull("Flag") && !jsonResponse.isNull("Content")) {
                success = jsonResponse.getBoolean("Flag");
                if (Boolean.TRUE.equals(success)) {
                    HashMap<String, MapInfo> mapGroups = new HashMap<>();
                    JSONArray mapArray = new JSONArray(jsonResponse.getString("Content"));
                    for (int i = 0; i < mapArray.length(); i++) {
                        JSONObject mapJson = mapArray.getJSONObject(i);
                        // A map lacking MapId, MapName or DeviceList is dropped silently.
                        if (!mapJson.isNull("MapId") && !mapJson.isNull("MapName") && !mapJson.isNull("DeviceList")) {
                            MapInfo mapInfo = new MapInfo();
                            mapInfo.mapId = mapJson.getString("MapId");
                            mapInfo.mapName = mapJson.getString("MapName");

                            List<String> deviceIds = new ArrayList<>();
                            // DeviceList is read as text and parsed again; entries without a
                            // DeviceId are skipped, and order and duplicates are kept.
                            JSONArray deviceArray = new JSONArray(mapJson.getString("DeviceList"));
                            for (int j = 0; j < deviceArray.length(); j++) {
                                JSONObject deviceJson = deviceArray.getJSONObject(j);
                                if (!deviceJson.isNull("DeviceId")) {
                                    deviceIds.add(deviceJson.getString("DeviceId"));
                                }
                            }
                            mapInfo.deviceIds = deviceIds;
                            // For a repeated MapId the first entry wins. The later one is still
                            // parsed before being discarded, so an error inside it fails the whole
                            // fetch.
                            if (!mapGroups.containsKey(mapJson.getString("MapId"))) {
                                mapGroups.put(mapJson.getString("MapId"), mapInfo);
                            }
                        }
                    }
                    AppState.groups = mapGroups;
                }
            }
        } catch (Exception ignored) {
            // A response that cannot be parsed is a failure.
            success = false;
        }
        // A null here, from a missing Flag or Content, is stored as false.
        activity.deviceResult = success;
        if (success == null) {
            activity.deviceResult = false;
        }
    }

    public FetchMapsTask(LoginActivity activity, String account, String ip, String port) {
        this.activity = activity;
        this.account = account;
        this.ip = ip;
        this.port = port;
    }
}
