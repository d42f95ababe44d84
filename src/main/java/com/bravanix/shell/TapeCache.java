/*
 * Keeps one payload file and one JSON metadata file in the app's private files directory and reads
 * them back. write stores the payload, then has TapeCacheHmac sign the metadata against those
 * bytes and stores it, while writeMeta re-signs and rewrites only the metadata. Each write goes to
 * a temp file, is synced, then renamed over the real name. Readers swallow every error and return
 * null, an empty string or an empty object, so callers should pass both results to verifyMeta
 * before using the payload.
 */
package com.bravanix.shell;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Cache da Tape verificada em app-private storage, com metadata assinada por HMAC local. */
public final class TapeCache {
    /**
     * Payload file name; read and write use it.
     */
    private static final String DATA = "tape-main.verified.html";
    /**
     * Metadata file name, shared by readEtag, readMeta, writeMeta and write.
     */
    private static final String META = "tape-main.verified.json";
    private TapeCache() {}

    /**
     * Returns the whole payload in 16 KiB chunks (1 << 14 = 16384), or null when the file is
     * absent or any read fails; it does no authentication.
     */
    public static byte[] read(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), DATA);
            if (!f.exists()) return null;
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1 << 14];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Throwable t) { return null; }
    }

    /**
     * Yields the "etag" string, or "" when the file is missing, unparsable or lacks the key; no
     * HMAC check happens here.
     */
    public static String readEtag(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), META);
            if (!f.exists()) return "";
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1 << 12];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            JSONObject o = new JSONObject(out.toString("UTF-8"));
            return o.optString("etag", "");
        } catch (Throwable t) { return ""; }
    }

    public static JSONObject readMeta(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), META);
            if (!f.exists()) return new JSONObject();
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1 << 12];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Throwable t) { return new JSONObject(); }
    }

    /**
     * True only when TapeCacheHmac.verify accepts the pair; a null argument gives false.
     */
    public static boolean verifyMeta(Context ctx, byte[] data, JSONObject meta) {
        return TapeCacheHmac.verify(ctx, data, meta);
    }

    /**
     * Meta without officialSha256 gets no fresh cacheHmac from signMeta, yet is still written.
     */
    public static void writeMeta(Context ctx, JSONObject meta) {
        if (meta == null) return;
        try {
            TapeCacheHmac.signMeta(meta);
            File dir = ctx.getFilesDir();
            File tmp = new File(dir, META + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename puts the bytes in storage before the file appears
                // under its real name.
                out.getFD().sync();
            }
            // On a failed rename the temp file is deleted and the file already under that name is
            // left as it was.
            if (!tmp.renameTo(new File(dir, META))) tmp.delete();
        } catch (Throwable ignored) {}
    }

    public static void write(Context ctx, byte[] data, String metaJson) {
        try {
            File dir = ctx.getFilesDir();
            File dataTmp = new File(dir, DATA + ".tmp");
            try (FileOutputStream out = new FileOutputStream(dataTmp)) {
                out.write(data);
                out.getFD().sync();
            }
            // A failed payload rename returns before the metadata is touched; if the process stops
            // after this rename, the older metadata's officialSha256 no longer matches the bytes,
            // so verify rejects the pair.
            if (!dataTmp.renameTo(new File(dir, DATA))) { dataTmp.delete(); return; }

            // The metadata comes as JSON object text, and null becomes {}.
            JSONObject meta = new JSONObject(metaJson == null ? "{}" : metaJson);
            // Adds officialSha256 of these exact bytes, cacheHmacVersion and cacheHmac to meta.
            TapeCacheHmac.sign(meta, data);
            File metaTmp = new File(dir, META + ".tmp");
            try (FileOutputStream mout = new FileOutputStream(metaTmp)) {
                mout.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                mout.getFD().sync();
            }
            if (!metaTmp.renameTo(new File(dir, META))) metaTmp.delete();
        } catch (Throwable ignored) {}
    }
}
