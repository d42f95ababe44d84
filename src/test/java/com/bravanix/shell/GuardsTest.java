/*
 * Exercises IntentGuard, CrashLog, WebFileChooser, WebViewGuard and BrandSplashView directly,
 * without the shell's launch and verification flow. The only exception is the wallet test, which
 * builds CloudAuthActivity and posts to its page. Started activities are read back from
 * Robolectric's shadow, most recent first. The crash and WebView checks rely on the default
 * handler and the WebView package that each test sets up.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.ShadowWebViewCompat;
import com.bravanix.stubs.StubWallet;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Link rules, crash log, file chooser, WebView warning and the splash title. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    /**
     * A bare platform activity, so each guard can start intents without SiteActivity's startup
     * work.
     */
    private Activity activity;

    @Before public void setUp() {
        Harness.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void intentGuardOpensOnlyListedSchemes() {
        // The scheme is accepted even when written with capitals, while https, intent: and a
        // scheme-less string are all refused.
        assertTrue(IntentGuard.open(activity, Uri.parse("MetaMask://dapp/x")));
        assertFalse(IntentGuard.open(activity, Uri.parse("https://example.com")));
        assertFalse(IntentGuard.open(activity, Uri.parse("intent://x")));
        assertFalse(IntentGuard.open(activity, Uri.parse("no-scheme")));
        assertEquals(Uri.parse("MetaMask://dapp/x"), Shadows.shadowOf(activity).getNextStartedActivity().getData());
        // Exactly one activity was started, the accepted one.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void walletPageOpensOnlyOkxLinks() {
        CloudAuthActivity cloud = Robolectric.buildActivity(CloudAuthActivity.class).setup().get();
        // The first WebView in the decor tree is the wallet page.
        WebView wallet = Kit.find(cloud.getWindow().getDecorView(), WebView.class).get(0);
        // The four URLs are a connect link on the wallet host, another path on that host, an
        // unrelated site and the wallet's custom scheme. Only the first and last may open.
        for (String url : Arrays.asList("https://web3.okx.com/ul/connect?x", "https://web3.okx.com/earn", "https://evil.example", "okxwallet://x")) {
            ShadowWebViewCompat.post(wallet, "bravanixWalletBridge", StubWallet.ORIGIN, true, "{\"type\":\"open_url\",\"url\":\"" + url + "\"}");
        }
        // The most recent start comes first.
        assertEquals("okxwallet://x", Shadows.shadowOf(cloud).getNextStartedActivity().getDataString());
        assertEquals("https://web3.okx.com/ul/connect?x", Shadows.shadowOf(cloud).getNextStartedActivity().getDataString());
        assertNull(Shadows.shadowOf(cloud).getNextStartedActivity());
    }

    @Test
    public void crashLogIsCappedAndClearedByANewVersion() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        CrashLog.install(activity);
        // 9000 characters, more than the cap.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x".repeat(9000)));
        String text = CrashLog.read(activity);
        // The stored text is cut to 8000 characters plus the "\n[truncated]" marker, 8012
        // characters in all.
        assertEquals(8000 + "\n[truncated]".length(), text.length());
        // commit writes synchronously, so the value is stored before clearOnNewVersion reads it.
        activity.getSharedPreferences("bravanix_shell", 0).edit().putInt("crash_version", 404).commit();
        CrashLog.clearOnNewVersion(activity);
        // With 404 stored the log survives, and with 403 it is cleared. The test thus expects 404
        // to be the running version.
        assertEquals(text, CrashLog.read(activity));
        activity.getSharedPreferences("bravanix_shell", 0).edit().putInt("crash_version", 403).commit();
        CrashLog.clearOnNewVersion(activity);
        assertNull(CrashLog.read(activity));
    }

    @Test
    public void fileChooserPassesTypesAndKeepsOneCallback() {
        WebFileChooser chooser = new WebFileChooser(activity);
        // Starts non-null, so the later assertNull proves the callback was actually called with
        // null.
        Uri[][] first = {{Uri.EMPTY}};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/png", ".pdf", "application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> cb = v -> first[0] = v;
        chooser.chromeClient().onShowFileChooser(null, cb, params);
        // The chooser wraps the real picker intent in EXTRA_INTENT.
        Intent inner = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", inner.getType());
        // The ".pdf" entry is dropped, and the first remaining MIME type also becomes the picker's
        // type.
        assertEquals(Arrays.asList("image/png", "application/pdf"), Arrays.asList(inner.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        chooser.chromeClient().onShowFileChooser(null, v -> {}, null);
        // Opening a second chooser while one is pending cancels the first by giving it null, so
        // only one callback is held.
        assertNull(first[0]);
        // The test expects request code 1 to come back as not handled.
        assertFalse(chooser.onActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void newOrUnparseableWebViewNeverWarns() {
        // One version is recent and the other cannot be parsed. Neither may produce a dialog.
        for (String version : Arrays.asList("120.0.1", "dev-build")) {
            PackageInfo p = new PackageInfo();
            p.versionName = version;
            ShadowWebView.setCurrentWebViewPackage(p);
            WebViewGuard.warnIfOld(activity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashTitleColoursWholeWords() {
        TextView title = Kit.find(new BrandSplashView(activity), TextView.class).get(0);
        Spanned text = (Spanned) title.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The first span covers the whole word BravaNix and the second the whole word DESK.
        assertEquals("BravaNix", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("DESK", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
        // Laid out in its column, the whole title stands on one line.
        View column = (View) title.getParent();
        // At most 1080 pixels wide, with no limit on height.
        column.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        column.layout(0, 0, column.getMeasuredWidth(), column.getMeasuredHeight());
        assertEquals(1, title.getLineCount());
        // The laid-out width is at least the text's unwrapped width, so nothing had to wrap.
        assertTrue(title.getWidth() >= Layout.getDesiredWidth(text, title.getPaint()));
    }
}
