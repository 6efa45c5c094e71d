/*
 * Wraps Typeface.createFromAsset; each call loads the file again with nothing cached, so callers
 * that reuse a font should keep the result.
 */
package tr.com.obvatra.infomobil.utility;

import android.content.Context;
import android.graphics.Typeface;

public class ConfigureFont {

    /**
     * Loads a font file from the assets folder, e.g. "Roboto-Thin.ttf".
     */
    public static Typeface configure(Context context, String fontFileName) {
        return Typeface.createFromAsset(context.getAssets(), fontFileName);
    }
}
