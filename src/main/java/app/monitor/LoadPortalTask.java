/*
 * Fetches one portal by activity.portalId and turns it into activity.mapData: the name, the size,
 * marker placements that each carry a status colour, and the subset that matches the search box.
 * On the UI thread it then sets the toolbar title. If the background URL is unchanged it refreshes
 * the markers; otherwise it shows a new background, a blank white bitmap for an empty URL or else
 * ImageLoadTask run with the URL. It reads AppState.serverIp, serverPort, groups, devicesByMap and
 * statusInfoById. Every failure path, from an empty portal id to a parse exception, only hides the
 * progress bar on the UI thread.
 */
package app.monitor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.PortalMapDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class LoadPortalTask implements Runnable {
    public final PortalMapDetailActivity activity;
    public LoadPortalTask(PortalMapDetailActivity a) {
        activity = a;
    }
    @Override
    public void run() {
        // An empty portal id sends no request and falls through to hiding the progress bar.
        if (!activity.portalId.isEmpty()) {
            ApiClient client = new ApiClient(activity);
            // Builds the body {"PortalId":"<id>"} around the activity's portal id.
            String body = AppUtils.appendTwo(AppUtils.newBuilder("{\"PortalId\":\""), activity.portalId, "\"}");
            String response = client.sendRequest(7, AppState.serverIp, AppState.serverPort, body);
            try {
                JSONObject reader = new JSONObject(response);
                if (!reader.isNull("Flag") && !reader.isNull("Content")) {
                    Boolean responseFlag = reader.getBoolean("Flag");
                    if (responseFlag) {
                        JSONObject portal = reader.getJSONObject("Content");
                        // All five fields must be present; otherwise the load stops and only the
                        // progress bar is hidden.
                        if (!portal.isNull("BackGroundImage") && !portal.isNull("name") && !portal.isNull("width") && !portal.isNull("height") && !portal.isNull("itemList")) {
                            String backgroundUrl = portal.getString("BackGroundImage");
                            String name = portal.getString("name");
                            // The sizes arrive as integers and are kept as floats in mapData.
                            float width = portal.getInt("width");
                            float height = portal.getInt("height");
                            JSONArray mapItems = new JSONArray(portal.getString("itemList"));

                            String baseUrl = (new StringBuilder()).append("http://").append(AppState.serverIp).append(":").append(AppState.serverPort).append("/").toString();
                            // An empty path yields an empty imageUrl, which later selects the
                            // blank white bitmap.
                            if (!backgroundUrl.isEmpty())
                                activity.imageUrl = baseUrl + backgroundUrl;
                            else
                                activity.imageUrl = "";
                            // A null mapData throws here; the catch below then just hides the
                            // progress bar.
                            Objects.requireNonNull(activity.mapData);
                            activity.mapData.name = name;
                            // The portal's width and height later size the blank image.
                            activity.mapData.width = width;
                            activity.mapData.height = height;
                            // The old placements are emptied before the new list is built and
                            // swapped in.
                            activity.mapData.items.clear();
                            Map<String, MapInfo> groups = AppState.groups;
                            Map<String, List<DeviceInfo>> groupDevices = AppState.devicesByMap;
                            ArrayList<DeviceIconInfo> placements = new ArrayList<DeviceIconInfo>();
                            for (int i = 0; i < mapItems.length(); i++) {
                                JSONObject mapItem = mapItems.getJSONObject(i);
                                // Items missing mapsid, left or top are skipped, so they get no
                                // marker.
                                if (!mapItem.isNull("mapsid") && !mapItem.isNull("left") && !mapItem.isNull("top")) {
                                    DeviceIconInfo placement = new DeviceIconInfo();
                                    placement.mapId = mapItem.getString("mapsid");
                                    placement.name = "";
                                    // An unknown map id leaves the name empty, so that marker is
                                    // kept only when the search box is empty.
                                    if (groups.containsKey(mapItem.getString("mapsid")))
                                        placement.name = groups.get(mapItem.getString("mapsid")).mapName;
                                    placement.x = mapItem.getInt("left");
                                    placement.y = mapItem.getInt("top");

                                    // The map takes the colour of its most urgent non-rack device
                                    Integer bestSort = 99999;
                                    // A map with no entry in devicesByMap, or whose devices are
                                    // all racks or have unknown statuses, leaves statusColor
                                    // unset.
                                    if (groupDevices.containsKey(mapItem.getString("mapsid"))) {
                                        for (DeviceInfo device : groupDevices.get(mapItem.getString("mapsid"))) {
                                            if (device.type.equals("Rack"))
                                                continue;
                                            String status = device.status;

                                            if (AppState.statusInfoById.containsKey(status)) {
                                                StatusInfo info = AppState.statusInfoById.get(status);
                                                // The lower sortOrder wins: statuses with sortOrder
                                                // 4, 1 and 3 give the colour of the one with 1, and
                                                // any order below the starting 99999 can win.
                                                if (info.sortOrder < bestSort) {
                                                    bestSort = info.sortOrder;
                                                    placement.statusColor = info.color;
                                                }
                                            }
                                        }
                                    }

                                    placements.add(placement);
                                }
                            }
                            activity.mapData.items = placements;
                            activity.mapData.selectedItems.clear();

                            activity.mapData.selectedItems.clear();
                            // selectedItems keeps the placements whose name contains the search
                            // text, ignoring case; an empty box keeps all of them. Example: "lab"
                            // matches "Main Lab".
                            ArrayList<DeviceIconInfo> result = new ArrayList<DeviceIconInfo>();
                            if (activity.searchText.getText().toString().isEmpty()) {
                                for (DeviceIconInfo placement : activity.mapData.items) {
                                    result.add(placement);
                                }
                            } else {
                                for (DeviceIconInfo placement : activity.mapData.items) {
                                    if (placement.name.toLowerCase().contains(activity.searchText.getText().toString().toLowerCase()))
                                        result.add(placement);
                                }
                            }
                            activity.mapData.selectedItems = result;
                            // View changes run on the UI thread; mapData is already filled when
                            // they run.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.toolbar.setTitle(activity.mapData.name);
                                    // Same URL as shown: only the markers are refreshed, without
                                    // reloading the image.
                                    if (activity.imageUrl.equals(activity.mapData.shownImageUrl))
                                        activity.runOnUiThread(new MapDetailRefreshTask(activity));
                                    else {

                                        // Recorded before the image loads, so a later reload with
                                        // the same URL takes the refresh path.
                                        activity.mapData.shownImageUrl = activity.imageUrl;
                                        // With no background image, a white bitmap the size of the
                                        // portal is drawn instead, e.g. 800x600, at least one
                                        // pixel each, as createBitmap needs.
                                        if (activity.mapData.shownImageUrl.isEmpty()) {
                                            Bitmap emptyImage = Bitmap.createBitmap(Math.max(1, (int) activity.mapData.width), Math.max(1, (int) activity.mapData.height), Bitmap.Config.ARGB_8888);
                                            emptyImage.eraseColor(Color.WHITE);
                                            // ApplyBitmapTask sets the bitmap, lays out the
                                            // markers and hides the progress bar.
                                            activity.runOnUiThread(new ApplyBitmapTask(activity, emptyImage));
                                        } else
                                            (activity.new ImageLoadTask(activity.mapImageView)).execute(new String[]{activity.mapData.shownImageUrl});
                                    }
                                }
                            });
                        } else {
                            // The reply lacks a portal field: nothing is drawn and only the
                            // progress bar is hidden.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.progressBar.setVisibility(View.INVISIBLE);

                                }
                            });
                        }
                    } else {
                        // The server answered with Flag false.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    // Flag or Content is missing or null in the reply.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (Exception exception) {
                // Any exception while parsing, including a reply that is not JSON, ends the same
                // way.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

        } else {
            // There is no portal id to load.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
