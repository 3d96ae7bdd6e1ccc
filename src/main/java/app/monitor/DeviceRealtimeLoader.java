/*
 * Fetches a device's real-time readings with action code 9 and rebuilds the activity's
 * realTimeItems from the reply. realTimeLoaded is set true on a reply whose Flag is true, and
 * false on a missing device, a false Flag or a parse error.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRealtimeLoader implements Runnable {
    public final DeviceDetailActivity activity;

    public DeviceRealtimeLoader(DeviceDetailActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Boolean failed = Boolean.FALSE;
        if (this.activity.deviceId == null || this.activity.device == null) {
            this.activity.realTimeLoaded = failed;
            return;
        }

        String devicePart = AppUtils.appendTwo(AppUtils.newBuilder("\"DeviceId\":\""), this.activity.deviceId, "\"");
        String body = AppUtils.concatThree("{", devicePart, "}");
        ApiClient client = new ApiClient(this.activity);
        String response = client.sendRequest(9, AppState.serverIp, AppState.serverPort, body);

        try {
            JSONObject root = new JSONObject(response);
            if (!root.isNull("Flag") && root.getBoolean("Flag")) {
                // The list is cleared only after a successful reply, so a failed load keeps the
                // previous readings.
                this.activity.realTimeItems.clear();
                if (!root.isNull("Content")) {
                    // Content arrives as a string holding a JSON array, so it is parsed a second
                    // time.
                    JSONArray content = new JSONArray(root.getString("Content"));

                    for(int index = 0; index < content.length(); ++index) {
                        JSONObject item = content.getJSONObject(index);
                        // Entries missing any of the four fields are skipped. An error partway
                        // through leaves the list partly filled and the load marked failed.
                        if (!item.isNull("DataName") && !item.isNull("DataUnit") && !item.isNull("DataValue") && !item.isNull("StatusId")) {
                            RealTimeDataItem info = new RealTimeDataItem();
                            info.name = item.getString("DataName");
                            info.unit = item.getString("DataUnit");
                            info.value = item.getString("DataValue");
                            info.statusId = item.getString("StatusId");
                            this.activity.realTimeItems.add(info);
                        }
                    }
                }

                this.activity.realTimeLoaded = true;
            } else {
                this.activity.realTimeLoaded = failed;
            }
        } catch (Exception e) {
            e.getStackTrace();
            this.activity.realTimeLoaded = failed;
        }
    }
}
