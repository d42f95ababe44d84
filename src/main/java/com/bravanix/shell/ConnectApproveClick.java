package com.bravanix.shell;

import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

/**
 * Click listener that keeps nine values given at creation, including a boolean flag and the
 * window. On each click it forwards them unchanged, with the clicked view, to a static
 * SiteActivity handler.
 */
public final class ConnectApproveClick implements View.OnClickListener {
    private final SiteActivity activity;
    private final SiteActivity.FloatingSession session;
    private final FrameLayout prompt;
    private final String id;
    private final WebMessageCompat message;
    private final Uri source;
    private final boolean isMainFrame;
    private final JavaScriptReplyProxy reply;
    private final SiteActivity.SiteWindow window;

    public ConnectApproveClick(SiteActivity activity, SiteActivity.FloatingSession session, FrameLayout prompt, String id, WebMessageCompat message, Uri source, boolean isMainFrame, JavaScriptReplyProxy reply, SiteActivity.SiteWindow window) {
        this.activity = activity;
        this.session = session;
        this.prompt = prompt;
        this.id = id;
        this.message = message;
        this.source = source;
        this.isMainFrame = isMainFrame;
        this.reply = reply;
        this.window = window;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must follow the handler's parameters exactly, with the view last.
        // Swapping two values of the same type, such as the frame layout and the window, would
        // still compile.
        SiteActivity.approveConnect(this.activity, this.session, this.prompt, this.id, this.message, this.source, this.isMainFrame, this.reply, this.window, view);
    }
}
