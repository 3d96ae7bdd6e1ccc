/*
 * Applies the app language to the context's resources and maps device types to icon drawables.
 * applyLanguage takes the locale from the stored language name, or from the system language when
 * none is stored, and saves the chosen name through saveLanguage, so later calls take the
 * stored-name path.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleHelper {
	public static String language;
	public static Map<String, Integer> iconResources = new HashMap<>();
	/**
	 * A non-empty icon replaces type as the lookup key, but only when both are non-null; e.g.
	 * (type A, icon "") looks up A, (A, B) looks up B, and a null type gives the default icon even
	 * when icon is set. Keys missing from iconResources also give the default.
	 */
	public static Integer getDeviceIcon(String type, String icon) {
		Integer iconId = R.drawable.icon_device;
		if (type != null && icon != null) {
			if (!icon.isEmpty()) {
				type = icon;
			}
			if (iconResources.containsKey(type)) {
				iconId = iconResources.get(type);
			}
		}
		return iconId;
	}
	public static void applyLanguage(Context context) {
		String languageS = context.getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE).getString("language.store", "");
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		if (!"".equals(languageS)) {
			switch (languageS) {
				case "English":
					conf.locale = Locale.ENGLISH;
					break;
				case "繁體中文":
					conf.locale = Locale.TRADITIONAL_CHINESE;
					break;
				// An unrecognised stored name still gets the English locale, but the name itself
				// is saved back unchanged.
				default:
					conf.locale = Locale.ENGLISH;
					break;
			}
			resources.updateConfiguration(conf, dm);
			saveLanguage(languageS, context);
		} else {
			// Locale.getLanguage returns a code such as "en" or "zh"; any other system language
			// ends up as English.
			String language = Locale.getDefault().getLanguage();
			switch (language) {
				case "en":
					conf.locale = Locale.ENGLISH;
					language = "English";
					break;
				case "zh":
					conf.locale = Locale.TRADITIONAL_CHINESE;
					language = "繁體中文";
					break;
				default:
					conf.locale = Locale.ENGLISH;
					language = "English";
					break;
			}
			resources.updateConfiguration(conf, dm);
			saveLanguage(language, context);
		}
	}
	/**
	 * The static field is set at once, while apply writes the preference asynchronously.
	 */
	public static void saveLanguage(String language, Context context) {
		LocaleHelper.language = language;
		SharedPreferences settings = context.getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("language.store", language);
		editor.apply();
	}
}
