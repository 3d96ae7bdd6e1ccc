/*
 * Robolectric tests of DashboardFragment, the fragment shown in the main tab's frame after logging
 * in as admin against a local test server. Each test reads the fragment's view fields, clicks
 * them, and checks the next started Intent taken from AppHarness.nextStarted. Some tests replace
 * AppState.portals or edit floorMapItems and call the populate methods directly, to reach branches
 * the server data does not cover. The helpers read a TextView's text, a GradientDrawable's fill
 * colour, and a status bar's segment counts followed by its legend labels. The server is stopped
 * after every test.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.selletra.powerpanelenterprise.AppHarness;
import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.MainActivity;
import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterprise.MapDetailActivity;
import com.selletra.powerpanelenterprise.PortalListActivity;
import com.selletra.powerpanelenterprise.PortalMapDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;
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
public class DashboardTest {
    /**
     * A fresh fragment is taken in each setUp, so state changed by one test does not reach the
     * next.
     */
    DashboardFragment dash;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // The app's launcher fills the device icon table, then goes to the login screen.
        AppHarness.launch();
        // The fragment in R.id.frameLayout is cast straight to DashboardFragment, so any other
        // first tab fails with ClassCastException.
        MainTabActivity main = AppHarness.login("admin", "admin123");
        dash = (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // Runs the main looper's pending tasks, so work posted during login is done before a test
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start it again.
        AppHarness.stopServer();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static int fill(View v) {
        // The fill is the default colour of the GradientDrawable's colour state list. Any other
        // background type throws ClassCastException.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    /** The count texts of a status bar's segments, left to right, and its legend labels. */
    static List<String> bar(LinearLayout bar, LinearLayout legend) {
        // Each bar segment's first child is its count text, and each legend cell's second child is
        // its label. Counts come first, then labels: two segments with one map each, Critical and
        // Offline, give ["1", "1", "Critical", "Offline"].
        List<String> out = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            out.add(text(((ViewGroup) bar.getChildAt(i)).getChildAt(0)));
        }
        for (int r = 0; r < legend.getChildCount(); r++) {
            ViewGroup legendRow = (ViewGroup) legend.getChildAt(r);
            for (int i = 0; i < legendRow.getChildCount(); i++) {
                out.add(text(((ViewGroup) legendRow.getChildAt(i)).getChildAt(1)));
            }
        }
        return out;
    }

    /**
     * The map ids become a mutable ArrayList. Because the parameter is varargs, a portal can be
     * built with no maps.
     */
    static PortalItem portal(String sid, String name, String... maps) {
        PortalItem p = new PortalItem();
        p.sid = sid;
        p.name = name;
        p.deviceIds = new ArrayList<>(Arrays.asList(maps));
        return p;
    }

    @Test
    public void portalsShowCountFirstTwoByNameAndOpenTheirMap() throws Exception {
        // With exactly two portals, the total is shown in parentheses, both rows are filled in
        // name order with their map counts, and the see-all link and arrow stay hidden.
        assertEquals("(2)", text(dash.portalTotalCounter));
        assertEquals("Annex", text(dash.portalItem1Text));
        assertEquals("1", text(dash.portalItem1Counter));
        assertEquals("Main Building", text(dash.portalItem2Text));
        assertEquals("2", text(dash.portalItem2Counter));
        assertEquals(View.GONE, dash.seeAllTextView.getVisibility());
        assertEquals(View.GONE, dash.portalArrow.getVisibility());

        // Clicking the second row starts PortalMapDetailActivity, passing that portal's sid as
        // "portalId".
        dash.portalItem2View.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(PortalMapDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PORTAL-01", next.getStringExtra("portalId"));
    }

    @Test
    public void portalBranchesMoreThanTwoNoneThenOne() throws Exception {
        // The portals are given out of name order. The rows must show the first two by name, Alpha
        // then Beta, while Zeta only adds to the count of 3 and brings up the arrow and see-all
        // link.
        AppState.portals = new ArrayList<>(Arrays.asList(portal("P3", "Zeta", "MAP-01"),
                portal("P2", "Beta"), portal("P1", "Alpha", "MAP-01", "MAP-02")));
        dash.populatePortals();
        assertEquals("(3)", text(dash.portalTotalCounter));
        assertEquals("Alpha", text(dash.portalItem1Text));
        assertEquals("Beta", text(dash.portalItem2Text));
        assertEquals(View.VISIBLE, dash.portalArrow.getVisibility());
        dash.seeAllTextView.performClick();
        assertEquals(PortalListActivity.class.getName(), AppHarness.nextStarted().getComponent().getClassName());

        // An empty list hides the whole portal block rather than showing a count of zero.
        AppState.portals = new ArrayList<>();
        dash.populatePortals();
        assertEquals(View.GONE, dash.portalInfoView.getVisibility());

        // one portal after none shows the block again
        AppState.portals = new ArrayList<>(Arrays.asList(portal("P1", "Alpha", "MAP-01")));
        // A single portal fills only the first row and hides the second row and the see-all link.
        dash.populatePortals();
        assertEquals(View.VISIBLE, dash.portalInfoView.getVisibility());
        assertEquals("(1)", text(dash.portalTotalCounter));
        assertEquals(View.VISIBLE, dash.portalItem1View.getVisibility());
        assertEquals(View.GONE, dash.portalItem2View.getVisibility());
        assertEquals(View.GONE, dash.seeAllTextView.getVisibility());
        dash.portalItem1View.performClick();
        assertEquals("P1", AppHarness.nextStarted().getStringExtra("portalId"));
    }

    @Test
    public void floorMapRowsAndStatusBarOpenMapDetail() throws Exception {
        // Each map falls into one status-bar segment, so two maps give two segments of count 1.
        assertEquals("(2)", text(dash.floorMapTotalCounter));
        // maps by representative status: MAP-01 Critical (PDU), MAP-02 Offline (smoke detector)
        assertEquals(Arrays.asList("1", "1", "Critical", "Offline"),
                bar(dash.floorMapStatusBar, dash.floorMapStatusNameLayout));

        // Row 0 is Server Room 1F; its red fill and five devices follow from the PDU in Critical
        // and the rack being left out.
        View first = AppHarness.row(dash.floorMapList, 0);
        assertEquals("Server Room 1F", text(first.findViewById(R.id.mapName)));
        assertEquals("5", text(first.findViewById(R.id.mapDeviceAmount)));  // RACK-01 left out
        assertEquals(Color.parseColor("#E53935"), fill(first.findViewById(R.id.mapStateImage)));
        // Critical 1, Warning 1, Normal 3, then one Severe and one Warning trap
        ViewGroup iconRows = first.findViewById(R.id.deviceStatusView);
        // Each child of deviceStatusView is a row of icons, and each icon's second child holds its
        // count; reading them flattens all rows in order.
        List<String> counts = new ArrayList<>();
        for (int r = 0; r < iconRows.getChildCount(); r++) {
            ViewGroup icons = (ViewGroup) iconRows.getChildAt(r);
            for (int i = 0; i < icons.getChildCount(); i++) {
                counts.add(text(((ViewGroup) icons.getChildAt(i)).getChildAt(1)));
            }
        }
        assertEquals(Arrays.asList("1", "1", "3", "1", "1"), counts);
        View second = AppHarness.row(dash.floorMapList, 1);
        assertEquals("UPS Room 2F", text(second.findViewById(R.id.mapName)));
        assertEquals("2", text(second.findViewById(R.id.mapDeviceAmount)));
        // Grey, matching the Offline status of UPS Room 2F.
        assertEquals(Color.parseColor("#757575"), fill(second.findViewById(R.id.mapStateImage)));

        // Clicking the row's floorMapLayout starts MapDetailActivity with the map id in "mapSid".
        first.findViewById(R.id.floorMapLayout).performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(MapDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAP-01", next.getStringExtra("mapSid"));
    }

    @Test
    public void recycledFloorMapRowDropsThePreviousMapsIcons() {
        // a row bound to a map without devices keeps no status icons
        FloorMapAdapter adapter = (FloorMapAdapter) dash.floorMapList.getAdapter();
        // The holder is created from the adapter rather than taken from the list, so binding it
        // twice reuses the same views, as a recycled row would.
        FloorMapAdapter.FloorMapViewHolder holder =
                (FloorMapAdapter.FloorMapViewHolder) adapter.onCreateViewHolder(dash.floorMapList, 0);
        // Binding position 0 first gives the holder icons that the second bind must clear.
        adapter.onBindViewHolder(holder, 0);
        assertTrue(holder.deviceStatusView.getChildCount() > 0);
        // Setting memberCount of item 1 to 0 before rebinding makes the test expect that binding
        // empties deviceStatusView rather than keeping icons left from the previous map.
        dash.floorMapItems.get(1).memberCount = 0;
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, holder.deviceStatusView.getChildCount());
    }

    @Test
    public void abnormalDeviceCardsTwoPerRowOpenDeviceDetail() throws Exception {
        // Clicking the tab selector must make the abnormal-devices block visible.
        dash.abnormalDevicesSelect.performClick();
        assertEquals(View.VISIBLE, dash.abnormalDevicesView.getVisibility());
        // 7 devices; abnormal: PDU Critical, temperature Warning, smoke Offline (rack and Normal left out)
        assertEquals("(3/7)", text(dash.abnormalDevicesTotalCounter));
        // One segment each for Critical, Warning and Offline, then their legend labels.
        assertEquals(Arrays.asList("1", "1", "1", "Critical", "Warning", "Offline"),
                bar(dash.abnormalDevicesStatusBar, dash.abnormalDevicesStatusNameLayout));
        // Three cards at two per row give two rows.
        assertEquals(2, dash.abnormalDevicesList.getAdapter().getItemCount());

        View first = AppHarness.row(dash.abnormalDevicesList, 0);
        assertEquals("PDU 01", text(first.findViewById(R.id.deviceName1)));
        assertEquals("Server Room 1F", text(first.findViewById(R.id.mapName1)));
        assertEquals(Color.parseColor("#E53935"), fill(first.findViewById(R.id.statusImageLayout1)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.criticalImage1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.warningImage1).getVisibility());
        assertEquals("Temperature Sensor 01", text(first.findViewById(R.id.deviceName2)));
        assertEquals(View.GONE, first.findViewById(R.id.criticalImage2).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.warningImage2).getVisibility());
        assertEquals(R.drawable.icon_sensor_temperature,
                shadowOf(((ImageView) first.findViewById(R.id.typeImage2)).getDrawable()).getCreatedFromResId());
        View second = AppHarness.row(dash.abnormalDevicesList, 1);
        assertEquals("Smoke Detector 01", text(second.findViewById(R.id.deviceName1)));
        assertEquals("UPS Room 2F", text(second.findViewById(R.id.mapName1)));
        // The last row has a single card, so its right card is INVISIBLE rather than GONE, keeping
        // the empty slot's space.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.deviceBorder2).getVisibility());

        // Clicking the left card starts DeviceDetailActivity with both the map id and the device
        // id.
        first.findViewById(R.id.deviceBorder1).performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAP-01", next.getStringExtra("inputMapId"));
        assertEquals("DEV-PDU-01", next.getStringExtra("inputDeviceId"));
    }

    static AbnormalDeviceItem card(String id, String type, String iconType) {
        // Every card built here is on MAP-01, uses its id as its name, has an orange colour and
        // has no traps. Only the type and icon type vary between cards.
        AbnormalDeviceItem item = new AbnormalDeviceItem();
        item.mapId = "MAP-01";
        item.mapName = "Server Room 1F";
        item.deviceId = id;
        item.deviceName = id;
        item.type = type;
        item.iconType = iconType;
        item.iconAngle = 0;
        item.color = "#FB8C00";
        item.severe = 0;
        item.warning = 0;
        return item;
    }

    @Test
    public void aCardsIconFollowsItsIconTypeAndARackCardOpensRackDetail() throws Exception {
        dash.abnormalDevicesSelect.performClick();
        // The pair and its adapter are built by hand, so the assertions test the adapter's binding
        // alone, independent of the fragment's own list.
        DevicePair pair = new DevicePair();
        pair.first = card("DEV-X", "EQP", "Temperature");  // the icon type wins over the type
        pair.second = card("RACK-01", "Rack", "Rack");
        DeviceListAdapter adapter = new DeviceListAdapter(Arrays.asList(pair), dash.getContext(), dash.getActivity());
        DeviceListAdapter.DeviceViewHolder holder = adapter.onCreateViewHolder(dash.abnormalDevicesList, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(R.drawable.icon_sensor_temperature, shadowOf(holder.typeImage1.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_rack, shadowOf(holder.typeImage2.getDrawable()).getCreatedFromResId());
        // A card of type Rack opens RackDetailActivity instead of the device detail screen.
        holder.deviceBorder2.performClick();
        Intent next = AppHarness.nextStarted();
        assertEquals(RackDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("RACK-01", next.getStringExtra("inputDeviceId"));
    }

    static List<String> abnormalNames(DashboardFragment dash) {
        List<String> names = new ArrayList<>();
        // The order comes from abnormalItems, the data behind the cards, not from the views.
        for (AbnormalDeviceItem item : dash.abnormalItems) {
            names.add(item.deviceName);
        }
        return names;
    }

    @Test
    public void sortDialogUseAppliesToTheShownTabAndCloseDropsTheChoice() {
        dash.abnormalDevicesSelect.performClick();
        // The default order is by status, Critical, Warning then Offline. The name order is
        // alphabetical.
        List<String> byStatus = Arrays.asList("PDU 01", "Temperature Sensor 01", "Smoke Detector 01");
        List<String> byName = Arrays.asList("PDU 01", "Smoke Detector 01", "Temperature Sensor 01");
        assertEquals(byStatus, abnormalNames(dash));

        // Idling the looper lets the dialog show before ShadowDialog.getLatestDialog fetches it.
        dash.abnormalDevicesSortButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing Name and then Use reorders the abnormal list by name. The floor-map state
        // checked below stays Status, so Use only applies to the tab being shown.
        dialog.findViewById(R.id.nameButton).performClick();
        dialog.findViewById(R.id.useButton).performClick();
        assertEquals(byName, abnormalNames(dash));
        assertEquals("Smoke Detector 01", text(AppHarness.row(dash.abnormalDevicesList, 0).findViewById(R.id.deviceName2)));
        // Cards fill left then right, so the second name in name order appears as the right card
        // of row 0.
        assertEquals(SortType.Status, dash.floorMapSortState.first);

        dash.abnormalDevicesSortButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // Choosing Status and then closing the dialog leaves the stored choice at Name.
        // Repopulating keeps the name order, showing that close discards the pending choice.
        dialog.findViewById(R.id.statusButton).performClick();
        dialog.findViewById(R.id.closeImage).performClick();
        assertEquals(SortType.Name, dash.abnormalSortState.second);
        dash.populateAbnormalDevices();
        assertEquals(byName, abnormalNames(dash));

        // on the floor map tab, Use with Name orders the maps by name
        dash.floorMapSelect.performClick();
        // The same dialog opened from the floor-map tab applies to the floor-map sort state.
        dash.floorMapSortButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.nameButton).performClick();
        dialog.findViewById(R.id.useButton).performClick();
        // After this Use, both floorMapSortState.first and abnormalSortState.first read Name.
        assertEquals(SortType.Name, dash.floorMapSortState.first);
        assertEquals(SortType.Name, dash.abnormalSortState.first);
    }
}
