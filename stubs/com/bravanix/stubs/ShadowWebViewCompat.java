package com.bravanix.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView's support glue (androidx.webkit's WebViewCompat): document-start
 * scripts and web message listeners are kept per WebView with their origin rules. A run plays the
 * page's side: {@link #post} sends a page's message to a listener as the page's origin would (a
 * listener whose rules do not allow that origin never hears it, as in the WebView), and the
 * returned {@link Reply} holds what the app posts back; {@link #finishLoad} ends a page load.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    private static final class Listener {
        final Set<String> rules;
        final WebViewCompat.WebMessageListener listener;
        final Map<String, Reply> replies = new HashMap<>();
        Listener(Set<String> rules, WebViewCompat.WebMessageListener listener) { this.rules = rules; this.listener = listener; }
    }

    /** The reply proxy of one page origin: what the app posted to it, in order. */
    public static final class Reply extends JavaScriptReplyProxy {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        @Override public void postMessage(String message) { messages.add(message); }
        @Override public void postMessage(byte[] message) { messages.add(new String(message, StandardCharsets.UTF_8)); }
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> rules) {
        List<String> list = SCRIPTS.computeIfAbsent(webView, w -> new ArrayList<>());
        list.add(script);
        return () -> list.remove(script);
    }

    @Implementation
    public static void addWebMessageListener(WebView webView, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
        Map<String, Listener> map = LISTENERS.computeIfAbsent(webView, w -> new HashMap<>());
        if (map.containsKey(name)) throw new IllegalArgumentException("listener already added: " + name);
        map.put(name, new Listener(rules, listener));
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
        SCRIPTS.clear();
    }

    /** The document-start scripts the app gave this WebView. */
    public static List<String> scripts(WebView webView) {
        return SCRIPTS.getOrDefault(webView, new ArrayList<>());
    }

    /**
     * Posts a page message from {@code origin} to the listener {@code name}; null when no listener
     * of that name allows the origin.
     */
    public static Reply post(WebView webView, String name, String origin, boolean mainFrame, String data) {
        Map<String, Listener> map = LISTENERS.get(webView);
        Listener l = map == null ? null : map.get(name);
        if (l == null || !(l.rules.contains("*") || l.rules.contains(origin))) return null;
        Reply reply = l.replies.computeIfAbsent(origin + "|" + mainFrame, k -> new Reply());
        l.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame, reply);
        return reply;
    }

    /** Ends the current page load: the WebViewClient hears onPageFinished for its URL. */
    public static void finishLoad(WebView webView) {
        ShadowWebView s = Shadows.shadowOf(webView);
        ShadowWebView.LoadDataWithBaseURL data = s.getLastLoadDataWithBaseURL();
        String url = s.getLastLoadedUrl() != null ? s.getLastLoadedUrl() : data == null ? null : data.baseUrl;
        if (s.getWebViewClient() != null) s.getWebViewClient().onPageFinished(webView, url);
    }
}
