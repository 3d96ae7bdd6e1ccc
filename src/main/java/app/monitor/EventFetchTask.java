/*
 * Fetches up to 100 recent events for the device shown on a detail screen and turns them into date
 * groups for display. It reads the screen's device, map and event-type fields, builds a JSON
 * request string, sends it through ApiClient and parses the reply. Each complete event entry
 * becomes an EventRecord, filled from status-change fields when the event type is "StatusChange"
 * and from trap fields otherwise, and is bucketed by the date part of its CREATE_TIME. The buckets
 * become MapGroup objects, sorted newest date first, which replace the screen's eventItems;
 * eventsLoaded reports whether this succeeded.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches recent events for a device and prepares them for UI display.
 */
public class EventFetchTask implements Runnable {

    /**
     * The screen is both input and output: run reads deviceId, device, mapId and eventType from it
     * and writes eventItems, eventsLoaded and noTrapEvents back.
     */
    public final DeviceDetailActivity activity;

    /**
     * Sends an event history request, converts the events into UI records, and groups them by date.
     */
    @Override
    public void run() {
        // Without these values no request is sent, and the screen is told that no events loaded.
        if (activity.deviceId == null || activity.device == null || activity.mapId == null || activity.device.type == null) {
            activity.eventsLoaded = false;
            return;
        }

        // Each parameter is a quoted key-value fragment built by concatenation; the fragments are
        // joined into one JSON object below.
        String mapIdParam = "\"MapSID\":\"" + activity.mapId + "\"";
        String deviceIdParam = "\"DeviceId\":\"" + activity.deviceId + "\"";

        Calendar calendar = Calendar.getInstance();
        int day = -14;
        calendar.add(Calendar.DATE, day);
        Date startDate = calendar.getTime();

        // The event count limit travels as the string "100", not as a JSON number.
        String latestDataAmount = Integer.toString(100);

        String funTypeParam = "\"FunType\":\"" + activity.eventType + "\"";

        String latestDataAmountConstrain = "\"latestDataAmount\":\"";
        String latestDataAmountConstrainParam = latestDataAmountConstrain + latestDataAmount + "\"";

        // For eventType "TrapMsg", mapId "M1" and deviceId "D1" this yields
        // {"FunType":"TrapMsg","MapSID":"M1","DeviceId":"D1","DateTimeFrom":"","DateTimeTo":"","latestDataAmount":"100","IS_CLEARED":""}.
        String dataParam = "{" + funTypeParam + "," + mapIdParam + "," + deviceIdParam + "," + "\"DateTimeFrom\":\"\"" + "," + "\"DateTimeTo\":\"\"" + "," + latestDataAmountConstrainParam + "," + "\"IS_CLEARED\":\"\"" + "}";

        ApiClient apiClient = new ApiClient(activity);

        // Action code 10: GetDeviceEventList.
        String response = apiClient.sendRequest(10, AppState.serverIp, AppState.serverPort, dataParam);

        // Any exception from parsing or from the loop ends in the catch below, which sets
        // eventsLoaded false; if it happens after the Flag check, eventItems has already been
        // cleared.
        try {
            JSONObject resultJson = new JSONObject(response);

            // Flag must be present and true; otherwise eventItems is left untouched and
            // eventsLoaded becomes false.
            if (!resultJson.isNull("Flag") && resultJson.getBoolean("Flag")) {
                activity.eventItems.clear();
                // Keys are the date text before the space in CREATE_TIME; the map's order does not
                // matter because the groups are sorted afterwards.
                Map<String, List<EventRecord>> eventMap = new HashMap<>();
                if (!resultJson.isNull("Content")) {
                    // Content holds the event array as a string, so it is parsed a second time.
                    JSONArray jsonArray = new JSONArray(resultJson.getString("Content"));

                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject eventJson = jsonArray.getJSONObject(index);

                        // Any event type other than "StatusChange" is read with the trap field
                        // set.
                        if (activity.eventType.equals("StatusChange")) {
                            // Entries missing any of these seven fields are skipped without an
                            // error.
                            if (!eventJson.isNull("EQP_NEW_STATUS") && !eventJson.isNull("EQP_STATUS_CHANGE_CONDITION_NAME") && !eventJson.isNull("CREATE_TIME") && !eventJson.isNull("EQP_NAME") && !eventJson.isNull("TRIG_VALUE") && !eventJson.isNull("ItemId") && !eventJson.isNull("TRIG_CONDITION_CODE")) {

                                String timeStamp = eventJson.getString("CREATE_TIME");
                                // CREATE_TIME is expected as date, space, time; a value with no
                                // space makes split[1] throw, which ends in the catch.
                                String[] split = timeStamp.split(" ");
                                String eventDate = split[0];
                                String time = split[1];
                                EventRecord eventRecord = new EventRecord();
                                eventRecord.type = activity.eventType;
                                eventRecord.status = eventJson.getString("EQP_NEW_STATUS");
                                eventRecord.description = eventJson.getString("EQP_STATUS_CHANGE_CONDITION_NAME");
                                eventRecord.time = time;
                                eventRecord.deviceName = eventJson.getString("EQP_NAME");
                                eventRecord.triggerValue = eventJson.getString("TRIG_VALUE");
                                eventRecord.itemId = eventJson.getString("ItemId");
                                eventRecord.conditionCode = eventJson.getString("TRIG_CONDITION_CODE");
                                // Status records have no message text, so an empty string keeps
                                // the field non-null.
                                eventRecord.message = "";

                                // Group events by date.
                                if (eventMap.containsKey(eventDate)) {
                                    // get cannot return null here because containsKey was checked
                                    // first.
                                    eventMap.get(eventDate).add(eventRecord);
                                } else {
                                    List<EventRecord> newList = new ArrayList<>();
                                    newList.add(eventRecord);
                                    eventMap.put(eventDate, newList);
                                }
                            }
                        } else {
                            // Trap entries need only these five fields; entries missing one are
                            // skipped.
                            if (!eventJson.isNull("SEVERITY") && !eventJson.isNull("TRAP_NAME") && !eventJson.isNull("CREATE_TIME") && !eventJson.isNull("EQP_NAME") && !eventJson.isNull("TRAP_MESSAGE")) {
                                String timeStamp = eventJson.getString("CREATE_TIME");
                                String[] split = timeStamp.split(" ");
                                String eventDate = split[0];
                                String time = split[1];
                                EventRecord eventRecord = new EventRecord();
                                eventRecord.type = activity.eventType;
                                eventRecord.status = eventJson.getString("SEVERITY");
                                eventRecord.description = eventJson.getString("TRAP_NAME");
                                eventRecord.time = time;
                                eventRecord.deviceName = eventJson.getString("EQP_NAME");
                                // Fields that only status records use are set to empty strings so
                                // they are never null.
                                eventRecord.triggerValue = "";
                                eventRecord.itemId = "";
                                eventRecord.conditionCode = "";
                                eventRecord.message = eventJson.getString("TRAP_MESSAGE");

                                // Group events by date.
                                if (eventMap.containsKey(eventDate)) {
                                    eventMap.get(eventDate).add(eventRecord);
                                } else {
                                    List<EventRecord> newList = new ArrayList<>();
                                    newList.add(eventRecord);
                                    eventMap.put(eventDate, newList);
                                }
                            }
                        }
                    }


                    // Only trap mode with at least one returned event clears noTrapEvents;
                    // status mode leaves it as it is.
                    if (!activity.eventType.equals("StatusChange") && jsonArray.length() > 0) {
                        // The test uses the raw array length, so a reply whose entries were all
                        // skipped still clears noTrapEvents.
                        activity.noTrapEvents = false;
                    }

                }

                // One MapGroup per distinct date; its title is the date text and its items keep
                // the order the server returned.
                List<MapGroup> sortedList = new ArrayList<>();

                for (Map.Entry<String, List<EventRecord>> entry : eventMap.entrySet()) {
                    MapGroup group = new MapGroup();
                    group.title = entry.getKey();
                    group.items = entry.getValue();
                    sortedList.add(group);
                }

                // Newest date first.
                Collections.sort(sortedList, new Comparator() {

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        // Both titles are parsed with UiHelper.dateFormat and compared
                        // second-to-first, giving descending order; if either parse fails the
                        // result stays 0, so such groups count as equal.
                        MapGroup item1 = (MapGroup) obj1;
                        MapGroup item2 = (MapGroup) obj2;
                        int result = 0;
                        try {
                            Date secondDate = UiHelper.dateFormat.parse(item2.title);
                            Date firstDate = UiHelper.dateFormat.parse(item1.title);
                            result = secondDate.compareTo(firstDate);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        return result;
                    }
                });

                // A new list replaces the one cleared earlier rather than filling it.
                activity.eventItems = sortedList;
                // Set only after eventItems holds the new groups.
                activity.eventsLoaded = true;
            } else {
                activity.eventsLoaded = false;
            }
        } catch (Exception exception) {
            exception.getStackTrace();
            activity.eventsLoaded = false;
        }

    }

    /**
     * Creates an event fetch task for the selected device detail screen.
     */
    public EventFetchTask(DeviceDetailActivity ac) {
        activity = ac;
    }
}
