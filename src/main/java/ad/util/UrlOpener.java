/*
 * Turns the url into a view intent and starts it from the given context, logging instead of
 * throwing when no app can open it.
 */
package ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import util.AdLog;

/**
 * Opens a url in whatever app views it (the browser, mostly).
 */
public class UrlOpener {

    public static void open(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            AdLog.debug("No url to open.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag lets a context that is not an activity, such as the application's,
        // start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AdLog.error("No app opens " + url, e);
        }
    }
}
