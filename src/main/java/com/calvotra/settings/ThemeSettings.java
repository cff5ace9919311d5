package com.calvotra.settings;

import android.content.Context;

/**
 * The user's theme choices.
 */
public class ThemeSettings {

    /**
     * The saved accent colour, or 0 when none is saved.
     */
    public static int getAccentColor(Context context) {
        return context.getSharedPreferences("theme", Context.MODE_PRIVATE).getInt("accent_color", 0);
    }
}
