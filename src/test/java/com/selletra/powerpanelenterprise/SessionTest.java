package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.monitor.ApiClient;
import app.monitor.AppState;
import app.monitor.RefreshTimer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * alertType of each httpResult broadcast, or -1 when the extra is missing. JUnit builds a new
     * instance for each test, so the list starts empty every time.
     */
    final List<Integer> alerts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /** Starts the app again as a new process would: the saved preferences stay, memory is gone. */
    static String relaunch() throws InterruptedException {
        AppHarness.reset();
        return AppHarness.launch().getComponent().getClassName();
    }

    @Test
    public void relaunchWithSavedSessionSkipsTheLoginScreen() throws Exception {
        AppHarness.login("admin", "admin123");
        // The saved session survives the relaunch and takes the app straight to the tabs, with
        // AppState reloaded.
        assertEquals(MainTabActivity.class.getName(), relaunch());
        assertTrue(AppState.loaded);
        assertEquals(2, AppState.groups.size());

        // Once the server drops every session, the saved one no longer works and relaunch lands on
        // the login screen.
        AppHarness.server.endSessions();
        assertEquals(LoginActivity.class.getName(), relaunch());
    }

    MainTabActivity loggedInThenExpired(String storedPassword) throws Exception {
        MainTabActivity tabs = AppHarness.login("admin", "admin123");
        // The password kept in AppState for re-login; the null case stands for having none.
        AppState.password = storedPassword;
        // Stops the periodic refresh, leaving the request below as the call that meets the ended
        // session.
        RefreshTimer.refreshTimer.cancel();
        LocalBroadcastManager.getInstance(tabs).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent.getIntExtra("alertType", -1));
            }
        }, new IntentFilter("httpResult"));
        AppHarness.server.endSessions();
        // Request code 4 with an account body; after endSessions the reply is the server's HTML
        // page instead of a JSON envelope.
        String page = new ApiClient(tabs).sendRequest(4, AppState.serverIp, AppState.serverPort, "{\"Account\":\"admin\"}");
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        return tabs;
    }

    @Test
    public void expiredSessionLogsInAgainWithStoredCredentials() throws Exception {
        MainTabActivity tabs = loggedInThenExpired("admin123");
        // Alert 1 marks the re-login; then ApiClient.timer must clear, after which the same
        // request gets a JSON envelope with Flag true.
        assertTrue(AppHarness.waitFor(() -> alerts.contains(1)));
        assertTrue(AppHarness.waitFor(() -> ApiClient.timer == null));
        String again = new ApiClient(tabs).sendRequest(4, AppState.serverIp, AppState.serverPort, "{\"Account\":\"admin\"}");
        assertTrue(again.contains("\"Flag\":true"));
    }

    @Test
    public void expiredSessionWithoutPasswordLogsOutThroughTheFailedDialog() throws Exception {
        loggedInThenExpired(null);
        // Without a password the app logs out: topics are emptied, login.store is set to "" (the
        // "x" default tells that apart from a missing key), and the refresh timer is dropped.
        assertTrue(AppHarness.waitFor(() -> alerts.contains(0) && ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
        assertEquals("", LoginTest.prefs().getString("login.store", "x"));
        assertEquals(null, RefreshTimer.refreshTimer);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button returns to LoginActivity with CLEAR_TASK set, so the old
        // screens do not stay on the back stack.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = AppHarness.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
