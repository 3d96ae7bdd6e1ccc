/*
 * Checks that a forced refresh replaces the data the dashboard and device tabs show, and that a
 * failed refresh leaves it alone. Each test logs in against a local server, changes or ends
 * something there, then restarts the refresh timer through refreshNow. The broadcast counter is
 * how the tests tell that a refresh has finished: one broadcast after login, then a second once
 * the forced run is done. The failed-refresh test instead watches the three RefreshTimer flags,
 * because a failed run sends no broadcast.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanelenterprise.AppHarness;
import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Counts "refreshDashboard" broadcasts. It is read inside waitFor lambdas, so the tests wait
     * for an exact value: 1 after setUp, and 2 after one refreshNow.
     */
    final AtomicInteger refreshes = new AtomicInteger();
    MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // Registered after startServer, whose reset drops the LocalBroadcastManager instance, so
        // this receiver sits on the fresh instance obtained from the application after that reset.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter("refreshDashboard"));
        main = AppHarness.login("admin", "admin123");
        // MainTabActivity's RefreshTimer runs at once: wait for that first refresh to finish
        assertTrue(AppHarness.waitFor(() -> refreshes.get() == 1));
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /** Runs the next refresh now instead of in a minute. */
    static void refreshNow() {
        // Cancelling drops the run scheduled for a minute later; the timer is then started again,
        // and a new start runs at once.
        RefreshTimer.refreshTimer.cancel();
        RefreshTimer.refreshTimer = null;
        RefreshTimer.startRefreshTimer(RuntimeEnvironment.getApplication());
    }

    static void clearTrapsOnServer(String deviceId) {
        // Request code 13 with an empty Severity. The reply is used as the assertion message, so a
        // failure shows what the server answered.
        String reply = new ApiClient(RuntimeEnvironment.getApplication()).sendRequest(13, AppState.serverIp,
                AppState.serverPort, "{\"Account\":\"admin\",\"EQPSID\":\"" + deviceId + "\",\"Severity\":\"\"}");
        assertTrue(reply, reply.contains("\"Flag\":true"));
    }

    /**
     * Linear search that returns the first match or null. A null result fails the caller's next
     * field access with a NullPointerException rather than an assertion.
     */
    static AbnormalDeviceItem find(List<AbnormalDeviceItem> items, String deviceId) {
        for (AbnormalDeviceItem item : items) {
            if (item.deviceId.equals(deviceId)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aTrapClearedOnTheServerLeavesTheDashboardAfterARefresh() throws Exception {
        DashboardFragment dash = (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        dash.abnormalDevicesSelect.performClick();
        assertEquals("PDU 01", DashboardTest.text(AppHarness.row(dash.abnormalDevicesList, 0).findViewById(R.id.deviceName1)));
        // Before the clear, PDU 01 has exactly one severe trap and heads the abnormal list.
        assertEquals(1, (int) find(dash.abnormalItems, "DEV-PDU-01").severe);

        clearTrapsOnServer("DEV-PDU-01");
        refreshNow();
        // A count of 2 means the refresh started by refreshNow has finished and broadcast.
        assertTrue(AppHarness.waitFor(() -> refreshes.get() == 2));
        assertEquals(0, (int) find(dash.abnormalItems, "DEV-PDU-01").severe);
        // With no severe trap left, the row's critical icon is hidden rather than left over from
        // the old data.
        assertEquals(android.view.View.GONE, AppHarness.row(dash.abnormalDevicesList, 0)
                .findViewById(R.id.criticalImage1).getVisibility());
    }

    @Test
    public void theDevicesTabRebuildsOnARefresh() throws Exception {
        main.bottomNavigation.setSelectedItemId(R.id.menu_device);
        // Idling runs the fragment switch that the tab selection queued, so the lookup below finds
        // DevicesFragment.
        shadowOf(Looper.getMainLooper()).idle();
        DevicesFragment devices = (DevicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(1, (int) find(devices.devices, "DEV-TMP-01").warning);

        clearTrapsOnServer("DEV-TMP-01");
        refreshNow();
        assertTrue(AppHarness.waitFor(() -> refreshes.get() == 2));
        assertEquals(0, (int) find(devices.devices, "DEV-TMP-01").warning);
    }

    @Test
    public void aFailedRefreshKeepsTheDataAndSendsNoBroadcast() throws Exception {
        // Only the references are kept, so that assertSame can show later that a failed refresh
        // assigned nothing new, not even equal copies.
        List<PortalItem> portals = AppState.portals;
        Map<String, MapInfo> maps = AppState.groups;
        Map<String, DeviceInfo> devices = AppState.deviceInfoById;
        ApiClient.timerStarted = true; // keeps the re-login timer (LoginCheckTask) out of this test
        // With the server's sessions ended, every loader request in the next refresh fails.
        AppHarness.server.endSessions();
        // Nulled so that waitFor can tell when each of the three loaders has reported.
        RefreshTimer.flagOne = RefreshTimer.flagTwo = RefreshTimer.flagThree = null;
        refreshNow();
        assertTrue(AppHarness.waitFor(() -> RefreshTimer.flagOne != null && RefreshTimer.flagTwo != null
                && RefreshTimer.flagThree != null));
        // All three loaders reported failure.
        assertFalse(RefreshTimer.flagOne || RefreshTimer.flagTwo || RefreshTimer.flagThree);
        Thread.sleep(1500); // the refresh polls its loaders once a second before it decides
        shadowOf(Looper.getMainLooper()).idle();
        // Still 1: only the refresh from setUp broadcast, and the failed one sent nothing.
        assertEquals(1, refreshes.get());
        assertSame(portals, AppState.portals);
        assertSame(maps, AppState.groups);
        assertSame(devices, AppState.deviceInfoById);
    }
}
