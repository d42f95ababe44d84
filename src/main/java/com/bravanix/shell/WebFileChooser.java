/*
 * Connects WebView file inputs to the system content picker. The client from chromeClient starts
 * an ACTION_GET_CONTENT chooser under REQUEST and keeps the page's callback. The activity must
 * forward its results to onActivityResult, which hands the chosen URIs back. Only one callback is
 * held at a time; a new picker request first answers the old one with null.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Arrays;

public class WebFileChooser {
  public static final int REQUEST = 24301; private final Activity activity; private ValueCallback<Uri[]> callback;
  /**
   * Each call makes a new client, but all of them share this chooser's single callback.
   */
  public WebFileChooser(Activity a){activity=a;} public WebChromeClient chromeClient(){return new WebChromeClient(){@Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> f,FileChooserParams p){return show(f,p);}};}
  private boolean show(ValueCallback<Uri[]> f, WebChromeClient.FileChooserParams p){ if(callback!=null){callback.onReceiveValue(null);callback=null;} callback=f; Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); String[] t=p==null?null:p.getAcceptTypes(); String one=t!=null&&t.length>0&&t[0]!=null&&t[0].contains("/")?t[0]:"*/*"; i.setType(one); if(t!=null&&t.length>1){String[] mt=new String[t.length];int n=0; for(String x:t) if(x!=null&&x.contains("/"))mt[n++]=x; if(n>0)i.putExtra(Intent.EXTRA_MIME_TYPES,Arrays.copyOf(mt,n)); } if(p!=null&&p.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); try{activity.startActivityForResult(Intent.createChooser(i,"选择文件"),REQUEST);return true;}catch(Throwable e){callback=null;f.onReceiveValue(null);return false;} }
  /**
   * Other request codes return false so the caller can handle them. Several picked files come as
   * clip data, one as the data URI.
   */
  public boolean onActivityResult(int req,int res,Intent data){ if(req!=REQUEST||callback==null)return false; Uri[] r=WebChromeClient.FileChooserParams.parseResult(res,data); ClipData c=res==Activity.RESULT_OK&&data!=null?data.getClipData():null; if(c!=null){r=new Uri[c.getItemCount()];for(int k=0;k<r.length;k++)r[k]=c.getItemAt(k).getUri();} callback.onReceiveValue(r); callback=null; return true; }
}
