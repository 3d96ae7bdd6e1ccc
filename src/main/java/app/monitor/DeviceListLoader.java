/*
 * Downloads the account's device list from the server, builds two lookup tables from it and
 * publishes them to AppState, then reports the outcome through RefreshTimer.flagThree. One table
 * holds one entry per device ID carrying that device's trap list for each map; the other lists a
 * separate entry for every record under its map ID. Both are built in local maps and assigned to
 * AppState only after every record has parsed, so any failure leaves the previous tables in place
 * and sets the flag to false.
 */
package app.monitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceListLoader implements Runnable {
    public final String account;
    public final Context context;
    public final String ip;
    public final String port;
    public DeviceListLoader(String account, Context context, String ip, String port) {
        this.account = account;
        this.context = context;
        this.ip = ip;
        this.port = port;
    }
    @Override
    public void run() {
        String requestBody = "{\"Account\":" + JSONObject.quote(account) + "}";
        String result = new ApiClient(context).sendRequest(
                6,
                ip, port, requestBody
        );
        // success stays null when the reply is not JSON or lacks Flag or Content; unboxing that
        // null in the if below throws, and the second catch turns it into false, so flagThree ends
        // true only when Flag was true and every record parsed.
        Boolean success = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            if (
                    !jsonObject.isNull("Flag") &&
                    !jsonObject.isNull("Content")
            ) {
                success = jsonObject.getBoolean("Flag");
            } else {
                success = null;
            }
        } catch (Exception ex) {
            success = null;
        }
        try {
            if (success) {
                HashMap<String, DeviceInfo> HDNDict = new HashMap<>();
                HashMap<String, List<DeviceInfo>> HRNDict = new HashMap<>();
                JSONArray jsonArray = new JSONArray(jsonObject.getString("Content"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectN = jsonArray.getJSONObject(i);
                    // A record missing any of these eight fields is skipped instead of failing the
                    // whole load.
                    if (jsonObjectN.isNull("MapSID") ||
                        jsonObjectN.isNull("DeviceId") ||
                        jsonObjectN.isNull("DeviceName") ||
                        jsonObjectN.isNull("DeviceType") ||
                        jsonObjectN.isNull("IconType") ||
                        jsonObjectN.isNull("IconAngle") ||
                        jsonObjectN.isNull("StatusId") ||
                        jsonObjectN.isNull("DeviceEventTrap")
                    ) {
                        continue;
                    }
                    // For a device ID seen before, traps are added only for a map not yet
                    // recorded, so the first record for a given device and map wins.
                    if (HDNDict.containsKey(jsonObjectN.getString("DeviceId"))) {
                        if (!HDNDict.get(jsonObjectN.getString("DeviceId")).mapEventTraps.containsKey(jsonObjectN.getString("MapSID"))) {
                            List<String> traps = new ArrayList<>();
                            // DeviceEventTrap is read as a string and parsed again as a JSON array
                            // of trap names.
                            JSONArray jsonArrayT = new JSONArray(jsonObjectN.getString("DeviceEventTrap"));
                            for (int k = 0; k < jsonArrayT.length(); k++) {
                                traps.add(jsonArrayT.getString(k));
                            }
                            HDNDict.get(jsonObjectN.getString("DeviceId")).mapEventTraps.put(jsonObjectN.getString("MapSID"), traps);
                        }
                    } else {
                        // Name, type, icon and status are taken from the first record seen for a
                        // device ID; later records for it only add per-map traps.
                        DeviceInfo N = new DeviceInfo();
                        N.deviceId = jsonObjectN.getString("DeviceId");
                        N.name = jsonObjectN.getString("DeviceName");
                        N.type = jsonObjectN.getString("DeviceType");
                        N.iconType = jsonObjectN.getString("IconType");
                        N.iconAngle = jsonObjectN.getInt("IconAngle");
                        N.status = jsonObjectN.getString("StatusId");
                        List<String> traps = new ArrayList<>();
                        JSONArray jsonArrayT = new JSONArray(jsonObjectN.getString("DeviceEventTrap"));
                        for (int k = 0; k < jsonArrayT.length(); k++) {
                            traps.add(jsonArrayT.getString(k));
                        }
                        N.mapEventTraps.put(jsonObjectN.getString("MapSID"), traps);
                        HDNDict.put(jsonObjectN.getString("DeviceId"), N);
                    }
                    // Every map gets its own device entry in the per-map grouping
                    DeviceInfo mapDevice = new DeviceInfo();
                    // Unlike the ID table, this grouping adds an entry for every record, so a
                    // device repeated in one map appears there more than once; e.g. records
                    // (D1,M1), (D1,M2), (D1,M1) give M1 two D1 entries and M2 one, while
                    // deviceInfoById holds one D1 with traps for M1 and M2.
                    mapDevice.deviceId = jsonObjectN.getString("DeviceId");
                    mapDevice.name = jsonObjectN.getString("DeviceName");
                    mapDevice.type = jsonObjectN.getString("DeviceType");
                    mapDevice.iconType = jsonObjectN.getString("IconType");
                    mapDevice.iconAngle = jsonObjectN.getInt("IconAngle");
                    mapDevice.status = jsonObjectN.getString("StatusId");
                    List<String> mapTraps = new ArrayList<>();
                    JSONArray jsonArrayM = new JSONArray(jsonObjectN.getString("DeviceEventTrap"));
                    for (int k = 0; k < jsonArrayM.length(); k++) {
                        mapTraps.add(jsonArrayM.getString(k));
                    }
                    // eventTraps and the single mapEventTraps entry share the same list object.
                    mapDevice.eventTraps = mapTraps;
                    mapDevice.mapEventTraps.put(jsonObjectN.getString("MapSID"), mapTraps);
                    if (HRNDict.containsKey(jsonObjectN.getString("MapSID"))) {
                        HRNDict.get(jsonObjectN.getString("MapSID")).add(mapDevice);
                    } else {
                        List<DeviceInfo> ds = new ArrayList<>();
                        ds.add(mapDevice);
                        HRNDict.put(jsonObjectN.getString("MapSID"), ds);
                    }
                }
                AppState.deviceInfoById = HDNDict;
                AppState.devicesByMap = HRNDict;
            }
        } catch (Exception ex) {
            success = false;
        }
        RefreshTimer.flagThree = success;
        if (RefreshTimer.flagThree == null) {
            RefreshTimer.flagThree = false;
        }
    }
}
