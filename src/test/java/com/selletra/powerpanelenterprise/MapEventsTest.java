/*
 * Opens MapEventsActivity for a map after logging in to the local server, then reads the event
 * rows it shows. Events are grouped into day rows of an outer list, and each day row holds its own
 * inner list of events. So day and event look holders up by adapter position, and null means a row
 * is not laid out yet. Tapping an event's type icon fetches its detail for a dialog. tapForDialog
 * and dialogAfter wait for that dialog by comparing against the latest dialog from before the tap.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import app.monitor.EventListAdapter;
import app.monitor.DayEventListAdapter;

import com.selletra.powerpanelenterpriseapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The map events screen (MapEventsActivity, MapEventsLoader, MapEventsUpdater and the event lists) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapEventsTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.login("admin", "admin123");
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    static MapEventsActivity openEvents(String mapId) throws Exception {
        MapEventsActivity a = AppHarness.open(MapEventsActivity.class, new Intent().putExtra("inputMapId", mapId));
        waitLoaded(a);
        return a;
    }

    static void waitLoaded(MapEventsActivity a) throws Exception {
        // Loading counts as done when the progress bar is gone and either the no-data view shows
        // or the list has rows, so both empty and filled results end the wait.
        assertTrue("events never shown", AppHarness.waitFor(() -> a.progressBar.getVisibility() == View.GONE
                && (a.noDataLayout.getVisibility() == View.VISIBLE || a.recyclerView.getChildCount() > 0)));
    }

    static EventListAdapter.EventListHolder day(MapEventsActivity a, int position) {
        return (EventListAdapter.EventListHolder) a.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static DayEventListAdapter.EventViewHolder event(MapEventsActivity a, int day, int position) {
        // Goes through the day's holder to its nested list. Throws NullPointerException if that
        // day row is not laid out.
        return (DayEventListAdapter.EventViewHolder) day(a, day).eventList.findViewHolderForAdapterPosition(position);
    }

    static int icon(DayEventListAdapter.EventViewHolder row) {
        // Compares the trap icon by the resource id it was created from.
        return shadowOf(row.statusIconMask.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's type icon and returns the title and message of the dialog it shows. */
    static String[] tapForDialog(DayEventListAdapter.EventViewHolder row) throws Exception {
        // Recorded before the click, so a dialog left over from an earlier tap is not taken for
        // the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        row.typeImage.performClick();
        return dialogAfter(before);
    }

    /** Waits for a dialog other than before and returns its title and message. */
    static String[] dialogAfter(Dialog before) throws Exception {
        assertTrue("no dialog", AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title comes from the appcompat alert title view and the message from the platform
        // message view, as laid out by an appcompat AlertDialog.
        return new String[]{((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()};
    }

    @Test
    public void statusAndTrapTabsListEventsByDayNewestFirstAndOpenTheirDetails() throws Exception {
        MapEventsActivity a = openEvents("MAP-01");
        // Two day groups, newest first; the first holds the temperature change and then the PDU
        // event.
        assertEquals(2, a.recyclerView.getAdapter().getItemCount());
        assertEquals("2024-05-01", day(a, 0).dateText.getText().toString());
        assertEquals("2024-04-30", day(a, 1).dateText.getText().toString());
        DayEventListAdapter.EventViewHolder change = event(a, 0, 0);
        assertEquals("Temperature Sensor 01", change.deviceText.getText().toString());
        assertEquals("Temperature high", change.eventText.getText().toString());
        // The row shows only the time of day, since the date is on the day header.
        assertEquals("13:45:00", change.dateText.getText().toString());
        // Status rows use a flat ColorDrawable here, in the same colour the map screen gives the
        // temperature sensor's tile.
        assertEquals(Color.parseColor("#FB8C00"), ((ColorDrawable) change.statusIcon.getBackground()).getColor());
        assertEquals("PDU 01", event(a, 0, 1).deviceText.getText().toString());
        // asks GetStatusTriggerInfo for the condition
        String[] condition = tapForDialog(change);
        assertEquals("Temperature high", condition[0]);
        assertEquals("Temperature (C): 31.5 > 30", condition[1]);

        // Switching tabs sets eventType and reloads. The wait keys on the first row's text turning
        // into a trap name, so it cannot pass on rows left from the status tab.
        a.trapTab.performClick();
        assertEquals("TrapMsg", a.eventType);
        assertTrue(AppHarness.waitFor(() -> a.progressBar.getVisibility() == View.GONE
                && day(a, 0) != null && event(a, 0, 0) != null && event(a, 0, 0).eventText.getText().toString().equals("tempWarning")));
        assertEquals("13:45:05", event(a, 0, 0).dateText.getText().toString());
        // Each trap row's icon follows its severity: warning, critical, then normal.
        assertEquals(R.drawable.icon_tableview_trap_warning, icon(event(a, 0, 0)));
        assertEquals("pduOverload", event(a, 0, 1).eventText.getText().toString());
        assertEquals(R.drawable.icon_tableview_trap_critcal, icon(event(a, 0, 1)));
        assertEquals("upsSelfTest", event(a, 1, 0).eventText.getText().toString());
        assertEquals(R.drawable.icon_tableview_trap_normal, icon(event(a, 1, 0)));
        String[] message = tapForDialog(event(a, 0, 0));
        assertEquals("tempWarning", message[0]);
        assertEquals("Temperature 31.5 C is above the 30 C limit.", message[1]);
    }

    @Test
    public void aTextTriggerValueShowsTheConditionWithoutComparisonOrEmptyUnit() throws Exception {
        MapEventsActivity a = openEvents("MAP-01");
        // This status event has a text trigger value. Its dialog message has no comparison sign
        // and no unit, and it ends with a trailing space.
        DayEventListAdapter.EventViewHolder online = event(a, 1, 0);
        assertEquals("Back on line", online.eventText.getText().toString());
        Dialog before = ShadowDialog.getLatestDialog();
        online.typeImage.performClick();
        // the reply is awaited off the UI thread, so the tap returns before the dialog comes
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("UPS mode : On line ", dialogAfter(before)[1]);
    }

    @Test
    public void noEventsShowNoData() throws Exception {
        // MAP-99 is not among the maps loaded at login, so no events come back and the no-data
        // layout replaces the list.
        MapEventsActivity a = openEvents("MAP-99");
        assertEquals(View.VISIBLE, a.noDataLayout.getVisibility());
        assertEquals(View.GONE, a.recyclerView.getVisibility());
    }
}
