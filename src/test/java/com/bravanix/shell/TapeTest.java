/*
 * Calls TapeVerifier and TapeCache directly on the application context, with the stub servers
 * serving DESK_PAGE as page. StubServers.failing and StubServers.disagreeing shape how the RPC
 * hosts answer. Each Result's meta JSON tells why a check passed or failed. The cache tests write
 * a record, then edit copies of its metadata to show which fields the stored MAC covers.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.StubServers;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TapeVerifier's consensus and warm path, and the signed cache. */
@RunWith(RobolectricTestRunner.class)
public class TapeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] page = StubServers.DESK_PAGE.getBytes(StandardCharsets.UTF_8);

    @Before public void setUp() { Harness.install(); }

    @Test
    public void twoAgreeingRpcsOfFourSufficeAndFewerFail() {
        StubServers.failing.add("xlayerrpc.okx.com");
        StubServers.disagreeing.put("rpc.xlayer.tech", "other".getBytes(StandardCharsets.UTF_8));
        // One host is down and one reports other bytes, which leaves two agreeing hosts of four,
        // enough to pass.
        assertTrue(TapeVerifier.fetchAndVerify(BuildConfig.WEB_URL).ok);
        StubServers.failing.add("xlayer.drpc.org");
        JSONObject meta = TapeVerifier.fetchAndVerify(BuildConfig.WEB_URL).meta;
        // With one more host down only one agrees, below the two-of-four quorum.
        assertFalse(meta.optBoolean("ok"));
        assertEquals("链上信息 RPC 共识不足（需要 2/4）", meta.optString("error"));
    }

    @Test
    public void sizeMismatchAnd304WithoutCacheAreNotOk() {
        // The chain file is the page plus one space, so both size and hash differ.
        StubServers.chainFile = (StubServers.DESK_PAGE + " ").getBytes(StandardCharsets.UTF_8);
        JSONObject meta = TapeVerifier.verifyOfficial(BuildConfig.WEB_URL);
        assertFalse(meta.optBoolean("ok"));
        assertFalse(meta.optBoolean("sizeMatch"));
        String etag = meta.optString("etag");
        // Sending back the etag makes the server answer 304, which is an error when no cached
        // bytes are passed.
        TapeVerifier.Result r = TapeVerifier.fetchAndVerify(BuildConfig.WEB_URL, etag, null);
        assertEquals("official 304 without cache", r.meta.optString("error"));
        assertTrue(TapeVerifier.fetchAndVerify(BuildConfig.WEB_URL, etag, page).meta.optBoolean("notModified"));
    }

    @Test
    public void verifyCachedReusesOnlyAFreshMatchingRecord() throws Exception {
        // A null previous record forces a full chain check.
        JSONObject chain = TapeVerifier.verifyCached(page, null).meta;
        assertTrue(chain.optBoolean("ok"));
        assertTrue(TapeVerifier.verifyCached(page, chain).meta.optBoolean("cacheHit"));
        chain.put("chainCheckedAt", System.currentTimeMillis() - 4 * 60 * 1000L);
        // A record checked four minutes ago is no longer fresh enough to reuse.
        assertFalse(TapeVerifier.verifyCached(page, chain).meta.optBoolean("cacheHit"));
        chain.put("chainCheckedAt", System.currentTimeMillis()).put("chainSize", 1);
        TapeVerifier.Result r = TapeVerifier.verifyCached(page, chain);
        assertFalse(r.meta.optBoolean("cacheHit"));
        // A size that disagrees with the page blocks reuse, but the fresh check that follows still
        // succeeds.
        assertTrue(r.ok);
    }

    @Test
    public void signedCacheRefusesChangesToCoveredData() throws Exception {
        // write stores the page and this metadata, and adds the cacheHmac that is removed further
        // down.
        TapeCache.write(app, page, new JSONObject().put("chainHash", "aa").put("chainSize", 5).put("etag", "\"e\"").toString());
        JSONObject meta = TapeCache.readMeta(app);
        assertTrue(TapeCache.verifyMeta(app, TapeCache.read(app), meta));
        assertEquals("\"e\"", TapeCache.readEtag(app));
        // The etag can change without breaking verification, so it is not covered by the MAC.
        assertTrue(TapeCache.verifyMeta(app, page, new JSONObject(meta.toString()).put("etag", "\"f\"")));
        assertFalse(TapeCache.verifyMeta(app, "x".getBytes(StandardCharsets.UTF_8), meta));
        // chainSize is covered, so changing it breaks verification, and so do different bytes or a
        // missing cacheHmac.
        assertFalse(TapeCache.verifyMeta(app, page, new JSONObject(meta.toString()).put("chainSize", 6)));
        JSONObject unsigned = new JSONObject(meta.toString());
        unsigned.remove("cacheHmac");
        assertFalse(TapeCache.verifyMeta(app, page, unsigned));
        TapeCache.writeMeta(app, new JSONObject(meta.toString()).put("chainSize", 6));
        // writeMeta re-signs the record, so the edited chainSize verifies again.
        assertTrue(TapeCache.verifyMeta(app, page, TapeCache.readMeta(app)));
    }
}
