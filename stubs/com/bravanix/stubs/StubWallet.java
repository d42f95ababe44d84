package com.bravanix.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Stand-in for the OKX wallet behind the wallet page (assets/wallet/android-wallet.html): answers
 * each request that WalletHost dispatches to the page ({@code window.__bravanixWalletRequest}) as
 * the page would once the wallet app did its part, by posting {id, result} or {id, error} to the
 * page's bravanixWalletBridge listener. eth_requestAccounts and eth_accounts give its address;
 * personal_sign gives a signature computed from the message and the address; anything else, or any
 * request while {@link #decline} is set, gives an error.
 */
public final class StubWallet {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String CALL = "window.__bravanixWalletRequest(JSON.parse(atob('";
    public static String address;
    public static boolean decline;

    static { reset(); }
    private StubWallet() {}

    public static void reset() {
        address = "0x" + hex(sha256("bravanix-stub-wallet".getBytes(StandardCharsets.UTF_8))).substring(0, 40);
        decline = false;
    }

    static void onScript(WebView web, String script) {
        if (script != null && script.startsWith(CALL)) perform(web, script);
    }

    /** The user taps the connect button that the app injected into the wallet page. */
    public static boolean tapConnectButton(WebView web) {
        java.util.List<String> scripts = ((ShadowWalletWebView) Shadows.shadowOf(web)).evaluated;
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains("bravanixCloudConnect")) { perform(web, scripts.get(i)); return true; }
        }
        return false;
    }

    private static void perform(WebView web, String script) {
        try {
            int at = script.indexOf("atob('") + 6;
            String b64 = script.substring(at, script.indexOf('\'', at));
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
            String answer = answer(request).toString();
            new Handler(Looper.getMainLooper()).post(() -> ShadowWebViewCompat.post(web, "bravanixWalletBridge", ORIGIN, true, answer));
        } catch (Exception ignored) {}
    }

    static JSONObject answer(JSONObject request) throws Exception {
        JSONObject out = new JSONObject().put("id", request.optString("id"));
        String method = request.optString("method");
        JSONArray params = request.optJSONArray("params");
        if (decline) return error(out, 4001, "User rejected the request.");
        switch (method) {
            case "eth_requestAccounts":
            case "eth_accounts":
                return out.put("result", new JSONArray().put(address));
            case "personal_sign":
                String message = params == null ? "" : params.optString(0, "");
                String signer = params == null ? "" : params.optString(1, "");
                if (!address.equalsIgnoreCase(signer)) return error(out, 4100, "Unknown account " + signer);
                return out.put("result", sign(message));
            default:
                return error(out, 4200, "Unsupported method " + method);
        }
    }

    /** 65 bytes, as a wallet's signature: two MACs keyed by the address, then v. */
    static String sign(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(address.toLowerCase().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] r = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        byte[] s = mac.doFinal(r);
        return "0x" + hex(r) + hex(s) + "1b";
    }

    private static JSONObject error(JSONObject out, int code, String message) throws Exception {
        return out.put("error", new JSONObject().put("code", code).put("message", message));
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }
}
