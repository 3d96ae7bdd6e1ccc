/*
 * Builds a three-field JSON body from the activity's map id, device id and rack type, sends it,
 * and copies TotalU, TotalPower and PowerUnit from the reply into rackData.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.RackDetailActivity;

import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Fetches rack totals (U count, power and unit) and sets summaryLoaded to say whether the call
 * succeeded.
 */
public class RackSummaryTask implements Runnable {
    public final RackDetailActivity activity;

    @Override
    public void run() {
        // All four values must be set; if any is null, no request is made.
        if (activity.deviceId != null && activity.rack != null && activity.mapId != null && activity.rack.type != null) {
            String MapSID = AppUtils.appendTwo(AppUtils.newBuilder("\"MapSID\":\""), activity.mapId, "\"");
            String deviceId = AppUtils.appendTwo(AppUtils.newBuilder("\"DeviceId\":\""), activity.deviceId, "\"");
            String deviceType = AppUtils.appendTwo(AppUtils.newBuilder("\"DeviceType\":\""), activity.rack.type, "\"");

            // For example, the body {"MapSID":"m1","DeviceId":"d7","DeviceType":"t"}.
            String content = AppUtils.appendTwo(new StringBuilder().append("{").append(MapSID).append(",").append(deviceId).append(","), deviceType, "}");

            ApiClient client = new ApiClient(activity);
            String deviceResult = client.sendRequest(8, AppState.serverIp, AppState.serverPort, content);

            try {
                JSONObject o = new JSONObject(deviceResult);

                // Here Content is read as a JSON object, not as a string parsed again.
                if (!o.isNull("Flag") && o.getBoolean("Flag")) {
                    if (!o.isNull("Content")) {
                        JSONObject obj = o.getJSONObject("Content");

                        // The three totals are copied only when all four fields are present;
                        // DeviceType is required but not read.
                        if ((!obj.isNull("DeviceType")) && (!obj.isNull("TotalU")) && (!obj.isNull("TotalPower")) && (!obj.isNull("PowerUnit"))) {
                            activity.rackData.totalU = obj.getString("TotalU");
                            activity.rackData.powerValue = obj.getString("TotalPower");
                            activity.rackData.powerUnit = obj.getString("PowerUnit");
                        }
                    }
                    // Flag true counts as loaded even when Content or its fields are missing, and
                    // rackData then keeps its earlier totals.
                    activity.summaryLoaded = true;
                } else {
                    activity.summaryLoaded = false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                activity.summaryLoaded = false;
            }
        } else {
            activity.summaryLoaded = false;
        }
    }

    public RackSummaryTask(RackDetailActivity a) {
        activity = a;
    }
}
