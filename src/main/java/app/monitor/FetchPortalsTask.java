/*
 * Fetches an account's portals with request code 4 and replaces AppState.portals with a list of
 * PortalItem in response order. Each portal's deviceIds holds the mapsid value of each of its
 * itemList entries. The outcome goes to activity.authResult: true only when Flag is true and the
 * whole reply parses, false otherwise.
 */
package app.monitor;

import app.util.AppUtils;

import com.selletra.powerpanelenterprise.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchPortalsTask implements Runnable {
    public final LoginActivity activity;
    public final String account;
    public final String ip;
    public final String port;

    public void run() {
        String content = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
        ApiClient client = new ApiClient(activity);
        String response = client.sendRequest(4, ip, port, content);

        Boolean success = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (!jsonResponse.isNull("Flag") && !jsonResponse.isNull("Content")) {
                success = jsonResponse.getBoolean("Flag");
                if (Boolean.TRUE.equals(success)) {
                    ArrayList<PortalItem> portals = new ArrayList<>();
                    JSONArray portalArray = new JSONArray(jsonResponse.getString("Content"));
                    for (int i = 0; i < portalArray.length(); i++) {
                        JSONObject portalJson = portalArray.getJSONObject(i);
                        // A portal missing sid, name or itemList is skipped. Repeated sids are all
                        // kept, unlike in the map fetch.
                        if (!portalJson.isNull("sid") && !portalJson.isNull("name") && !portalJson.isNull("itemList")) {
                            PortalItem portal = new PortalItem();
                            portal.sid = portalJson.getString("sid");
                            portal.name = portalJson.getString("name");

                            List<String> deviceIds = new ArrayList<>();
                            JSONArray deviceArray = new JSONArray(portalJson.getString("itemList"));
                            for (int j = 0; j < deviceArray.length(); j++) {
                                JSONObject deviceJson = deviceArray.getJSONObject(j);
                                // Entries without mapsid are left out, so deviceIds.size(), which
                                // PortalListAdapter shows as the count, can be below the itemList
                                // length.
                                if (!deviceJson.isNull("mapsid")) {
                                    deviceIds.add(deviceJson.getString("mapsid"));
                                }
                            }
                            portal.deviceIds = deviceIds;
                            portals.add(portal);
                        }
                    }
                    // Assigned only after the loop, so an exception leaves the earlier list in
                    // place.
                    AppState.portals = portals;
                }
            }
        } catch (Exception ignored) {
            // A response that cannot be parsed is a failure.
            success = false;
        }
        // A null here, from a missing Flag or Content, ends as false.
        activity.authResult = success;
        if (success == null) {
            activity.authResult = false;
        }
    }

    public FetchPortalsTask(LoginActivity activity, String account, String ip, String port) {
        this.activity = activity;
        this.account = account;
        this.ip = ip;
        this.port = port;
    }
}
