/*
 * Maps a language position to a code in LANGUAGES, remembers the position in private preferences
 * and pushes the language into the default Locale and into both the activity's and the
 * application's resources. getPreferredLanguage picks the stored position or a device-based
 * default; setLocale saves and applies a position and reports whether the language actually
 * changed.
 */
package tr.com.obvatra.infomobil.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Locale;

/**
 * Stores the chosen language as its position in R.array.language_arrays and applies it to the
 * resources.
 */
public class LocalizationManager {

    /**
     * Indexed by the stored position: 0 is Turkish and 1 English; a position outside 0..1 makes
     * setLocale throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] LANGUAGES = {"tr", "en"};
    private static final String PREFERENCES = "localization";
    private static final String KEY_LANGUAGE = "language";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Without a stored choice, the device language's position, or 0 (Turkish) for any other
     * language.
     */
    public static int getPreferredLanguage(Context context) {
        String device = Resources.getSystem().getConfiguration().locale.getLanguage();
        // indexOf gives -1 for a language that is not listed, and max turns that into 0: a device
        // in English gives 1, one in German gives 0.
        int position = Math.max(Arrays.asList(LANGUAGES).indexOf(device), 0);
        return preferences(context).getInt(KEY_LANGUAGE, position);
    }

    /**
     * Returns true when the context's configuration had another language before.
     */
    public static boolean setLocale(Context context, int position) {
        String language = LANGUAGES[position];
        preferences(context).edit().putInt(KEY_LANGUAGE, position).apply();
        // Compared before the update, since afterwards both languages would match.
        boolean changed = !language.equals(context.getResources().getConfiguration().locale.getLanguage());
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        // The application resources are updated too, so strings loaded through the application
        // context follow the same language.
        update(context.getApplicationContext().getResources(), locale);
        return changed;
    }

    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
