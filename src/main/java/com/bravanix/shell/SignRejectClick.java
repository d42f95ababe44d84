package com.bravanix.shell;

import android.view.View;
import android.widget.FrameLayout;

import androidx.webkit.JavaScriptReplyProxy;

/**
 * Click listener that keeps the activity, floating session, frame layout, reply proxy and string
 * given at creation. It passes them unchanged, with the clicked view, to a static SiteActivity
 * handler.
 */
public final class SignRejectClick implements View.OnClickListener {
    private final SiteActivity activity;
    private final SiteActivity.FloatingSession session;
    private final FrameLayout prompt;
    private final JavaScriptReplyProxy reply;
    private final String id;

    public SignRejectClick(SiteActivity activity, SiteActivity.FloatingSession session, FrameLayout prompt, JavaScriptReplyProxy reply, String id) {
        this.activity = activity;
        this.session = session;
        this.prompt = prompt;
        this.reply = reply;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match the handler's parameter list, with the clicked view last.
        SiteActivity.rejectSign(this.activity, this.session, this.prompt, this.reply, this.id, view);
    }
}
