package com.bravanix.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView's support glue: Robolectric has no WebView provider, so
 * androidx.webkit reports no feature. This shadow reports the features that ShadowWebViewCompat
 * provides (document-start scripts, web message listeners) as supported.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
