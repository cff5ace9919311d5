/*
 * Turns a count of elapsed seconds into a localized relative-time phrase, using the string and
 * plural resources.
 */
package com.calvotra.utils;

import android.content.Context;
import android.content.res.Resources;

import com.calvotra.audio.voicechanger.R;

public class TimeFormatter {

    /**
     * How long ago, in words, something happened that many seconds ago.
     */
    public static String format(Context context, long seconds) {
        Resources resources = context.getResources();
        // Units are truncated, and the largest unit that reaches at least one is used: 150 s gives
        // 2 minutes, 7200 s gives 2 hours and 90000 s gives 1 day. Negative input reads as just
        // now.
        int minutes = (int) (seconds / 60), hours = minutes / 60, days = hours / 24;
        if (minutes < 1) {
            return resources.getString(R.string.time_just_now);
        } else if (hours < 1) {
            return resources.getQuantityString(R.plurals.time_minutes_ago, minutes, minutes);
        } else if (days < 1) {
            return resources.getQuantityString(R.plurals.time_hours_ago, hours, hours);
        }
        return resources.getQuantityString(R.plurals.time_days_ago, days, days);
    }
}
