/*
 * Drives MapDetailActivity for one map after a full launch and login against the local server.
 * setUp clears RefreshTimer.flagThree and then waits for it to be set again, so no map opens while
 * that refresh is still running. openMap treats the map as drawn once three things hold: the
 * background has an image, the progress bar is hidden and at least one device row exists. The
 * tests check the list tab, marker placement on the map tab, the blank image used when none is
 * downloaded, reloading on a re-login broadcast, and a map of zero width.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.monitor.DeviceMapAdapter;
import app.monitor.DeviceMarker;
import app.monitor.ObjectPair;
import app.monitor.RefreshTimer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selletra.powerpanelenterpriseapp.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.server.MonitorServer;

/** The map detail screen (MapDetailActivity with MapLoader and its runnables) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapDetailTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // The flag is reset before logging in. A value left over from an earlier test would
        // otherwise let the wait below pass at once.
        RefreshTimer.flagThree = null;
        // the app's start (the launcher sets the device icons), then its login screen
        assertEquals(LoginActivity.class.getName(), AppHarness.launch().getComponent().getClassName());
        AppHarness.login("admin", "admin123");
        // the tabs' first refresh replaces AppState's device lists: let it finish first
        assertTrue(AppHarness.waitFor(() -> RefreshTimer.flagThree != null));
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    static MapDetailActivity openMap(String mapId) throws Exception {
        // mapSid is the extra the activity reads its map id from. The room list and the portal map
        // use the same extra when they start it.
        MapDetailActivity a = AppHarness.open(MapDetailActivity.class, new Intent().putExtra("mapSid", mapId));
        waitDrawn(a);
        return a;
    }

    static void waitDrawn(MapDetailActivity a) throws Exception {
        // Polls until all three drawn conditions hold. The message names the failure if waitFor
        // gives up.
        assertTrue("map never drawn", AppHarness.waitFor(() -> a.mapBackground.getDrawable() != null
                && a.progressBar.getVisibility() != View.VISIBLE && a.deviceList.getChildCount() > 0));
    }

    static int colour(View v) {
        // Status borders and markers use a single-colour GradientDrawable, so the default colour
        // of its colour state list is the status colour. Any other background type throws
        // ClassCastException.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    static int icon(ImageView v) {
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // by id rather than by pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static Bitmap image(ImageView v) {
        // Throws ClassCastException unless the view holds a bitmap drawable.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Collects the tree depth-first, each parent before its children. The collected order
     * therefore follows the layout order of the summary views.
     */
    static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static DeviceMapAdapter.DeviceViewHolder row(MapDetailActivity a, int position) {
        // Returns null for a position that has no laid-out holder.
        return (DeviceMapAdapter.DeviceViewHolder) a.deviceList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listTabShowsMapStatusSummaryAndDevicesTwoPerRowThatOpenTheirDetail() throws Exception {
        MapDetailActivity a = openMap("MAP-01");
        assertEquals("Server Room 1F", a.mapNameView.getText().toString());
        // PDU 01 (Critical) is the most urgent non-rack device on the map
        assertEquals(Color.parseColor("#E53935"), colour(a.mapStatusBorder));

        // Critical 1, Warning 1, Normal 3 (racks left out), then 1 severe and 1 warning trap
        List<View> summary = new ArrayList<>();
        // The summary is split into text counts and icon ids, which pair up by position. The first
        // three counts go with the status mask icon and the last two with the two trap icons.
        views(a.overviewStatusLayout, summary);
        List<String> counts = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (View v : summary) {
            if (v instanceof TextView) {
                counts.add(((TextView) v).getText().toString());
            } else if (v instanceof ImageView) {
                icons.add(icon((ImageView) v));
            }
        }
        assertEquals(List.of("1", "1", "3", "1", "1"), counts);
        assertEquals(List.of(R.drawable.icon_detail_status_mask, R.drawable.icon_detail_status_mask,
                R.drawable.icon_detail_status_mask, R.drawable.icon_tableview_trap_critcal,
                R.drawable.icon_tableview_trap_warning), icons);

        // The list has four entries, packed two to an ObjectPair row, so there are two adapter
        // items. The summary above counts five non-rack devices, because the rack's PDU and server
        // are listed only through Rack A01.
        assertEquals("Devices (4)", a.deviceAmountText.getText().toString());
        assertEquals(2, a.deviceList.getAdapter().getItemCount());
        // by status, a device with a trap first, then by name
        DeviceMapAdapter.DeviceViewHolder first = row(a, 0), second = row(a, 1);
        assertEquals("Temperature Sensor 01", first.deviceName1.getText().toString());
        assertEquals(View.VISIBLE, first.warningImage1.getVisibility());
        assertEquals(Color.parseColor("#FB8C00"), colour(first.statusImageLayout1));
        assertEquals("Rack A01", first.deviceName2.getText().toString());
        assertEquals("Camera 01", second.deviceName1.getText().toString());
        // On the list, the camera's type icon in the left slot is turned 90 degrees.
        assertEquals(90f, second.typeImage1.getRotation(), 0f);
        assertEquals("UPS 01", second.deviceName2.getText().toString());
        // a row recycled from a camera, left or right, shows other devices' icons upright
        List<ObjectPair> pairs = ((DeviceMapAdapter) a.deviceList.getAdapter()).items;
        // cameraRight swaps the second row so the camera sits in the right slot. One holder is
        // then bound to the camera-left row, the camera-right row, and finally the temperature and
        // rack row. The final bind must therefore reset both rotations instead of keeping the
        // camera's.
        ObjectPair cameraRight = new ObjectPair();
        cameraRight.first = pairs.get(1).second;
        cameraRight.second = pairs.get(1).first;
        // This adapter is never attached to the list. Its create and bind methods are called
        // directly on one holder to imitate recycling.
        DeviceMapAdapter adapter = new DeviceMapAdapter(List.of(pairs.get(1), cameraRight, pairs.get(0)), a, a);
        DeviceMapAdapter.DeviceViewHolder recycled = adapter.onCreateViewHolder(a.deviceList, 0);
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(recycled, i);
        }
        assertEquals(0f, recycled.typeImage1.getRotation(), 0f);
        assertEquals(0f, recycled.typeImage2.getRotation(), 0f);

        // deviceBorder1 and deviceBorder2 are a row's left and right tiles. A plain device opens
        // DeviceDetailActivity with the map and device ids; the rack opens RackDetailActivity with
        // its id.
        first.deviceBorder1.performClick();
        Intent device = AppHarness.nextStarted();
        assertEquals(DeviceDetailActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("MAP-01", device.getStringExtra("inputMapId"));
        assertEquals("DEV-TMP-01", device.getStringExtra("inputDeviceId"));
        first.deviceBorder2.performClick();
        Intent rack = AppHarness.nextStarted();
        assertEquals(RackDetailActivity.class.getName(), rack.getComponent().getClassName());
        assertEquals("RACK-01", rack.getStringExtra("inputDeviceId"));

        // Runs the toolbar's map_event action directly, without opening the menu.
        a.toolbar.getMenu().performIdentifierAction(R.id.map_event, 0);
        Intent events = AppHarness.nextStarted();
        assertEquals(MapEventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("MAP-01", events.getStringExtra("inputMapId"));
    }

    @Test
    public void mapTabDrawsTheImageWithOneMarkerPerDeviceThatSearchFiltersAndOpens() throws Exception {
        MapDetailActivity a = openMap("MAP-01");
        // The wait expects five children in the measured zoom layout: four device markers plus one
        // other child. The search below confirms the split, since one remaining device leaves two
        // children.
        a.mapTabLayout.performClick();
        assertTrue(AppHarness.waitFor(() -> a.progressBar.getVisibility() != View.VISIBLE
                && a.zoomLayout.getMeasuredWidth() > 0 && a.zoomLayout.getChildCount() == 5));
        // The downloaded image is 1000 by 600, and the expected margins below are computed in that
        // image's pixels.
        assertEquals(1000, image(a.mapBackground).getWidth());
        assertEquals(600, image(a.mapBackground).getHeight());

        // The image is fitted by the smaller scale ratio and centred, so left and top are the
        // padding on each side. For example, a 500 by 600 layout gives scale min(0.5, 1) = 0.5,
        // left 0 and top round((600 - 300) / 2) = 150.
        float scale = Math.min(a.zoomLayout.getMeasuredWidth() / 1000f, a.zoomLayout.getMeasuredHeight() / 600f);
        int left = Math.round((a.zoomLayout.getMeasuredWidth() - 1000 * scale) / 2);
        int top = Math.round((a.zoomLayout.getMeasuredHeight() - 600 * scale) / 2);
        DeviceMarker camera = null, rack = null;
        // Keeps the last marker whose id matches. Either variable stays null if its device is
        // missing, which then fails below with a NullPointerException.
        for (DeviceMarker m : a.mapInfo.filteredDevices) {
            camera = m.deviceId.equals("DEV-CAM-01") ? m : camera;
            rack = m.deviceId.equals("RACK-01") ? m : rack;
        }
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) camera.view.getLayoutParams();
        // The camera marker sits at image point (900, 60) mapped through scale and offset, checked
        // to the rounded pixel.
        assertEquals(Math.round(900 * scale + left), at.leftMargin);
        assertEquals(Math.round(60 * scale + top), at.topMargin);
        // The camera is one of the three Normal devices in the summary, so this is the Normal
        // colour.
        assertEquals(Color.parseColor("#43A047"), colour(camera.view));
        ImageView cameraIcon = (ImageView) camera.view.getChildAt(0);
        assertEquals(R.drawable.icon_camera, icon(cameraIcon));
        assertEquals(90f, cameraIcon.getRotation(), 0f);
        assertEquals(Color.parseColor("#FB8C00"), colour(rack.view));

        rack.view.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(RackDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAP-01", next.getStringExtra("inputMapId"));
        assertEquals("RACK-01", next.getStringExtra("inputDeviceId"));

        // The filter runs as the text changes, with no submit. Lower-case ups still matches the
        // UPS device, and the count, the markers and filteredDevices all drop to one.
        a.searchInput.setText("ups");
        assertEquals("Devices (1)", a.deviceAmountText.getText().toString());
        assertEquals(2, a.zoomLayout.getChildCount());
        assertEquals("DEV-UPS-01", a.mapInfo.filteredDevices.get(0).deviceId);
    }

    @Test
    public void aWhiteImageOfTheMapSizeStandsInForNoneOrAFailedDownload() throws Exception {
        // MAP-02 has no image, so a blank bitmap of the map's own 800 by 500 size is used and the
        // preview is white.
        MapDetailActivity ups = openMap("MAP-02");
        assertEquals(800, image(ups.mapBackground).getWidth());
        assertEquals(500, image(ups.mapBackground).getHeight());
        assertEquals(Color.WHITE, image(ups.mapPreviewImage).getPixel(10, 10));
        // Smoke Detector 01 is Offline
        assertEquals(Color.parseColor("#757575"), colour(ups.mapStatusBorder));

        MapDetailActivity server = openMap("MAP-01");
        Bitmap downloaded = image(server.mapBackground);
        // Runs the activity's own image task against a path that fails to download. The wait
        // compares bitmap identity; the replacement then keeps the map's 1000 by 600 size, is
        // white, and leaves all five zoom children in place.
        server.new MapImageLoadTask(server.mapBackground).execute(AppHarness.server.baseUrl() + "images/missing.png");
        assertTrue(AppHarness.waitFor(() -> image(server.mapBackground) != downloaded));
        assertEquals(1000, image(server.mapPreviewImage).getWidth());
        assertEquals(600, image(server.mapPreviewImage).getHeight());
        assertEquals(Color.WHITE, image(server.mapBackground).getPixel(10, 10));
        assertEquals(5, server.zoomLayout.getChildCount());
    }

    @Test
    public void aReLoginReloadsTheShownMapButNotAPausedOne() throws Exception {
        // Built through an ActivityController instead of AppHarness.open, so the test can pause
        // the activity later.
        ActivityController<MapDetailActivity> controller = Robolectric.buildActivity(MapDetailActivity.class,
                new Intent().putExtra("mapSid", "MAP-01")).setup();
        MapDetailActivity a = controller.get();
        waitDrawn(a);
        Timer first = a.refreshTimer;
        assertNotNull("no reload timer", first);
        // An httpResult broadcast with alertType 1 stands for a re-login. The shown map must then
        // swap its reload timer for a new one.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("httpResult").putExtra("alertType", 1));
        assertTrue(AppHarness.waitFor(() -> a.refreshTimer != null && a.refreshTimer != first));

        // Pausing drops the timer. A later re-login broadcast, delivered by idling the main
        // looper, must not start a new timer.
        controller.pause();
        assertNull(a.refreshTimer);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("httpResult").putExtra("alertType", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.refreshTimer);
    }

    @Test
    public void aMapWithNoImageAndNoWidthStillShowsItsDevices() throws Exception {
        // the same site, but MAP-02, which has no image, with a width of 0
        JsonObject site = JsonParser.parseString(Files.readString(Path.of(MonitorServer.DEFAULT_SITE))).getAsJsonObject();
        site.getAsJsonArray("maps").get(1).getAsJsonObject().addProperty("width", 0);
        Path file = Files.writeString(Path.of("target", "site-no-width.json"), site.toString());
        // The first server is stopped, and the monitor.site property is set while setUp runs
        // again, so the new server reads the copy. The property is cleared in finally, so later
        // tests get the default site even if setUp fails.
        AppHarness.stopServer();
        System.setProperty("monitor.site", file.toString());
        try {
            setUp();
        } finally {
            System.clearProperty("monitor.site");
        }
        // The test passes only if openMap finds the map drawn, with its background, a hidden
        // progress bar and a device row, despite the zero width.
        openMap("MAP-02");
    }
}
