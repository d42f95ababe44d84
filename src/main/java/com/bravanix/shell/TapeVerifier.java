/*
 * Checks that a web page fetched over HTTP matches the size and SHA-256 hash recorded for it on a
 * blockchain. fetchAndVerify downloads the page on a background thread while chainInfo encodes one
 * eth_call, sends it to every RPC endpoint in parallel and accepts the first answer that two
 * endpoints report identically. The two results are then compared into a Result whose meta JSON
 * carries sizes, hashes, match flags and any error. verifyCached skips the download and reuses an
 * earlier chain answer while it is younger than the TTL, otherwise it calls chainInfo again. Only
 * static constants are shared, so keeping ETags, bytes and chain answers between calls is up to
 * the caller.
 */
package com.bravanix.shell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TapeVerifier: fetches the official URL, reads on-chain evidence for
 * index.html from multiple XLayer eth_call RPCs, and compares size/hash.
 */
public final class TapeVerifier {
    private static final String CONTAINER = "0x685f01613654070D8974c1786F090Cee9343bEfF";
    private static final String REGISTRY = "0xd6EFb7adCc9c83dC4924Ad56f6a8E4e969b9ADB6";
    private static final String FILEINFO_SELECTOR = "0x6c609107";
    private static final String PATH = "index.html";
    /**
     * Wall-clock budget for collecting RPC answers in chainInfo, counted from when polling starts;
     * each request also has its own 3-second connect and read timeouts.
     */
    private static final long CHAIN_INFO_TIMEOUT_MS = 3500L;
    /**
     * Three minutes: verifyCached trusts a chain answer only while its chainCheckedAt stamp is
     * younger than this.
     */
    private static final long CHAIN_INFO_TTL_MS = 3L * 60L * 1000L;
    /**
     * All endpoints are queried at once; with four of them and a quorum of two, two slow or
     * failing endpoints can still leave an agreement.
     */
    private static final String[] XL_RPCS = {
        "https://xlayerrpc.okx.com",
        "https://xlayer.drpc.org",
        "https://rpc.xlayer.tech",
        "https://196.rpc.thirdweb.com/"
    };

    /**
     * Carries the page fetch result back from the worker thread; notModified marks that bytes and
     * etag came from the caller's cache after a 304.
     */
    private static final class FetchOutcome {
        byte[] bytes;
        String etag;
        boolean notModified;
    }

    /**
     * ok mirrors the ok flag in meta; in fetchAndVerify, bytes stays null when the failure happens
     * before the page is accepted.
     */
    public static final class Result {
        public boolean ok;
        public JSONObject meta;
        public byte[] bytes;
    }

    private TapeVerifier() {}

    /**
     * Drops the bytes and returns only the meta JSON.
     */
    public static JSONObject verifyOfficial(String officialUrl) {
        return fetchAndVerify(officialUrl).meta;
    }

    public static Result fetchAndVerify(String officialUrl) {
        // Sends no ETag and passes no cached body, so a 304 answer on this path ends in an error.
        return fetchAndVerify(officialUrl, "", null);
    }

