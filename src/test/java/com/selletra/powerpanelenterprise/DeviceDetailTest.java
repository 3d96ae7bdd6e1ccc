/*
 * Drives the device detail screen end to end against a local server. It covers the header, the
 * basic info, the real-time readings and the event lists of both types, as well as clearing traps.
 * It also covers the screen's reaction to "httpResult" broadcasts, the map-dependent badges, an
 * unknown device and how events are grouped by day. openController launches the app, logs in and
 * opens the screen with map and device ids as intent extras. It waits for the progress bar to
 * hide, and the other helpers rely on that. chooseEventType repeats the same wait after each
 * filter change, and backgroundColor, text and loginFailDialogs read values out of the views and
 * dialogs.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selletra.powerpanelenterpriseapp.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /** Starts the app from its launcher (which sets up the type icons), logs in and opens a device. */
    static DeviceDetailActivity openDevice(String mapId, String deviceId) throws Exception {
        // Only the activity is returned; tests that must pause the screen call openController
        // directly.
        return openController(mapId, deviceId).get();
    }

    static ActivityController<DeviceDetailActivity> openController(String mapId, String deviceId) throws Exception {
        AppHarness.launch();
        AppHarness.login("admin", "admin123");
        Intent intent = new Intent().putExtra("inputMapId", mapId).putExtra("inputDeviceId", deviceId);
        // setup() runs create, start and resume, so the screen begins its load right away.
        ActivityController<DeviceDetailActivity> controller = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();
        DeviceDetailActivity detail = controller.get();
        // The progress bar hiding is the signal that the load has finished, both here and in
        // chooseEventType.
        assertTrue(AppHarness.waitFor(() -> detail.progressBar.getVisibility() == View.GONE));
        return controller;
    }

    /** Picks "Status" or "Trap" in the filter popup and waits for the reload it starts. */
    static void chooseEventType(DeviceDetailActivity detail, int title) throws Exception {
        detail.filterLayout.performClick();
        // The filter click shows a popup, which becomes the latest one Robolectric has recorded.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem chosen = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Matched by the localized title, so the test follows the string resource rather than
            // the item's position; if two titles matched, the later one would win.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(detail.getString(title))) chosen = popup.getMenu().getItem(i);
        }
        // The listener is invoked directly with the chosen item, which starts a reload.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
        assertTrue(AppHarness.waitFor(() -> detail.progressBar.getVisibility() == View.GONE));
    }

    static int backgroundColor(View view) {
        // Assumes the view's background is a GradientDrawable and reads the default of its color
        // state list.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceDetailShowsHeaderBasicInfoRealTimeAndEventsOfEitherType() throws Exception {
        DeviceDetailActivity detail = openDevice("MAP-01", "DEV-TMP-01");

        assertEquals("Temperature Sensor 01", detail.deviceNameText.getText().toString());
        assertEquals("Server Room 1F", detail.mapNameText.getText().toString());
        // Orange #FB8C00 marks this sensor's warning state; the same color is used below for its
        // reading's text.
        assertEquals(Color.parseColor("#FB8C00"), backgroundColor(detail.statusImageLayout));
        assertEquals(R.drawable.icon_sensor_temperature, shadowOf(detail.typeImage.getDrawable()).getCreatedFromResId());
        assertEquals("192.168.10.21", detail.ipText.getText().toString());
        assertEquals("Sensor", detail.categoryText.getText().toString());
        assertEquals("Server Room 1F, cold aisle", detail.locationText.getText().toString());
        assertEquals("Facilities", detail.ownerText.getText().toString());

        View reading = AppHarness.row(detail.realTimeList, 0);
        // Exactly one reading for this sensor: its title carries the unit in brackets,
        // "Temperature(C)".
        assertEquals(1, detail.realTimeList.getAdapter().getItemCount());
        assertEquals("Temperature(C)", text(reading, R.id.titleText));
        assertEquals("31.5", text(reading, R.id.valueText));
        assertEquals(Color.parseColor("#FB8C00"), ((TextView) reading.findViewById(R.id.valueText)).getCurrentTextColor());

        detail.eventTab.performClick();
        assertEquals(View.VISIBLE, detail.eventLayout.getVisibility());
        // Each outer row is a day, with that day's events in a nested list whose first row is read
        // below.
        View day = AppHarness.row(detail.listView, 0);
        assertEquals("2024-05-01", text(day, R.id.dateText));
        View event = AppHarness.row((RecyclerView) day.findViewById(R.id.listView), 0);
        assertEquals("Temperature high", text(event, R.id.eventText));
        assertEquals("13:45:00", text(event, R.id.dateText));
        // The clear-traps link is hidden while Status events are listed and appears once Trap is
        // chosen.
        assertEquals(View.GONE, detail.clearTrapsText.getVisibility());

        chooseEventType(detail, R.string.trap);
        assertEquals(detail.getString(R.string.trap), detail.eventTypeText.getText().toString());
        event = AppHarness.row((RecyclerView) AppHarness.row(detail.listView, 0).findViewById(R.id.listView), 0);
        assertEquals("tempWarning", text(event, R.id.eventText));
        assertEquals(View.VISIBLE, detail.clearTrapsText.getVisibility());
    }

    @Test
    public void clearTrapsAsksFirstAndOkClearsTheTrapsForTheNextLoad() throws Exception {
        DeviceDetailActivity detail = openDevice("MAP-01", "DEV-PDU-01");
        detail.eventTab.performClick();
        chooseEventType(detail, R.string.trap);
        // eventItems holds day groups, each with its own items; the first trap of the first day is
        // the overload.
        assertEquals("pduOverload", detail.eventItems.get(0).items.get(0).description);

        detail.clearTrapsText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(detail.getString(R.string.clear_traps_alert_content), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chooseEventType(detail, R.string.trap);
        // After Cancel, a reload still finds the single day group, so nothing was cleared.
        assertEquals(1, detail.eventItems.size());

        detail.clearTrapsText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the clear runs on its own thread: reload until the server has it
        for (int i = 0; i < 5 && !detail.eventItems.isEmpty(); i++) chooseEventType(detail, R.string.trap);
        // After at most five extra reloads, the trap list must be empty.
        assertTrue(detail.eventItems.isEmpty());
        assertEquals(View.GONE, detail.clearTrapsText.getVisibility());
        // With no traps left, the link hides and the no-data view shows instead of the list.
        assertEquals(View.VISIBLE, detail.noDataLayout.getVisibility());
    }

    @Test
    public void httpResultReloadsOrLogsOutWhileShownAndIsDroppedOnPause() throws Exception {
        ActivityController<DeviceDetailActivity> controller = openController("MAP-01", "DEV-TMP-01");
        DeviceDetailActivity detail = controller.get();
        // Uses the same broadcast instance as the screen, so the screen's receiver gets these
        // intents.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(detail);

        // The name is blanked so that seeing it back proves that alertType 1 made the screen
        // reload.
        detail.deviceNameText.setText("");
        broadcasts.sendBroadcast(new Intent("httpResult").putExtra("alertType", 1));
        assertTrue(AppHarness.waitFor(() -> detail.deviceNameText.getText().toString().equals("Temperature Sensor 01")));

        broadcasts.sendBroadcast(new Intent("httpResult").putExtra("alertType", 0));
        // alertType 0 shows one login-failed dialog and marks the app state as not loaded.
        assertTrue(AppHarness.waitFor(() -> loginFailDialogs(detail) == 1));
        assertFalse(AppState.loaded);

        // Once paused, the screen no longer reacts: a further alertType 0 leaves the count at 1.
        controller.pause();
        broadcasts.sendBroadcast(new Intent("httpResult").putExtra("alertType", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loginFailDialogs(detail));
    }

    /** Login-failed dialogs this screen has shown (the tabs behind it show their own). */
    static int loginFailDialogs(DeviceDetailActivity detail) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context may be a wrapper around its activity, so base contexts are
            // followed until an Activity, or a context that is not a wrapper, is reached.
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            TextView message = dialog.findViewById(android.R.id.message);
            // A dialog counts only if this screen owns it and its message is the login-failed
            // text.
            if (owner == detail && message != null
                    && message.getText().toString().equals(detail.getString(R.string.get_fail_login_alert))) n++;
        }
        return n;
    }

    @Test
    public void badgesFollowTheMapOpenedFromAndAnEmptyUnitHasNoBrackets() throws Exception {
        DeviceDetailActivity detail = openDevice("MAP-02", "DEV-UPS-01");
        LinearLayout badges = (LinearLayout) detail.statusLayout.getChildAt(0);
        // Opened from MAP-02, the UPS shows one badge, the trap-warning icon.
        assertEquals(1, badges.getChildCount());
        assertEquals(R.drawable.icon_tableview_trap_warning, shadowOf(((ImageView) badges.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("UPS Room 2F", detail.mapNameText.getText().toString());
        // The third reading has an empty unit, so its title is "Mode" with no brackets, unlike
        // "Temperature(C)".
        assertEquals("Mode", text(AppHarness.row(detail.realTimeList, 2), R.id.titleText));
        assertEquals("On line", text(AppHarness.row(detail.realTimeList, 2), R.id.valueText));

        DeviceDetailActivity onFirstMap = AppHarness.open(DeviceDetailActivity.class,
                new Intent().putExtra("inputMapId", "MAP-01").putExtra("inputDeviceId", "DEV-UPS-01"));
        assertTrue(AppHarness.waitFor(() -> onFirstMap.progressBar.getVisibility() == View.GONE));
        // The same device opened from MAP-01 shows no badges, so the badges depend on the map
        // passed in.
        assertEquals(0, ((LinearLayout) onFirstMap.statusLayout.getChildAt(0)).getChildCount());
    }

    @Test
    public void aDeviceTheAppDoesNotKnowLoadsNothingAndShowsNoEvents() throws Exception {
        // An id that matches no known device still lets loading finish, with every field left
        // empty.
        DeviceDetailActivity detail = openDevice("MAP-01", "DEV-NONE");
        assertEquals("", detail.deviceNameText.getText().toString());
        assertEquals(0, detail.realTimeList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, detail.noDataLayout.getVisibility());
        assertEquals(View.GONE, detail.listView.getVisibility());
    }

    @Test
    public void eventsAreGroupedByDayNewestDayFirstInServerOrderWithinADay() throws Exception {
        // the stand-in's site with three more status changes of DEV-TMP-01, on 2024-05-03, 05-01 and 04-28
        JsonObject site = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/site.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The first event is copied three times, so each copy keeps that event's device and type
        // but gets a new time and name.
        JsonArray events = site.getAsJsonArray("events");
        for (String time : new String[]{"2024-04-28 07:00:00", "2024-05-03 10:00:00", "2024-05-01 08:00:00"}) {
            JsonObject event = events.get(0).getAsJsonObject().deepCopy();
            event.addProperty("time", time);
            event.addProperty("name", "at " + time);
            events.add(event);
        }
        Path file = Files.createTempFile("site", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, site.toString().getBytes(StandardCharsets.UTF_8));
        // The running server is stopped first; stopServer also pauses the opened screens and
        // resets the app state.
        AppHarness.stopServer();
        // The property is set only while the new server starts and is cleared in finally, so later
        // tests get the default site.
        System.setProperty("monitor.site", file.toString());
        try {
            AppHarness.startServer();
        } finally {
            System.clearProperty("monitor.site");
        }

        DeviceDetailActivity detail = openDevice("MAP-01", "DEV-TMP-01");
        // Four events spread over three days give three groups, newest first: 05-03, 05-01, 04-28.
        assertEquals(3, detail.eventItems.size());
        assertEquals("2024-05-03", detail.eventItems.get(0).title);
        assertEquals("2024-05-01", detail.eventItems.get(1).title);
        assertEquals("2024-04-28", detail.eventItems.get(2).title);
        assertEquals("13:45:00", detail.eventItems.get(1).items.get(0).time);
        // Within 05-01, the original 13:45:00 event comes before the 08:00:00 copy added after it,
        // so the server's order is kept rather than the order by time.
        assertEquals("08:00:00", detail.eventItems.get(1).items.get(1).time);
    }
}
