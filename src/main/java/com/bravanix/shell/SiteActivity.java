/*
 * Launches the desk: shows a splash while a worker thread checks cached or fetched desk bytes
 * through TapeVerifier, then loads the verified HTML into the desk WebView on the main thread. The
 * desk sends JSON messages over a web message listener; onDeskMessage dispatches them by "type"
 * and answers through the last reply proxy it saw. The desk can open site windows, each with its
 * own WebView, injected script and lazily created FloatingSession that wraps a WalletHost. A
 * site's wallet request shows a prompt whose buttons call the static approve and reject handlers,
 * which answer the site by request id. A device-credential cover and FLAG_SECURE follow the
 * privacy and site-lock preferences.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: shows the splash, verifies the official desk page against the chain, then shows it in
 * the desk WebView. The desk reaches the app through the "bravanixShell" web message listener.
 */
public class SiteActivity extends Activity {
    private static final String PREF = "bravanix_shell";
    private static final String BRIDGE = "bravanixShell";
    private static final String SITE_BRIDGE = "bravanixSiteBridge";
    /**
     * Request codes that onActivityResult uses to tell the cloud activity's result from the unlock
     * activity's; the file chooser is asked first, so its codes are handled before these.
     */
    private static final int REQUEST_CLOUD = 24302;
    private static final int REQUEST_UNLOCK = 24303;
    /**
     * Static weak handle to the live activity so notifyMembershipChanged can reach it from any
     * thread; onDestroy clears it only when it still points at this instance.
     */
    private static WeakReference<SiteActivity> current = new WeakReference<>(null);