    /**
     * @param cachedEtag  previous official ETag, sent as If-None-Match (may be empty)
     * @param cachedBytes previous official bytes, used when the server answers 304
     */
    public static Result fetchAndVerify(String officialUrl, String cachedEtag, byte[] cachedBytes) {
        // ok starts false so any exit through the catch reports failure.
        Result r = new Result();
        r.meta = new JSONObject();
        r.ok = false;
        try {
            final AtomicReference<FetchOutcome> fetched = new AtomicReference<FetchOutcome>();
            final AtomicReference<Throwable> fetchError = new AtomicReference<Throwable>();
            // The download runs on its own thread so it overlaps the chain query below; a failure
            // is stored in fetchError instead of being lost on that thread.
            Thread fetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetched.set(httpBytes(officialUrl, cachedEtag, cachedBytes));
                    } catch (Throwable e) {
                        fetchError.set(e);
                    }
                }
            }, "tape-page-fetch");
            fetchThread.start();
            JSONObject info = chainInfo();
            // Waits at most 20 seconds once chainInfo has returned; if the fetch is still running
            // then, fetched is null and the method fails with the empty-page error. If chainInfo
            // throws, control reaches the catch without waiting.
            fetchThread.join(20000);
            // Rethrowing sends a fetch failure into the same catch that records the error message.
            if (fetchError.get() != null) throw fetchError.get();
            FetchOutcome out = fetched.get();
            if (out == null || out.bytes == null) throw new Exception("empty official page");
            byte[] official = out.bytes;
            r.bytes = official;

            r.meta.put("officialBytes", official.length);
            r.meta.put("officialSha256", sha256(official));
            r.meta.put("officialUrl", officialUrl);
            if (out.etag != null && !out.etag.isEmpty()) r.meta.put("etag", out.etag);
            if (out.notModified) r.meta.put("notModified", true);

            long chainSize = info.optLong("chainSize", 0L);
            String chainHash = info.optString("chainHash", "");
            long chunks = info.optLong("chunks", 0L);
            r.meta.put("chainSize", chainSize);
            r.meta.put("chainHash", chainHash);
            r.meta.put("chunks", chunks);
            String officialHash = r.meta.optString("officialSha256", "");
            // Both hashes are lowercase hex here; an empty or short chain hash can never equal the
            // 64-character page hash.
            r.meta.put("hashMatch", chainHash.equalsIgnoreCase(officialHash));
            r.meta.put("sizeMatch", chainSize == official.length);
            r.meta.put("ok", chainHash.equalsIgnoreCase(officialHash) && chainSize == official.length);
            r.ok = r.meta.optBoolean("ok", false);
        } catch (Throwable e) {
            try {
                r.meta.put("ok", false);
                // Falls back to the exception's class name so meta always carries a non-null error
                // string.
                r.meta.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } catch (Throwable ignored) {}
        }
        return r;
    }

    private static JSONObject chainInfo() throws Exception {
        // Builds ABI call data: the selector, the address word, an offset word of 64 (the string
        // data starts after two 32-byte head words), the length word, then the UTF-8 bytes padded
        // to whole words. The 10-byte path becomes 20 hex characters padded with zeros to 64.
        byte[] pathBytes = PATH.getBytes(StandardCharsets.UTF_8);
        String data = FILEINFO_SELECTOR
            + padAddress(CONTAINER)
            + padUint(64)
            + padUint(pathBytes.length)
            + padRight(pathBytes);
        JSONObject callObj = new JSONObject();
        callObj.put("to", REGISTRY);
        callObj.put("data", data);
        final JSONArray params = new JSONArray();
        params.put(callObj);
        params.put("latest");
        // One thread per endpoint so every request starts at once.
        ExecutorService pool = Executors.newFixedThreadPool(XL_RPCS.length);
        CompletionService<JSONObject> cs = new ExecutorCompletionService<JSONObject>(pool);
        try {
            for (int i = 0, n = XL_RPCS.length; i < n; i++) {
                final String rpcUrl = XL_RPCS[i];
                cs.submit(new java.util.concurrent.Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        // The return value is read as 32-byte words: word 0 is the size, word 2
                        // the hash and word 4 the chunk count.
                        JSONObject resp = rpcAt(rpcUrl, "eth_call", params);
                        String result = resp.optString("result", "");
                        if (result.startsWith("0x")) result = result.substring(2);
                        JSONObject o = new JSONObject();
                        // parseLong accepts the leading zeros of a full word; a value too large
                        // for a long throws, and that endpoint's answer then counts as failed.
                        o.put("chainSize", Long.parseLong(word(result, 0), 16));
                        o.put("chainHash", word(result, 2).toLowerCase(Locale.US));
                        o.put("chunks", Long.parseLong(word(result, 4), 16));
                        return o;
                    }
                });
            }
            // Accept the first result reported identically by at least two RPCs
            Map<String, Integer> counts = new HashMap<String, Integer>();
            Map<String, JSONObject> canonical = new HashMap<String, JSONObject>();
            long deadline = System.currentTimeMillis() + CHAIN_INFO_TIMEOUT_MS;
            // Each turn takes one finished task, failed ones included, so the loop ends when every
            // endpoint has answered, the deadline passes or poll times out.
            for (int received = 0, total = XL_RPCS.length; received < total; received++) {
                long rem = deadline - System.currentTimeMillis();
                if (rem <= 0L) break;
                Future<JSONObject> f = cs.poll(rem, TimeUnit.MILLISECONDS);
                if (f == null) break;
                try {
                    final JSONObject info = f.get();
                    // Answers are grouped by the exact size|hash|chunks triple; if two endpoints
                    // return the same triple and a third returns another, the second matching
                    // answer ends the search.
                    String key = info.optLong("chainSize", -1L) + "|" + info.optString("chainHash", "") + "|" + info.optLong("chunks", -1L);
                    int count = (counts.containsKey(key) ? counts.get(key).intValue() : 0) + 1;
                    counts.put(key, Integer.valueOf(count));
                    canonical.put(key, info);
                    if (count >= 2) {
                        JSONObject agreed = canonical.get(key);
                        // verifyCached later checks this stamp against CHAIN_INFO_TTL_MS.
                        agreed.put("chainCheckedAt", System.currentTimeMillis());
                        return agreed;
                    }
                } catch (Throwable ignored) {}
            }
            // Reached when no triple got two votes, either because the deadline passed or because
            // every endpoint had answered.
            throw new Exception("链上信息 RPC 共识不足（需要 2/" + XL_RPCS.length + "）");
        } finally {
            // Interrupts the pool threads still running once a quorum is found or the method gives
            // up.
            pool.shutdownNow();
        }
    }

    private static JSONObject rpcAt(String rpcUrl, String method, JSONArray params) throws Exception {
        // Each call gets 3-second connect and read timeouts and is closed in the finally block
        // whatever happens.
        HttpURLConnection c = (HttpURLConnection) new URL(rpcUrl).openConnection();
        try {
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0");
        req.put("id", 1);
        req.put("method", method);
        req.put("params", params);
        OutputStream os = c.getOutputStream();
        os.write(req.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
        // Non-200 statuses and JSON-RPC error objects both become exceptions, so the caller only
        // decodes successful responses.
        if (c.getResponseCode() != 200) throw new Exception("rpc HTTP " + c.getResponseCode());
        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        JSONObject resp = new JSONObject(sb.toString());
        if (resp.has("error")) throw new Exception(resp.optJSONObject("error").optString("message", "rpc error"));
        return resp;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Warm-path verify: reuse a recent chain result when it still matches the cached
     * bytes' size and hash, otherwise read the chain info again.
     */
    public static Result verifyCached(byte[] bytes, JSONObject chain) {
        Result r = new Result();
        r.meta = new JSONObject();
        r.bytes = bytes;
        try {
            String hash = sha256(bytes);
            r.meta.put("officialBytes", bytes.length);
            r.meta.put("officialSha256", hash);
            r.meta.put("fromCache", true);
            long now = System.currentTimeMillis();
            long checkedAt = chain == null ? 0L : chain.optLong("chainCheckedAt", 0L);
            // Fresh means stamped, not in the future, and younger than the TTL; a stamp 100
            // seconds old passes, one 200 seconds old does not.
            boolean chainFresh = checkedAt > 0L && now - checkedAt >= 0L && now - checkedAt < CHAIN_INFO_TTL_MS;
            // Without a chain object the size is -1, which no byte length equals, so the fast path
            // is skipped.
            long chainSize = chain == null ? -1L : chain.optLong("chainSize", -1L);
            String chainHash = chain == null ? "" : chain.optString("chainHash", "");
            long chunks = chain == null ? 0L : chain.optLong("chunks", 0L);
            // The fast path needs the earlier chain answer to still describe these exact bytes; a
            // stale stamp or any mismatch falls through to a new chain query.
            if (chainFresh && chainSize == bytes.length && chainHash.equalsIgnoreCase(hash)) {
                r.meta.put("chainSize", chainSize);
                r.meta.put("chainHash", chainHash);
                r.meta.put("chunks", chunks);
                r.meta.put("chainCheckedAt", checkedAt);
                r.meta.put("cacheHit", true);
                r.meta.put("hashMatch", true);
                r.meta.put("sizeMatch", true);
                r.meta.put("ok", true);
                r.ok = true;
                return r;
            }
            // Only the chain side is refreshed; the bytes are not downloaded again.
            JSONObject fresh = chainInfo();
            long freshSize = fresh.optLong("chainSize", 0L);
            String freshHash = fresh.optString("chainHash", "");
            long freshChunks = fresh.optLong("chunks", 0L);
            r.meta.put("chainSize", freshSize);
            r.meta.put("chainHash", freshHash);
            r.meta.put("chunks", freshChunks);
            r.meta.put("cacheHit", false);
            // chainInfo sets chainCheckedAt on every successful answer, so now is only a fallback.
            r.meta.put("chainCheckedAt", fresh.optLong("chainCheckedAt", now));
            r.meta.put("hashMatch", freshHash.equalsIgnoreCase(hash));
            r.meta.put("sizeMatch", freshSize == bytes.length);
            r.meta.put("ok", freshHash.equalsIgnoreCase(hash) && freshSize == bytes.length);
            r.ok = r.meta.optBoolean("ok", false);
            return r;
        } catch (Throwable e) {
            try {
                r.meta.put("ok", false);
                r.meta.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } catch (Throwable ignored) {}
        }
        return r;
    }

    private static FetchOutcome httpBytes(String urlStr, String cachedEtag, byte[] cachedBytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        // Asks for an unencoded body, so the bytes that get hashed are the page itself rather than
        // a compressed form.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "BravaNix-LocalKernel/1.0");
        // A conditional request is sent only when a non-empty ETag is known.
        if (cachedEtag != null && !cachedEtag.isEmpty()) {
            c.setRequestProperty("If-None-Match", cachedEtag);
        }
        int code = c.getResponseCode();
        FetchOutcome out = new FetchOutcome();
        if (code == 304) {
            // A 304 is usable only with cached bytes, which are returned with the cached ETag.
            if (cachedBytes == null) throw new Exception("official 304 without cache");
            out.bytes = cachedBytes;
            out.etag = cachedEtag;
            out.notModified = true;
            return out;
        }
        // Any status other than 200 and 304 fails the fetch.
        if (code != 200) throw new Exception("official HTTP " + code);
        // May be null when the server sends no ETag; fetchAndVerify then leaves etag out of meta.
        out.etag = c.getHeaderField("ETag");
        InputStream is = c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        out.bytes = bos.toByteArray();
        return out;
        } finally {
            c.disconnect();
        }
    }

    public static String sha256(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] dig = md.digest(data);
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character string for the 32-byte digest.
        for (byte b : dig) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        return sb.toString();
    }

    private static String padAddress(String addr) {
        // Strips 0x and left-pads with zeros to one 64-hex-character word, as the ABI encodes an
        // address.
        String s = addr.startsWith("0x") ? addr.substring(2) : addr;
        StringBuilder sb = new StringBuilder(s.toLowerCase(Locale.US));
        while (sb.length() < 64) sb.insert(0, '0');
        return sb.toString();
    }

    private static String padUint(long n) {
        // Zero-padded word of 64 hex digits; 10 becomes 62 zeros followed by 0a.
        return String.format(Locale.US, "%064x", n);
    }

    private static String padRight(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xFF));
        while (sb.length() % 64 != 0) sb.append('0');
        return sb.toString();
    }

    private static String word(String hex, int w) {
        int s = w * 64;
        // Returns "0" instead of throwing when the hex is too short for word w, so missing words
        // decode as zero.
        if (hex.length() < s + 64) return "0";
        return hex.substring(s, s + 64);
    }
}
