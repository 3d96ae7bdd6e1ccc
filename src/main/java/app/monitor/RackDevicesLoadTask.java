/*
 * Loads the devices mounted in the rack shown by a RackDetailActivity and sorts them into the
 * front and rear lists of its rackData. run sends the rack id, then joins each returned record
 * with AppState.deviceInfoById to get name, status and the event traps on the activity's map,
 * counting warnings and alerts as it goes. activity.devicesLoaded ends true only when the server
 * answers Flag true and the reply parses; otherwise it is false.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.RackDetailActivity;

import java.util.Map;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RackDevicesLoadTask implements Runnable {
    public final RackDetailActivity activity;

    @Override
    public void run() {
        if (activity.deviceId != null) {
            String deviceId = AppUtils.appendTwo(AppUtils.newBuilder("\"RackId\":\""), activity.deviceId, "\"");

            String content = AppUtils.concatThree("{", deviceId, "}");

            ApiClient client = new ApiClient(activity);
            String deviceResult = client.sendRequest(14, AppState.serverIp, AppState.serverPort, content);

            try {
                JSONObject o = new JSONObject(deviceResult);

                if (!o.isNull("Flag") && o.getBoolean("Flag")) {
                    // Names and status come from the global map filled by DeviceLoadTask; a
                    // DeviceId missing from it gets an empty name and status.
                    Map<String, DeviceInfo> devices = AppState.deviceInfoById;
                    // With Flag true but no Content, no devices are added, yet devicesLoaded still
                    // becomes true.
                    if (!o.isNull("Content")) {
                        JSONArray rackArray = new JSONArray(o.getString("Content"));

                        for (int i = 0; i < rackArray.length(); i++) {
                            JSONObject obj = rackArray.getJSONObject(i);

                            // Records missing any of these four fields are skipped.
                            if ((!obj.isNull("DeviceId")) && (!obj.isNull("RackUAmount")) && (!obj.isNull("RackUPosition")) && (!obj.isNull("RackPosition"))) {
                                RackDevice device = new RackDevice();

                                device.deviceId = obj.getString("DeviceId");
                                device.name = devices.containsKey(obj.getString("DeviceId")) ? devices.get(obj.getString("DeviceId")).name : "";
                                device.status = devices.containsKey(obj.getString("DeviceId")) ? devices.get(obj.getString("DeviceId")).status : "";
                                // Both flags start at 0 and become 1 if any trap on this map
                                // matches. The rack totals instead rise once per matching trap, so
                                // a device with two Warning traps adds 2 to warningCount but still
                                // has warning 1.
                                device.critical = 0;
                                device.warning = 0;

                                device.uAmount = obj.getString("RackUAmount");
                                device.uPosition = obj.getString("RackUPosition");
                                device.side = obj.getString("RackPosition");

                                DeviceInfo deviceInfo = devices.get(obj.getString("DeviceId"));

                                // Traps come only from the entry for activity.mapId; a device
                                // unknown to deviceInfoById, or with no traps for that map, stays
                                // at 0 and adds nothing.
                                if (deviceInfo != null && deviceInfo.mapEventTraps.containsKey(activity.mapId)) {
                                    for (String trap : deviceInfo.mapEventTraps.get(activity.mapId)) {
                                        if (trap.equals("Warning")) {
                                            // Nothing in this method resets these totals, so they
                                            // add to whatever rackData already holds.
                                            activity.rackData.warningCount = activity.rackData.warningCount + 1;
                                            device.warning = 1;
                                        } else if (trap.equals("Severe")) {
                                            activity.rackData.alertCount++;
                                            device.critical = 1;
                                        }
                                    }
                                }

                                // Any side other than "Front" goes into the rear list.
                                if (device.side.equals("Front")) {
                                    activity.rackData.frontDevices.add(device);
                                } else {
                                    activity.rackData.rearDevices.add(device);
                                }
                            }
                        }
                    }
                    activity.devicesLoaded = true;
                } else {
                    activity.devicesLoaded = false;
                }
            } catch (Exception e) {
                // Devices added before the failure stay in the front and rear lists.
                e.getStackTrace();
                activity.devicesLoaded = false;
            }
        } else {
            activity.devicesLoaded = false;
        }
    }

    public RackDevicesLoadTask(RackDetailActivity a) {
        activity = a;
    }
}
