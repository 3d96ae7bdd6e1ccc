/*
 * Loads the recent events of one map with action code 10 and groups them by date for the events
 * screen. The request's FunType is the activity's current eventType. Replies for a type the user
 * has since left are dropped. Entries are turned into EventRecords and bucketed by the date part
 * of CREATE_TIME. The buckets become MapGroups sorted newest date first, which replace the
 * activity's events. loadResult reports the outcome: true on a reply whose Flag is true, false on
 * a missing map, a false Flag or any parse error.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MapEventsActivity;

import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapEventsLoader implements Runnable {
    public final MapEventsActivity activity;

    public MapEventsLoader(MapEventsActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Boolean failed = Boolean.FALSE;
        // With no map id nothing is requested; the load is simply marked failed.
        if (this.activity.mapId == null) {
            this.activity.loadResult = failed;
        } else {
            String mapPart = AppUtils.appendTwo(AppUtils.newBuilder("\"MapSID\":\""), this.activity.mapId, "\"");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -14);
            calendar.getTime();
            String amount = Integer.toString(100);
            // Captured before the request so the check below can tell whether the tab changed
            // while it ran.
            String eventType = this.activity.eventType;
            String typePart = AppUtils.appendTwo(AppUtils.newBuilder("\"FunType\":\""), eventType, "\"");
            String amountPart = AppUtils.concatThree("\"latestDataAmount\":\"", amount, "\"");
            // The body leaves DeviceId, both date bounds and IS_CLEARED empty and asks for the
            // latest 100 events, as "latestDataAmount":"100".
            StringBuilder bodyStart = new StringBuilder("{" + typePart + "," + mapPart + "," + "\"DeviceId\":\"\"" + "," + "\"DateTimeFrom\":\"\"" + "," + "\"DateTimeTo\":\"\"" + "," + amountPart + ",");
            String body = AppUtils.appendTwo(bodyStart, "\"IS_CLEARED\":\"\"", "}");
            ApiClient client = new ApiClient(this.activity);
            String response = client.sendRequest(10, AppState.serverIp, AppState.serverPort, body);
            // A tab switch while the request ran has started a load of the other type; this reply
            // is left to it, so it neither ends that load's wait nor replaces its events.
            if (!eventType.equals(this.activity.eventType)) {
                return;
            }

            try {
                JSONObject root = new JSONObject(response);
                if (!root.isNull("Flag") && root.getBoolean("Flag")) {
                    // Events are cleared only once a successful reply arrives; a failure keeps the
                    // list on screen.
                    this.activity.events.clear();
                    // Keys are the text before the first space in CREATE_TIME, and the text after
                    // it becomes the record's time. A value with no space makes split()[1] throw,
                    // and the outer catch turns that into a failed load.
                    HashMap groups = new HashMap();
                    if (!root.isNull("Content")) {
                        JSONArray content = new JSONArray(root.getString("Content"));

                        for (int index = 0; index < content.length(); ++index) {
                            JSONObject item = content.getJSONObject(index);
                            String createTime;
                            // StatusChange entries need seven fields and fill triggerValue, itemId
                            // and conditionCode. Any other type is read as a trap entry that needs
                            // five fields and fills message. Entries missing a required field are
                            // skipped.
                            if (this.activity.eventType.equals("StatusChange")) {
                                if (item.isNull("EQP_NEW_STATUS") || item.isNull("EQP_STATUS_CHANGE_CONDITION_NAME") || item.isNull("CREATE_TIME") || item.isNull("EQP_NAME") || item.isNull("TRIG_VALUE") || item.isNull("ItemId") || item.isNull("TRIG_CONDITION_CODE")) {
                                    continue;
                                }

                                createTime = item.getString("CREATE_TIME");
                                String date = createTime.split(" ")[0];
                                String time = createTime.split(" ")[1];
                                EventRecord record = new EventRecord();
                                record.type = this.activity.eventType;
                                record.status = item.getString("EQP_NEW_STATUS");
                                record.description = item.getString("EQP_STATUS_CHANGE_CONDITION_NAME");
                                record.time = time;
                                record.deviceName = item.getString("EQP_NAME");
                                record.triggerValue = item.getString("TRIG_VALUE");
                                record.itemId = item.getString("ItemId");
                                record.conditionCode = item.getString("TRIG_CONDITION_CODE");
                                record.message = "";
                                if (groups.containsKey(date)) {
                                    ((List)groups.get(date)).add(record);
                                } else {
                                    List records = new ArrayList();
                                    records.add(record);
                                    groups.put(date, records);
                                }

                            } else if (!item.isNull("SEVERITY") && !item.isNull("TRAP_NAME") && !item.isNull("CREATE_TIME") && !item.isNull("EQP_NAME") && !item.isNull("TRAP_MESSAGE")) {
                                createTime = item.getString("CREATE_TIME");
                                String date = createTime.split(" ")[0];
                                String time = createTime.split(" ")[1];
                                EventRecord record = new EventRecord();
                                record.type = this.activity.eventType;
                                record.status = item.getString("SEVERITY");
                                record.description = item.getString("TRAP_NAME");
                                record.time = time;
                                record.deviceName = item.getString("EQP_NAME");
                                record.triggerValue = "";
                                record.itemId = "";
                                record.conditionCode = "";
                                record.message = item.getString("TRAP_MESSAGE");
                                if (groups.containsKey(date)) {
                                    ((List)groups.get(date)).add(record);
                                } else {
                                    List records = new ArrayList();
                                    records.add(record);
                                    groups.put(date, records);
                                }
                            }
                        }
                    }

                    // HashMap iteration order is unspecified, so the groups are sorted after
                    // conversion.
                    List result = new ArrayList();
                    Iterator iterator = groups.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        MapGroup group = new MapGroup();
                        group.title = (String)entry.getKey();
                        group.items = (List)entry.getValue();
                        result.add(group);
                    }

                    // newest date first
                    Collections.sort(result, new Comparator() {
                        public int compare(Object first, Object second) {
                            int order = 0;

                            try {
                                SimpleDateFormat format = UiHelper.dateFormat;
                                // Comparing the second title to the first gives descending order.
                                // A title the shared date format cannot parse compares as 0, so it
                                // keeps no defined position.
                                order = format.parse(((MapGroup)second).title).compareTo(format.parse(((MapGroup)first).title));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                            return order;
                        }
                    });
                    // The list reference is replaced rather than refilled, and loadResult is set
                    // afterwards for the screen to pick up.
                    this.activity.events = result;
                    this.activity.loadResult = true;
                } else {
                    this.activity.loadResult = failed;
                }
            } catch (Exception e) {
                e.getStackTrace();
                this.activity.loadResult = failed;
            }

        }
    }
}
