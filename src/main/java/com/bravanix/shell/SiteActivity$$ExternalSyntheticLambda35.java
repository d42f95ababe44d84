package com.bravanix.shell;

import android.view.View;
import android.widget.FrameLayout;

import androidx.webkit.JavaScriptReplyProxy;

/**
 * Click listener that keeps the activity, floating session, frame layout, reply proxy and string
 * given at creation. It passes them unchanged, with the clicked view, to a static SiteActivity
 * handler.
 */
public final /* synthetic */ class SiteActivity$$ExternalSyntheticLambda35 implements View.OnClickListener {
    public final /* synthetic */ SiteActivity f$0;
    public final /* synthetic */ SiteActivity.FloatingSession f$1;
    public final /* synthetic */ FrameLayout f$2;
    public final /* synthetic */ JavaScriptReplyProxy f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ SiteActivity$$ExternalSyntheticLambda35(SiteActivity siteActivity, SiteActivity.FloatingSession floatingSession, FrameLayout frameLayout, JavaScriptReplyProxy jsRule, String charactersXml) {
        this.f$0 = siteActivity;
        this.f$1 = floatingSession;
        this.f$2 = frameLayout;
        this.f$3 = jsRule;
        this.f$4 = charactersXml;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order must match the handler's parameter list, with the clicked view last.
        SiteActivity.$r8$lambda$Wh5h_XIc_6HtiidPM0JQqe8xe_M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
