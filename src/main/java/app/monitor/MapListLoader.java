/*
 * Downloads the account's map list from the server, turns it into a table of MapInfo keyed by map
 * ID, and publishes it as AppState.groups, reporting the outcome through RefreshTimer.flagTwo. The
 * table replaces AppState.groups only after every entry has parsed, so any failure keeps the
 * previous table and sets flagTwo to false.
 */
package app.monitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapListLoader implements Runnable {
    public final String account;
    public final Context context;
    public final String ip;
    public final String port;
    public MapListLoader(String account, Context context, String ip, String port) {
        this.account = account;
        this.context = context;
        this.ip = ip;
        this.port = port;
    }
    @Override
    public void run() {
        String requestBody = "{\"Account\":" + JSONObject.quote(account) + "}";
        String result = new ApiClient(context).sendRequest(
                5,
                ip, port, requestBody
        );
        // success stays null when the reply is not JSON or lacks Flag or Content; the if below
        // then throws on unboxing, and the catch turns the result into false.
        Boolean success = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            if (!jsonObject.isNull("Flag")) {
                if (!jsonObject.isNull("Content")) {
                    success = jsonObject.getBoolean("Flag");
                } else {
                    success = null;
                }
            } else {
                success = null;
            }
        } catch (Exception ex) {
            success = null;
        }
        try {
            if (success) {
                HashMap<String, MapInfo> NDict = new HashMap<>();
                JSONArray jsonArray = new JSONArray(jsonObject.getString("Content"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectN = jsonArray.getJSONObject(i);
                    // Maps missing MapId, MapName or DeviceList are skipped, and device entries
                    // without a DeviceId are left out of deviceIds.
                    if (
                            !jsonObjectN.isNull("MapId") &&
                            !jsonObjectN.isNull("MapName") &&
                            !jsonObjectN.isNull("DeviceList")
                    ) {
                        MapInfo N = new MapInfo();
                        N.mapId = jsonObjectN.getString("MapId");
                        N.mapName = jsonObjectN.getString("MapName");
                        List<String> deviceIds = new ArrayList<>();
                        JSONArray jsonArrayD = new JSONArray(jsonObjectN.getString("DeviceList"));
                        for (int l = 0; l < jsonArrayD.length(); l++) {
                            JSONObject jsonObjectD = jsonArrayD.getJSONObject(l);
                            if (!jsonObjectD.isNull("DeviceId")) {
                                deviceIds.add(jsonObjectD.getString("DeviceId"));
                            }
                        }
                        N.deviceIds = deviceIds;
                        // With duplicate map IDs the first entry is kept and later ones are
                        // dropped rather than merged; e.g. two M1 entries with devices [D1] and
                        // [D2] leave M1 with only D1.
                        if (!NDict.containsKey(jsonObjectN.getString("MapId"))) {
                            NDict.put(jsonObjectN.getString("MapId"), N);
                        }
                    }
                }
                AppState.groups = NDict;
            }
        } catch (Exception ex) {
            success = false;
        }
        RefreshTimer.flagTwo = success;
        if (RefreshTimer.flagTwo == null) {
            RefreshTimer.flagTwo = false;
        }
    }
}
