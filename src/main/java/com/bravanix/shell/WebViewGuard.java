/*
 * Warns once per WebView version when the system WebView's major version is between 1 and 99. The
 * warned version string is stored in private preferences, so the same version never shows the
 * dialog twice.
 */
package com.bravanix.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.webkit.WebViewCompat;

public final class WebViewGuard {
  private static final int MIN_MAJOR = 100;
  private WebViewGuard(){}
  /**
   * The major version is the text before the first dot, e.g. "96.0.4664.104" gives 96 and warns;
   * unparsable text stays 0 and returns silently. The version is recorded before the dialog shows.
   */
  public static void warnIfOld(Activity a){ if(a==null||a.isFinishing())return; try{ PackageInfo p=WebViewCompat.getCurrentWebViewPackage(a); String v=p==null?null:p.versionName; if(v==null)return; int m=0; try{m=Integer.parseInt(v.split("\\.")[0]);}catch(Throwable ignored){} if(m<=0||m>=MIN_MAJOR)return; SharedPreferences prefs=a.getSharedPreferences("bravanix_shell",Activity.MODE_PRIVATE); if(v.equals(prefs.getString("webview_warned_version","")))return; prefs.edit().putString("webview_warned_version",v).apply(); new AlertDialog.Builder(a).setTitle("WebView 版本较低").setMessage("当前 WebView 版本："+v+"\n\nBravaNix 的钱包和站点运行在系统 WebView 中。版本过低可能缺少安全补丁。\n\n建议通过应用市场更新 Android System WebView；华为设备请更新系统 WebView。").setPositiveButton("仍然继续",null).show(); }catch(Throwable ignored){} }
}
