/*
 * Launches SiteActivity and reaches into its view tree by position. The activity's content frame
 * holds the desk WebView at index 0 and the splash at index 1, and frame, desk and splash all
 * assume that order. Posts are sent from DESK_ORIGIN through the shell bridge. verified and reply
 * poll through Harness.await until the expected state appears or time runs out.
 */
package com.bravanix.shell;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.ShadowWebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: launching the app as the launcher does and playing the desk page's side. */
final class Kit {
    /**
     * The origin every desk post claims, which the shell's bridge is expected to accept.
     */
    static final String DESK_ORIGIN = "https://app.example";
    private Kit() {}

    static ActivityController<SiteActivity> launch() {
        // MAIN plus LAUNCHER with an explicit component, matching a start from the home screen.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.bravanix.shell", SiteActivity.class.getName());
        return Robolectric.buildActivity(SiteActivity.class, i).setup();
    }

    static ViewGroup frame(SiteActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static WebView desk(SiteActivity a) { return (WebView) frame(a).getChildAt(0); }
    static BrandSplashView splash(SiteActivity a) { return (BrandSplashView) frame(a).getChildAt(1); }

    /** Waits for the verification's outcome: true when the desk page was loaded. */
    static boolean verified(SiteActivity a) {
        // Stops as soon as a page has loaded or the splash has left "VERIFYING CONTAINER", at most
        // 20 seconds. The result is then read again, so a timeout or a failure yields false.
        Harness.await(() -> Shadows.shadowOf(desk(a)).getLastLoadDataWithBaseURL() != null || !texts(splash(a)).contains("VERIFYING CONTAINER"), 20000);
        return Shadows.shadowOf(desk(a)).getLastLoadDataWithBaseURL() != null;
    }

    static ShadowWebViewCompat.Reply deskPost(SiteActivity a, String json) {
        // Always posted as the main frame on the bravanixShell bridge.
        return ShadowWebViewCompat.post(desk(a), "bravanixShell", DESK_ORIGIN, true, json);
    }

    /** The last reply of the given type, waiting for it. */
    static JSONObject reply(ShadowWebViewCompat.Reply r, String type, int count) throws Exception {
        // Counting uses a substring test on the raw JSON. The loop then parses each message and
        // keeps the last one whose type matches exactly, or null if none arrived before the
        // timeout.
        Harness.await(() -> r.messages.stream().filter(m -> m.contains("\"type\":\"" + type + "\"")).count() >= count, 10000);
        JSONObject last = null;
        for (String m : r.messages) if (new JSONObject(m).optString("type").equals(type)) last = new JSONObject(m);
        return last;
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        // Depth-first and parent before children, with the root itself included when it matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    static void click(View root, String text) {
        // Clicks only the first exact text match. If there is none, the failure lists every text
        // found.
        for (TextView t : find(root, TextView.class)) if (t.getText().toString().equals(text)) { t.performClick(); return; }
        throw new AssertionError("no " + text + " in " + texts(root));
    }
}
