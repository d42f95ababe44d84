/*
 * Stores one boolean, off by default, in the same preferences file as MembershipManager, whose
 * clear leaves this value alone.
 */
package com.bravanix.shell;

import android.content.Context;

/**
 * Persisted app-level switch for screenshot protection.
 */
public final class PrivacyPrefs {
    private static final String PREF = "bravanix_shell";
    private static final String KEY = "privacy_screenshot";
    private PrivacyPrefs() {}
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }
    public static void setEnabled(Context context, boolean enabled) {
        // Written with apply, so readers see the new value at once while the disk write happens
        // later.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
