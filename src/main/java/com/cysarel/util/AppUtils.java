/*
 * Static helpers: the platform release string, and opening an app by its launch intent, falling
 * back to viewing a URL.
 */
package com.cysarel.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class AppUtils {

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Starts the installed app, else views the URL.
     *
     * @return whether an activity was started
     */
    public static boolean openApp(Context context, String packageName, String url) {
        // An empty package name skips the lookup; getLaunchIntentForPackage gives null when no
        // launchable app with that package is installed.
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null == intent) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
