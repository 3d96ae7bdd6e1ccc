/*
 * On a tap, switches the app's locale to the chosen language, saves the choice, and restarts the
 * main tab screen so every view is rebuilt in it.
 */
package app.monitor;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.selletra.powerpanelenterprise.MainTabActivity;

import java.util.Locale;

public class LanguageClickListener implements View.OnClickListener {
    public final String language;
    public final LanguageAdapter owner;

    public LanguageClickListener(LanguageAdapter owner, String language) {
        this.owner = owner;
        this.language = language;
    }

    public void onClick(View view) {
        Resources resources = this.owner.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale.getDefault().getLanguage();
        String selected = this.language;
        // Only the one Traditional Chinese label compared here selects TRADITIONAL_CHINESE;
        // "English" and every other value fall back to English.
        configuration.locale = !selected.equals("English") && selected.equals("\u7e41\u9ad4\u4e2d\u6587")
                ? Locale.TRADITIONAL_CHINESE : Locale.ENGLISH;
        resources.updateConfiguration(configuration, metrics);
        LocaleHelper.saveLanguage(this.language, this.owner.context);
        Intent intent = new Intent(this.owner.context, MainTabActivity.class);
        // Clearing the task discards screens built with the old locale.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.owner.context.startActivity(intent);
    }
}
