/*
 * Covers the main screen's room and portal tabs, the portal list reached from the dashboard, and
 * the logout caused by a failed-login broadcast. Each test logs in first and keeps the
 * MainTabActivity for switching tabs. List rows are read by adapter position after a forced
 * layout, so their holders exist. Clicks are checked through the intent they start:
 * MapDetailActivity with mapSid, PortalMapDetailActivity with portalId, or LoginActivity from the
 * logout dialog.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;
import app.monitor.DashboardFragment;
import app.monitor.FloorMapAdapter;
import app.monitor.PortalListAdapter;
import app.monitor.RefreshTimer;

import com.google.firebase.messaging.FirebaseMessaging;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PortalListsTest {
    /**
     * The tab activity left open by the login in setUp, used to switch tabs and find fragments.
     */
    MainTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        tabs = AppHarness.login("admin", "admin123");
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    Fragment openTab(int itemId, String tag) {
        // Fragment transactions run later on the main looper. It is idled so the tab's fragment is
        // committed before it is looked up by tag.
        tabs.bottomNavigation.setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(fragment);
        return fragment;
    }

    /** Each portal row as "name count". */
    static List<String> portalRows(RecyclerView list) {
        // Forces layout so holders exist for the positions read next. A position without a holder
        // would throw NullPointerException.
        AppHarness.layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            PortalListAdapter.PortalViewHolder row = (PortalListAdapter.PortalViewHolder) list.findViewHolderForAdapterPosition(i);
            // Name and count are joined with a space, so "Annex 1" is the name Annex with a count
            // of 1.
            rows.add(row.nameText.getText() + " " + row.amountText.getText());
        }
        return rows;
    }

    static void assertOpensPortal(RecyclerView list, int position, String portalId) throws Exception {
        ((PortalListAdapter.PortalViewHolder) list.findViewHolderForAdapterPosition(position)).mapLayout.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(PortalMapDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(portalId, next.getStringExtra("portalId"));
    }

    @Test
    public void roomsTabListsTheMapsAndOpensOne() throws Exception {
        // menu_room shows the fragment tagged ROOM.
        RoomsFragment rooms = (RoomsFragment) openTab(R.id.menu_room, "ROOM");
        AppHarness.layout(rooms.roomList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rooms.roomList.getAdapter().getItemCount(); i++) {
            FloorMapAdapter.FloorMapViewHolder row = (FloorMapAdapter.FloorMapViewHolder) rooms.roomList.findViewHolderForAdapterPosition(i);
            rows.add(row.mapName.getText() + " " + row.mapDeviceAmount.getText());
            // no status colour here: the tile keeps its own, so that the white map icon shows
            assertEquals(rooms.getResources().getColor(R.color.mainColor, null),
                    ((GradientDrawable) row.mapStateImage.getBackground()).getColor().getDefaultColor());
        }
        // Racks are not counted: MAP-01 holds UPS, temperature, camera and the rack's PDU and server.
        assertEquals(Arrays.asList("Server Room 1F 5", "UPS Room 2F 2"), rows);

        ((FloorMapAdapter.FloorMapViewHolder) rooms.roomList.findViewHolderForAdapterPosition(1)).mapLayout.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(MapDetailActivity.class.getName(), next.getComponent().getClassName());
        // Position 1 is UPS Room 2F, so the intent carries MAP-02 as mapSid.
        assertEquals("MAP-02", next.getStringExtra("mapSid"));
    }

    @Test
    public void portalTabListsPortalsByNameAndOpensOne() throws Exception {
        // menu_portal_map shows the fragment tagged PORTAL_MAP. Its list uses PortalListAdapter,
        // as PortalListActivity's does, so portalRows reads both.
        PortalTabFragment portals = (PortalTabFragment) openTab(R.id.menu_portal_map, "PORTAL_MAP");
        assertEquals(Arrays.asList("Annex 1", "Main Building 2"), portalRows(portals.portalList));
        // Rows are sorted by name, so position 1 is Main Building, whose id is PORTAL-01. The
        // dashboard list below finds Annex, PORTAL-02, at position 0.
        assertOpensPortal(portals.portalList, 1, "PORTAL-01");
    }

    @Test
    public void portalListFromDashboardListsPortalsOpensOneAndGoesBack() throws Exception {
        // The dashboard is the fragment in frameLayout right after login.
        DashboardFragment dashboard = (DashboardFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // "See all" is shown only for more than two portals; the stand-in has two, so it is
        // clicked directly.
        dashboard.seeAllTextView.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(PortalListActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed to AppHarness.open to build the list activity it names.
        PortalListActivity list = AppHarness.open(PortalListActivity.class, next);

        androidx.appcompat.widget.Toolbar toolbar = list.findViewById(R.id.my_toolbar);
        assertEquals(list.getString(R.string.portal_map), toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Annex 1", "Main Building 2"), portalRows(list.recyclerView));
        assertOpensPortal(list.recyclerView, 0, "PORTAL-02");

        // Clicking each ImageButton child of the toolbar presses the navigation button, which must
        // finish the list activity.
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void loginFailedBroadcastLogsOutAndOffersLogin() throws Exception {
        // Opened with an empty intent. The login in setUp leaves AppState loaded and topics
        // subscribed, which is the state the broadcast must undo.
        PortalListActivity list = AppHarness.open(PortalListActivity.class, new Intent());
        assertTrue(AppState.loaded);
        assertFalse(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());

        // alertType 0 is the failed-login case, unlike the 1 used for a re-login in the map tests.
        Intent failed = new Intent("httpResult");
        failed.putExtra("alertType", 0);
        LocalBroadcastManager.getInstance(list).sendBroadcast(failed);
        // The broadcast is delivered on the main looper, so the looper is idled before the state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Logging out clears the loaded flag, drops every topic and stops the shared RefreshTimer.
        // It then shows an alert with the get_fail_login_alert text.
        assertFalse(AppState.loaded);
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
        assertNull(RefreshTimer.refreshTimer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.get_fail_login_alert), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The dialog's positive button starts LoginActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
