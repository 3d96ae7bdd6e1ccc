/*
 * Fetches the account's maps and, on success, replaces AppState.groups with MapInfo entries keyed
 * by MapId, each holding its DeviceId list. activity.deviceResult becomes true only when Flag is
 * true and every map parsed; any other reply, including one that is not JSON, sets it to false.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class LaunchMapsTask implements Runnable {
	public final MainActivity activity;
	public final String account, ip, port;

	public LaunchMapsTask(MainActivity activity, String account, String ip, String port) {
		this.activity = activity;
		this.account = account;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		ApiClient client = new ApiClient(activity);
		// JSONObject.quote escapes the account and adds the quotes, so the body stays a JSON
		// object even when the account holds quotes or backslashes.
		String body = AppUtils.appendTwo(AppUtils.newBuilder("{\"Account\":"), JSONObject.quote(account), "}");
		String response = client.sendRequest(5, ip, port, body);
		Boolean responseFlag = null;
		try {
			JSONObject reader = new JSONObject(response);
			if (!reader.isNull("Flag") && !reader.isNull("Content")) {
				responseFlag = reader.getBoolean("Flag");
				try {
					if (responseFlag) {

						Map<String, MapInfo> newGroups = new HashMap<String, MapInfo>();
						JSONArray groups = new JSONArray(reader.getString("Content"));
						for (int i = 0; i < groups.length(); i++) {
							JSONObject group = groups.getJSONObject(i);
							// Maps missing MapId, MapName or DeviceList are skipped.
							if (!group.isNull("MapId") && !group.isNull("MapName") && !group.isNull("DeviceList")) {
								MapInfo groupInfo = new MapInfo();
								groupInfo.mapId = group.getString("MapId");
								groupInfo.mapName = group.getString("MapName");
								ArrayList<String> groupDeviceList = new ArrayList<String>();
								// DeviceList is read as text and parsed again as an array; entries
								// without DeviceId are dropped.
								JSONArray groupDevices = new JSONArray(group.getString("DeviceList"));
								for (int ii = 0; ii < groupDevices.length(); ii++) {
									JSONObject groupDevice = groupDevices.getJSONObject(ii);
									if (!groupDevice.isNull("DeviceId")) {
										groupDeviceList.add(groupDevice.getString("DeviceId"));
									}
								}
								groupInfo.deviceIds = groupDeviceList;

								// A repeated MapId keeps its first map.
								if (!newGroups.containsKey(group.getString("MapId")))
									newGroups.put(group.getString("MapId"), groupInfo);
							}
						}
						// Swapped in whole after the loop, so a failure partway leaves the old
						// groups in place.
						AppState.groups = newGroups;
					}
				} catch (Exception e) {
					// A malformed map list is a failure
					responseFlag = false;
				}

			}

		} catch (Exception e) {
			responseFlag = null;
		}
		activity.deviceResult = responseFlag;
		if (activity.deviceResult == null)
			activity.deviceResult = false;
	}
}
