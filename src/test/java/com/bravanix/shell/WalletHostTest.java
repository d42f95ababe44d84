package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.ShadowWalletWebView;
import com.bravanix.stubs.ShadowWebViewCompat;
import com.bravanix.stubs.StubWallet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** WalletHost's queue, reply matching, events and link rules. */
@RunWith(RobolectricTestRunner.class)
public class WalletHostTest {
    private final List<String> heard = new ArrayList<>();
    private WalletHost host;
    private WebView web;

    @Before public void setUp() {
        Harness.install();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        host = new WalletHost(a, new FrameLayout(a), new WalletHost.Listener() {
            @Override public void onReady() { heard.add("ready"); }
            @Override public void onWalletDebug(String msg) { heard.add("debug " + msg); }
            @Override public void onWalletEvent(String type, JSONObject payload) { heard.add("event " + type); }
            @Override public void onOpenUrl(Uri uri) { heard.add("open " + uri); }
        });
        host.start();
        web = host.webView();
    }

    private void page(String json) { ShadowWebViewCompat.post(web, "bravanixWalletBridge", StubWallet.ORIGIN, true, json); }

    private static JSONObject request(String id) throws Exception {
        return new JSONObject().put("id", id).put("method", "eth_accounts");
    }

    @Test
    public void requestsWaitForThePageAndAreSentInOrder() throws Exception {
        List<String> answered = new ArrayList<>();
        host.request(request("a"), r -> answered.add(r.optString("id")));
        host.request(request("b"), r -> answered.add(r.optString("id")));
        List<String> sent = ((ShadowWalletWebView) Shadows.shadowOf(web)).evaluated;
        assertTrue(sent.isEmpty());
        ShadowWebViewCompat.finishLoad(web);
        assertEquals("ready", heard.get(0));
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            String b64 = sent.get(i).split("'")[1];
            assertEquals(i == 0 ? "a" : "b", new JSONObject(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8)).getString("id"));
        }
        Harness.await(() -> answered.size() == 2, 5000);
        assertEquals(List.of("a", "b"), answered);
    }

    @Test
    public void aReplyAnswersItsIdOnceAndEventsNeverAnswer() throws Exception {
        int[] calls = {0};
        host.request(request("x"), r -> calls[0]++);
        page("{\"type\":\"accounts\",\"id\":\"x\"}");
        page("{\"type\":\"debug\",\"message\":\"DEWEBDBG hi\"}");
        assertEquals(0, calls[0]);
        assertEquals(List.of("event accounts", "debug DEWEBDBG hi"), heard);
        page("{\"id\":\"x\",\"result\":[]}");
        page("{\"id\":\"x\",\"result\":[]}");
        assertEquals(1, calls[0]);
    }

    @Test
    public void okxLinksGoToTheListenerAndOtherPagesAreBlocked() {
        assertTrue(load("okx://wallet/dapp"));
        assertTrue(load("https://web3.okx.com/ul/connect?x=1"));
        assertEquals(List.of("open okx://wallet/dapp", "open https://web3.okx.com/ul/connect?x=1"), heard);
        assertTrue(load("https://evil.example/assets/wallet/x.html"));
        assertTrue(load("https://web3.okx.com/other"));
        assertFalse(load("https://appassets.androidplatform.net/assets/wallet/android-wallet.html"));
        assertEquals(2, heard.size());
    }

    private boolean load(String url) {
        WebResourceRequest r = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, r);
    }
}
