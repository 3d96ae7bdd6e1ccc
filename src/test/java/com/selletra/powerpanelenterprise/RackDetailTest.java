package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;
import app.monitor.RefreshTimer;

import com.selletra.powerpanelenterpriseapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RackDetailTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    static RackDetailActivity openRack(String mapId, String rackId) throws Exception {
        AppHarness.login("admin", "admin123");
        return showRack(mapId, rackId);
    }

    /** Opens a rack's screen for the logged-in user and waits for its load. */
    static RackDetailActivity showRack(String mapId, String rackId) throws Exception {
        Intent intent = new Intent().putExtra("inputMapId", mapId).putExtra("inputDeviceId", rackId);
        RackDetailActivity rack = AppHarness.open(RackDetailActivity.class, intent);
        // The wait's result is asserted, so a load whose progress bar never hides fails here
        // rather than in a later assertion.
        assertTrue(AppHarness.waitFor(() -> rack.progressBar.getVisibility() == View.GONE));
        return rack;
    }

    /** The only row of the member list, laid out. */
    static View onlyRow(RecyclerView list) {
        // Fails unless the adapter holds exactly one item, so each tab here must list a single
        // member.
        assertEquals(1, list.getAdapter().getItemCount());
        return AppHarness.row(list, 0);
    }

    static int backgroundColor(View view) {
        // Casts the background, so this works only for views whose background is a
        // GradientDrawable set with a single color.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void rackDetailShowsHeaderTotalsAndFrontAndRearMembersThatOpenTheirDevice() throws Exception {
        RackDetailActivity rack = openRack("MAP-01", "RACK-01");

        assertEquals("Rack A01", rack.rackNameText.getText().toString());
        assertEquals("Server Room 1F", rack.mapNameText.getText().toString());
        assertEquals(Color.parseColor("#FB8C00"), backgroundColor(rack.statusImageLayout));
        assertEquals(View.VISIBLE, rack.criticalCountText.getVisibility());
        assertEquals("1", rack.criticalCountText.getText().toString());
        // With no warnings the warning count is hidden rather than shown as zero, while the one
        // critical item shows its count.
        assertEquals(View.GONE, rack.warningCountText.getVisibility());
        assertEquals("42", rack.totalText.getText().toString());
        assertEquals(rack.getString(R.string.total_power) + " (W)", rack.powerTitleText.getText().toString());
        assertEquals("2270", rack.powerText.getText().toString());

        View front = onlyRow(rack.deviceList);
        // A member row's name is the device name followed by its rack position in parentheses.
        assertEquals("PDU 01(Front)", DeviceDetailTest.text(front, R.id.deviceName));
        assertEquals("10", DeviceDetailTest.text(front, R.id.rackNo));
        assertEquals(Color.parseColor("#E53935"), backgroundColor(front.findViewById(R.id.statusImageLayout)));
        assertEquals(View.VISIBLE, front.findViewById(R.id.criticalImage).getVisibility());

        // The rear tab swaps the list to the rear members and updates the device count to match.
        rack.rearTab.performClick();
        View rear = onlyRow(rack.deviceList);
        assertEquals("Server 01(Rear)", DeviceDetailTest.text(rear, R.id.deviceName));
        assertEquals("20", DeviceDetailTest.text(rear, R.id.rackNo));
        assertEquals(rack.getString(R.string.devices) + " (1)", rack.deviceCountText.getText().toString());

        // Clicking a member opens DeviceDetailActivity with the rack's map id and the member's own
        // device id.
        rear.performClick();
        Intent opened = shadowOf(rack).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("MAP-01", opened.getStringExtra("inputMapId"));
        assertEquals("DEV-SRV-01", opened.getStringExtra("inputDeviceId"));
    }

    @Test
    public void aRackTheAppDoesNotKnowLoadsNothingAndStopsTheProgress() throws Exception {
        // For an unknown rack, showRack's wait still has to succeed, so the progress bar stops,
        // yet the name stays empty and no adapter is set.
        RackDetailActivity rack = openRack("MAP-01", "RACK-NONE");
        assertEquals("", rack.rackNameText.getText().toString());
        assertEquals(null, rack.deviceList.getAdapter());
    }

    @Test
    public void aMemberTheAppDoesNotKnowYetStillShowsInTheRack() throws Exception {
        // flagThree is static, so it is cleared first; that way the wait below sees this login's
        // refresh and not a value left over from an earlier test.
        RefreshTimer.flagThree = null;
        AppHarness.login("admin", "admin123");
        // the tabs' first refresh replaces AppState's device lists: let it finish first
        assertTrue(AppHarness.waitFor(() -> RefreshTimer.flagThree != null));
        // Removed only after the refresh, so that refresh cannot put it back before the rack
        // screen loads.
        AppState.deviceInfoById.remove("DEV-SRV-01");
        RackDetailActivity rack = showRack("MAP-01", "RACK-01");
        assertEquals("PDU 01(Front)", DeviceDetailTest.text(onlyRow(rack.deviceList), R.id.deviceName));
        rack.rearTab.performClick();
        // With no device info, only the position label is left in the rear member's name.
        assertEquals("(Rear)", DeviceDetailTest.text(onlyRow(rack.deviceList), R.id.deviceName));
    }
}
