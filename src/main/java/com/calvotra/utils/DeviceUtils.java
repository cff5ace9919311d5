/*
 * Two static Android helpers: one closes the soft keyboard shown for a view's window, and the
 * other checks whether external storage is mounted.
 */
package com.calvotra.utils;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtils {

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was opened.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Whether the external storage, where the recordings live, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
