/*
 * Fetches an account's devices and builds two lookups that replace those in AppState: one
 * aggregated DeviceInfo per device id, and per-map lists with one DeviceInfo for every response
 * row. run() sends a JSON body holding the account to ApiClient.sendRequest with code 6 and parses
 * the reply. It then stores the outcome in activity.userResult. Both AppState maps are assigned
 * only after every row has parsed, so a failure partway leaves the earlier maps in place. The
 * constructor only stores its four arguments.
 */
package app.monitor;

import app.util.AppUtils;

import com.selletra.powerpanelenterprise.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchDevicesTask implements Runnable {
    public final LoginActivity activity;
    public final String account;
    public final String ip;
    public final String port;

    public void run() {
        // The body is {"Account":<account>}, where JSONObject.quote adds the quotes and escapes,
        // so the account ab"c becomes {"Account":"ab\"c"}.
        String content = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
        ApiClient client = new ApiClient(activity);
        String response = client.sendRequest(6, ip, port, content);

        // Stays null when Flag or Content is missing, which the end of run() turns into false.
        Boolean success = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.isNull("Flag") && !jsonResponse.isNull("Content")) {
                success = jsonResponse.getBoolean("Flag");
                if (Boolean.TRUE.equals(success)) {
                    HashMap<String, DeviceInfo> devicesInfo = new HashMap<>();
                    HashMap<String, List<DeviceInfo>> devicesInfoMap = new HashMap<>();

                    // Content is read as text and parsed again as an array; each row carries one
                    // device on one map, named by MapSID.
                    JSONArray deviceArray = new JSONArray(jsonResponse.getString("Content"));
                    for (int i = 0; i < deviceArray.length(); i++) {
                        JSONObject deviceJson = deviceArray.getJSONObject(i);

                        // A row lacking any of these eight fields, or holding JSON null in one, is
                        // skipped without failing the fetch.
                        if (deviceJson.isNull("MapSID") || deviceJson.isNull("DeviceId") || deviceJson.isNull("DeviceName") || deviceJson.isNull("DeviceType") || deviceJson.isNull("IconType") || deviceJson.isNull("IconAngle") || deviceJson.isNull("StatusId") || deviceJson.isNull("DeviceEventTrap")) {
                            continue;
                        }

                        // The first row seen for a device id fixes its name, type, icon and
                        // status, and later rows only add map trap lists. Example: rows (D1, M1,
                        // [a]), (D1, M2, [b]) and (D1, M1, [c]) give D1 the mapEventTraps {M1:[a],
                        // M2:[b]}.
                        if (!devicesInfo.containsKey(deviceJson.getString("DeviceId"))) {
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.deviceId = deviceJson.getString("DeviceId");
                            deviceInfo.name = deviceJson.getString("DeviceName");
                            deviceInfo.type = deviceJson.getString("DeviceType");
                            deviceInfo.iconType = deviceJson.getString("IconType");
                            // getInt also accepts a numeric string; anything non-numeric throws,
                            // and the whole fetch then ends as false.
                            deviceInfo.iconAngle = deviceJson.getInt("IconAngle");
                            deviceInfo.status = deviceJson.getString("StatusId");

                            List<String> eventTraps = new ArrayList<>();
                            JSONArray eventTrapArray = new JSONArray(deviceJson.getString("DeviceEventTrap"));
                            for (int j = 0; j < eventTrapArray.length(); j++) {
                                eventTraps.add(eventTrapArray.getString(j));
                            }
                            deviceInfo.mapEventTraps.put(deviceJson.getString("MapSID"), eventTraps);

                            devicesInfo.put(deviceJson.getString("DeviceId"), deviceInfo);
                        } else if (!devicesInfo.get(deviceJson.getString("DeviceId")).mapEventTraps.containsKey(deviceJson.getString("MapSID"))) {
                            List<String> eventTraps = new ArrayList<>();
                            JSONArray eventTrapArray = new JSONArray(deviceJson.getString("DeviceEventTrap"));
                            for (int j = 0; j < eventTrapArray.length(); j++) {
                                eventTraps.add(eventTrapArray.getString(j));
                            }
                            devicesInfo.get(deviceJson.getString("DeviceId")).mapEventTraps.put(deviceJson.getString("MapSID"), eventTraps);
                        }

                        // Every row also gets its own entry in the list of its map.
                        DeviceInfo mapDevice = new DeviceInfo();
                        mapDevice.deviceId = deviceJson.getString("DeviceId");
                        mapDevice.name = deviceJson.getString("DeviceName");
                        mapDevice.type = deviceJson.getString("DeviceType");
                        mapDevice.iconType = deviceJson.getString("IconType");
                        mapDevice.iconAngle = deviceJson.getInt("IconAngle");
                        mapDevice.status = deviceJson.getString("StatusId");

                        List<String> mapEventTraps = new ArrayList<>();
                        JSONArray mapEventTrapArray = new JSONArray(deviceJson.getString("DeviceEventTrap"));
                        for (int j = 0; j < mapEventTrapArray.length(); j++) {
                            mapEventTraps.add(mapEventTrapArray.getString(j));
                        }
                        // eventTraps and the single mapEventTraps entry are the same list object,
                        // so a change through one shows in the other. The aggregated DeviceInfo
                        // above never sets eventTraps, so its list stays empty.
                        mapDevice.eventTraps = mapEventTraps;
                        mapDevice.mapEventTraps.put(deviceJson.getString("MapSID"), mapEventTraps);
                        // Rows keep response order and duplicates are not removed, so in the
                        // example M1 gets two entries, [a] and [c].
                        if (devicesInfoMap.containsKey(deviceJson.getString("MapSID"))) {
                            devicesInfoMap.get(deviceJson.getString("MapSID")).add(mapDevice);
                        } else {
                            List<DeviceInfo> devices = new ArrayList<>();
                            devices.add(mapDevice);
                            devicesInfoMap.put(deviceJson.getString("MapSID"), devices);
                        }
                    }
                    // Both maps are replaced whole, not merged, so devices absent from this reply
                    // no longer appear.
                    AppState.deviceInfoById = devicesInfo;
                    AppState.devicesByMap = devicesInfoMap;
                }
            }
        } catch (Exception ignored) {
            // A response that cannot be parsed is a failure.
            success = false;
        }
        // The result is true only when Flag is true and every row parsed. A false Flag, a missing
        // field or any exception all end as false.
        activity.userResult = success;
        if (success == null) {
            activity.userResult = false;
        }
    }

    public FetchDevicesTask(LoginActivity activity, String account, String ip, String port) {
        this.activity = activity;
        this.account = account;
        this.ip = ip;
        this.port = port;
    }
}
