package com.bravanix.shell;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Local crash log. Writes uncaught exceptions to a file in the app's external-files dir
 * (falling back to the internal files dir), then hands off to the previous handler.
 */
public final class CrashLog {
    private CrashLog() {}

    /** Install the uncaught-exception handler. */
    public static void install(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler writes the log first and then always passes the crash to the previous
        // handler, so normal crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // This external-then-internal directory choice must stay the same in install,
                // clearOnNewVersion, read and clear, or they will look at different files.
                File dir = context.getExternalFilesDir(null);
                if (dir == null) dir = context.getFilesDir();
                File file = new File(dir, "last-crash.txt");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("thread: " + thread.getName());
                throwable.printStackTrace(pw);
                pw.close();
                // Redact URLs, secrets and addresses before writing.
                String safe = sanitize(sw.toString());
                // Append is off, so each crash overwrites the file and only the last one is kept.
                try (FileWriter out = new FileWriter(file, /*append=*/false)) {
                    out.write(safe);
                }
            } catch (Throwable ignore) {
                // never let the crash logger itself crash
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    /**
     * Redacts URLs, key=value secrets and hex addresses, and caps the length at 8000 chars.
     */
    private static String sanitize(String text) {
        if (text == null) return "";
        String s = text;
        // URLs are replaced first, so query parameters inside them disappear with the URL. The
        // key=value and hex rules then cover the remaining text.
        s = s.replaceAll("https?://\\S+", "[url]");
        s = s.replaceAll("(?i)(token|secret|key|auth|authorization|cookie|session|password)=([^&\\s]+)", "$1=[redacted]");
        // Hex runs of 40 to 64 digits are masked.
        s = s.replaceAll("0x[0-9a-fA-F]{40,64}", "0x[redacted]");
        // 8000 chars are kept, and the marker is added after the cut.
        if (s.length() > 8000) s = s.substring(0, 8000) + "\n[truncated]";
        return s;
    }

    /**
     * Deletes the previous crash log the first time a new version code runs.
     */
    public static void clearOnNewVersion(Context context) {
        try {
            int code = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences prefs = context.getSharedPreferences("bravanix_shell", Context.MODE_PRIVATE);
            // The default of -1 makes the first ever run count as a new version and clear the
            // file.
            if (prefs.getInt("crash_version", -1) != code) {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) dir = context.getFilesDir();
                new File(dir, "last-crash.txt").delete();
                prefs.edit().putInt("crash_version", code).apply();
            }
        } catch (Throwable ignore) {}
    }

    /** Read the last crash log, or null if none. */
    public static String read(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
            File file = new File(dir, "last-crash.txt");
            if (!file.exists()) return null;
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int n = in.read(bytes);
            in.close();
            // A single read may return -1 on an empty file, and max turns that into an empty
            // string.
            return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static void clear(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
            new File(dir, "last-crash.txt").delete();
        } catch (Throwable ignore) {}
    }
}
