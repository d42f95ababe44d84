package com.bravanix.stubs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravanix.shell.BrandSplashView;
import com.bravanix.shell.SiteActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command (not a test; surefire runs it only by name): starts the stand-ins,
 * launches SiteActivity as the launcher would, waits for the verification and prints what the app
 * shows. -Dchain=other makes the stand-in chain hold other bytes than the page it serves.
 */
@RunWith(RobolectricTestRunner.class)
public class DeskStart {
    @Test
    public void start() throws Exception {
        Harness.install();
        if ("other".equals(System.getProperty("chain"))) StubServers.chainFile = "other bytes on chain".getBytes(StandardCharsets.UTF_8);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.bravanix.shell", SiteActivity.class.getName());
        SiteActivity activity = Robolectric.buildActivity(SiteActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        WebView desk = (WebView) frame.getChildAt(0);
        BrandSplashView splash = (BrandSplashView) frame.getChildAt(1);
        ShadowWebView web = Shadows.shadowOf(desk);
        Harness.await(() -> web.getLastLoadDataWithBaseURL() != null || !status(splash).equals("VERIFYING CONTAINER"), 30000);
        Harness.await(() -> false, 600);
        System.out.println("== BravaNix desk ==");
        System.out.println("splash status: " + status(splash) + (splash.getVisibility() == View.VISIBLE ? " (splash shown)" : " (splash dismissed)"));
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        if (page == null) {
            System.out.println("desk page: none loaded");
        } else {
            byte[] bytes = page.data.getBytes(StandardCharsets.UTF_8);
            System.out.println("desk page: " + page.baseUrl + ", " + bytes.length + " bytes, sha256 " + StubWallet.hex(StubWallet.sha256(bytes)));
        }
    }

    private static String status(View v) {
        if (v instanceof TextView && ((TextView) v).getText().toString().matches("VERIF.*")) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = status(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return v instanceof BrandSplashView ? "" : null;
    }
}