    /**
     * Main-looper handler for worker-thread results and membership callbacks; onDestroy drops its
     * pending posts, so a late showDesk never runs on a destroyed activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Open site windows in opening order; closeWindow and onDestroy are the only places that
     * remove from it.
     */
    private final List<SiteWindow> windows = new ArrayList<>();
    private FrameLayout root;
    private WebView desk;
    private BrandSplashView splash;
    private WebFileChooser chooser;
    /**
     * Reply proxy of the most recent desk message; every later postDesk goes to it, and it stays
     * null until the desk has sent something.
     */
    private JavaScriptReplyProxy deskReply;
    private View lockCover;
    /**
     * unlocked survives until onStop; unlocking stays true while the credential screen is up, so
     * the onStop that screen causes does not re-lock.
     */
    private boolean unlocked;
    private boolean unlocking;
    /**
     * Only ever incremented, so window ids stay unique even after windows are closed.
     */
    private int windowCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(getApplicationContext());
        CrashLog.clearOnNewVersion(this);
        // Applied before any content is set, so the first frame already has FLAG_SECURE when
        // privacy or the site lock asks for it.
        applyPrivacyFlag();
        root = new FrameLayout(this);
        root.setBackground(GlassUi.background(this));
        chooser = new WebFileChooser(this);
        desk = newWebView();
        root.addView(desk, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the desk, so the splash covers it until showDesk dismisses the splash.
        splash = new BrandSplashView(this);
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        try {
            // The listener is limited to the origin of WEB_URL; when the feature is missing or
            // registration throws, the desk simply never reaches onDeskMessage.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.addWebMessageListener(desk, BRIDGE, Collections.singleton(origin(Uri.parse(BuildConfig.WEB_URL))),
                        (v, msg, src, isMainFrame, reply) -> onDeskMessage(msg, reply));
        } catch (Throwable ignored) {}
        // Set before verification starts, so a membership change during startup can already reach
        // this activity.
        current = new WeakReference<>(this);
        WebViewGuard.warnIfOld(this);
        verifyDesk();
    }

    /** Settings as WalletHost gives its own view; links with other schemes go to IntentGuard. */
    private WebView newWebView() {
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        w.setWebChromeClient(chooser.chromeClient());
        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // A URL with no scheme becomes "" and is handed to IntentGuard rather than loaded;
                // only http and https stay in the WebView.
                String scheme = r.getUrl().getScheme() == null ? "" : r.getUrl().getScheme().toLowerCase();
                if (scheme.equals("https") || scheme.equals("http")) return false;
                IntentGuard.open(SiteActivity.this, r.getUrl());
                return true;
            }
        });
        return w;
    }

    private static String origin(Uri u) {
        return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
    }

    /** Off the main thread; the outcome is applied on it. */
    private void verifyDesk() {
        final Context app = getApplicationContext();
        new Thread(() -> {
            TapeVerifier.Result r = null;
            byte[] cached = TapeCache.read(app);
            JSONObject meta = TapeCache.readMeta(app);
            // The cached copy counts as authenticated only when both the bytes and their metadata
            // exist and TapeCache.verifyMeta accepts them; otherwise the etag and cache are not
            // passed to the fetch.
            boolean authed = cached != null && TapeCache.verifyMeta(app, cached, meta);
            try {
                if (authed) {
                    r = TapeVerifier.verifyCached(cached, meta);
                    if (r.ok) {
                        // Carries the stored etag into the fresh metadata before rewriting it, so
                        // the next start can still pass it to fetchAndVerify.
                        if (meta.has("etag")) r.meta.put("etag", meta.optString("etag"));
                        TapeCache.writeMeta(app, r.meta);
                    }
                }
                if (r == null || !r.ok) {
                    // Reached when there was no trusted cache or its check failed; only a
                    // successful result is written back to the cache.
                    r = TapeVerifier.fetchAndVerify(BuildConfig.WEB_URL, authed ? meta.optString("etag", "") : "", authed ? cached : null);
                    if (r.ok) TapeCache.write(app, r.bytes, r.meta.toString());
                }
            } catch (Throwable ignored) {}
            final TapeVerifier.Result out = r;
            // Any exception leaves r null or failed; showDesk still runs on the main thread and
            // shows a failure status instead of the page.
            handler.post(() -> showDesk(out));
        }, "bravanix-desk-verify").start();
    }

    private void showDesk(TapeVerifier.Result r) {
        // The worker may finish after the activity is gone, so the result is dropped once it is
        // destroyed or the desk has been released.
        if (isDestroyed() || desk == null) return;
        if (r != null && r.ok) {
            desk.loadDataWithBaseURL(BuildConfig.WEB_URL, new String(r.bytes, StandardCharsets.UTF_8), "text/html", "utf-8", null);
            splash.setStatus("VERIFIED · " + r.bytes.length + " B");
            splash.dismiss();
            return;
        }
        JSONObject m = r == null ? new JSONObject() : r.meta;
        String why = m.optString("error", "");
        // With no "error" text, hashMatch false gives "hash mismatch"; a missing or true
        // hashMatch, including r == null with its empty metadata, gives "size mismatch".
        if (why.isEmpty()) why = !m.optBoolean("hashMatch", true) ? "hash mismatch" : "size mismatch";
        splash.setStatus("VERIFY FAILED · " + why);
    }

    private void onDeskMessage(WebMessageCompat msg, JavaScriptReplyProxy reply) {
        // Stored before parsing, so even a malformed message makes its sender the target of later
        // postDesk calls.
        deskReply = reply;
        try {
            // A message with no data parses as "{}", whose empty type falls through to the default
            // case.
            JSONObject d = new JSONObject(msg.getData() == null ? "{}" : msg.getData());
            // Shared by the "privacy" and "site_lock" cases; a missing field turns the setting
            // off.
            boolean enabled = d.optBoolean("enabled", false);
            switch (d.optString("type")) {
                case "open_site": openSite(Uri.parse(d.optString("url"))); break;
                case "cloud":
                    Intent i = new Intent(this, CloudAuthActivity.class);
                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // {"message":null} starts the activity without the message extra.
                    if (!d.isNull("message")) i.putExtra(CloudAuthActivity.EXTRA_MESSAGE, d.optString("message"));
                    if (d.optBoolean("membership", false)) i.putExtra(CloudAuthActivity.EXTRA_MEMBERSHIP, true);
                    startActivityForResult(i, REQUEST_CLOUD);
                    break;
                case "membership":
                    // The refresh callback may arrive off the main thread, so the answer is posted
                    // to the handler before postDesk runs.
                    MembershipManager.refresh(this, (pro, message, expiry) -> handler.post(() -> postDesk(membership(pro, message, expiry))));
                    break;
                case "privacy": PrivacyPrefs.setEnabled(this, enabled); applyPrivacyFlag(); break;
                // The window flag is reapplied at once because shouldSecureWindow also depends on
                // the site lock.
                case "site_lock": prefs().edit().putBoolean("site_locked", enabled).apply(); applyPrivacyFlag(); break;
                case "wallet_reset":
                    // Only the pending flag and membership data change here; the reset itself is
                    // not performed in this method.
                    prefs().edit().putBoolean("wallet_reset_pending", true).apply();
                    MembershipManager.clear(this);
                    break;
                case "open_url": IntentGuard.open(this, Uri.parse(d.optString("url"))); break;
                case "crash_log":
                    if (d.optBoolean("clear", false)) CrashLog.clear(this);
                    else postDesk(new JSONObject().put("type", "crash_log").put("text", CrashLog.read(this)));
                    break;
                default: break;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null when building the JSON throws; postDesk ignores null, so the desk then hears
     * nothing.
     */
    private JSONObject membership(boolean pro, String message, long expiry) {
        try {
            return new JSONObject().put("type", "membership").put("pro", pro).put("message", message)
                    .put("expiry", expiry).put("summary", MembershipManager.summary(this));
        } catch (Throwable t) { return null; }
    }

    private void postDesk(JSONObject o) {
        // Silent when the desk has not spoken yet, the object is null or the activity is
        // destroyed; a failing postMessage is swallowed.
        if (deskReply != null && o != null && !isDestroyed()) try { deskReply.postMessage(o.toString()); } catch (Throwable ignored) {}
    }

    /** May be called from any thread; the desk hears of it on the main thread. */
    public static void notifyMembershipChanged() {
        // Posts to a fresh main-looper handler, so the update still runs while no activity exists;
        // it then finds no activity and does nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            SiteActivity a = current.get();
            if (a == null) return;
            a.postDesk(a.membership(MembershipManager.isPro(a), MembershipManager.summary(a), MembershipManager.expiry(a)));
        });
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREF, MODE_PRIVATE); }

    /** The site lock counts only with a secure keyguard; as CloudAuthActivity decides. */
    private boolean siteLockActive() {
        // The preference alone is not enough: with no secure keyguard the lock is off, and if the
        // keyguard query throws the lock counts as on.
        if (!prefs().getBoolean("site_locked", false)) return false;
        try {
            KeyguardManager k = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            return k != null && k.isDeviceSecure();
        } catch (Throwable ignored) { return true; }
    }

    private boolean shouldSecureWindow() { return PrivacyPrefs.isEnabled(this) || siteLockActive(); }

    private void applyPrivacyFlag() {
        try {
            // Secure while either the privacy switch or an active site lock is on; otherwise the
            // flag is cleared so screenshots work again.
            if (shouldSecureWindow()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is refreshed before locking, so the cover is never captured while a lock is in
        // force.
        applyPrivacyFlag();
        lockIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app re-locks it, except for the stop caused by our own credential screen,
        // which would otherwise lock again on return.
        if (!unlocking) unlocked = false;
    }

    /** Covers the screen until the device credential is confirmed. */
    private void lockIfNeeded() {
        // Builds the cover only once; while it exists, tapping it is the only way to prompt again.
        if (!siteLockActive() || unlocked) return;
        if (lockCover == null) {
            TextView cover = new TextView(this);
            cover.setBackground(GlassUi.opaqueLock(this));
            cover.setText("BravaNix 已锁定\n轻触解锁");
            cover.setTextColor(0xFFE6F2EA);
            cover.setGravity(Gravity.CENTER);
            cover.setClickable(true);
            cover.setOnClickListener(v -> confirmCredential());
            lockCover = cover;
            root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Prompts at once the first time the cover appears; later prompts come from taps on
            // the cover.
            confirmCredential();
        }
    }

    private void confirmCredential() {
        // Stops a second credential screen from stacking when the cover is tapped while one is
        // open.
        if (unlocking) return;
        try {
            KeyguardManager k = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            Intent i = k.createConfirmDeviceCredentialIntent("BravaNix", "验证身份以解锁");
            // A null intent leaves the cover in place with unlocking false, so the user can tap
            // again.
            if (i == null) return;
            unlocking = true;
            startActivityForResult(i, REQUEST_UNLOCK);
        } catch (Throwable ignored) { unlocking = false; }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file chooser consumes its own request codes first; only unclaimed results reach the
        // unlock and cloud branches.
        if (chooser.onActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == REQUEST_UNLOCK) {
            unlocking = false;
            // A cancelled or failed unlock leaves the cover and unlocked false.
            if (resultCode != RESULT_OK) return;
            unlocked = true;
            if (lockCover != null) root.removeView(lockCover);
            lockCover = null;
        } else if (requestCode == REQUEST_CLOUD) {
            try {
                JSONObject o = new JSONObject().put("type", "cloud");
                // Read before the outcome check so a failed result can pass on its own error text.
                String error = data == null ? null : data.getStringExtra(CloudAuthActivity.EXTRA_ERROR);
                if (resultCode == RESULT_OK && data != null) {
                    o.put("address", data.getStringExtra(CloudAuthActivity.EXTRA_ADDRESS));
                    o.put("signature", data.getStringExtra(CloudAuthActivity.EXTRA_SIGNATURE));
                } else o.put("error", error == null ? "User cancelled" : error);
                postDesk(o);
            } catch (Throwable ignored) {}
        }
    }

    private void openSite(Uri url) {
        // Only https URLs with a host open; other schemes, a missing host or a null URL are
        // ignored without a reply to the desk.
        if (url == null || !"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null) return;
        // Ids run "site-1", "site-2" and so on; forward prefixes site request ids with them.
        SiteWindow w = new SiteWindow(this, url, "site-" + (++windowCount));
        windows.add(w);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(dp(10), dp(28), dp(10), dp(16));
        root.addView(w, lp);
        // Keeps the lock cover above a window opened while locked.
        if (lockCover != null) lockCover.bringToFront();
    }

    void closeWindow(SiteWindow w) {
        // Removes the window from the list and releases its session and WebView before detaching
        // the view.
        windows.remove(w);
        w.release();
        root.removeView(w);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(10) is 27.5, which rounds to 28.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    String readAsset(String name) {
        try (InputStream in = getAssets().open(name); BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder b = new StringBuilder(); String x;
            while ((x = r.readLine()) != null) b.append(x).append('\n');
            return b.toString();
        } catch (Throwable e) { return ""; }
    }

    /** A site's wallet request: a floating prompt over its window. Sub-frames are refused on approve. */
    void onSiteMessage(SiteWindow window, WebMessageCompat msg, Uri source, boolean isMainFrame, JavaScriptReplyProxy reply) {
        try {
            JSONObject d = new JSONObject(msg.getData() == null ? "{}" : msg.getData());
            String id = d.optString("id");
            String method = d.optString("method");
            // Messages lacking either id or method are dropped without an answer, since there is
            // no id to reply to.
            if (id.isEmpty() || method.isEmpty()) return;
            // The first request in a window creates its FloatingSession, which starts a WalletHost
            // in that window.
            FloatingSession session = window.session();
            // Only eth_requestAccounts takes the connect path; every other method goes to the
            // signing prompt and path.
            boolean connect = "eth_requestAccounts".equals(method);
            FrameLayout prompt = new FrameLayout(this);
            prompt.setBackground(GlassUi.panel(this, 18, true));
            prompt.setPadding(dp(18), dp(16), dp(18), dp(12));
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            prompt.addView(col);
            TextView title = new TextView(this);
            title.setText(connect ? "连接钱包请求" : "签名请求");
            title.setTextSize(17);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xFFEAF8F1);
            col.addView(title);
            TextView detail = new TextView(this);
            // Signing prompts also list the raw params text; connect prompts show only origin and
            // method.
            detail.setText(origin(source) + "\n" + method + (connect ? "" : "\n" + d.optString("params")));
            detail.setTextColor(0xFFB8D6C7);
            detail.setTextSize(12);
            col.addView(detail);
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.END);
            col.addView(actions);
            Button reject = promptButton("拒绝");
            Button approve = promptButton(connect ? "连接" : "签名");
            actions.addView(reject);
            actions.addView(approve);
            // Each button captures this request's id, reply proxy and session, so several prompts
            // in one window answer independently.
            if (connect) {
                reject.setOnClickListener(new ConnectRejectClick(this, session, prompt, reply, id));
                approve.setOnClickListener(new ConnectApproveClick(this, session, prompt, id, msg, source, isMainFrame, reply, window));
            } else {
                reject.setOnClickListener(new SignRejectClick(this, session, prompt, reply, id));
                approve.setOnClickListener(new SignApproveClick(this, session, prompt, id, msg, source, isMainFrame, reply, window));
            }
            GlassUi.hardenTree(prompt);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.setMargins(dp(12), 0, dp(12), dp(12));
            // The prompt sits at the bottom of the site window rather than over the whole
            // activity.
            window.addView(prompt, lp);
        } catch (Throwable ignored) {}
    }

    private Button promptButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFFEAF8F1);
        b.setBackground(GlassUi.button(this, 14, true));
        return b;
    }

    private static void answer(JavaScriptReplyProxy reply, String id, JSONObject walletReply) {
        try {
            JSONObject o = new JSONObject().put("id", id);
            // When the wallet reply has an "error" key, only it is sent and any result is dropped;
            // otherwise "result" is sent, possibly null.
            if (walletReply.has("error")) o.put("error", walletReply.opt("error"));
            else o.put("result", walletReply.opt("result"));
            reply.postMessage(o.toString());
        } catch (Throwable ignored) {}
    }

    private static void refuse(JavaScriptReplyProxy reply, String id, int code, String message) {
        // Wraps a code and message in the same error shape a wallet reply uses, so the site sees
        // one format.
        try { answer(reply, id, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))); } catch (Throwable ignored) {}
    }

    private static void removePrompt(FrameLayout prompt) {
        // Tolerates a prompt already removed, so a second tap or a later handler does not fail.
        if (prompt.getParent() instanceof ViewGroup) ((ViewGroup) prompt.getParent()).removeView(prompt);
    }

    /** Shaped as CloudAuthActivity.baseRequest shapes its own, for the site's origin and window. */
    private static JSONObject forward(String id, WebMessageCompat message, Uri source, SiteWindow window) throws Exception {
        JSONObject site = new JSONObject(message.getData());
        JSONObject request = new JSONObject();
        // Request ids are made unique across windows: window "site-2" and site id "7" give
        // "site-2:7".
        request.put("id", window.windowId + ":" + id);
        request.put("origin", origin(source));
        request.put("method", site.optString("method"));
        // A request without params sends an empty array rather than leaving the key out.
        request.put("params", site.has("params") ? site.opt("params") : new JSONArray());
        request.put("strict", false);
        request.put("siteApproved", true);
        request.put("nativeConfirmed", true);
        request.put("windowId", window.windowId);
        return request;
    }

    // Connect prompt, Reject.
    static void rejectConnect(SiteActivity a, FloatingSession s, FrameLayout prompt, JavaScriptReplyProxy reply, String id, View v) {
        // The prompt goes before the answer; 4001 is the code sent for a user rejection.
        removePrompt(prompt);
        refuse(reply, id, 4001, "User rejected the request.");
    }

    // Connect prompt, Approve: the request leaves when the user taps the injected button.
    static void approveConnect(SiteActivity a, FloatingSession s, FrameLayout prompt, String id, WebMessageCompat message, Uri source, boolean isMainFrame, JavaScriptReplyProxy reply, SiteWindow window, View v) {
        removePrompt(prompt);
        // Sub-frame requests are refused with code 4100 only at approval, after the prompt has
        // already been shown.
        if (!isMainFrame) { refuse(reply, id, 4100, "Sub-frame wallet requests are not allowed."); return; }
        try {
            JSONObject request = forward(id, message, source, window);
            s.show();
            // The wallet frame is hidden again when the reply arrives, before the site is
            // answered.
            s.host.prepare(request, r -> { s.hide(); answer(reply, id, r); });
            // Queued until the WalletHost reports ready, since a fresh session may still be
            // starting.
            s.whenReady(() -> s.host.injectConnectButton(request));
        } catch (Throwable t) { refuse(reply, id, 4100, "钱包服务不可用"); }
    }

    // Signing prompt, Reject: as the connect prompt's.
    static void rejectSign(SiteActivity a, FloatingSession s, FrameLayout prompt, JavaScriptReplyProxy reply, String id, View v) {
        rejectConnect(a, s, prompt, reply, id, v);
    }

    // Signing prompt, Approve.
    static void approveSign(SiteActivity a, FloatingSession s, FrameLayout prompt, String id, WebMessageCompat message, Uri source, boolean isMainFrame, JavaScriptReplyProxy reply, SiteWindow window, View v) {
        removePrompt(prompt);
        if (!isMainFrame) { refuse(reply, id, 4100, "Sub-frame wallet requests are not allowed."); return; }
        try {
            s.show();
            // Unlike connect, the request goes straight to the host with no wait for readiness and
            // no injected button.
            s.host.request(forward(id, message, source, window), r -> { s.hide(); answer(reply, id, r); });
        } catch (Throwable t) { refuse(reply, id, 4100, "钱包服务不可用"); }
    }

    /** A site the desk opened: title bar with its host and a close button over its WebView. */
    static final class SiteWindow extends FrameLayout {
        /**
         * Also the prefix of every forwarded request id from this window.
         */
        final String windowId;
        final WebView web;
        private final SiteActivity activity;
        private FloatingSession session;

        SiteWindow(SiteActivity a, Uri url, String id) {
            super(a);
            activity = a;
            windowId = id;
            setBackground(GlassUi.panel(a, 18, false));
            setClipToOutline(true);
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            LinearLayout bar = new LinearLayout(a);
            bar.setBackground(GlassUi.titleBar(a));
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(a.dp(14), a.dp(4), a.dp(6), a.dp(4));
            TextView title = new TextView(a);
            title.setText(url.getHost());
            title.setTextColor(0xFF0B0D0D);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button close = new Button(a);
            close.setText("关闭");
            close.setAllCaps(false);
            close.setBackground(GlassUi.button(a, 12, false));
            // Closing goes through the activity so the window leaves the list and its WebView is
            // destroyed.
            close.setOnClickListener(v -> a.closeWindow(this));
            bar.addView(close);
            col.addView(bar);
            web = a.newWebView();
            col.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Both the injected script and the bridge apply only to the origin of the opening URL;
            // pages elsewhere get neither.
            Set<String> origins = Collections.singleton(origin(url));
            WebViewCompat.addDocumentStartJavaScript(web, a.readAsset("site-provider.js"), origins);
            WebViewCompat.addWebMessageListener(web, SITE_BRIDGE, origins,
                    (v, msg, src, isMainFrame, reply) -> a.onSiteMessage(this, msg, src, isMainFrame, reply));
            web.loadUrl(url.toString());
        }

        /**
         * Created on the first wallet request, not with the window, so windows that never ask
         * start no WalletHost.
         */
        FloatingSession session() {
            if (session == null) session = new FloatingSession(activity, this);
            return session;
        }

        /**
         * Safe to call twice: the session reference is nulled, and a failing WebView destroy is
         * ignored.
         */
        void release() {
            if (session != null) session.destroy();
            session = null;
            try { web.destroy(); } catch (Throwable ignored) {}
        }
    }

    /** The floating wallet of one window: a WalletHost started in its own frame over the window. */
    static final class FloatingSession {
        final FrameLayout frame;
        final WalletHost host;
        /**
         * Work waiting for the host's first onReady; each item runs once, then the list is
         * cleared.
         */
        private final List<Runnable> onReady = new ArrayList<>();
        private boolean ready;

        FloatingSession(SiteActivity a, SiteWindow window) {
            frame = new FrameLayout(a);
            frame.setVisibility(View.GONE);
            window.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            host = new WalletHost(a, frame, new WalletHost.Listener() {
                @Override public void onReady() {
                    ready = true;
                    // Iterates over a copy, so a runnable that adds more work does not disturb the
                    // loop.
                    for (Runnable r : new ArrayList<>(onReady)) r.run();
                    onReady.clear();
                }
                @Override public void onWalletDebug(String msg) {}
                @Override public void onWalletEvent(String type, JSONObject payload) {}
                @Override public void onOpenUrl(Uri uri) { IntentGuard.open(a, uri); }
            });
            host.start();
        }

        /**
         * Runs at once after readiness, otherwise queues; both paths run on whatever thread calls
         * it.
         */
        void whenReady(Runnable r) { if (ready) r.run(); else onReady.add(r); }
        /**
         * Brought to front so the wallet frame covers any prompt added to the window after it.
         */
        void show() { frame.setVisibility(View.VISIBLE); frame.bringToFront(); }
        void hide() { frame.setVisibility(View.GONE); }
        void destroy() { host.destroy(); }
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only when it still points here, so a newer activity stays
        // reachable.
        if (current.get() == this) current = new WeakReference<>(null);
        // Drops pending posts such as showDesk and membership replies that would touch released
        // views.
        handler.removeCallbacksAndMessages(null);
        // Iterates over a copy because closeWindow removes from windows.
        for (SiteWindow w : new ArrayList<>(windows)) closeWindow(w);
        deskReply = null;
        if (desk != null) try { desk.destroy(); } catch (Throwable ignored) {}
        desk = null;
        super.onDestroy();
    }
}
