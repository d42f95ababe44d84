package com.bravanix.stubs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for the network: a JVM-wide https handler that sends each request the app makes to
 * the loopback server of StubServers, with the original host in X-Stub-Host. The app's code keeps
 * its https endpoints. The port lives in a system property, so every Robolectric sandbox of the
 * run reaches the server that the latest Harness.install started.
 */
public final class StubNetwork implements URLStreamHandlerFactory {
    static final String PORT = "bravanix.stub.port";

    static synchronized void install(int port) {
        System.setProperty(PORT, String.valueOf(port));
        if (System.getProperty("bravanix.stub.network") == null) {
            URL.setURLStreamHandlerFactory(new StubNetwork());
            System.setProperty("bravanix.stub.network", "installed");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT);
                if (port == null) throw new IOException("no network here: " + u.getHost());
                String file = u.getFile().isEmpty() ? "/" : u.getFile();
                HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.parseInt(port), file).openConnection();
                c.setRequestProperty("X-Stub-Host", u.getHost());
                return c;
            }
        };
    }
}
