/*
 * Robolectric tests that start SiteActivity with the launcher's intent through Kit, after Harness
 * has installed the stub servers, and then check the shell from outside. Kit.verified blocks until
 * the container check succeeds or fails, and the assertions read the desk WebView's last
 * loadDataWithBaseURL and TapeCache. Desk messages go in through Kit.deskPost, and replies come
 * back on the returned Reply. Several tests change StubServers fields or files in filesDir before
 * or between launches to steer the verification path.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeskTest {
    /**
     * Runs before every test, so the stubs are in place before any activity is built.
     */
    @Before public void setUp() { Harness.install(); }

    @Test
    public void bothActivitiesHaveTheAppThemeAndIcon() throws Exception {
        SiteActivity site = Kit.launch().get();
        CloudAuthActivity cloud = Robolectric.buildActivity(CloudAuthActivity.class).setup().get();
        ActivityInfo siteInfo = site.getPackageManager().getActivityInfo(site.getComponentName(), 0);
        // Both lookups go through the site's package manager because both activities live in the
        // same package.
        ActivityInfo cloudInfo = site.getPackageManager().getActivityInfo(cloud.getComponentName(), 0);
        assertEquals(R.style.BravaNixAppTheme, siteInfo.getThemeResource());
        assertEquals(R.style.BravaNixCloudAuthTheme, cloudInfo.getThemeResource());
        TypedArray a = site.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowActionBar});
        // The default passed is true, so this only passes when the app theme sets windowActionBar
        // to false itself.
        assertFalse(a.getBoolean(0, true));
        // The launcher mipmap must resolve to a plain bitmap.
        assertTrue(site.getDrawable(R.mipmap.ic_launcher) instanceof BitmapDrawable);
        assertEquals(R.mipmap.ic_launcher, site.getApplicationInfo().icon);
    }

    @Test
    public void verifiedPageIsShownAndSplashDismissed() {
        SiteActivity a = Kit.launch().get();
        // Waits up to 20 seconds for the verification outcome before any assertion reads the
        // WebView.
        assertTrue(Kit.verified(a));
        assertEquals(StubServers.DESK_PAGE, Shadows.shadowOf(Kit.desk(a)).getLastLoadDataWithBaseURL().data);
        // The base URL is the configured web URL, so relative links in the page resolve against
        // that origin.
        assertEquals(BuildConfig.WEB_URL, Shadows.shadowOf(Kit.desk(a)).getLastLoadDataWithBaseURL().baseUrl);
        // A successful check leaves a cache entry behind for the next launch.
        assertNotNull(TapeCache.read(a));
    }

    @Test
    public void mismatchKeepsSplashWithFailure() {
        // The on-chain file no longer equals the served page, so the hashes cannot match.
        StubServers.chainFile = "other".getBytes(StandardCharsets.UTF_8);
        SiteActivity a = Kit.launch().get();
        assertFalse(Kit.verified(a));
        // The splash texts are the failure message, so a miss prints what the splash actually
        // showed.
        assertTrue(Kit.texts(Kit.splash(a)).toString(), Kit.texts(Kit.splash(a)).contains("VERIFY FAILED · hash mismatch"));
        // A failed check must not write a cache.
        assertEquals(null, TapeCache.read(a));
    }

    @Test
    public void warmStartReverifiesCacheAndRefusesTamperedOne() throws Exception {
        ActivityController<SiteActivity> first = Kit.launch();
        assertTrue(Kit.verified(first.get()));
        // Tearing down the first activity makes the next launch a warm start that reads the cache
        // written here.
        first.pause().stop().destroy();
        SiteActivity second = Kit.launch().get();
        assertTrue(Kit.verified(second));
        JSONObject meta = TapeCache.readMeta(second);
        // The test expects the warm start's metadata to report fromCache and to carry an etag.
        assertTrue(meta.optBoolean("fromCache"));
        assertTrue(meta.has("etag"));
        // Forged bytes with metadata that claims them, fresh, but without a valid MAC.
        byte[] forged = "<h1>forged</h1>".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(new File(second.getFilesDir(), "tape-main.verified.html"))) { out.write(forged); }
        // The hashes and size now describe the forged bytes, but the record still carries the
        // cacheHmac computed over the earlier bytes.
        meta.put("officialSha256", TapeVerifier.sha256(forged)).put("chainHash", TapeVerifier.sha256(forged))
                .put("chainSize", forged.length).put("chainCheckedAt", System.currentTimeMillis());
        try (FileOutputStream out = new FileOutputStream(new File(second.getFilesDir(), "tape-main.verified.json"))) { out.write(meta.toString().getBytes(StandardCharsets.UTF_8)); }
        SiteActivity third = Kit.launch().get();
        assertTrue(Kit.verified(third));
        // The third launch must ignore the forged bytes and still end with the stub server's page.
        assertEquals(StubServers.DESK_PAGE, Shadows.shadowOf(Kit.desk(third)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void privacyAndSiteLockSecureAndCoverTheApp() throws Exception {
        ActivityController<SiteActivity> c = Kit.launch();
        SiteActivity a = c.get();
        // The privacy message alone sets FLAG_SECURE, and the next message with enabled false
        // clears it again.
        Kit.deskPost(a, "{\"type\":\"privacy\",\"enabled\":true}");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Kit.deskPost(a, "{\"type\":\"privacy\",\"enabled\":false}");
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The device must report a secure keyguard before site_lock is turned on.
        Shadows.shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Kit.deskPost(a, "{\"type\":\"site_lock\",\"enabled\":true}");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Takes the activity through the background and back, which is where the test expects the
        // lock overlay to appear.
        c.pause().stop().restart().start().resume();
        assertTrue(Kit.texts(Kit.frame(a)).contains("BravaNix 已锁定\n轻触解锁"));
        // The lock starts the system credential prompt for a result, and an OK result must remove
        // the overlay.
        Intent confirm = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
        Shadows.shadowOf(a).receiveResult(confirm, android.app.Activity.RESULT_OK, null);
        assertFalse(Kit.texts(Kit.frame(a)).contains("BravaNix 已锁定\n轻触解锁"));
    }

    @Test
    public void crashLogIsSanitizedReadAndClearedThroughTheDesk() throws Exception {
        // A do-nothing default handler is set first, so forwarding to an earlier handler during
        // the test cannot end the test run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        SiteActivity a = Kit.launch().get();
        // Calls the handler left in place after launch. The message carries a URL, a token and
        // "0x" followed by 40 hex characters ("ab" repeated 20 times).
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException("boom https://rpc.example/?k=1 token=abc 0x" + "ab".repeat(20)));
        // The later crash_log replies are also read through this r. That is why the final check
        // waits for the second crash_log message on it.
        com.bravanix.stubs.ShadowWebViewCompat.Reply r = Kit.deskPost(a, "{\"type\":\"crash_log\"}");
        String text = Kit.reply(r, "crash_log", 1).getString("text");
        // The URL becomes [url], and the token value and the hex after 0x become [redacted].
        assertTrue(text.contains("boom [url] token=[redacted] 0x[redacted]"));
        Kit.deskPost(a, "{\"type\":\"crash_log\",\"clear\":true}");
        Kit.deskPost(a, "{\"type\":\"crash_log\"}");
        assertFalse(Kit.reply(r, "crash_log", 2).has("text"));
    }

    @Test
    public void externalLinksFileUploadAndOldWebViewWarning() {
        PackageInfo old = new PackageInfo();
        // The test treats 99.0.4844 as old enough to warn. GuardsTest treats 120.0.1 as recent.
        old.versionName = "99.0.4844";
        ShadowWebView.setCurrentWebViewPackage(old);
        SiteActivity a = Kit.launch().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WebView 版本较低", Shadows.shadowOf(warning).getTitle().toString());
        ShadowAlertDialog.reset();
        Kit.launch();
        // A second launch with the same old version shows no dialog, so the warning does not
        // repeat each launch.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        Kit.deskPost(a, "{\"type\":\"open_url\",\"url\":\"https://evil.example\"}");
        Kit.deskPost(a, "{\"type\":\"open_url\",\"url\":\"okx://wallet/dapp\"}");
        assertEquals(Uri.parse("okx://wallet/dapp"), Shadows.shadowOf(a).getNextStartedActivity().getData());
        // Only the custom-scheme link started an activity. The https link was refused.
        assertEquals(null, Shadows.shadowOf(a).getNextStartedActivity());
        // A one-slot array lets the lambda store the callback's value.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> chosen[0] = v;
        Shadows.shadowOf(Kit.desk(a)).getWebChromeClient().onShowFileChooser(Kit.desk(a), cb, null);
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://docs/1");
        // A single pick comes back as the result intent's data URI.
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
        // Several picked files come back as clip data, and the page gets each of them.
        Shadows.shadowOf(Kit.desk(a)).getWebChromeClient().onShowFileChooser(Kit.desk(a), cb, null);
        Intent many = new Intent().setData(file);
        many.setClipData(ClipData.newRawUri(null, file));
        many.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, many);
        // The intent also has file set as data, yet the page gets two URIs, not three. The clip
        // items are used and the data is not added again.
        assertEquals(Arrays.asList(file, Uri.parse("content://docs/2")), Arrays.asList(chosen[0]));
    }
}
