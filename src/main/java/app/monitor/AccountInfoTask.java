/*
 * Background job that fetches the signed-in account's information and shows it on the settings
 * fragment. It reads the server address, port and account from AppState and sends request type 1
 * through ApiClient. It keeps the Content string only when the reply's Flag is true. The text,
 * which is empty on any failure or skipped request, is posted to the UI thread to fill the user
 * name and reveal the settings layout, provided the fragment still has an activity.
 */
package app.monitor;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

public class AccountInfoTask implements Runnable {
    public final SettingsFragment fragment;

    public AccountInfoTask(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String accountInfo = "";
        String ip = AppState.serverIp;
        String port = AppState.serverPort;
        String account = AppState.account;

        if(ip != null && port != null && account != null) {
            // JSONObject.quote escapes the account so the body stays valid JSON; for example, the
            // account a"b becomes {"Account":"a\"b"}.
            String reqParam = "{\"Account\":" + JSONObject.quote(account) + "}";

            ApiClient apiClient = new ApiClient(fragment.getContext());
            String response = apiClient.sendRequest(1, AppState.serverIp, AppState.serverPort, reqParam);

            try
            {
                // A null or non-JSON response throws here, and the empty catch below leaves
                // accountInfo as the empty string.
                JSONObject mainObj = new JSONObject(response);
                boolean success = false;
                if(!mainObj.isNull("Flag")) {
                    success = mainObj.getBoolean("Flag");
                }
                if(success && !mainObj.isNull("Content")) {
                    accountInfo = mainObj.getString("Content");
                }
                String errorMsg = "";
                if(!mainObj.isNull("Message")) {
                    errorMsg = mainObj.getString("Message");
                }
            }
            catch (Exception e)
            {

            }
        }

        // getActivity() is read once, as the fragment can detach at any time.
        Activity activity = fragment.getActivity();
        if(activity != null) {
            // Copied to a final local so the anonymous Runnable can capture the value settled
            // above.
            final String text = accountInfo;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.userNameTextView.setText(text);
                    fragment.settingsLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
