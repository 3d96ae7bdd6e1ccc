/*
 * Loads a device's basic information for the detail screen with action code 8 and copies the reply
 * into the activity's basicInfo. The outcome goes into basicInfoLoaded: true on a reply whose Flag
 * is true, false on missing ids, a false Flag or any parse error.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

import app.util.AppUtils;

import java.util.Objects;

import org.json.JSONObject;

public class DeviceBasicInfoLoader implements Runnable {
    public final DeviceDetailActivity activity;

    public DeviceBasicInfoLoader(DeviceDetailActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Boolean failed = Boolean.FALSE;
        // Without the map id, device id, device and its type no request is made and the load is
        // marked failed.
        if (this.activity.deviceId == null || this.activity.device == null || this.activity.mapId == null || this.activity.device.type == null) {
            this.activity.basicInfoLoaded = failed;
            return;
        }

        // The body is a JSON object of MapSID, DeviceId and DeviceType string fields, with the
        // values inserted as they stand.
        String mapPart = AppUtils.appendTwo(AppUtils.newBuilder("\"MapSID\":\""), this.activity.mapId, "\"");
        String devicePart = AppUtils.appendTwo(AppUtils.newBuilder("\"DeviceId\":\""), this.activity.deviceId, "\"");
        String typePart = AppUtils.appendTwo(AppUtils.newBuilder("\"DeviceType\":\""), this.activity.device.type, "\"");
        StringBuilder bodyStart = new StringBuilder("{" + mapPart + "," + devicePart + ",");
        String body = AppUtils.appendTwo(bodyStart, typePart, "}");
        ApiClient client = new ApiClient(this.activity);
        // The reply is never null, since sendRequest substitutes a marker. A timeout marker such
        // as {"result":"false"} has no Flag and so lands in the failed branch below.
        String response = client.sendRequest(8, AppState.serverIp, AppState.serverPort, body);

        try {
            JSONObject root = new JSONObject(response);
            if (!root.isNull("Flag") && root.getBoolean("Flag")) {
                if (!root.isNull("Content")) {
                    JSONObject content = root.getJSONObject("Content");
                    if (!content.isNull("DeviceType")) {
                        PortalInfo info = this.activity.basicInfo;
                        content.getString("DeviceType");
                        Objects.requireNonNull(info);
                    }

                    // Each field is copied only when present and non-null; absent ones keep
                    // whatever basicInfo held before.
                    if (!content.isNull("IP")) {
                        this.activity.basicInfo.ip = content.getString("IP");
                    }

                    if (!content.isNull("Category")) {
                        this.activity.basicInfo.category = content.getString("Category");
                    }

                    if (!content.isNull("Location")) {
                        this.activity.basicInfo.location = content.getString("Location");
                    }

                    if (!content.isNull("Owner")) {
                        this.activity.basicInfo.owner = content.getString("Owner");
                    }
                }

                // Counts as loaded even when Content is missing.
                this.activity.basicInfoLoaded = true;
            } else {
                this.activity.basicInfoLoaded = failed;
            }

        } catch (Exception e) {
            e.getStackTrace();
            this.activity.basicInfoLoaded = failed;
        }
    }
}
