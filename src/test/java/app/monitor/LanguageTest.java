/*
 * Robolectric tests of the app's language choice, run against a local test server that is started
 * and stopped around each test. Picking Traditional Chinese on the language screen stores it under
 * "language.store" and reopens the tabs with Chinese text. A phone set to zh-TW starts in that
 * language and stores it, and a language already stored takes precedence over the system locale.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selletra.powerpanelenterprise.AppHarness;
import com.selletra.powerpanelenterprise.LoginActivity;
import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterprise.SelectLanguageActivity;
import com.selletra.powerpanelenterpriseapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    static LanguageAdapter.LanguageViewHolder row(SelectLanguageActivity screen, int position) {
        // This returns null unless the list has laid out that position.
        return (LanguageAdapter.LanguageViewHolder) screen.languageView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void choosingTraditionalChineseShowsTheTabsInIt() throws Exception {
        MainTabActivity tab = AppHarness.login("admin", "admin123");
        // Clicking the language row in settings starts SelectLanguageActivity, which is then
        // opened from that Intent.
        SettingsFragment settings = SettingsTest.openSettings(tab);
        settings.languageView.performClick();
        SelectLanguageActivity screen = AppHarness.open(SelectLanguageActivity.class, AppHarness.nextStarted());
        shadowOf(Looper.getMainLooper()).idle();

        // Two languages are offered, and only the current one, English, carries the check mark.
        assertEquals(2, screen.languageView.getAdapter().getItemCount());
        assertEquals("English", row(screen, 0).nameText.getText().toString());
        assertEquals("繁體中文", row(screen, 1).nameText.getText().toString());
        assertEquals(View.VISIBLE, row(screen, 0).checkImage.getVisibility());
        assertEquals(View.GONE, row(screen, 1).checkImage.getVisibility());
        // a recycled row that showed the mark drops it for another language
        LanguageAdapter.LanguageViewHolder recycled = (LanguageAdapter.LanguageViewHolder)
                screen.languageView.getAdapter().onCreateViewHolder(screen.languageView, 0);
        screen.languageView.getAdapter().onBindViewHolder(recycled, 0);
        screen.languageView.getAdapter().onBindViewHolder(recycled, 1);
        assertEquals(View.GONE, recycled.checkImage.getVisibility());

        // Choosing a language stores it and starts MainTabActivity again.
        row(screen, 1).layout.performClick();
        Intent next = AppHarness.nextStarted();
        assertNotNull(next);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("繁體中文", SettingsTest.prefs(screen).getString("language.store", null));

        MainTabActivity tabs = AppHarness.open(MainTabActivity.class, next);
        // The toolbar title, the settings menu title and the language shown in settings must all
        // come out in Chinese.
        assertEquals("儀表板", tabs.toolbar.getTitle().toString());
        assertEquals("設定", tabs.bottomNavigation.getMenu().findItem(R.id.menu_setting).getTitle().toString());
        assertEquals("繁體中文", SettingsTest.openSettings(tabs).currentLanguageTextView.getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chinesePhoneStartsInTraditionalChinese() {
        // Under the zh-rTW qualifier with nothing stored, opening the login screen selects
        // Traditional Chinese and saves it.
        LoginActivity login = AppHarness.open(LoginActivity.class, new Intent());
        assertEquals("繁體中文", LocaleHelper.language);
        assertEquals("繁體中文", SettingsTest.prefs(login).getString("language.store", null));
        assertEquals("登出", login.getString(R.string.logout));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void storedLanguageOverridesSystemLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored English is in place before LoginActivity
        // reads it.
        SettingsTest.prefs(app).edit().putString("language.store", "English").commit();
        LoginActivity login = AppHarness.open(LoginActivity.class, new Intent());
        assertEquals("English", LocaleHelper.language);
        assertEquals("Log Out", login.getString(R.string.logout));
    }
}
