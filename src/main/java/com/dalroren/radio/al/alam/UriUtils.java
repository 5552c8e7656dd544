/*
 * Static checks and conversions on android.net.Uri, used when a web screen decides how to handle a
 * link.
 */
package com.dalroren.radio.al.alam;

import android.net.Uri;

/**
 * Reads the links a web screen is asked to follow.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * Whether the link is an app link (scheme andromo).
     */
    public static boolean isAppLink(Uri uri) {
        // A Uri without a scheme gives null, and equals() on the literal turns that into false.
        return "andromo".equals(uri.getScheme());
    }

    /**
     * Whether the link is a web address, one the WebView loads itself.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /**
     * The tel link a dialer takes: tel://555 becomes tel:555.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link as a user reads it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The text in quotes.
     */
    public static String quote(String text) {
        // Quotes already in the text are left as they are.
        return "\"" + text + "\"";
    }
}
