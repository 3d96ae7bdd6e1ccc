/*
 * Logs in against the local server that AppHarness starts before each test and stops after it. The
 * first test checks what a login leaves behind: the status table, portals and maps in AppState,
 * the subscribed push topics, the saved preferences and the dashboard title. The other tests cover
 * a rejected password, a stopped server, and the field rules that enable the login button.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.monitor.AppState;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /**
     * Opens the app's private preferences file by the name it stores the login under. The keys
     * below are read with an empty default, so a missing key fails the equality check instead of
     * throwing.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE);
    }

    @Test
    public void loginLoadsTheSiteSubscribesTopicsAndOpensTheDashboard() throws Exception {
        MainTabActivity tabs = AppHarness.login("admin", "admin123");

        // Comparing whole key sets catches extra entries as well as missing ones.
        assertEquals(new HashSet<>(Arrays.asList("Critical", "Warning", "Offline", "Normal", "OFF")), AppState.statusInfoById.keySet());
        assertEquals(2, AppState.portals.size());
        assertEquals(new HashSet<>(Arrays.asList("MAP-01", "MAP-02")), AppState.groups.keySet());
        assertEquals("Server Room 1F", AppState.groups.get("MAP-01").mapName);
        assertEquals("Critical", AppState.deviceInfoById.get("DEV-PDU-01").status);
        // Only site_alarms and MAP-01's topic are subscribed, while MAP-02 is also a loaded group.
        // So a subscription is not made for every map.
        assertEquals(new HashSet<>(Arrays.asList("site_alarms", "map_MAP-01")), FirebaseMessaging.getInstance().subscribedTopics());
        assertEquals("true", prefs().getString("login.store", ""));
        // The stored port must equal the port the running server was actually bound to, which is
        // read from it at run time.
        assertEquals(String.valueOf(AppHarness.server.port()), prefs().getString("server.port.store", ""));
        assertEquals("admin", prefs().getString("account.store", ""));
        // topics.store is checked only with contains, so its exact format is left open.
        assertTrue(prefs().getString("topics.store", "").contains("site_alarms"));
        assertEquals(tabs.getString(R.string.dashboard), tabs.toolbar.getTitle().toString());
    }

    @Test
    public void wrongPasswordOrServerDownShowsTheFailMessage() throws Exception {
        LoginActivity login = AppHarness.loginForm("admin", "wrong");
        login.loginButton.performClick();
        // The result arrives asynchronously, so the test polls with waitFor. The attempt counts as
        // finished once the fail view shows and the button is enabled again.
        assertTrue(AppHarness.waitFor(() -> login.failView.getVisibility() == View.VISIBLE && login.loginButton.isEnabled()));
        assertEquals(login.getString(R.string.login_fail_msg1), login.failMessageView1.getText().toString());
        assertEquals(login.getString(R.string.login_fail_msg2), login.failMessageView2.getText().toString());
        // A failed login must leave AppState unloaded.
        assertFalse(AppState.loaded);

        LoginActivity down = AppHarness.loginForm("admin", "admin123");
        // Here the server is stopped before the click, so the request cannot connect at all
        // instead of being rejected. It must still end in the same fail view.
        AppHarness.server.stop();
        down.loginButton.performClick();
        assertTrue(AppHarness.waitFor(() -> down.failView.getVisibility() == View.VISIBLE && down.loginButton.isEnabled()));
    }

    @Test
    public void loginButtonNeedsAnIpAddressAndEveryField() {
        LoginActivity login = AppHarness.loginForm("admin", "admin123");
        assertTrue(login.loginButton.isEnabled());
        // Whitespace counts as empty: a password of two spaces disables the button.
        login.passwordInput.setText("  ");
        assertFalse(login.loginButton.isEnabled());
        login.passwordInput.setText("admin123");
        login.ipInput.setText("server.local");
        assertFalse(login.loginButton.isEnabled());
        login.ipInput.setText("127.0.0.1");
        assertTrue(login.loginButton.isEnabled());
    }
}
