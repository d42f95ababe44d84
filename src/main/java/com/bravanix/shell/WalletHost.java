/*
 * Hosts a wallet page in a WebView and passes JSON messages both ways. The page is served from APK
 * assets through WebViewAssetLoader on WALLET_ORIGIN, and a shim script runs before the page's own
 * scripts. Requests go in as base64 JSON handed to window.__bravanixWalletRequest, and replies
 * come back through the BRIDGE web message listener into onMessage. Each request is keyed by its
 * "id" in pending. Requests made before the wallet page finishes loading wait in queue and are
 * sent from onPageFinished, so start must run before request can reach the page.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WalletHost {
  /**
   * Called from WebView callbacks; onOpenUrl fires both for blocked handoff navigations and for
   * "open_url" messages from the page.
   */
  public interface Listener {
    void onReady();
    void onWalletDebug(String msg);
    void onWalletEvent(String type, JSONObject payload);
    void onOpenUrl(Uri uri);
  }
  /**
   * Gets the whole reply object whose "id" matched; it runs at most once, because onMessage
   * removes the entry before calling it.
   */
  public interface Response { void onResult(JSONObject payload); }
  /**
   * The only origin given the shim and the message listener; isWalletUrl repeats this host as a
   * literal.
   */
  public static final String WALLET_ORIGIN = "https://appassets.androidplatform.net";
  private static final String WALLET_URL = WALLET_ORIGIN + "/assets/wallet/android-wallet.html?v=cloud3";
  private static final String BRIDGE = "bravanixWalletBridge";
  private final Activity activity; private final FrameLayout container; private final Listener listener;
  private WebView web; private WebViewAssetLoader loader; private boolean ready;
  /**
   * Requests made before ready, kept in call order and drained by flush.
   */
  private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
  /**
   * Request id to callback; a second request with the same id replaces the earlier callback.
   */
  private final Map<String, Response> pending = new HashMap<>();

  public WalletHost(Activity a, FrameLayout c, Listener l) { activity=a; container=c; listener=l; }
  public WebView webView(){ return web; }
  public void start() { start(false); }
  /**
   * Returns at once if already started; with clear set, "&reset=1" is appended to the page URL.
   */
  public void start(boolean clear) {
    if (web != null) return;
    // Checked before any view exists, so a throw leaves web null and start can be called again.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) throw new IllegalStateException("WebView wallet bridge unavailable");
    // setFilterTouchesWhenObscured drops touches that arrive while another window covers the view.
    web = new WebView(activity); web.setBackgroundColor(0xFF07100B); web.setVisibility(View.VISIBLE); web.setFilterTouchesWhenObscured(true); container.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(true); s.setCacheMode(WebSettings.LOAD_NO_CACHE); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
    // Limits both the shim and the message listener to documents from the wallet origin.
    Set<String> origins = new HashSet<>(Arrays.asList(WALLET_ORIGIN));
    WebViewCompat.addDocumentStartJavaScript(web, readAsset("wallet-shim.js"), origins);
    // Source URI, frame and reply proxy are ignored; only the message reaches onMessage.
    WebViewCompat.addWebMessageListener(web, BRIDGE, origins, (v,msg,srcUri,isMainFrame,reply)->onMessage(msg));
    // Maps "/assets/" paths on the asset host to files in the APK, served by
    // shouldInterceptRequest below.
    loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity)).build();
    web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onConsoleMessage(ConsoleMessage m){ if(m!=null&&listener!=null) listener.onWalletDebug(m.message()); return true; }});
    web.setWebViewClient(new WebViewClient(){
      // Any certificate error cancels the load instead of proceeding.
      @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e){ h.cancel(); }
      // The loader returns null for URLs outside its paths, and the WebView then fetches them
      // normally.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){ return loader==null?null:loader.shouldInterceptRequest(r.getUrl()); }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ Uri u=r.getUrl(); if(isOkxUri(u)){ if(listener!=null)listener.onOpenUrl(u); return true;} return !isWalletUrl(u); }
      // ready becomes true only when a wallet URL finishes; onReady runs before queued requests
      // are flushed.
      @Override public void onPageFinished(WebView v, String url){ if(url!=null&&isWalletUrl(Uri.parse(url))){ ready=true; if(listener!=null)listener.onReady(); flush(); }}
    });
    // Without clear this loads ".../android-wallet.html?v=cloud3"; with clear it loads
    // "...?v=cloud3&reset=1".
    web.clearCache(true); web.loadUrl(clear?WALLET_URL+"&reset=1":WALLET_URL);
  }
  /**
   * Registers a callback without sending anything, for requests that reach the page another way,
   * such as the injected button; optString gives "" when "id" is missing, which throws here.
   */
  public void prepare(JSONObject msg, Response r){ String id=msg.optString("id"); if(id==null||id.isEmpty()) throw new IllegalArgumentException("wallet request id required"); pending.put(id,r); }
  /**
   * The callback is registered in both branches, so a queued request still resolves once it is
   * flushed and answered.
   */
  public void request(JSONObject msg, Response r) { String id=msg.optString("id"); if(id==null||id.isEmpty()) throw new IllegalArgumentException("wallet request id required"); pending.put(id,r); if(ready&&web!=null) dispatch(msg); else queue.add(msg); }
  /**
   * Adds one fixed button, skipped if its element id already exists. On click, it sends msg
   * through the same page function as dispatch. A reply reaches a Response only if prepare
   * registered the id, and any exception is swallowed.
   */
  public void injectConnectButton(JSONObject msg) {
    try {
      String js = "(function(){" +
        "try{" +
        "if(document.getElementById('bravanixCloudConnect'))return;" +
        "var b=document.createElement('button');" +
        "b.id='bravanixCloudConnect';" +
        "b.textContent='连接 OKX 钱包';" +
        "b.style.cssText='position:fixed;left:24px;right:24px;bottom:30px;z-index:99999;padding:17px;border:0;border-radius:14px;background:#56e6b0;color:#03150d;font:700 15px ui-monospace,monospace;box-shadow:0 12px 30px rgba(0,0,0,.35)';" +
        "b.onclick=function(){b.disabled=true;b.textContent='正在连接…';try{window.__bravanixWalletRequest(JSON.parse(atob('" + b64(msg.toString()) + "')));}catch(e){b.textContent='连接失败：'+e.message;}};" +
        "document.body.appendChild(b);" +
        "}catch(e){}" +
        "})();";
      if (web != null) web.evaluateJavascript(js, null);
    } catch(Throwable ignored) {}
  }
  /**
   * Runs arbitrary script and discards the result; nothing happens before start.
   */
  public void evaluate(String js){ if(web!=null) web.evaluateJavascript(js,null); }
  /**
   * Drains in FIFO order; a no-op until the page is ready.
   */
  private void flush(){ if(!ready||web==null)return; while(!queue.isEmpty()) dispatch(queue.poll()); }
  /**
   * The base64 alphabet has no quotes or backslashes, so the JSON cannot break out of the
   * single-quoted script literal.
   */
  private void dispatch(JSONObject msg){ if(web==null)return; try{ String b=b64(msg.toString()); web.evaluateJavascript("window.__bravanixWalletRequest(JSON.parse(atob('"+b+"')));", null);}catch(Throwable e){} }
  /**
   * Messages typed debug, focus, accounts, chain, open_url or membership_changed go only to the
   * listener and never resolve pending. Anything else with an "id", e.g. {"id":"7",...}, removes
   * pending "7" and calls its onResult. open_url triggers both onOpenUrl and onWalletEvent, and
   * parse errors are dropped.
   */
  private void onMessage(WebMessageCompat m){ try{ JSONObject d=new JSONObject(m.getData()==null?"{}":m.getData()); String type=d.optString("type"); if(type!=null&&!type.isEmpty()){ if("debug".equals(type)){if(listener!=null)listener.onWalletDebug(d.optString("message"));return;} if("focus".equals(type)){if(listener!=null)listener.onWalletEvent("focus",d);return;} if("accounts".equals(type)||"chain".equals(type)||"open_url".equals(type)||"membership_changed".equals(type)){ if("open_url".equals(type)&&listener!=null)listener.onOpenUrl(Uri.parse(d.optString("url"))); if(listener!=null)listener.onWalletEvent(type,d); return; }} String id=d.optString("id"); if(id!=null&&!id.isEmpty()){ Response r=pending.remove(id); if(r!=null)r.onResult(d);} }catch(Throwable ignored){} }
  /**
   * NO_WRAP keeps the encoding on one line so it fits inside a script string literal.
   */
  private static String b64(String s){ return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }
  /**
   * Rejoins the lines with '\n' and returns an empty string if the asset cannot be read.
   */
  private String readAsset(String n){ try(InputStream in=activity.getAssets().open(n); BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){ StringBuilder b=new StringBuilder(); String x; while((x=r.readLine())!=null) b.append(x).append('\n'); return b.toString(); }catch(Throwable e){ return ""; }}
  private boolean isWalletUrl(Uri u){ if(u==null)return false; String s=u.getScheme()==null?"":u.getScheme().toLowerCase(), h=u.getHost()==null?"":u.getHost().toLowerCase(), p=u.getPath()!=null?u.getPath():""; return s.equals("https")&&h.equals("appassets.androidplatform.net")&&p.startsWith("/assets/wallet/"); }
  // OKX app schemes and OKX universal links are handed to the listener instead of loading in the wallet view
  private boolean isOkxUri(Uri u){ if(u==null)return false; String s=u.getScheme()==null?"":u.getScheme().toLowerCase(), h=u.getHost()==null?"":u.getHost().toLowerCase(); if(s.equals("okx")||s.equals("okxwallet")||s.equals("okxweb3"))return true; if((s.equals("http")||s.equals("https"))&&(h.equals("web3link.okx.com")||h.equals("link.okx.com")||(h.equals("web3.okx.com")&&u.getPath()!=null&&u.getPath().startsWith("/ul/connect"))))return true; return false; }
  /**
   * Pending callbacks are discarded without being called. About:blank is loaded before the view is
   * removed and destroyed, and web is nulled so start can run again.
   */
  public void destroy(){ ready=false; queue.clear(); pending.clear(); if(web!=null){ try{ web.loadUrl("about:blank"); container.removeView(web); web.destroy(); }catch(Throwable ignored){} web=null; }}
}
