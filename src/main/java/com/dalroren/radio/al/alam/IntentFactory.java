/*
 * Both overloads end in Uri.normalizeScheme: a scheme written as HTTPS becomes https, while host,
 * path and query stay as given.
 */
package com.dalroren.radio.al.alam;

import android.net.Uri;

/**
 * Makes the address a link is handed to another app with.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it.
     */
    public static Uri prepare(Uri uri) {
        return uri.normalizeScheme();
    }

    /**
     * As {@link #prepare(Uri)}; the number is the call site's mark for the kind of link and does
     * not change the address.
     */
    public static Uri prepare(Uri uri, int kind) {
        return prepare(uri);
    }
}
