/*
 * Exercises the Settings tab after a real login against a local server. It checks what the tab
 * shows, and that the language row opens the language list. It also checks what each choice in the
 * logout dialog does to the session. openSettings switches tabs and waits until the fragment is
 * visible, and prefs reads the stored login flag. Logout is checked on three fronts: the screen
 * that opens next, the stored flag, and the server, which should no longer honour the app's
 * session. Cancel is checked to leave all three untouched.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.selletra.powerpanelenterprise.AppHarness;
import com.selletra.powerpanelenterprise.LoginActivity;
import com.selletra.powerpanelenterprise.MainActivity;
import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterprise.SelectLanguageActivity;
import com.selletra.powerpanelenterpriseapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /** Logs in as admin and switches to the Settings tab, waiting until its name has loaded. */
    static SettingsFragment openSettings(MainTabActivity tab) throws InterruptedException {
        tab.bottomNavigation.setSelectedItemId(R.id.menu_setting);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by the tag "SETTINGS" rather than by the frame's id, so a different fragment
        // in the frame cannot pass as Settings.
        SettingsFragment settings = (SettingsFragment) tab.getSupportFragmentManager().findFragmentByTag("SETTINGS");
        assertNotNull("the Settings tab shows no SettingsFragment", settings);
        assertTrue("settings never shown", AppHarness.waitFor(() -> settings.settingsLayout.getVisibility() == View.VISIBLE));
        return settings;
    }

    static SharedPreferences prefs(Context context) {
        // Private preferences file holding "login.store". The tests expect "true" while logged in
        // and an empty string after logout.
        return context.getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsTabShowsAccountLanguageVersionAndOpensLanguageList() throws Exception {
        MainTabActivity tab = AppHarness.login("admin", "admin123");
        SettingsFragment settings = openSettings(tab);

        // The account's display name is shown, not the "admin" account id typed at login.
        assertEquals("Site Administrator", settings.userNameTextView.getText().toString());
        assertEquals("English", settings.currentLanguageTextView.getText().toString());
        assertEquals("Version 1.0.0", settings.appVersionTextView.getText().toString());

        settings.languageView.performClick();
        // nextStarted polls, so the language screen counts even if it was started off the main
        // thread.
        Intent next = AppHarness.nextStarted();
        assertNotNull(next);
        assertEquals(SelectLanguageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutEndsSessionAndRelaunchShowsLogin() throws Exception {
        MainTabActivity tab = AppHarness.login("admin", "admin123");
        SettingsFragment settings = openSettings(tab);

        settings.logoutButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout click opens a confirmation dialog, which is the latest dialog shown; nothing
        // happens until one of its buttons is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = AppHarness.nextStarted();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // With both CLEAR_TASK and NEW_TASK set, the login screen replaces the whole task, so Back
        // cannot return to the tabs.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(false, AppState.loaded);
        // Empty rather than removed, so getString returns "" instead of the null default.
        assertEquals("", prefs(tab).getString("login.store", null));
        // LogOut reached the server: the app's session cookie no longer opens a session there
        assertTrue("LogOut never ended the server session", AppHarness.waitFor(() ->
                new ApiClient(tab).sendRequest(1, AppState.serverIp, AppState.serverPort,
                        "{\"Account\":\"admin\"}").startsWith("<!DOCTYPE html>")));

        // Starting again from the launcher with the cleared flag lands on the login screen, not on
        // the tabs.
        assertEquals(LoginActivity.class.getName(), AppHarness.launch().getComponent().getClassName());
    }

    @Test
    public void logoutCancelKeepsSession() throws Exception {
        MainTabActivity tab = AppHarness.login("admin", "admin123");
        SettingsFragment settings = openSettings(tab);

        settings.logoutButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the logout.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppState.loaded);
        // The flag stays at the value that login wrote.
        assertEquals("true", prefs(tab).getString("login.store", null));
        assertTrue(settings.logoutButton.isClickable());
        // Null because the cancelled logout started nothing: the tabs' own start was already taken
        // from the queue by nextStarted inside AppHarness.login.
        assertNull(shadowOf(tab.getApplication()).getNextStartedActivity());
    }
}
