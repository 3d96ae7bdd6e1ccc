/*
 * Sends the account to the server and turns each portal with sid, name and itemList into a
 * PortalItem whose deviceIds hold the mapsid of its items. Portals stay in server order, and
 * repeated sids are all kept. An unparseable reply, a missing Flag or Content, a false Flag or a
 * malformed list leaves authResult false.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Loads the portal list into AppState.portals and stores success in authResult.
 */
public class LaunchPortalsTask implements Runnable {
	public final String account, ip, port;

	public final MainActivity activity;
	public LaunchPortalsTask(MainActivity activity, String account, String ip, String port) {
		this.activity = activity;
		this.account = account;
		this.ip = ip;
		this.port = port;
	}
	@Override
	public void run() {
		ApiClient client = new ApiClient(activity);
		// The account is escaped and quoted by JSONObject.quote.
		String body = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
		String response = client.sendRequest(4, ip, port, body);
		Boolean responseFlag = null;
		try {
			JSONObject reader = new JSONObject(response);
			if (!reader.isNull("Flag") && !reader.isNull("Content")) {
				responseFlag = reader.getBoolean("Flag");
				try {
					if (responseFlag) {
						ArrayList<PortalItem> portalList = new ArrayList<PortalItem>();
						JSONArray portals = new JSONArray(reader.getString("Content"));
						for (int i = 0; i < portals.length(); i++) {
							JSONObject portal = portals.getJSONObject(i);
							// Portals missing any of the three fields are skipped.
							if (!portal.isNull("sid") && !portal.isNull("name") && !portal.isNull("itemList")) {
								PortalItem portalItem = new PortalItem();
								portalItem.sid = portal.getString("sid");
								portalItem.name = portal.getString("name");
								ArrayList<String> portalDeviceList = new ArrayList<String>();
								JSONArray portalDevices = new JSONArray(portal.getString("itemList"));
								for (int ii = 0; ii < portalDevices.length(); ii++) {
									JSONObject portalDevice = portalDevices.getJSONObject(ii);
									// Items without mapsid are left out of deviceIds.
									if (!portalDevice.isNull("mapsid")) {
										portalDeviceList.add(portalDevice.getString("mapsid"));
									}
								}
								portalItem.deviceIds = portalDeviceList;
								portalList.add(portalItem);
							}
						}
						// The list is replaced only after every portal parsed; a failure midway
						// keeps the old one.
						AppState.portals = portalList;
					}
				} catch (Exception e) {
					// A malformed portal list is a failure
					responseFlag = false;
				}
			}

		} catch (Exception e) {
			responseFlag = null;
		}
		activity.authResult = responseFlag;
		// A null flag, from a reply that failed before Flag was read, collapses to false.
		if (activity.authResult == null)
			activity.authResult = false;
	}
}
