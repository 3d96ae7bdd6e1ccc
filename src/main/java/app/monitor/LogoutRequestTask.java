/*
 * Sends a logout request with code 2 and an empty body to the server address held in
 * AppState.serverIp and serverPort. LogoutClickListener runs it on its own thread.
 */
package app.monitor;

import android.content.Context;

import org.json.JSONObject;

public final class LogoutRequestTask implements Runnable {
    public final Context context;

    public void run() {
        ApiClient client = new ApiClient(context);
        String response = client.sendRequest(2, AppState.serverIp, AppState.serverPort, "");

        try {
            JSONObject jsonResponse = new JSONObject(response);
            jsonResponse.isNull("Flag");
            if (!jsonResponse.isNull("Message")) {
                jsonResponse.getString("Message");
            }
        } catch (Exception ignored) {
            // Ignore response parsing errors during logout.
        }
    }

    public LogoutRequestTask(Context context) {
        this.context = context;
    }
}
