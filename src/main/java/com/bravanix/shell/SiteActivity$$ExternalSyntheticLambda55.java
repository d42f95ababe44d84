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
public final /* synthetic */ class SiteActivity$$ExternalSyntheticLambda55 implements View.OnClickListener {
    public final /* synthetic */ SiteActivity f$0;
    public final /* synthetic */ SiteActivity.FloatingSession f$1;
    public final /* synthetic */ FrameLayout f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ WebMessageCompat f$4;
    public final /* synthetic */ Uri f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ JavaScriptReplyProxy f$7;
    public final /* synthetic */ SiteActivity.SiteWindow f$8;

    public /* synthetic */ SiteActivity$$ExternalSyntheticLambda55(SiteActivity siteActivity, SiteActivity.FloatingSession floatingSession, FrameLayout frameLayout, String charactersXml, WebMessageCompat message, Uri uri, boolean z, JavaScriptReplyProxy jsRule, SiteActivity.SiteWindow siteWindow) {
        this.f$0 = siteActivity;
        this.f$1 = floatingSession;
        this.f$2 = frameLayout;
        this.f$3 = charactersXml;
        this.f$4 = message;
        this.f$5 = uri;
        this.f$6 = z;
        this.f$7 = jsRule;
        this.f$8 = siteWindow;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The argument order must follow the handler's parameters exactly, with the view last.
        // Swapping two values of the same type would still compile.
        SiteActivity.$r8$lambda$CZbQjG4UHzII4Uvp22EvdBCOZ9M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
