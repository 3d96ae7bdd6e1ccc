/*
 * Fetches status definitions from the server and, when the reply parses, replaces
 * AppState.statusInfoById with a map keyed by status name. The outcome lands in
 * activity.serverCheckResult: true only when Flag is true and the whole list parsed, false
 * otherwise.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchStatusTask implements Runnable {
	public final MainActivity activity;
	public final String ip, port;

	public FetchStatusTask(MainActivity activity, String ip, String port) {
		this.activity = activity;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {

		ApiClient client = new ApiClient(activity);
		String body = "";
		String response = client.sendRequest(3, ip, port, body);
		Boolean responseFlag = null;
		try {
			JSONObject reader = new JSONObject(response);
			// A missing or null Flag or Content leaves responseFlag null, which ends as false.
			if (!reader.isNull("Flag") && !reader.isNull("Content")) {
				responseFlag = reader.getBoolean("Flag");
				try {
					if (responseFlag) {
						Map<String, StatusInfo> newStatuses = new HashMap<String, StatusInfo>();
						JSONArray statuses = new JSONArray(reader.getString("Content"));
						for (int i = 0; i < statuses.length(); i++) {
							JSONObject status = statuses.getJSONObject(i);
							// Entries lacking a name, colour or level are skipped without failing
							// the list.
							if (!status.isNull("EQP_STATUS_NAME") && !status.isNull("EQP_STATUS_LAYOUT_COLOR") && !status.isNull("SLEVEL")) {
								StatusInfo statusInfo = new StatusInfo();
								statusInfo.label = status.getString("EQP_STATUS_NAME");
								statusInfo.color = status.getString("EQP_STATUS_LAYOUT_COLOR");
								statusInfo.sortOrder = status.getInt("SLEVEL");
								// With duplicate names the first entry wins.
								if (!newStatuses.containsKey(status.getString("EQP_STATUS_NAME")))
									newStatuses.put(status.getString("EQP_STATUS_NAME"), statusInfo);
							}
						}
						// Assigned only after the loop, so a parse error midway keeps the previous
						// map.
						AppState.statusInfoById = newStatuses;
					}
				} catch (Exception e) {
					// A malformed status list is a failure
					responseFlag = false;
				}

			}

		} catch (Exception e) {
			responseFlag = null;
		}
		activity.serverCheckResult = responseFlag;
		if (activity.serverCheckResult == null)
			activity.serverCheckResult = false;
	}
}
