/*
 * Drives dapp windows opened from the desk. Requests are posted through the site bridge as if from
 * SITE, prompts in the window are answered by clicking their buttons by text, and replies are read
 * by request id. setUp asks the desk to open one plain-http site and one https site, and then
 * takes the first SiteWindow in the frame. Approving a prompt opens the floating wallet session,
 * whose page the stub wallet completes.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.ShadowWebViewCompat;
import com.bravanix.stubs.StubWallet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dapp sites opened by the desk, their wallet prompts and the floating wallet session. */
@RunWith(RobolectricTestRunner.class)
public class SiteWindowTest {
    private static final String SITE = "https://dapp.example";
    private SiteActivity activity;
    private SiteActivity.SiteWindow window;

    @Before public void setUp() {
        Harness.install();
        activity = Kit.launch().get();
        // The plain-http site is asked for first. The first test expects only one window, so this
        // one never opens.
        Kit.deskPost(activity, "{\"type\":\"open_site\",\"url\":\"http://plain.example\"}");
        Kit.deskPost(activity, "{\"type\":\"open_site\",\"url\":\"" + SITE + "/swap\"}");
        window = Kit.find(Kit.frame(activity), SiteActivity.SiteWindow.class).get(0);
    }

    /**
     * Builds a {id, method, params} request. mainFrame decides whether it appears to come from the
     * top frame or a subframe.
     */
    private ShadowWebViewCompat.Reply ask(String id, String method, JSONArray params, boolean mainFrame) throws Exception {
        String json = new JSONObject().put("id", id).put("method", method).put("params", params).toString();
        return ShadowWebViewCompat.post(window.web, "bravanixSiteBridge", SITE, mainFrame, json);
    }

    private JSONObject answer(ShadowWebViewCompat.Reply r, String id) throws Exception {
        // Waits up to 10 seconds for a message containing the id, then returns the first whose id
        // matches, or null.
        Harness.await(() -> r.messages.stream().anyMatch(m -> m.contains("\"id\":\"" + id + "\"")), 10000);
        for (String m : r.messages) if (new JSONObject(m).getString("id").equals(id)) return new JSONObject(m);
        return null;
    }

    private WebView walletPage() {
        WebView w = window.session().host.webView();
        // Marks the wallet page as loaded so its scripts can run.
        ShadowWebViewCompat.finishLoad(w);
        return w;
    }

    @Test
    public void connectPromptApprovesThroughTheInjectedButtonOrRejects() throws Exception {
        assertEquals(1, Kit.find(Kit.frame(activity), SiteActivity.SiteWindow.class).size());
        assertTrue(Kit.texts(window).contains("dapp.example"));
        // The first injected script installs the page's provider as window.ethereum.
        assertTrue(ShadowWebViewCompat.scripts(window.web).get(0).contains("window.ethereum = provider"));
        // A post from any origin other than SITE gets no reply channel at all.
        assertNull(ShadowWebViewCompat.post(window.web, "bravanixSiteBridge", "https://other.example", true, "{}"));
        ShadowWebViewCompat.Reply r = ask("c1", "eth_requestAccounts", new JSONArray(), true);
        assertTrue(Kit.texts(window).toString(), Kit.texts(window).contains(SITE + "\neth_requestAccounts"));
        Kit.click(window, "拒绝");
        // 4001 is the EIP-1193 code for a request the user rejected.
        assertEquals(4001, answer(r, "c1").getJSONObject("error").getInt("code"));
        ask("c2", "eth_requestAccounts", new JSONArray(), true);
        Kit.click(window, "连接");
        assertEquals(View.VISIBLE, window.session().frame.getVisibility());
        WebView wallet = walletPage();
        // A condition that never holds, used only to let 200 ms pass for background work.
        Harness.await(() -> false, 200);
        assertTrue(StubWallet.tapConnectButton(wallet));
        // The answer to c2 arrives on r, the reply channel from the first request.
        assertEquals(StubWallet.address, answer(r, "c2").getJSONArray("result").getString(0));
        WalletHost host = window.session().host;
        Kit.click(window, "关闭");
        assertEquals(0, Kit.find(Kit.frame(activity), SiteActivity.SiteWindow.class).size());
        // Closing the window removes it and releases the session's wallet WebView.
        assertNull(host.webView());
    }

    @Test
    public void signingPromptApprovesThroughTheWalletOrRejects() throws Exception {
        JSONArray params = new JSONArray().put("hello").put(StubWallet.address);
        ShadowWebViewCompat.Reply r = ask("s1", "personal_sign", params, true);
        Kit.click(window, "拒绝");
        assertEquals(4001, answer(r, "s1").getJSONObject("error").getInt("code"));
        ask("s2", "personal_sign", params, true);
        Kit.click(window, "签名");
        walletPage();
        // "0x" plus 130 hex digits, a 65-byte signature.
        assertTrue(answer(r, "s2").getString("result").matches("0x[0-9a-f]{130}"));
        ShadowWebViewCompat.Reply sub = ask("s3", "personal_sign", params, false);
        Kit.click(window, "签名");
        // The same request from a subframe gets 4100, the EIP-1193 code for an unauthorized
        // request.
        assertEquals(4100, answer(sub, "s3").getJSONObject("error").getInt("code"));
    }
}
