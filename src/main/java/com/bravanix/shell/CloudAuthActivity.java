/*
 * Hosts a wallet web service inside a rounded card and runs a one-shot login flow. When the host
 * reports ready, a confirmation dialog appears, and its confirm button asks for the account
 * address. If a sign message came in the intent, the validated message is then sent for a personal
 * signature. The caller gets RESULT_OK with address and signature extras, or RESULT_CANCELED with
 * an error extra. The finished flag lets only the first of finishOk or fail take effect, so later
 * callbacks are ignored. In membership mode no wallet request is made and the host is only asked
 * to open its membership page.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAuthActivity extends Activity {
    /**
     * Intent extra keys shared with the caller: address and signature are filled on success, the
     * error key on failure, and the message and membership keys are read in onCreate.
     */
    public static final String EXTRA_ADDRESS = "cloud_address";
    public static final String EXTRA_SIGNATURE = "cloud_signature";
    public static final String EXTRA_ERROR = "cloud_error";
    public static final String EXTRA_MESSAGE = "cloud_sign_message";
    public static final String EXTRA_MEMBERSHIP = "cloud_membership";

    /**
     * Origin placed in every request by baseRequest; the two ids tag the connect request and the
     * sign request.
     */
    private static final String ORIGIN = "https://cloud-sync.example";
    private static final String CONNECT_ID = "cloud-connect";
    private static final String SIGN_ID = "cloud-sign";

    /**
     * Main-thread handler; in this class it is only cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private TextView statusView;
    private WalletHost host;
    private String message;
    private boolean membershipMode;
    private String address;
    /**
     * Set by finishOk, fail or onDestroy. Every response callback checks it, so a result is set at
     * most once and responses arriving after the end are dropped.
     */
    private boolean finished;
    /**
     * connectPromptShown stops repeated onReady calls from opening a second prompt.
     * connectConfirmed records that the user accepted a dialog, so prepareSign skips its own
     * confirmation.
     */
    private boolean connectPromptShown;
    private boolean connectConfirmed;
    /**
     * Only the most recent dialog is kept, so onDestroy can dismiss it.
     */
    private Dialog shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before any content is set, so the window is already flagged when privacy or the
        // site lock is on.
        applyPrivacyFlag();
        // A null message means connect only; a non-null message adds the signing step once the
        // address is known.
        message = getIntent().getStringExtra(EXTRA_MESSAGE);
        membershipMode = getIntent().getBooleanExtra(EXTRA_MEMBERSHIP, false);

        // The outer padding insets the card from the screen edges, and outline clipping keeps
        // child views inside root's rounded corners.
        FrameLayout outer = new FrameLayout(this);
        outer.setPadding(dp(14), dp(34), dp(14), dp(34));
        root = new FrameLayout(this);
        GradientDrawable rootShape = new GradientDrawable();
        rootShape.setColor(0xF707100B);
        rootShape.setCornerRadius(dp(22));
        rootShape.setStroke(dp(1), 0x556B8F7E);
        root.setBackground(rootShape);
        root.setClipToOutline(true);
        outer.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(outer);

        statusView = new TextView(this);
        statusView.setTextColor(0xFFE6F2EA);
        statusView.setTextSize(11);
        statusView.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusView.setBackgroundColor(0xCC07100B);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.gravity = Gravity.BOTTOM;
        root.addView(statusView, statusParams);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTextSize(11);
        cancel.setAllCaps(false);
        cancel.setBackgroundColor(0xCC101D15);
        cancel.setTextColor(0xFFE6F2EA);
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(dp(72), dp(38));
        cancelParams.gravity = Gravity.TOP | Gravity.END;
        cancelParams.topMargin = dp(10);
        cancelParams.rightMargin = dp(10);
        root.addView(cancel, cancelParams);
        // Taps are ignored while another window covers the button; a real tap ends the flow with
        // RESULT_CANCELED through fail.
        cancel.setFilterTouchesWhenObscured(true);
        cancel.setOnClickListener(v -> cancel("User cancelled"));
        // In membership mode the status line is hidden, but status() still updates its text.
        if (membershipMode) statusView.setVisibility(View.GONE);

        statusView.setText("正在加载钱包服务…");
        try {
            // Building or starting the host may throw, and any such failure ends the activity with
            // a canceled result instead of a crash.
            host = new WalletHost(this, root, new WalletHost.Listener() {
                @Override
                public void onReady() {
                    // Membership mode only calls a page-side function. The && guard turns the call
                    // into a no-op when the page does not define it.
                    if (membershipMode) {
                        status("会员中心已就绪");
                        host.evaluate("window.__bravanixOpenMembership && window.__bravanixOpenMembership()");
                        return;
                    }
                    // onReady may fire more than once; only the first call before finishing shows
                    // a prompt.
                    if (connectPromptShown || finished) return;
                    // A malformed sign message is rejected before any prompt, so the user is never
                    // asked to confirm something prepareSign would refuse.
                    if (message != null && !isValidCloudSignMessage(message)) {
                        fail("签名消息格式不允许");
                        return;
                    }
                    connectPromptShown = true;
                    // Both branches set connectConfirmed before prepareConnect. Only the dialog
                    // text differs between login-with-signature and address-only connect.
                    if (message != null) {
                        status("请确认云同步登录");
                        showGlassDialog("BravaNix 云同步登录",
                                "接下来只签名一次云同步登录消息，不会发起交易，也不会授权代币。",
                                "继续", () -> { connectConfirmed = true; prepareConnect(); });
                    } else {
                        status("请确认连接 OKX 钱包");
                        showGlassDialog("连接 OKX 钱包",
                                "BravaNix 云同步需要读取钱包地址，不会发起交易，也不会授权代币。",
                                "连接", () -> { connectConfirmed = true; prepareConnect(); });
                    }
                }

                @Override
                public void onWalletEvent(String name, JSONObject data) {
                    // Focus events are ignored and membership changes trigger a refresh; all other
                    // event names are dropped.
                    if ("focus".equals(name)) return;
                    if ("membership_changed".equals(name)) refreshMembership();
                }

                @Override
                public void onWalletDebug(String message) {
                    // Only debug lines carrying the marker prefix reach the status bar, with the
                    // prefix removed and the rest trimmed; "DEWEBDBG  loading " shows as
                    // "loading".
                    if (message != null && message.startsWith("DEWEBDBG ")) {
                        status(message.substring("DEWEBDBG ".length()).trim());
                    }
                }

                @Override
                public void onOpenUrl(Uri url) {
                    openExternal(url);
                }
            });
            // The pending reset flag is consumed here. It is removed before start, so the host
            // gets reset=true once, and later launches start normally unless the flag is set
            // again.
            SharedPreferences prefs = getSharedPreferences("bravanix_shell", MODE_PRIVATE);
            boolean resetWallet = prefs.getBoolean("wallet_reset_pending", false);
            if (resetWallet) prefs.edit().remove("wallet_reset_pending").apply();
            host.start(resetWallet);
            // Raised so the status line and cancel button stay above any views the host added to
            // root.
            statusView.bringToFront();
            cancel.bringToFront();
        } catch (Throwable t) {
            fail("钱包服务不可用");
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(14) is 38.5, which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void status(String message) {
        // The text is prefixed with the app version name. Nothing changes once finished, and a
        // null message shows as empty text after the prefix.
        if (statusView != null && !finished) statusView.setText("v" + BuildConfig.VERSION_NAME + " · " + (message == null ? "" : message));
    }

    /**
     * Builds a modal card with a title, body, cancel button and confirm button. Both buttons
     * dismiss the dialog first. Cancel then fails the whole flow, while confirm runs the callback
     * if one was given.
     */
    private void showGlassDialog(final String title, final String body, final String confirmText, final Runnable confirm) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout scrim = new FrameLayout(this);
        scrim.setPadding(dp(20), dp(20), dp(20), dp(20));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF20A1611, 0xF207100B});
        cardShape.setCornerRadius(dp(24));
        cardShape.setStroke(dp(1), 0x66A8C9B8);
        card.setBackground(cardShape);
        card.setPadding(dp(22), dp(20), dp(22), dp(16));

        View accent = new View(this);
        GradientDrawable accentShape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF56E6B0, 0x0056E6B0});
        accentShape.setCornerRadius(dp(2));
        accent.setBackground(accentShape);
        card.addView(accent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(19);
        heading.setTextColor(0xFFEAF8F1);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headingParams.topMargin = dp(16);
        card.addView(heading, headingParams);

        TextView detail = new TextView(this);
        detail.setText(body);
        detail.setTextSize(12.5f);
        detail.setTextColor(0xFFB8D6C7);
        detail.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(10);
        card.addView(detail, bodyParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(22);
        card.addView(actions, actionsParams);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTextSize(12);
        cancel.setAllCaps(false);
        cancel.setTextColor(0xFFB8D6C7);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        cancel.setFilterTouchesWhenObscured(true);
        cancel.setOnClickListener(v -> { dialog.dismiss(); cancel("User cancelled"); });
        actions.addView(cancel, new LinearLayout.LayoutParams(dp(76), dp(44)));

        Button confirmButton = new Button(this);
        confirmButton.setText(confirmText);
        confirmButton.setTextSize(13);
        confirmButton.setAllCaps(false);
        confirmButton.setTextColor(0xFF03150D);
        confirmButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable confirmShape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF56E6B0, 0xFF2FC79A});
        confirmShape.setCornerRadius(dp(14));
        confirmButton.setBackground(confirmShape);
        confirmButton.setFilterTouchesWhenObscured(true);
        confirmButton.setOnClickListener(v -> { dialog.dismiss(); if (confirm != null) confirm.run(); });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(dp(112), dp(44));
        confirmParams.leftMargin = dp(8);
        actions.addView(confirmButton, confirmParams);

        scrim.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GlassUi.hardenTree(card);
        dialog.setContentView(scrim);
        // Outside touches do nothing, so the user must choose one of the two buttons or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        // A back press on the dialog cancels it, which fails the whole flow rather than leaving
        // the activity without a prompt.
        dialog.setOnCancelListener(v -> cancel("User cancelled"));
        dialog.show();
        shownDialog = dialog;
        // The dialog window uses the same screenshot decision as the activity window.
        GlassUi.secureDialog(dialog, shouldSecureWindow());
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x99030A07));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.45f;
            w.setAttributes(lp);
            // The width is 90% of the screen, for example 972 px on a 1080 px wide display; the
            // height wraps the card.
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Requests the account list. When a sign message exists, strict and forceConnect override the
     * defaults set by baseRequest.
     */
    private void prepareConnect() {
        try {
            JSONObject request = baseRequest(CONNECT_ID, "eth_requestAccounts");
            request.put("params", new JSONArray());
            if (message != null && !message.isEmpty()) {
                request.put("strict", true);
                request.put("forceConnect", true);
            }
            host.request(request, response -> {
                if (finished) return;
                if (response.has("error")) {
                    fail(errorText(response));
                    return;
                }
                // Only the first entry of a non-empty array is used. Any other result leaves
                // address unset and leads to the failure below.
                Object result = response.opt("result");
                if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
                    address = ((JSONArray) result).optString(0);
                }
                if (address == null || address.isEmpty()) {
                    fail("未获取到钱包地址");
                    return;
                }
                // The address is saved and membership refreshed before branching, so both the
                // connect-only path and the sign path record it.
                MembershipManager.saveAddress(this, address);
                refreshMembership();
                // With a message the flow continues to signing; otherwise it finishes with an
                // empty signature.
                if (message != null && !message.isEmpty()) prepareSign();
                else finishOk();
            });
        } catch (Throwable t) {
            // Exceptions while building the request or calling the host fail the flow with a
            // generic message.
            fail("打开钱包失败");
        }
    }

    /**
     * Accepts only the exact layout: a fixed header, a 40-hex address, a 32-hex nonce, a non-empty
     * issued-at line, an optional origin of 1 to 200 characters, and a fixed final chain line with
     * no trailing newline. Strings over 420 characters are rejected first.
     */
    private static boolean isValidCloudSignMessage(String m) {
        if (m == null || m.length() > 420) return false;
        return m.matches("^BravaNix Cloud Sync\\nAddress: 0x[0-9a-fA-F]{40}\\nNonce: [0-9a-fA-F]{32}\\nIssued At: [^\\n]+\\n(?:Origin: [^\\n]{1,200}\\n)?Chain: BSC$");
    }

    /**
     * Finds the address line using multiline anchors. It returns an empty string when no line
     * matches, which makes the comparison in prepareSign fail.
     */
    private static String cloudMessageAddress(String m) {
        try {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("(?m)^Address: (0x[0-9a-fA-F]{40})$").matcher(m);
            return matcher.find() ? matcher.group(1) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private void prepareSign() {
        try {
            // Checked again here because prepareSign is also reached from its own dialog callback.
            if (!isValidCloudSignMessage(message)) {
                fail("签名消息格式不允许");
                return;
            }
            // The wallet address must equal the one named in the message. The comparison ignores
            // case because hex digits may differ in case.
            if (address == null || !address.equalsIgnoreCase(cloudMessageAddress(message))) {
                fail("签名地址与钱包地址不一致");
                return;
            }
            if (!connectConfirmed) {
                showGlassDialog("BravaNix 云同步登录",
                        "接下来只签名一次云同步登录消息，不会发起交易，也不会授权代币。",
                        "继续", () -> { connectConfirmed = true; prepareSign(); });
                return;
            }
            status("请在 OKX 中确认签名…");
            // The personal_sign parameters are the message first, then the address.
            JSONObject request = baseRequest(SIGN_ID, "personal_sign");
            JSONArray params = new JSONArray();
            params.put(message);
            params.put(address);
            request.put("params", params);
            host.request(request, response -> {
                if (finished) return;
                if (response.has("error")) {
                    fail(errorText(response));
                    return;
                }
                // optString with a default gives an empty string when the result is missing, and
                // an empty signature counts as failure.
                String signature = response.optString("result", "");
                if (signature == null || signature.isEmpty()) {
                    fail("签名结果为空");
                    return;
                }
                finishOk(signature);
            });
        } catch (Throwable t) {
            fail("签名请求失败");
        }
    }

    /**
     * Fields shared by both requests. strict starts false and is overridden by prepareConnect when
     * a message is being signed.
     */
    private JSONObject baseRequest(String id, String method) throws Exception {
        JSONObject request = new JSONObject();
        request.put("id", id);
        request.put("origin", ORIGIN);
        request.put("method", method);
        request.put("chainHint", "56");
        request.put("strict", false);
        request.put("siteApproved", true);
        request.put("nativeConfirmed", true);
        request.put("windowId", "bravanix-cloud");
        return request;
    }

    /**
     * Uses the message of an error object when present; otherwise it falls back to generic text,
     * so fail always receives a non-null string.
     */
    private String errorText(JSONObject response) {
        try {
            JSONObject error = response.optJSONObject("error");
            return error != null ? error.optString("message", "钱包操作失败") : "钱包操作失败";
        } catch (Throwable t) {
            return "钱包操作失败";
        }
    }

    /**
     * Opens only the wallet's three custom schemes, or https links on its link hosts. The third
     * host is accepted only for paths under /ul/connect. Every other URL is dropped silently.
     */
    private void openExternal(Uri url) {
        if (url == null) return;
        try {
            // Scheme and host are lowercased so the checks ignore case; the path is compared as
            // given.
            String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
            boolean okxScheme = scheme.equals("okx") || scheme.equals("okxwallet")
                    || scheme.equals("okxweb3");
            boolean httpsOkx = false;
            if ("https".equals(scheme) && url.getHost() != null) {
                String host = url.getHost().toLowerCase();
                httpsOkx = host.equals("web3link.okx.com") || host.equals("link.okx.com")
                    || (host.equals("web3.okx.com") && url.getPath() != null
                    && url.getPath().startsWith("/ul/connect"));
            }
            if (okxScheme || httpsOkx) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // NEW_TASK lets the external wallet app open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Used by the connect-only path, which reports an empty signature.
     */
    private void finishOk() { finishOk(""); }

    /**
     * Saves the address when known, then asks for a membership refresh whose callback notifies
     * SiteActivity. Exceptions are swallowed so membership problems never block the login result.
     */
    private void refreshMembership() {
        try {
            if (address != null && !address.isEmpty()) MembershipManager.saveAddress(this, address);
            MembershipManager.refresh(this, (pro, message, expiry) -> SiteActivity.notifyMembershipChanged());
        } catch (Throwable ignored) {}
    }

    /**
     * Membership is refreshed before finished is set. The extras are never null; empty strings are
     * used instead.
     */
    private void finishOk(String signature) {
        if (finished) return;
        refreshMembership();
        finished = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_ADDRESS, address == null ? "" : address);
        result.putExtra(EXTRA_SIGNATURE, signature == null ? "" : signature);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Every cancel path goes through fail, so user cancellation is reported as RESULT_CANCELED
     * with its message as the error extra.
     */
    private void cancel(String message) { fail(message); }

    /**
     * A null message is replaced with generic failure text.
     */
    private void fail(String message) {
        if (finished) return;
        finished = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_ERROR, message == null ? "钱包登录失败" : message);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume, so preference changes made elsewhere take effect.
        applyPrivacyFlag();
    }

    /**
     * True when the privacy preference is on, or when the site lock is set and the device has a
     * secure lock screen. With the lock set and no secure screen, only the privacy preference
     * counts. If the keyguard query throws, the lock still counts as set.
     */
    private boolean shouldSecureWindow() {
        boolean siteLocked = false;
        try { siteLocked = getSharedPreferences("bravanix_shell", MODE_PRIVATE).getBoolean("site_locked", false); } catch (Throwable ignored) {}
        if (siteLocked) {
            try {
                KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                siteLocked = keyguard != null && keyguard.isDeviceSecure();
            } catch (Throwable ignored) {
                // keyguard state unreadable: keep treating the site as locked
            }
        }
        return PrivacyPrefs.isEnabled(this) || siteLocked;
    }

    private void applyPrivacyFlag() {
        try {
            if (shouldSecureWindow()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() { cancel("User cancelled"); }

    @Override
    protected void onDestroy() {
        // finished is set before teardown, so any response arriving during or after destruction is
        // ignored; the host is then destroyed and dropped.
        try { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); } catch (Throwable ignored) {}
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (shownDialog != null) try { shownDialog.dismiss(); } catch (Throwable ignored) {}
        if (host != null) {
            try { host.destroy(); } catch (Throwable ignored) {}
            host = null;
        }
        super.onDestroy();
    }
}
