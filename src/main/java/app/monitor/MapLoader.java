/*
 * Background task that loads one map's layout for the map detail screen and rebuilds the screen's
 * mapInfo from it. run sends request 11 with the activity's mapId and parses the JSON reply. It
 * counts the map's devices per status from AppState into a sorted alarm list and builds and sorts
 * one DeviceMarker per placed item. It then applies the current search text. Device-list and
 * background-image updates are posted to the UI thread. On an empty mapId, a rejected or
 * incomplete reply, or any exception, the task only hides the progress bar.
 */
package app.monitor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.MapDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapLoader implements Runnable {
    /**
     * The screen whose mapId, search text and mapInfo are read, and whose mapInfo, imageUrl and
     * alerts are overwritten.
     */
    public final MapDetailActivity activity;

    public MapLoader(MapDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.mapId.isEmpty()) {
            // The id is inserted by concatenation, so mapId M1 gives the body {"MapId":"M1"}.
            String body = "{\"MapId\":\"" + activity.mapId + "\"}";
            ApiClient api = new ApiClient(activity);
            String result = api.sendRequest(11, AppState.serverIp, AppState.serverPort, body);
            try {
                // A reply that is not a JSON object throws here and ends in the catch below.
                JSONObject json = new JSONObject(result);
                // A missing Flag or Content, or a false Flag, ends the load with no change to
                // mapInfo and hides the progress bar.
                if (!json.isNull("Flag") && !json.isNull("Content")) {
                    boolean flag = json.getBoolean("Flag");
                    if (flag) {
                        JSONObject data = json.getJSONObject("Content");
                        // The background image, name, width, height and itemList must all be
                        // present and non-null before anything is changed.
                        if (!data.isNull("BackGroundImage") && !data.isNull("name")
                                && !data.isNull("width") && !data.isNull("height")
                                && !data.isNull("itemList")) {
                            String bkImg = data.getString("BackGroundImage");
                            String mapName = data.getString("name");
                            int mapWidth = data.getInt("width");
                            int mapHeight = data.getInt("height");
                            String itemListJson = data.getString("itemList");
                            // The itemList text is parsed as a JSON array; text that is not an
                            // array throws into the catch.
                            JSONArray itemArr = new JSONArray(itemListJson);
                            String baseUrl = "http://" + AppState.serverIp + ":" + AppState.serverPort + "/";
                            if (!bkImg.isEmpty()) {
                                activity.imageUrl = baseUrl + bkImg;
                            } else {
                                activity.imageUrl = "";
                            }
                            // mapInfo must already exist on the activity; if it is null, this
                            // throws into the catch before any map field is changed.
                            Objects.requireNonNull(activity.mapInfo);
                            activity.mapInfo.name = mapName;
                            // This grey background stays only when no known status is present;
                            // otherwise the colour of the first sorted status replaces it below.
                            activity.mapInfo.backgroundColor = "#F0F0F0";
                            activity.mapInfo.width = mapWidth;
                            activity.mapInfo.height = mapHeight;
                            activity.mapInfo.alarms.clear();
                            activity.mapInfo.devices.clear();
                            activity.mapInfo.filteredDevices.clear();
                            // Keyed by status id. Each entry's value field counts the devices with
                            // that status, and its unit holds the status colour.
                            Map<String, StatusTriggerInfo> deviceAlarms = new HashMap<>();
                            Integer allSevere, allWarning;
                            allSevere = 0;
                            allWarning = 0;
                            // Only devices listed for this map are counted, and racks are skipped.
                            if (AppState.devicesByMap.containsKey(activity.mapId)) {
                                for (DeviceInfo deviceThis : AppState.devicesByMap.get(activity.mapId)) {
                                    if (!deviceThis.type.equals("Rack")) {
                                        // An entry is created only when the status is known in
                                        // statusInfoById. A device with an unknown status is not
                                        // counted, and a later device with the same status again
                                        // finds no entry.
                                        if (!deviceAlarms.containsKey(deviceThis.status)) {
                                            StatusTriggerInfo alarmObj = new StatusTriggerInfo();
                                            String deviceStatus = deviceThis.status;
                                            if (AppState.statusInfoById.containsKey(deviceStatus)) {
                                                alarmObj.name = deviceStatus;
                                                alarmObj.value = 1;
                                                // unit holds the status colour.
                                                alarmObj.unit = AppState.statusInfoById.get(deviceStatus).color;
                                                alarmObj.statusId = AppState.statusInfoById.get(deviceStatus).sortOrder;
                                                deviceAlarms.put(deviceStatus, alarmObj);
                                            }
                                        } else {
                                            // Each later device with a known status adds one, so
                                            // three devices with the same status give a value of
                                            // 3.
                                            String deviceStatus = deviceThis.status;
                                            Integer statusValue = deviceAlarms.get(deviceStatus).value + 1;
                                            deviceAlarms.get(deviceStatus).value = statusValue;
                                        }
                                        // Trap totals span all counted devices: two devices with
                                        // one Warning each give allWarning 2. Strings other than
                                        // "Warning" and "Severe" are ignored.
                                        for (String eventTrap : deviceThis.eventTraps) {
                                            if (eventTrap.equals("Warning")) {
                                                allWarning++;
                                            } else if (eventTrap.equals("Severe")) {
                                                allSevere++;
                                            }
                                        }
                                    }
                                }
                            }
                            List<StatusTriggerInfo> alarmList = new ArrayList<>();
                            Iterator<Map.Entry<String, StatusTriggerInfo>> alarmTypes = deviceAlarms.entrySet().iterator();
                            while (alarmTypes.hasNext()) {
                                Map.Entry<String, StatusTriggerInfo> alarmEntry = alarmTypes.next();
                                alarmList.add(alarmEntry.getValue());
                            }
                            // Ascending by the status sortOrder, so index 0 holds the present
                            // status with the lowest order.
                            Collections.sort(alarmList, new Comparator() {
                                @Override
                                public int compare(Object obj1, Object obj2) {
                                    StatusTriggerInfo alarmA = (StatusTriggerInfo) obj1;
                                    StatusTriggerInfo alarmB = (StatusTriggerInfo) obj2;
                                    return alarmA.statusId.compareTo(alarmB.statusId);
                                }
                            });
                            activity.mapInfo.alarms = alarmList;
                            // The map background takes the colour of the lowest-order status
                            // present; with no known status the grey default stays.
                            if (activity.mapInfo.alarms.size() > 0) {
                                activity.mapInfo.backgroundColor = activity.mapInfo.alarms.get(0).unit;
                            }
                            // The trap totals are appended after sorting, with ids 99998 and
                            // 99999, so they follow every status entry. For these entries, unit
                            // holds a label instead of a colour.
                            if (allSevere > 0) {
                                StatusTriggerInfo alarmObj = new StatusTriggerInfo();
                                alarmObj.statusId = 99998;
                                alarmObj.unit = "TrapSevere";
                                alarmObj.value = allSevere;
                                activity.mapInfo.alarms.add(alarmObj);
                            }
                            if (allWarning > 0) {
                                StatusTriggerInfo alarmObj = new StatusTriggerInfo();
                                alarmObj.statusId = 99999;
                                alarmObj.unit = "TrapWarning";
                                alarmObj.value = allWarning;
                                activity.mapInfo.alarms.add(alarmObj);
                            }
                            // alerts and mapInfo.alarms are the same list object, so a change
                            // through one shows through the other.
                            activity.alerts = activity.mapInfo.alarms;
                            Map<String, DeviceInfo> lDeviceInfo = AppState.deviceInfoById;
                            List<DeviceMarker> markers = new ArrayList<>();
                            // Each item that has devicesid, left and top becomes one marker; items
                            // missing any of these are skipped.
                            for (int i = 0; i < itemArr.length(); i++) {
                                JSONObject itemObj = itemArr.getJSONObject(i);
                                if (!itemObj.isNull("devicesid") && !itemObj.isNull("left") && !itemObj.isNull("top")) {
                                    String deviceId = itemObj.getString("devicesid");
                                    // These defaults stay when the device id is not in
                                    // deviceInfoById: empty text, flags 0 and sortOrder 99999.
                                    DeviceMarker lPos = new DeviceMarker();
                                    lPos.mapId = activity.mapId;
                                    lPos.deviceId = deviceId;
                                    lPos.deviceName = "";
                                    lPos.deviceType = "";
                                    lPos.iconType = "";
                                    lPos.iconAngle = 0;
                                    lPos.status = "";
                                    lPos.statusColor = "";
                                    lPos.severe = 0;
                                    lPos.warning = 0;
                                    lPos.sortOrder = 99999;
                                    if (lDeviceInfo.containsKey(deviceId)) {
                                        lPos.deviceName = lDeviceInfo.get(deviceId).name;
                                        lPos.deviceType = lDeviceInfo.get(deviceId).type;
                                        lPos.iconType = lDeviceInfo.get(deviceId).iconType;
                                        lPos.iconAngle = lDeviceInfo.get(deviceId).iconAngle;
                                        lPos.status = lDeviceInfo.get(deviceId).status;
                                        String status = lPos.status;
                                        // Colour and sortOrder are taken only for a status known
                                        // in statusInfoById; otherwise the defaults remain.
                                        if (AppState.statusInfoById.containsKey(status)) {
                                            lPos.statusColor = AppState.statusInfoById.get(status).color;
                                            lPos.sortOrder = AppState.statusInfoById.get(status).sortOrder;
                                        }
                                        // Only traps recorded for this map set the flags. Each
                                        // flag is 1 or 0, however many traps there are.
                                        if (lDeviceInfo.get(deviceId).mapEventTraps.containsKey(activity.mapId)) {
                                            for (String eventTrap : lDeviceInfo.get(deviceId).mapEventTraps.get(activity.mapId)) {
                                                if (eventTrap.equals("Warning")) {
                                                    lPos.warning = 1;
                                                } else if (eventTrap.equals("Severe")) {
                                                    lPos.severe = 1;
                                                }
                                            }
                                        }
                                    }
                                    // left and top are read as ints into the float x and y;
                                    // scaledX and scaledY are not set here.
                                    lPos.x = itemObj.getInt("left");
                                    lPos.y = itemObj.getInt("top");
                                    markers.add(lPos);
                                }
                            }
                            // Order: lower sortOrder first, then severe before non-severe, then
                            // warning before non-warning, then by name, case-sensitively. For
                            // example, two markers with sortOrder 1 where only B is severe give B,
                            // A.
                            Collections.sort(markers, new Comparator() {
                                @Override
                                public int compare(Object obj1, Object obj2) {
                                    DeviceMarker markerA = (DeviceMarker) obj1;
                                    DeviceMarker markerB = (DeviceMarker) obj2;
                                    if (!Objects.equals(markerA.sortOrder, markerB.sortOrder)) {
                                        return markerA.sortOrder.compareTo(markerB.sortOrder);
                                    } else if (markerA.severe != markerB.severe) {
                                        return markerB.severe.compareTo(markerA.severe);
                                    } else if (markerA.warning != markerB.warning) {
                                        return markerB.warning.compareTo(markerA.warning);
                                    } else {
                                        return markerA.deviceName.compareTo(markerB.deviceName);
                                    }
                                }
                            });
                            activity.mapInfo.devices = markers;
                            activity.mapInfo.filteredDevices.clear();
                            List<DeviceMarker> filterData = new ArrayList<>();
                            // An empty search box keeps every marker. Otherwise a case-insensitive
                            // substring match on the device name is used, so "ups" keeps "UPS-2".
                            if (activity.searchInput.getText().toString().isEmpty()) {
                                for (DeviceMarker currentData : activity.mapInfo.devices) {
                                    filterData.add(currentData);
                                }
                            } else {
                                for (DeviceMarker currentData : activity.mapInfo.devices) {
                                    if (currentData.deviceName.toLowerCase().contains(activity.searchInput.getText().toString().toLowerCase())) {
                                        filterData.add(currentData);
                                    }
                                }
                            }
                            activity.mapInfo.filteredDevices = filterData;
                            // All view updates from here on run on the UI thread. The device list
                            // is refreshed before the background image is handled.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MapDetailActivity.updateDeviceList(activity);
                                    // An unchanged image URL is not fetched again.
                                    if (activity.imageUrl.equals(activity.mapInfo.shownImageUrl)) {
                                        // Skips the image load and goes straight to the step that
                                        // follows it.
                                        activity.runOnUiThread(new MapLoadRunnable(activity));
                                    } else {
                                        // The URL is recorded before loading so a later reload
                                        // with the same URL takes the branch above. On the first
                                        // load shownImageUrl is null, so equals is false and the
                                        // image is loaded.
                                        activity.mapInfo.shownImageUrl = activity.imageUrl;
                                        if (activity.mapInfo.shownImageUrl.isEmpty()) {
                                            // With no background image, a white bitmap of the
                                            // map's width and height is drawn instead, at least
                                            // one pixel each, as createBitmap needs.
                                            Bitmap bm = Bitmap.createBitmap(Math.max(1, (int) (activity.mapInfo.width)), Math.max(1, (int) (activity.mapInfo.height)), Bitmap.Config.ARGB_8888);
                                            bm.eraseColor(Color.WHITE);
                                            activity.runOnUiThread(new MapImageRunnable(activity, bm));
                                        } else {
                                            // A non-empty URL is downloaded by the activity's
                                            // image task into mapBackground.
                                            activity.new MapImageLoadTask(activity.mapBackground).execute(activity.mapInfo.shownImageUrl);
                                        }
                                    }
                                }
                            });
                        } else {
                            // A reply missing any required map field leaves mapInfo unchanged and
                            // only hides the progress bar.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (Exception ex) {
                // Any exception hides the progress bar, including a parse error or a null mapInfo.
                // mapInfo fields already set before the throw stay changed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else {
            // An empty mapId sends no request.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

}
