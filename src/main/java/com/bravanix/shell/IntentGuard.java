/*
 * Launches an external app for a URI only when its scheme is on a fixed allow-list of mail, phone
 * and wallet app schemes, and returns whether the launch was handed off.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class IntentGuard {
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "mailto", "tel", "okx", "okxwallet", "okxweb3", "wc", "metamask", "bnc", "binance", "trust", "coinbase", "rainbow"
    ));
    private IntentGuard() {}
    public static boolean open(Activity activity, Uri uri) {
        if (activity == null || uri == null) return false;
        // A missing scheme becomes an empty string, which the allow-list does not contain. Case is
        // folded, so TEL and tel both match.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!ALLOWED.contains(scheme)) return false;
        // Any failure, such as no app handling the URI, yields false instead of an exception.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
