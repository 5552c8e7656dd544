/*
 * Builds and starts ACTION_VIEW or ACTION_SENDTO intents for links; openUrl lets
 * ActivityNotFoundException reach the caller, while openAppLink catches it and answers false.
 */
package com.dalroren.radio.al.alam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the web screens' links to other apps.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * The intent that opens a link of the given scheme: sms and smsto links are sent to, others
     * are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared as given, so it must arrive in lower case; "SMS" would be viewed,
        // not sent to.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the address in the app that views it, throwing ActivityNotFoundException when none
     * can.
     */
    public static void openUrl(Context context, String url) {
        // Uri.parse does not reject a malformed string, so a bad address fails only when no app
        // takes the intent.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link, answering whether an app took it.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
