/*
 * Loads the devices for an account from the server and publishes two lookups in AppState: one
 * entry per DeviceId with its event traps per map, and the devices grouped by MapSID. run sends
 * the account, parses the reply's Content array record by record and builds both maps locally. It
 * assigns them to AppState only after the whole array parses, so a failure midway leaves the
 * previous maps in place. activity.userResult ends true only for Flag true with Content present
 * and a clean parse; otherwise it is false, never null.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceLoadTask implements Runnable {
    public final MainActivity activity;
    public final String account;
    public final String ip;
    public final String port;

    @Override
    public void run() {
        HashMap<String, DeviceInfo> deviceById = null;
        HashMap<String, List<DeviceInfo>> deviceByMap = null;
        ArrayList<String> eventTraps = null;

        Boolean userResult = null;

        // Builds the body {"Account":...}; JSONObject.quote adds the quotes and escapes the
        // account, so a name such as a"b is sent as "a\"b".
        String content = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
        ApiClient client = new ApiClient(activity);
        String result = client.sendRequest(6, ip, port, content);

        try {
            JSONObject o = new JSONObject(result);

            // If either field is missing, userResult stays null and is turned into false at the
            // end, and AppState is not touched.
            if (!o.isNull("Flag") && !o.isNull("Content")) {
                userResult = o.getBoolean("Flag");

                if (userResult) {
                    deviceById = new HashMap<>();
                    deviceByMap = new HashMap<>();

                    // Content arrives as a string holding a JSON array, so it is parsed a second
                    // time; DeviceEventTrap below is handled the same way.
                    JSONArray deviceArray = new JSONArray(o.getString("Content"));

                    for (int i = 0; i < deviceArray.length(); i++) {
                        JSONObject obj = deviceArray.getJSONObject(i);

                        // A record lacking any of these eight fields is skipped without error and
                        // appears in neither map.
                        if ((!obj.isNull("MapSID")) && (!obj.isNull("DeviceId")) && (!obj.isNull("DeviceName")) && (!obj.isNull("DeviceType")) && (!obj.isNull("IconType")) && (!obj.isNull("IconAngle")) && (!obj.isNull("StatusId")) && (!obj.isNull("DeviceEventTrap"))) {
                            // deviceById keeps one entry per DeviceId: a later record for the same
                            // device only adds its MapSID's traps, and only when that MapSID has
                            // none yet, so the first record for a device and map pair wins.
                            if (deviceById.containsKey(obj.getString("DeviceId"))) {
                                if (!deviceById.get(obj.getString("DeviceId")).mapEventTraps.containsKey(obj.getString("MapSID"))) {
                                    eventTraps = new ArrayList<>();
                                    JSONArray eventTrapArray = new JSONArray(obj.getString("DeviceEventTrap"));

                                    for (int m = 0; m < eventTrapArray.length(); m++) {
                                        eventTraps.add(eventTrapArray.getString(m));
                                    }
                                    deviceById.get(obj.getString("DeviceId")).mapEventTraps.put(obj.getString("MapSID"), eventTraps);
                                }
                            } else {
                                DeviceInfo device = new DeviceInfo();

                                device.deviceId = obj.getString("DeviceId");
                                device.name = obj.getString("DeviceName");
                                device.type = obj.getString("DeviceType");
                                device.iconType = obj.getString("IconType");
                                device.iconAngle = obj.getInt("IconAngle");
                                device.status = obj.getString("StatusId");

                                eventTraps = new ArrayList<>();
                                JSONArray eventTrapArray = new JSONArray(obj.getString("DeviceEventTrap"));

                                for (int m = 0; m < eventTrapArray.length(); m++) {
                                    eventTraps.add(eventTrapArray.getString(m));
                                }

                                device.mapEventTraps.put(obj.getString("MapSID"), eventTraps);
                                deviceById.put(obj.getString("DeviceId"), device);
                            }

                            // Apart from deviceById, every accepted record gets its own DeviceInfo
                            // for the per-map grouping, with both eventTraps and mapEventTraps set
                            // to that record's traps; a device on two maps appears in each map's
                            // list.
                            DeviceInfo device = new DeviceInfo();

                            device.deviceId = obj.getString("DeviceId");
                            device.name = obj.getString("DeviceName");
                            device.type = obj.getString("DeviceType");
                            device.iconType = obj.getString("IconType");
                            device.iconAngle = obj.getInt("IconAngle");
                            device.status = obj.getString("StatusId");

                            eventTraps = new ArrayList<>();
                            JSONArray eventTrapArray = new JSONArray(obj.getString("DeviceEventTrap"));

                            for (int j = 0; j < eventTrapArray.length(); j++) {
                                eventTraps.add(eventTrapArray.getString(j));
                            }
                            device.eventTraps = eventTraps;
                            device.mapEventTraps.put(obj.getString("MapSID"), eventTraps);

                            // Creates the map's list when the first device for that MapSID is
                            // seen.
                            if (deviceByMap.containsKey(obj.getString("MapSID"))) {
                                deviceByMap.get(obj.getString("MapSID")).add(device);
                            } else {
                                ArrayList<DeviceInfo> devices = new ArrayList<>();
                                devices.add(device);
                                deviceByMap.put(obj.getString("MapSID"), devices);
                            }
                        }
                    }
                    AppState.deviceInfoById = deviceById;
                    AppState.devicesByMap = deviceByMap;
                }
            }
        } catch (Exception ignored) {
            userResult = false;
        }
        activity.userResult = userResult;

        if (activity.userResult == null) {
            activity.userResult = false;
        }
    }

    public DeviceLoadTask(MainActivity activity, String account, String ip, String port) {
        this.activity = activity;
        this.account = account;
        this.ip = ip;
        this.port = port;
    }
}
