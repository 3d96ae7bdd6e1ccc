/*
 * Robolectric tests of the devices tab of MainTabActivity. setUp logs in through the login form
 * and builds the tab activity with an ActivityController, so a test can pause, stop and restart
 * it. Helpers open the tab from the bottom navigation, lay out the RecyclerView so its view
 * holders exist, and read the cards as "name@map" strings, row by row, left card then right card.
 * The tests cover card order and detail navigation, the toolbar search bar, the status filter
 * dialog with its chips, and refresh broadcasts after the activity has been in the background.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanelenterprise.AppHarness;
import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {
    /**
     * The controller is kept so the refresh test can drive the activity through pause, stop and
     * restart.
     */
    ActivityController<MainTabActivity> controller;
    MainTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // As AppHarness.login, keeping the controller to drive the tabs' lifecycle.
        AppHarness.loginForm("admin", "admin123").loginButton.performClick();
        // A null Intent means the login click opened no screen, and the test fails with that
        // message.
        Intent next = AppHarness.nextStarted();
        assertNotNull("login opened no screen", next);
        // setup() carries the activity through create, start and resume, so the tabs are live
        // before any test runs.
        controller = Robolectric.buildActivity(MainTabActivity.class, next).setup();
        tabs = controller.get();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    DevicesFragment openDevicesTab() {
        // Selecting the menu item switches tabs. Idling lets the fragment transaction commit
        // before the fragment is looked up by its tag "DEVICE".
        tabs.bottomNavigation.setSelectedItemId(R.id.menu_device);
        shadowOf(Looper.getMainLooper()).idle();
        DevicesFragment fragment = (DevicesFragment) tabs.getSupportFragmentManager().findFragmentByTag("DEVICE");
        assertNotNull(fragment);
        // Without a layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        AppHarness.layout(fragment.deviceList);
        return fragment;
    }

    /** The names on the shown cards, left then right, row by row, with each card's map name. */
    static List<String> cards(DevicesFragment fragment) {
        // The list is laid out again on each read, because a search or filter may have replaced
        // the items. For example, 8 cards make 4 rows, and 2 filtered cards make 1 row.
        AppHarness.layout(fragment.deviceList);
        List<String> names = new ArrayList<>();
        RecyclerView list = fragment.deviceList;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            DeviceListAdapter.DeviceViewHolder row = (DeviceListAdapter.DeviceViewHolder) list.findViewHolderForAdapterPosition(i);
            names.add(row.deviceName1.getText() + "@" + row.mapName1.getText());
            // The right card is read only when its border is visible, so the empty slot of an odd
            // last row is skipped.
            if (row.deviceBorder2.getVisibility() == View.VISIBLE)
                names.add(row.deviceName2.getText() + "@" + row.mapName2.getText());
        }
        return names;
    }

    /**
     * The returned holder is null when the position is beyond the items currently bound.
     */
    static DeviceListAdapter.DeviceViewHolder row(DevicesFragment fragment, int i) {
        AppHarness.layout(fragment.deviceList);
        return (DeviceListAdapter.DeviceViewHolder) fragment.deviceList.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void cardsListEveryDevicePerMapSortedAndOpenTheirDetail() throws Exception {
        DevicesFragment fragment = openDevicesTab();
        // Cards run Critical, Warning, rack, Offline, then the remaining devices. The name UPS 01
        // shows on two maps, each as its own card.
        assertEquals(Arrays.asList(
                "PDU 01@Server Room 1F",
                "Temperature Sensor 01@Server Room 1F", "Rack A01@Server Room 1F",
                "Smoke Detector 01@UPS Room 2F",
                "UPS 01@UPS Room 2F", "Camera 01@Server Room 1F", "Server 01@Server Room 1F", "UPS 01@Server Room 1F"),
                cards(fragment));

        // Row 0 holds the PDU, shown red with the critical mark, and the temperature sensor, shown
        // with the warning mark and the Temperature icon.
        DeviceListAdapter.DeviceViewHolder first = row(fragment, 0);
        assertEquals(Color.parseColor("#E53935"), ((GradientDrawable) first.statusImageLayout1.getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, first.criticalImage1.getVisibility());
        assertEquals(View.GONE, first.warningImage1.getVisibility());
        assertEquals(View.GONE, first.criticalImage2.getVisibility());
        assertEquals(View.VISIBLE, first.warningImage2.getVisibility());
        assertEquals((int) LocaleHelper.getDeviceIcon("Temperature", "Temperature"), shadowOf(first.typeImage2.getDrawable()).getCreatedFromResId());

        // The left card of row 0 opens DeviceDetailActivity for the PDU on MAP-01.
        first.deviceBorder1.performClick();
        Intent detail = AppHarness.nextStarted();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("MAP-01", detail.getStringExtra("inputMapId"));
        assertEquals("DEV-PDU-01", detail.getStringExtra("inputDeviceId"));

        // The left card of row 1 is the rack, so it opens RackDetailActivity instead.
        row(fragment, 1).deviceBorder1.performClick();
        Intent rack = AppHarness.nextStarted();
        assertEquals(RackDetailActivity.class.getName(), rack.getComponent().getClassName());
        assertEquals("MAP-01", rack.getStringExtra("inputMapId"));
        assertEquals("RACK-01", rack.getStringExtra("inputDeviceId"));
    }

    @Test
    public void searchBarFiltersCardsByNameAndClearAndBackWork() throws Exception {
        // The search item stays hidden until the devices tab is selected.
        assertFalse(tabs.toolbar.getMenu().findItem(R.id.device_search).isVisible());
        DevicesFragment fragment = openDevicesTab();
        assertTrue(tabs.toolbar.getMenu().findItem(R.id.device_search).isVisible());

        // Running the menu action as a tap swaps the toolbar for the search layout.
        tabs.toolbar.getMenu().performIdentifierAction(R.id.device_search, 0);
        assertEquals(View.GONE, tabs.toolbar.getVisibility());
        assertEquals(View.VISIBLE, tabs.searchLayout.getVisibility());

        // The mixed-case "uPs" still matches both UPS 01 cards, so the name match ignores case.
        tabs.searchText.setText("uPs");
        assertEquals(Arrays.asList("UPS 01@UPS Room 2F", "UPS 01@Server Room 1F"), cards(fragment));

        // Cancel empties the search text and brings back all 8 cards.
        tabs.searchCancel.performClick();
        assertEquals("", tabs.searchText.getText().toString());
        assertEquals(8, cards(fragment).size());

        // Back closes the search layout and shows the toolbar again.
        tabs.searchBack.performClick();
        assertEquals(View.GONE, tabs.searchLayout.getVisibility());
        assertEquals(View.VISIBLE, tabs.toolbar.getVisibility());

        // Moving to the rooms tab hides the search item once more.
        tabs.bottomNavigation.setSelectedItemId(R.id.menu_room);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tabs.toolbar.getMenu().findItem(R.id.device_search).isVisible());
    }

    /** Opens the filter dialog from the toolbar and returns its status cells by status name. */
    Dialog openFilter(Map<String, View> cells) {
        // Running the filter action opens the status dialog. The looper is idled so the dialog is
        // showing before it is fetched.
        tabs.toolbar.getMenu().performIdentifierAction(R.id.device_filter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup rows = dialog.findViewById(R.id.scrollLayout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Each cell is keyed by the label in its FilterToggleListener's filterItem. Two
                // cells with the same label would keep only the last one.
                cells.put(((FilterToggleListener) shadowOf(cell).getOnClickListener()).filterItem.label, cell);
            }
        }
        return dialog;
    }

    static boolean checked(View cell) {
        // A cell's first child is its check mark, visible only while the cell is selected.
        return ((ViewGroup) cell).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    static List<String> chips(DevicesFragment fragment) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < fragment.filterContent.getChildCount(); i++)
            labels.add(((TextView) ((ViewGroup) fragment.filterContent.getChildAt(i)).getChildAt(0)).getText().toString());
        // Sorting makes the comparison independent of the order in which the chips were added.
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void statusFilterDialogAppliesChipsThatFilterCards() throws Exception {
        DevicesFragment fragment = openDevicesTab();
        MenuItem item = tabs.toolbar.getMenu().findItem(R.id.device_filter);
        assertTrue(item.isVisible());
        assertFalse(item.getTitle().toString().isEmpty());

        Map<String, View> cells = new HashMap<>();
        Dialog dialog = openFilter(cells);
        // The dialog offers one cell per status in AppState.statusInfoById, and none starts
        // checked.
        assertEquals(AppState.statusInfoById.keySet(), cells.keySet());
        assertEquals(Color.parseColor("#E53935"), ((GradientDrawable) cells.get("Critical").getBackground()).getColor().getDefaultColor());
        for (View cell : cells.values())
            assertFalse(checked(cell));
        // Each click toggles a cell, so clicking Normal twice leaves it unchecked while Critical
        // and Offline stay checked.
        cells.get("Critical").performClick();
        cells.get("Offline").performClick();
        cells.get("Normal").performClick();
        cells.get("Normal").performClick();
        assertTrue(checked(cells.get("Critical")));
        assertFalse(checked(cells.get("Normal")));

        // Apply closes the dialog and shows the filter bar with one chip per checked status.
        dialog.findViewById(R.id.applyButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, fragment.filterLayout.getVisibility());
        assertEquals(Arrays.asList("Critical", "Offline"), chips(fragment));
        // Only the Critical PDU and the Offline smoke detector remain.
        assertEquals(Arrays.asList("PDU 01@Server Room 1F", "Smoke Detector 01@UPS Room 2F"), cards(fragment));

        // A chip's clear button drops that status.
        for (int i = 0; i < fragment.filterContent.getChildCount(); i++) {
            // A chip's first child is its label and its second child is its clear button.
            ViewGroup chip = (ViewGroup) fragment.filterContent.getChildAt(i);
            if (((TextView) chip.getChildAt(0)).getText().toString().equals("Critical")) {
                chip.getChildAt(1).performClick();
                break;
            }
        }
        assertEquals(Arrays.asList("Offline"), chips(fragment));
        assertEquals(Arrays.asList("Smoke Detector 01@UPS Room 2F"), cards(fragment));

        // Reopened, the applied status starts checked; close dismisses without applying.
        cells.clear();
        // Reopening the dialog must check exactly the statuses still applied, which is now only
        // Offline.
        dialog = openFilter(cells);
        assertTrue(checked(cells.get("Offline")));
        assertFalse(checked(cells.get("Critical")));
        // Close dismisses the dialog without applying, so the chips are unchanged.
        dialog.findViewById(R.id.closeImage).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Offline"), chips(fragment));

        // Reset unchecks all; applying that shows every card again.
        cells.clear();
        dialog = openFilter(cells);
        dialog.findViewById(R.id.resetButton).performClick();
        for (View cell : cells.values())
            assertFalse(checked(cell));
        dialog.findViewById(R.id.applyButton).performClick();
        // With no status checked, the filter bar hides and no card is filtered out.
        assertEquals(View.GONE, fragment.filterLayout.getVisibility());
        assertEquals(8, cards(fragment).size());
    }

    /** MainTabActivity drops the hint in onPause and sets it in onRestart; the tab must get refreshes again. */
    @Test
    public void refreshReachesDevicesTabAgainAfterAnotherScreenWasShown() throws Exception {
        DevicesFragment fragment = openDevicesTab();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(tabs);

        // The adapter is set to null as a marker. A refresh that reached the fragment while the
        // activity is stopped would set a new one.
        controller.pause().stop();
        fragment.deviceList.setAdapter(null);
        broadcasts.sendBroadcast(new Intent("refreshDashboard"));
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is still null, so the broadcast sent while stopped changed nothing.
        assertNull(fragment.deviceList.getAdapter());

        // After restart, start and resume, the same broadcast must rebuild the list with all 8
        // cards.
        controller.restart().start().resume();
        broadcasts.sendBroadcast(new Intent("refreshDashboard"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, cards(fragment).size());
    }
}
