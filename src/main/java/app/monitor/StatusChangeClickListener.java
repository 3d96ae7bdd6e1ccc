/*
 * Click handler for status-change rows that looks up the triggering condition and shows it in a
 * dialog. On a background thread it sends request type 12 with the event's item id, condition code
 * and new status. It then builds the text from STATUS_TYPE, UNIT, CONDITON_OP and CONDITON_VALUE
 * in the reply. A numeric trigger value gets the full condition, while a non-numeric one gets only
 * the type, unit and value. A missing field, a false Flag or any error shows nothing.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class StatusChangeClickListener implements View.OnClickListener {
    public final DayEventListAdapter adapter;
    public final EventRecord event;

    public StatusChangeClickListener(DayEventListAdapter adapter, EventRecord event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        // The request waits for its reply, so it runs off the UI thread that calls onClick.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DayEventListAdapter adapter = StatusChangeClickListener.this.adapter;
                EventRecord event = StatusChangeClickListener.this.event;
                String itemId = event.itemId;
                String conditionCode = event.conditionCode;
                String status = event.status;
                String value = event.triggerValue;
                // All four fields are required, though triggerValue is not sent and is used only
                // in the message.
                if (itemId != null && conditionCode != null && status != null && value != null) {
                    String request = "{\"ItemId\":\"" + itemId + "\",\"TRIG_CONDITION_CODE\":\"" + conditionCode
                            + "\",\"EQP_NEW_STATUS\":\"" + status + "\"}";
                    // Address and port are read from AppState at click time.
                    String response = new ApiClient(adapter.context).sendRequest(12, AppState.serverIp, AppState.serverPort, request);
                    try {
                        JSONObject mainObj = new JSONObject(response);
                        if (!mainObj.isNull("Flag") && mainObj.getBoolean("Flag")) {
                            String message = "";
                            if (!mainObj.isNull("Content")) {
                                // Here Content must be a JSON object. A string or other value
                                // makes getJSONObject throw, and the outer catch swallows it.
                                JSONObject content = mainObj.getJSONObject("Content");
                                // If any of the four keys is missing, the reply is dropped without
                                // a dialog.
                                if (!content.isNull("STATUS_TYPE") && !content.isNull("UNIT")
                                        && !content.isNull("CONDITON_OP") && !content.isNull("CONDITON_VALUE")) {
                                    try {
                                        // Numeric values get the full condition text
                                        Double.parseDouble(value);
                                        // For example, STATUS_TYPE "Temperature", UNIT "C", value
                                        // "42", CONDITON_OP ">" and CONDITON_VALUE "40" build
                                        // "Temperature (C): 42 > 40".
                                        message = content.getString("STATUS_TYPE") + " ";
                                        // An empty unit skips the brackets, giving for example
                                        // "Count : 3 > 2".
                                        if (!content.getString("UNIT").isEmpty()) {
                                            message = message + "(" + content.getString("UNIT") + ")";
                                        }
                                        message = message + ": ";
                                        message = message + value + " ";
                                        message = message + content.getString("CONDITON_OP") + " ";
                                        value = message + content.getString("CONDITON_VALUE");
                                    } catch (NumberFormatException e) {
                                        // message is still empty here, because parseDouble threw
                                        // before the first assignment. For example, type "Door",
                                        // no unit and value "Open" give "Door : Open ".
                                        String label = message + content.getString("STATUS_TYPE") + " ";
                                        String prefix = (!content.getString("UNIT").isEmpty()
                                                ? label + "(" + content.getString("UNIT") + ")" : label) + ": ";
                                        value = prefix + value + " ";
                                    }
                                    // Read now rather than at click time, so an activity cleared
                                    // during the request suppresses the dialog.
                                    Activity activity = adapter.activity;
                                    if (activity != null) {
                                        Context context = adapter.context;
                                        // Posted to the UI thread because this path runs off it.
                                        // Nothing is shown once the adapter's activity is cleared.
                                        activity.runOnUiThread(new MessageDialogTask(context, value, event.description));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Failures are swallowed, so the user sees no dialog and no error.
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }
}
