package com.calvotra.utils;

import android.app.Activity;
import android.content.Intent;

public class ActivityNavigator {

    /**
     * Starts the intent with the given transition; finish also closes the current screen.
     */
    public static void navigate(Activity activity, int enterAnim, int exitAnim, boolean finish, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(enterAnim, exitAnim);
        if (finish) {
            activity.finish();
        }
    }
}
