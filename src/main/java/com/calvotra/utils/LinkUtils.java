package com.calvotra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LinkUtils {

    /**
     * Opens the url in the browser or in the app that handles it.
     */
    public static void openLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
