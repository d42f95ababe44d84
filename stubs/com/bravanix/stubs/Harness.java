package com.bravanix.stubs;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Puts the stand-ins in place before the app runs, as Android would have them: the AndroidKeyStore
 * provider, the network handler and the loopback servers (started once per sandbox), each reset
 * to its first state, once the app's background threads of an earlier test have ended.
 */
public final class Harness {
    private static int port;
    private Harness() {}

    public static synchronized void install() {
        try {
            // The app's background work of an earlier test ends before this one starts.
            long end = System.currentTimeMillis() + 15000;
            for (boolean busy = true; busy && System.currentTimeMillis() < end; ) {
                busy = false;
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().startsWith("bravanix-") && t.isAlive()) { busy = true; t.join(100); }
                }
            }
            StubKeyStore.install();
            if (port == 0) port = StubServers.start();
            StubNetwork.install(port);
            StubServers.reset();
            StubWallet.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ms milliseconds. */
    public static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }
}
