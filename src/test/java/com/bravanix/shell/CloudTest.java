/*
 * Robolectric tests that post desk messages into SiteActivity, run the CloudAuthActivity it starts
 * for result, hand that result back, and check the JSON the desk receives. The open, confirm and
 * backToDesk helpers must run in that order: open starts and loads the wallet page, confirm clicks
 * a button in the latest dialog, and backToDesk waits for the cloud activity to finish.
 * walletRequests counts the wallet request scripts the wallet WebView evaluated, showing whether a
 * check failed before or after asking the wallet.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.ShadowWalletWebView;
import com.bravanix.stubs.ShadowWebViewCompat;
import com.bravanix.stubs.StubWallet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Cloud sync login, wallet connect and the membership centre, started from the desk. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private SiteActivity site;
    private ShadowWebViewCompat.Reply desk;
    private ShadowActivity.IntentForResult started;
    private CloudAuthActivity cloud;
    private WebView wallet;

    @Before public void setUp() {
        // Installs the shared harness and launches a fresh SiteActivity; some tests call setUp
        // again mid-test to start over.
        Harness.install();
        site = Kit.launch().get();
    }

    private void open(String deskJson) {
        desk = Kit.deskPost(site, deskJson);
        // Takes the intent the desk message started, so the cloud activity is built from exactly
        // what SiteActivity sent.
        started = Shadows.shadowOf(site).getNextStartedActivityForResult();
        cloud = Robolectric.buildActivity(CloudAuthActivity.class, started.intent).setup().get();
        // Uses the first WebView in the cloud activity's view tree as the wallet.
        wallet = Kit.find(cloud.getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebViewCompat.finishLoad(wallet);
    }

    private void confirm(String button) {
        Kit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    private JSONObject backToDesk() throws Exception {
        // Waits up to a limit of 10000 for the cloud activity to finish, then passes its result
        // code and intent back to SiteActivity's onActivityResult.
        Harness.await(cloud::isFinishing, 10000);
        ShadowActivity s = Shadows.shadowOf(cloud);
        Shadows.shadowOf(site).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
        return Kit.reply(desk, "cloud", 1);
    }

    private int walletRequests() {
        // Counts only scripts beginning with window.__bravanixWalletRequest, ignoring every other
        // evaluated script.
        return (int) ((ShadowWalletWebView) Shadows.shadowOf(wallet)).evaluated.stream().filter(x -> x.startsWith("window.__bravanixWalletRequest")).count();
    }

    static String message(String address) {
        // Builds a login message for the given address with a 32-character nonce, the 16
        // characters repeated twice.
        return "BravaNix Cloud Sync\nAddress: " + address + "\nNonce: " + "0123456789abcdef".repeat(2)
                + "\nIssued At: 2026-12-16T00:00:00Z\nChain: BSC";
    }

    @Test
    public void loginSignsTheMessageAndTheDeskGetsAddressAndSignature() throws Exception {
        open(new JSONObject().put("type", "cloud").put("message", message(StubWallet.address)).toString());
        confirm("继续");
        JSONObject r = backToDesk();
        assertEquals(StubWallet.address, r.getString("address"));
        // A signature must be 0x followed by 130 lowercase hex characters.
        assertTrue(r.getString("signature").matches("0x[0-9a-f]{130}"));
        assertEquals(StubWallet.address, MembershipManager.address(site));
    }

    @Test
    public void connectOnlyGivesTheAddressAndAnEmptySignature() throws Exception {
        // An explicit null message takes the connect-only path, since SiteActivity adds no message
        // extra for it.
        open("{\"type\":\"cloud\",\"message\":null}");
        confirm("连接");
        JSONObject r = backToDesk();
        assertEquals(StubWallet.address, r.getString("address"));
        assertEquals("", r.getString("signature"));
        // Only the first outcome counts.
        cloud.onBackPressed();
        // A back press after the result is set must leave RESULT_OK in place.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cloud).getResultCode());
    }

    @Test
    public void membershipCentreOpensAndRefreshesWithoutSettingSuccess() throws Exception {
        open("{\"type\":\"cloud\",\"membership\":true}");
        assertTrue(((ShadowWalletWebView) Shadows.shadowOf(wallet)).evaluated.stream().anyMatch(x -> x.contains("__bravanixOpenMembership()")));
        // Posting membership_changed on the wallet bridge must make the desk receive a membership
        // summary while the cloud activity stays open.
        ShadowWebViewCompat.post(wallet, "bravanixWalletBridge", StubWallet.ORIGIN, true, "{\"type\":\"membership_changed\"}");
        assertEquals("会员：先连接 OKX 钱包", Kit.reply(desk, "membership", 1).getString("summary"));
        assertFalse(cloud.isFinishing());
    }

    @Test
    public void badMessagesFailBeforeSigning() throws Exception {
        open("{\"type\":\"cloud\",\"message\":\"sign anything\"}");
        assertEquals("签名消息格式不允许", backToDesk().getString("error"));
        // A free-form message is refused before any wallet request is evaluated.
        assertEquals(0, walletRequests());
        setUp();
        open(new JSONObject().put("type", "cloud").put("message", message("0x" + "1".repeat(40))).toString());
        confirm("继续");
        assertEquals("签名地址与钱包地址不一致", backToDesk().getString("error"));
        // An address mismatch is caught only after one wallet request, once the wallet's address
        // is known.
        assertEquals(1, walletRequests());
    }

    @Test
    public void walletErrorAndEmptySignatureFail() throws Exception {
        // StubWallet.decline is static, so it is reset before setUp runs the second case.
        StubWallet.decline = true;
        open("{\"type\":\"cloud\"}");
        confirm("连接");
        assertEquals("User rejected the request.", backToDesk().getString("error"));
        StubWallet.decline = false;
        setUp();
        open(new JSONObject().put("type", "cloud").put("message", message(StubWallet.address)).toString());
        confirm("继续");
        while (walletRequests() < 2) Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowWebViewCompat.post(wallet, "bravanixWalletBridge", StubWallet.ORIGIN, true, "{\"id\":\"cloud-sign\",\"result\":\"\"}");
        assertEquals("签名结果为空", backToDesk().getString("error"));
    }

    @Test
    public void cancelAndBackEndWithCanceled() throws Exception {
        open("{\"type\":\"cloud\"}");
        Kit.click(cloud.getWindow().getDecorView(), "取消");
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cloud).getResultCode());
        assertEquals("User cancelled", backToDesk().getString("error"));
        // Built with no intent, as if launched directly; a back press there must still cancel and
        // finish.
        CloudAuthActivity other = Robolectric.buildActivity(CloudAuthActivity.class).setup().get();
        other.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void walletResetAppliesToExactlyOneStart() throws Exception {
        MembershipManager.saveAddress(site, StubWallet.address);
        Kit.deskPost(site, "{\"type\":\"wallet_reset\"}");
        assertEquals("", MembershipManager.address(site));
        open("{\"type\":\"cloud\"}");
        // The reset marker applies to the next cloud start only; the second start must load a URL
        // without it.
        assertTrue(Shadows.shadowOf(wallet).getLastLoadedUrl().endsWith("&reset=1"));
        open("{\"type\":\"cloud\"}");
        assertFalse(Shadows.shadowOf(wallet).getLastLoadedUrl().contains("reset=1"));
    }
}
