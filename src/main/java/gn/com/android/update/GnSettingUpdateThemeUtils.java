package gn.com.android.update;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells the update screen which of its two themes to use. The source is the system's night mode:
 * night gives "DARKTHEME", anything else "LIGHTTHEME". A theme change restarts the activities, so
 * the screen reads it again in onCreate.
 */
public class GnSettingUpdateThemeUtils {

    public static String getThemeType(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? "DARKTHEME" : "LIGHTTHEME";
    }
}
