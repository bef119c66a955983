/*
 * Runs MainActivity under Robolectric as an entry point. It follows the URLs given in the open
 * property and prints the last loaded URL, any app launched for a link and any dialog message. Its
 * static helpers also serve MainActivityTest.
 */
package com.brilanex.kontraktor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: Robolectric hosts MainActivity. Run as mvn -q test -Dtest=Start [-Dopen=URL[,URL…]]. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Assumes the content view's first child is the activity's layout and that its first child is
   * the WebView; another view tree makes the casts fail.
   */
  static WebView web(MainActivity a){ return (WebView)((ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }
  /**
   * Only getUrl and isForMainFrame are answered; every other method returns null, so one returning
   * a primitive would fail on unboxing.
   */
  static WebResourceRequest request(String url,boolean main){ return (WebResourceRequest)Proxy.newProxyInstance(Start.class.getClassLoader(),new Class<?>[]{WebResourceRequest.class},(p,m,x)->m.getName().equals("getUrl")?Uri.parse(url):m.getName().equals("isForMainFrame")?main:null); }
  /** Follows a main-frame link as the WebView does: the app's client decides, else the page loads it. */
  static void open(MainActivity a,String url){ WebView w=web(a); if(!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,request(url,true)))w.loadUrl(url); }
  /** The newest dialog's message, idling the main looper up to five seconds for one: billing answers later. */
  static CharSequence message(){ long end=System.currentTimeMillis()+5000; while(ShadowAlertDialog.getLatestAlertDialog()==null&&System.currentTimeMillis()<end)shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); var d=ShadowAlertDialog.getLatestAlertDialog(); return d==null?null:shadowOf(d).getMessage(); }

  /**
   * An unset property is empty, and the single empty piece from splitting it is skipped. The
   * dialog wait runs only when URLs were given.
   */
  @Test public void start(){ MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get(); String open=System.getProperty("open","");
    for(String url:open.split(","))if(!url.isEmpty())open(a,url);
    System.out.println(shadowOf(web(a)).getLastLoadedUrl()); Intent i=shadowOf(a).getNextStartedActivity(); if(i!=null)System.out.println(i.getAction()+" "+i.getData());
    CharSequence m=open.isEmpty()?null:message(); if(m!=null)System.out.println(m); }
}
