package com.bravanix.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView provider's FileChooserParams.parseResult (Robolectric has no
 * WebView provider): the one picked URI of an OK result, from its data alone; else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
