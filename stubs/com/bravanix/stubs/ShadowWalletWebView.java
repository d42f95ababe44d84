package com.bravanix.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's script engine: keeps every script the app evaluates, and hands each
 * to StubWallet, which plays the wallet page and the wallet app behind it.
 */
@Implements(WebView.class)
public class ShadowWalletWebView extends ShadowWebView {
    @RealObject private WebView realWebView;
    public final List<String> evaluated = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
        StubWallet.onScript(realWebView, script);
    }
}
