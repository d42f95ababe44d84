/*
 * Tracks the connected wallet address and decides whether it has Pro membership, either through
 * the free period ending at ALPHA_FREE_UNTIL or through a cached on-chain flag. State lives in a
 * SharedPreferences file that PrivacyPrefs also uses. saveAddress stores the address and drops the
 * cached flag when the address changes, and refresh fills that flag by calling the resolver
 * contract through several JSON-RPC endpoints in parallel, with an HTTP membership check as a
 * tie-breaker. isPro, isCircuitPro and summary only read the cache. An address must be saved
 * before refresh does any work, and only one refresh runs at a time.
 */
package com.bravanix.shell;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MembershipManager {
    public static final int XLAYER_CHAIN_ID = 196;
    public static final String CIRCUIT_RESOLVER = "0xd86fBB4Db54FCc2F5Be19F699b020d614998f59f";
    public static final long ALPHA_FREE_UNTIL = 1798732799000L; // 2026-12-31T23:59:59+08:00

    private static final String PREF = "bravanix_shell";
    private static final String KEY_ADDRESS = "last_wallet_address";
    private static final String KEY_CIRCUIT = "member_circuit";
    private static final String KEY_CHECKED = "member_circuit_checked_at";
    private static final String SELECTOR_IS_PRO = "0x41b99a80"; // isPro(address)
    /**
     * Each endpoint is queried once per refresh, and the two-vote thresholds in refresh need at
     * least two endpoints to ever confirm a result.
     */
    private static final String[] XLAYER_RPCS = new String[]{
            "https://rpc.xlayer.tech",
            "https://xlayer.drpc.org",
            "https://196.rpc.thirdweb.com/"
    };
    /**
     * True while a refresh is in progress. Every exit path of refresh sets it back to false, and a
     * caller that finds it true waits instead of starting a second check.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);

    /**
     * Called at most once per refresh. Early-exit results arrive on the caller's thread and
     * network results on a background thread, so UI code must switch threads itself. expiryMillis
     * is ALPHA_FREE_UNTIL only for free-period results and 0 otherwise.
     */
    public interface Callback {
        void onResult(boolean pro, String message, long expiryMillis);
    }

    private MembershipManager() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Depends only on the constant resolver address, so the result never changes at runtime.
     */
    public static boolean configured() {
        return isAddress(CIRCUIT_RESOLVER);
    }

    /**
     * Requires 0x plus exactly 40 hex digits in either case, and rejects the all-zero address.
     */
    private static boolean isAddress(String value) {
        return value != null
                && value.matches("^0x[0-9a-fA-F]{40}$")
                && !value.equalsIgnoreCase("0x0000000000000000000000000000000000000000");
    }

    public static String address(Context context) {
        return prefs(context).getString(KEY_ADDRESS, "");
    }

    /**
     * Invalid input is ignored without notice. The address is lowercased, so a mixed-case form of
     * the stored address counts as unchanged and keeps its cache. A different address wipes the
     * cached flag and check time, so the previous wallet's membership is not carried over.
     */
    public static void saveAddress(Context context, String address) {
        if (address == null || !address.matches("^0x[0-9a-fA-F]{40}$")) return;
        String next = address.toLowerCase();
        SharedPreferences p = prefs(context);
        String previous = p.getString(KEY_ADDRESS, "");
        if (next.equals(previous)) return;
        p.edit()
                .putString(KEY_ADDRESS, next)
                .remove(KEY_CIRCUIT)
                .remove(KEY_CHECKED)
                .apply();
    }

    /**
     * Removes only this class's keys, so the screenshot switch that PrivacyPrefs keeps in the same
     * file survives.
     */
    public static void clear(Context context) {
        prefs(context).edit()
                .remove(KEY_ADDRESS)
                .remove(KEY_CIRCUIT)
                .remove(KEY_CHECKED)
                .apply();
    }

    public static boolean isAlphaFree() {
        return System.currentTimeMillis() < ALPHA_FREE_UNTIL;
    }

    /**
     * Reports only the end of the free period. Once it has passed, the result is 0 even for a
     * cached member.
     */
    public static long expiry(Context context) {
        if (isAlphaFree()) {
            return ALPHA_FREE_UNTIL;
        }
        return 0L;
    }

    /**
     * With no address the result is always false. With an address, the free period makes anyone
     * Pro, and afterwards only the cached on-chain flag counts.
     */
    public static boolean isPro(Context context) {
        if (address(context).isEmpty()) return false;
        if (isAlphaFree()) return true;
        return prefs(context).getBoolean(KEY_CIRCUIT, false);
    }

    public static boolean isCircuitPro(Context context) {
        return !address(context).isEmpty() && prefs(context).getBoolean(KEY_CIRCUIT, false);
    }

    /**
     * Checks run in this order, so a cached on-chain member gets that label even during the free
     * period. Saved addresses are 42 characters, so the short form is the 0x prefix with four hex
     * digits, an ellipsis, and the last four, for example 0x1234…cdef.
     */
    public static String summary(Context context) {
        String address = address(context);
        if (address.isEmpty()) return "会员：先连接 OKX 钱包";
        String shortAddr = address.substring(0, 6) + "…" + address.substring(address.length() - 4);
        if (!configured()) return "会员：电路 Resolver 未配置 · " + shortAddr;
        if (isCircuitPro(context)) return "Pro：电路会员 · " + shortAddr;
        if (isAlphaFree()) return "Pro：Alpha 测试期免费（至 2026-12-31） · " + shortAddr;
        return "会员：未开通 · " + shortAddr;
    }

    public static void refresh(Context context, Callback callback) {
        // If another refresh holds the flag, a helper thread polls every 80 ms until it clears and
        // then retries from the top. The retry can lose the race again and wait once more, and an
        // interrupt while waiting ends the helper with no callback.
        if (!REFRESHING.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    while (REFRESHING.get()) Thread.sleep(80L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
                refresh(context, callback);
            }, "bravanix-member-wait").start();
            return;
        }
        String address = address(context);
        // Early exits release the flag before calling back, so a callback that starts another
        // refresh is not blocked.
        if (address.isEmpty()) {
            REFRESHING.set(false);
            callback.onResult(false, "先连接 OKX 钱包", 0L);
            return;
        }
        if (!configured()) {
            REFRESHING.set(false);
            callback.onResult(false, "电路 Resolver 未配置", 0L);
            return;
        }
        SharedPreferences p = prefs(context);
        boolean cachedPro = p.getBoolean(KEY_CIRCUIT, false);
        long checkedAt = p.getLong(KEY_CHECKED, 0L);
        // A cached positive checked within the last five minutes (300000 ms) is reported without
        // any network call. A cached negative is never trusted this way and always triggers a new
        // check.
        if (cachedPro
                && System.currentTimeMillis() - checkedAt < 5 * 60 * 1000L) {
            REFRESHING.set(false);
            callback.onResult(true, "电路会员", 0L);
            return;
        }
        context.getApplicationContext();
        new Thread(() -> {
            // Single-element arrays let the worker lambdas update shared counts. The positives
            // lock guards both vote counters, and the lastError lock guards the error count and
            // message.
            final int[] positives = {0};
            final int[] negatives = {0};
            final String[] lastError = {"RPC 不可用"};
            final int[] errors = {0};
            // One count per endpoint. Each worker counts down in finally, so both success and
            // failure release the latch.
            CountDownLatch latch = new CountDownLatch(XLAYER_RPCS.length);
            for (String rpc : XLAYER_RPCS) {
                new Thread(() -> {
                    try {
                        boolean result = fetchCircuitPro(rpc, CIRCUIT_RESOLVER, address);
                        synchronized (positives) {
                            if (result) positives[0]++;
                            else negatives[0]++;
                        }
                    } catch (Throwable ex) {
                        synchronized (lastError) {
                            errors[0]++;
                            lastError[0] = ex.getMessage() == null
                                    ? ex.getClass().getSimpleName()
                                    : ex.getMessage();
                        }
                    } finally {
                        latch.countDown();
                    }
                }, "bravanix-circuit-rpc").start();
            }
            try {
                // Waits at most 4.5 s. A worker still running at the deadline counts as neither a
                // vote nor an error, and the decision uses whatever has arrived.
                latch.await(4500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            try {
                // Two RPC confirmations suffice; otherwise one confirmation plus
                // the membership API is required.
                boolean validPro = positives[0] >= 2;
                try {
                    // The API is queried whenever fewer than two endpoints said yes, even when
                    // none did, but it only upgrades the result when at least one endpoint agreed.
                    // Any API failure is ignored.
                    if (!validPro && fetchCircuitViaApi(address) && positives[0] >= 1) validPro = true;
                } catch (Throwable ignored) {}
                // An earlier cached positive keeps the user Pro when this round is inconclusive.
                // Its check time is not renewed, so the next refresh queries again.
                boolean oldPro = p.getBoolean(KEY_CIRCUIT, false);
                if (validPro) {
                    p.edit()
                            .putBoolean(KEY_CIRCUIT, true)
                            .putLong(KEY_CHECKED, System.currentTimeMillis())
                            .apply();
                    callback.onResult(true, "电路会员已生效", 0L);
                } else if (oldPro) {
                    callback.onResult(true, "电路会员已确认；本次校验未完成", 0L);
                } else if (negatives[0] >= 2 && errors[0] == 0) {
                    // Reached only with at least two false answers and no errors. Two false
                    // answers plus one timeout caches false, while two false answers plus one
                    // error caches nothing and falls through.
                    p.edit()
                            .putBoolean(KEY_CIRCUIT, false)
                            .putLong(KEY_CHECKED, System.currentTimeMillis())
                            .apply();
                    // The callback's flag reflects overall Pro status, so during the free period a
                    // non-member is still reported true, and after it false.
                    if (isAlphaFree()) {
                        callback.onResult(true, "Alpha 测试期免费 Pro", ALPHA_FREE_UNTIL);
                    } else {
                        callback.onResult(false, "未开通电路会员", 0L);
                    }
                } else if (isAlphaFree()) {
                    callback.onResult(true, "Alpha 测试期免费 Pro", ALPHA_FREE_UNTIL);
                } else {
                    // The failure text carries the message of whichever endpoint failed last.
                    callback.onResult(false,
                            "电路会员验证未完成：" + lastError[0], 0L);
                }
            } finally {
                // Released in finally, so an exception thrown from a callback cannot leave later
                // refreshes waiting forever.
                REFRESHING.set(false);
            }
        }, "bravanix-membership-circuit").start();
    }

    /**
     * Performs a GET with 5 s timeouts. A non-200 reply means not a member rather than an error. A
     * yes needs both active set to true and a source equal to circuit in any case. Body lines are
     * joined without separators before parsing.
     */
    private static boolean fetchCircuitViaApi(String address) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://api.membership-service.example/api/membership/check?address=" + address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) return false;
            StringBuilder builder = new StringBuilder();
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            JSONObject json = new JSONObject(builder.toString());
            return json.optBoolean("active", false) && "circuit".equalsIgnoreCase(json.optString("source", ""));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean fetchCircuitPro(String rpc, String resolver, String address) throws Exception {
        // ABI-encodes the call: the four-byte selector, then the address left-padded with 24 zero
        // hex digits to one 32-byte word, 74 characters in all. This relies on the stored address
        // keeping its 0x prefix.
        String data = SELECTOR_IS_PRO + "000000000000000000000000" + address.substring(2).toLowerCase();
        JSONObject call = new JSONObject();
        call.put("to", resolver);
        call.put("data", data);
        JSONArray params = new JSONArray();
        params.put(call);
        params.put("latest");
        // rpc returns the JSON-RPC result itself.
        String hex = rpc(rpc, "eth_call", params.toString());
        // A result without 0x counts as an endpoint error, including the empty string rpc returns
        // when the reply has no result. A bare 0x reads as zero, and any nonzero word counts as
        // Pro.
        if (!hex.startsWith("0x")) throw new Exception("bad isPro result");
        BigInteger value = new BigInteger(hex.substring(2).isEmpty() ? "0" : hex.substring(2), 16);
        return value.signum() != 0;
    }

    /**
     * Sends a JSON-RPC 2.0 POST with id 1 and 5 s timeouts. paramsJson is parsed back into an
     * array so it is embedded as JSON rather than as a string. A non-200 status or an error member
     * throws, and refresh counts that as an endpoint error.
     */
    private static String rpc(String endpoint, String method, String paramsJson) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            JSONObject payload = new JSONObject();
            payload.put("jsonrpc", "2.0");
            payload.put("id", 1);
            payload.put("method", method);
            payload.put("params", new JSONArray(paramsJson));
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            StringBuilder builder = new StringBuilder();
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            JSONObject json = new JSONObject(builder.toString());
            if (json.has("error")) throw new Exception("RPC error");
            return json.optString("result", "");
        } finally {
            // Disconnecting in finally releases the connection on every path, including thrown
            // errors.
            if (connection != null) connection.disconnect();
        }
    }
}
