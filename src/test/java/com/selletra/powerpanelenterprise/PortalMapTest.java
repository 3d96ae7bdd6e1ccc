/*
 * Opens PortalMapDetailActivity for a portal after logging in to the local server, first waiting
 * for the tabs' refresh as the map tests do. openPortal counts the portal as drawn once three
 * things hold: the image is set, the progress bar is hidden, and the zoom view has more than two
 * children, meaning at least one map marker. The tests check marker placement and colour, search,
 * the blank image used when there is none, pinch zoom and drag limits, reloading on a re-login
 * broadcast, and a portal id the server does not know.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.monitor.AppState;
import app.monitor.DeviceIconInfo;
import app.monitor.DeviceInfo;
import app.monitor.RefreshTimer;

import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The portal map screen (PortalMapDetailActivity with LoadPortalTask) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalMapTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // Cleared before login, so a value from an earlier test cannot end the wait below early.
        RefreshTimer.flagThree = null;
        AppHarness.login("admin", "admin123");
        // the tabs' first refresh replaces AppState's device lists: let it finish first
        assertTrue(AppHarness.waitFor(() -> RefreshTimer.flagThree != null));
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    static PortalMapDetailActivity openPortal(String id) throws Exception {
        PortalMapDetailActivity a = AppHarness.open(PortalMapDetailActivity.class, new Intent().putExtra("portalId", id));
        assertTrue("portal never drawn", AppHarness.waitFor(() -> a.mapImageView.getDrawable() != null
                && a.progressBar.getVisibility() != View.VISIBLE && a.zoomView.getChildCount() > 2));
        return a;
    }

    static Bitmap image(PortalMapDetailActivity a) {
        // Throws ClassCastException unless the image view holds a bitmap drawable.
        return ((BitmapDrawable) a.mapImageView.getDrawable()).getBitmap();
    }

    static int colour(DeviceIconInfo marker) {
        // The marker background is a single-colour GradientDrawable whose default colour is its
        // map's status colour.
        return ((GradientDrawable) marker.layout.getBackground()).getColor().getDefaultColor();
    }

    static DeviceIconInfo marker(PortalMapDetailActivity a, String mapId) {
        // selectedItems holds only the markers the current search keeps, so a filtered-out map
        // returns null.
        for (DeviceIconInfo m : a.mapData.selectedItems) {
            if (m.mapId.equals(mapId)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void portalShowsItsImageAndOneMarkerPerMapThatSearchFiltersAndOpens() throws Exception {
        PortalMapDetailActivity a = openPortal("PORTAL-01");
        // The toolbar title is the portal's name.
        assertEquals("Main Building", a.toolbar.getTitle().toString());
        assertEquals(800, image(a).getWidth());
        assertEquals(600, image(a).getHeight());

        // the image plus the progress bar, then one marker per map
        assertEquals(4, a.zoomView.getChildCount());
        // Uses the same fit-and-centre arithmetic as the map screen. For example, an 800 by 800
        // view gives scale min(1, 1.33) = 1, left 0 and top round(200 / 2) = 100. MAP-01's marker
        // at image point (120, 80) then lands at margins 120 and 180.
        float scale = Math.min(a.zoomView.getMeasuredWidth() / 800f, a.zoomView.getMeasuredHeight() / 600f);
        int left = Math.round((a.zoomView.getMeasuredWidth() - 800 * scale) / 2);
        int top = Math.round((a.zoomView.getMeasuredHeight() - 600 * scale) / 2);
        DeviceIconInfo server = marker(a, "MAP-01");
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) server.layout.getLayoutParams();
        assertEquals(Math.round(120 * scale + left), at.leftMargin);
        assertEquals(Math.round(80 * scale + top), at.topMargin);
        // the most urgent non-rack status on each map: PDU 01 Critical; Smoke Detector 01 Offline
        assertEquals(Color.parseColor("#E53935"), colour(server));
        assertEquals(Color.parseColor("#757575"), colour(marker(a, "MAP-02")));

        // A lower-case search for the map name leaves one marker: three children, with MAP-02
        // alone in selectedItems.
        a.searchText.setText("ups room");
        assertEquals(3, a.zoomView.getChildCount());
        assertEquals(1, a.mapData.selectedItems.size());
        DeviceIconInfo ups = marker(a, "MAP-02");
        assertNotNull(ups);

        // A portal marker opens the map screen for its own map.
        ups.layout.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(MapDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAP-02", next.getStringExtra("mapSid"));
    }

    @Test
    public void aWhiteImageOfThePortalSizeStandsInForNoneOrAFailedDownload() throws Exception {
        // PORTAL-02 has no image, so the blank bitmap takes the portal's 600 by 400 size. Three
        // children means it shows one map marker.
        PortalMapDetailActivity annex = openPortal("PORTAL-02");
        assertEquals("Annex", annex.toolbar.getTitle().toString());
        assertEquals(600, image(annex).getWidth());
        assertEquals(400, image(annex).getHeight());
        assertEquals(Color.WHITE, image(annex).getPixel(10, 10));
        assertEquals(3, annex.zoomView.getChildCount());

        PortalMapDetailActivity main = openPortal("PORTAL-01");
        Bitmap downloaded = image(main);
        // This task's execute takes a String array. After the failed download, the replacement
        // keeps the 800 by 600 size and all four children.
        main.new ImageLoadTask(main.mapImageView).execute(new String[]{AppHarness.server.baseUrl() + "images/missing.png"});
        assertTrue(AppHarness.waitFor(() -> image(main) != downloaded));
        assertEquals(800, image(main).getWidth());
        assertEquals(600, image(main).getHeight());
        assertEquals(Color.WHITE, image(main).getPixel(10, 10));
        assertEquals(4, main.zoomView.getChildCount());
    }

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on in pair order. An odd trailing
     * value is ignored because n rounds down. Down time and event time are both set to when.
     */
    static MotionEvent touch(int action, long when, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(when, when, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheMapAndADragPansItWithinItsEdges() throws Exception {
        PortalMapDetailActivity a = openPortal("PORTAL-01");
        long t = SystemClock.uptimeMillis();
        a.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 60, 200));
        // The second pointer goes down at index 1, which is shifted into the action's index bits.
        // The finger spread grows from 200 pixels to 240, then to about 466 at a 240 by 400
        // offset, a ratio near 2.3.
        a.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 60, 200, 260, 200));
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 20, 40, 200, 280, 200));
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 40, 40, 50, 280, 450));
        a.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 60, 40, 50, 280, 450));
        a.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 80, 40, 50));
        assertTrue("zoom " + a.zoomScale, a.zoomScale > 1.5f);
        // The zoom scale is applied to the view as its scaleX.
        assertEquals(a.zoomScale, a.zoomView.getScaleX(), 0.001f);

        // A new one-finger gesture after the pinch. Moving 30 pixels right shifts the view's x by
        // 30.
        a.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 100, 100, 100));
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 120, 130, 100));
        assertEquals(30f, a.zoomView.getX(), 0.5f);
        // dragged far past the zoomed image's edge: held at half its overflow
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 140, 5000, 100));
        float scale = Math.min(a.zoomView.getMeasuredWidth() / 800f, a.zoomView.getMeasuredHeight() / 600f);
        // The limit is half of how far the zoomed image overflows the view. For example, an
        // 800-wide view at scale 1 and zoom 2 gives (1600 - 800) * 0.5 = 400.
        int maxPan = (int) (((int) (Math.round(800 * scale) * a.zoomScale) - a.zoomView.getMeasuredWidth()) * 0.5);
        assertEquals(maxPan, a.zoomView.getX(), 0.5f);
    }

    @Test
    public void aReLoginReloadsTheMarkersAndRacksDoNotColourThem() throws Exception {
        PortalMapDetailActivity a = openPortal("PORTAL-01");
        Timer first = a.refreshTimer;
        assertNotNull("no reload timer", first);

        // Every MAP-02 device is set to Warning and a Critical rack is added. After the reload the
        // marker must show the Warning colour, so the rack's status is not counted.
        for (DeviceInfo device : AppState.devicesByMap.get("MAP-02")) {
            device.status = "Warning";
        }
        DeviceInfo rack = new DeviceInfo();
        rack.type = "Rack";
        rack.status = "Critical";
        AppState.devicesByMap.get("MAP-02").add(rack);

        // alertType 1 is the re-login broadcast. The wait needs both a new timer and the new
        // marker colour.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("httpResult").putExtra("alertType", 1));
        assertTrue(AppHarness.waitFor(() -> a.refreshTimer != first
                && colour(marker(a, "MAP-02")) == Color.parseColor("#FB8C00")));
    }

    @Test
    public void aPortalTheServerDoesNotKnowStopsTheProgress() throws Exception {
        // For an unknown portal id only a hidden progress bar is awaited, with no image or marker.
        PortalMapDetailActivity a = AppHarness.open(PortalMapDetailActivity.class, new Intent().putExtra("portalId", "PORTAL-NONE"));
        assertTrue(AppHarness.waitFor(() -> a.progressBar.getVisibility() != View.VISIBLE));
    }
}
