/*
 * Runs MembershipManager.refresh and the desk's membership message against stub servers. In these
 * stubs, StubServers.members decides which addresses count as members, and StubServers.failing
 * takes hosts offline. Results reach the test through refresh's callback or as a desk reply. The
 * outcomes depend on whether isAlphaFree holds, so some expectations branch on it. The stored
 * address, shared preferences and a cached positive result carry state from one refresh to the
 * next.
 */
package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Membership status against the stand-in resolver (three RPCs) and membership API. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * "0x" followed by 40 hex characters.
     */
    private static final String MEMBER = "0x" + "ab12".repeat(10);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { Harness.install(); }

    private Object[] refresh() {
        Object[] out = new Object[3];
        // pro is stored last, so once out[0] is non-null the message and expiry are already in
        // place.
        MembershipManager.refresh(app, (pro, message, expiry) -> { out[1] = message; out[2] = expiry; out[0] = pro; });
        // Fails the test if no callback arrives within 10 seconds.
        assertTrue(Harness.await(() -> out[0] != null, 10000));
        return out;
    }

    @Test
    public void memberStatusReachesTheDesk() throws Exception {
        StubServers.members.add(MEMBER);
        SiteActivity a = Kit.launch().get();
        // With no address saved yet, the summary asks for a wallet connection.
        assertEquals("会员：先连接 OKX 钱包", MembershipManager.summary(a));
        // Saved in upper-case hex, so the match against the lower-case member list must ignore
        // case.
        MembershipManager.saveAddress(a, MEMBER.toUpperCase().replace("0X", "0x"));
        JSONObject r = Kit.reply(Kit.deskPost(a, "{\"type\":\"membership\"}"), "membership", 1);
        assertTrue(r.getBoolean("pro"));
        assertEquals("电路会员已生效", r.getString("message"));
        // The summary shows the address lower-cased and shortened to its first six and last four
        // characters: 0xab12…ab12.
        assertEquals("Pro：电路会员 · 0xab12…ab12", r.getString("summary"));
    }

    @Test
    public void confirmedNonMemberIsProOnlyInTheFreePeriod() {
        MembershipManager.saveAddress(app, "0x" + "cd34".repeat(10));
        Object[] r = refresh();
        assertEquals(MembershipManager.isAlphaFree(), r[0]);
        // During the free period the status is pro with the alpha message. Otherwise it is not
        // pro, with the not-a-member message.
        assertEquals(MembershipManager.isAlphaFree() ? "Alpha 测试期免费 Pro" : "未开通电路会员", r[1]);
        // Even a negative answer records when it was checked.
        assertTrue(app.getSharedPreferences("bravanix_shell", 0).getLong("member_circuit_checked_at", 0) > 0);
    }

    @Test
    public void oneRpcNeedsTheApiAndTheApiAloneIsNotEnough() {
        StubServers.members.add(MEMBER);
        MembershipManager.saveAddress(app, MEMBER);
        // Two of the three RPC hosts are down, and the one left plus the API still confirm
        // membership.
        StubServers.failing.add("rpc.xlayer.tech");
        StubServers.failing.add("xlayer.drpc.org");
        assertEquals("电路会员已生效", refresh()[1]);
        // Clearing drops the cached positive from the first refresh, so the second must check
        // again.
        MembershipManager.clear(app);
        MembershipManager.saveAddress(app, MEMBER);
        // The earlier failures stay in place, so now all three RPC hosts are down and only the API
        // answers.
        StubServers.failing.add("196.rpc.thirdweb.com");
        Object[] r = refresh();
        assertEquals(MembershipManager.isAlphaFree() ? "Alpha 测试期免费 Pro" : "电路会员验证未完成：HTTP 503", r[1]);
        assertFalse(MembershipManager.isCircuitPro(app));
    }

    @Test
    public void recentPositiveIsCachedUntilTheAddressChanges() {
        StubServers.members.add(MEMBER);
        MembershipManager.saveAddress(app, MEMBER);
        refresh();
        // The second refresh answers from the recent positive, which is why its message differs
        // from a fresh confirmation.
        assertEquals("电路会员", refresh()[1]);
        MembershipManager.saveAddress(app, "0x" + "ef56".repeat(10));
        // A new address must not inherit the cached positive.
        assertFalse(MembershipManager.isCircuitPro(app));
    }
}
