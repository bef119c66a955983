/*
 * Wraps the app's website in a full-screen WebView and connects it to native features: file
 * uploads, saving exported files, printing, and one-time Google Play Billing purchases. The page
 * asks for a purchase or a restore by navigating to special paths on its own host, which the
 * WebViewClient intercepts. Purchase results go through onPurchasesUpdated or restore into verify,
 * which sends each product and token back to the page with a fetch. Three fields hold state
 * between a request and its answer: chooser and exportData are each waiting on an onActivityResult
 * reply (codes 12 and 13), and account carries the purchase link's account id into the billing
 * flow.
 */
package com.brilanex.kontraktor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's listener in onCreate, so onPurchasesUpdated receives the
 * outcome of every flow that purchase launches.
 */
public class MainActivity extends Activity implements PurchasesUpdatedListener {
  /**
   * Also serves as the only allowed origin for the BrilanexFiles message listener and as the base
   * for every loadUrl.
   */
  private static final String ROOT = "https://contractor-app.example";
  /**
   * purchase only starts with one of these ids, and verify only forwards products found here.
   */
  private static final Set<String> PRODUCTS = new HashSet<>(Arrays.asList("brilanex_bronze", "brilanex_silver", "brilanex_gold"));
  private WebView web;
  private BillingClient billing;
  /**
   * File-chooser callback waiting for request 12; null when no chooser is open.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * Holds at most one export at a time: the message listener drops new exports while this is
   * non-null, and onActivityResult for request 13 always clears it.
   */
  private byte[] exportData;
  private String account = "";
  // Only the app's own site over default HTTPS counts as trusted.
  private boolean owned(Uri u){ return "https".equals(u.getScheme()) && "contractor-app.example".equals(u.getHost()) && (u.getPort()==-1||u.getPort()==443); }

  @Override public void onCreate(Bundle saved){ super.onCreate(saved);
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(Color.WHITE);
    // Pads the layout by the system bar insets so the WebView is not drawn under them; API 30 and
    // later use the Insets type API, and older releases use the per-side getters.
    layout.setOnApplyWindowInsetsListener((v,insets)->{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ Insets bars=insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(bars.left,bars.top,bars.right,bars.bottom);} else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom()); return insets; });
    // Height 0 with weight 1 makes the WebView fill all vertical space left in the layout.
    web = new WebView(this); layout.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(layout);
    // File and content URLs are blocked, and so are HTTP resources on HTTPS pages; the user-agent
    // suffix lets the site detect the app, and MONITOR_ONLY adds a second marker.
    WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setUserAgentString(s.getUserAgentString()+" BrilanexAndroid/1.0.0"+(BuildConfig.MONITOR_ONLY?" BrilanexMonitor/1":""));
    // The WebView keeps first-party cookies but refuses third-party cookies.
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    // Receives base64 file exports posted by the injected page script and asks the user where to save them.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web,"BrilanexFiles",Collections.singleton(ROOT),(view,message,origin,mainFrame,reply)->{ if(!mainFrame||!owned(origin))return; try{ String raw=message.getData(); if(raw==null||raw.length()>12_000_000||exportData!=null)return; JSONObject data=new JSONObject(raw); byte[] bytes=Base64.decode(data.getString("data"),Base64.DEFAULT); if(bytes.length>8_000_000){tell("Ekspor maksimum 8 MB per file.");return;} exportData=bytes;
      // The check above rejects raw input over 12,000,000 characters, which leaves room for
      // base64's 4/3 growth, since 8,000,000 bytes encode to about 10.7 million characters. A MIME
      // type that is not a plain type/subtype falls back to octet-stream, and any disallowed
      // filename character becomes an underscore, so "a/b?.pdf" becomes "a_b_.pdf", cut to 100
      // characters.
      String mime=data.optString("mime","application/octet-stream"); if(!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))mime="application/octet-stream"; String name=data.optString("name","brilanex-export").replaceAll("[^a-zA-Z0-9._ -]","_"); if(name.length()>100)name=name.substring(0,100);
      // Request code 13 ties the save dialog to onActivityResult, which writes the bytes held in
      // exportData.
      Intent create=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,name); startActivityForResult(create,13);
    }catch(Exception e){exportData=null;tell("File belum dapat diekspor. Coba lagi.");} });
    web.setWebViewClient(new WebViewClient(){
      // Subframe loads pass through unchanged. A purchase link maps tier basic, pro or premium to
      // a product id; a missing tier becomes "null" via String.valueOf, so it matches nothing and
      // falls to "".
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest req){ if(!req.isForMainFrame())return false; Uri u=req.getUrl(); if(owned(u)){ if("/android/purchase".equals(u.getPath())){ String tier=u.getQueryParameter("tier"); account=Optional.ofNullable(u.getQueryParameter("account")).orElse(""); String p=switch(String.valueOf(tier)){ case"basic"->"brilanex_bronze"; case"pro"->"brilanex_silver"; case"premium"->"brilanex_gold"; default->""; };
        // An empty product id or a malformed account shows a sign-in message instead of billing;
        // returning true stops the WebView from loading the purchase URL.
        if(!account.matches("[a-f0-9]{64}")||!PRODUCTS.contains(p))tell("Masuk ke akun Brilanex dan pilih paket lagi.");else purchase(p);return true;
      } if("/android/restore".equals(u.getPath())){restore();return true;} if("/checkout".equals(u.getPath())||"/".equals(u.getPath())||"/mulai".equals(u.getPath())){ v.loadUrl(ROOT+"/android");return true;} return false; }
      // For any other host, only https, mailto and tel links are handed to an external app;
      // String.valueOf keeps a null scheme from throwing.
      if(Arrays.asList("https","mailto","tel").contains(String.valueOf(u.getScheme()))) try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){tell("Tidak ada aplikasi untuk membuka tautan ini.");}
      // Every foreign main-frame navigation is consumed, so the WebView itself only ever shows the
      // app's site.
      return true; }
      // Flushing cookies saves the session to disk after each page. Export hooks are injected on
      // every owned page, and the script's window flag makes a second injection into the same
      // document do nothing.
      @Override public void onPageFinished(WebView v,String url){ CookieManager.getInstance().flush(); if(owned(Uri.parse(url))) installExports(); }
      // Only main-frame failures raise the dialog; a failed subresource is ignored, and the reload
      // button retries the current page.
      @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){ if(r.isForMainFrame()) new AlertDialog.Builder(MainActivity.this).setMessage("Koneksi terputus. Periksa internet lalu coba lagi.").setPositiveButton("Muat ulang",(d,w)->web.reload()).setNegativeButton("Tutup",null).show(); }
    });
    // An unanswered earlier callback receives null before it is replaced. If no app can handle the
    // picker intent, the callback gets null and false is returned.
    web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){ if(chooser!=null)chooser.onReceiveValue(null); chooser=cb; try{startActivityForResult(p.createIntent(),12);return true;}catch(ActivityNotFoundException e){chooser.onReceiveValue(null);chooser=null;return false;} }});
    // The setup callbacks are empty, so purchase and restore check isReady themselves; pending
    // one-time purchases and automatic reconnection are enabled.
    billing=BillingClient.newBuilder(this).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build(); billing.startConnection(new BillingClientStateListener(){public void onBillingSetupFinished(BillingResult r){} public void onBillingServiceDisconnected(){}});
    // On API 33 and later, back navigation goes through the dispatcher callback; older releases
    // use onBackPressed.
    web.loadUrl(ROOT+"/android"); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->{ if(web.canGoBack())web.goBack(); else finish(); });
  }
  /**
   * Posts to the UI thread so that billing callbacks and the message listener can show a dialog
   * from any thread.
   */
  private void tell(String s){ runOnUiThread(()->new AlertDialog.Builder(this).setMessage(s).setPositiveButton("OK",null).show()); }
  // Routes blob:/data: download links through the BrilanexFiles message channel, since WebView cannot download them itself.
  private void installExports(){ web.evaluateJavascript("(()=>{if(!window.BrilanexFiles||window.__brilanexExports)return;window.__brilanexExports=true;async function save(a){try{const r=await fetch(a.href);const blob=await r.blob();if(blob.size>8000000)throw Error('Ekspor maksimum 8 MB.');const data=new Uint8Array(await blob.arrayBuffer());let raw='';for(let i=0;i<data.length;i+=16384)raw+=String.fromCharCode(...data.subarray(i,i+16384));window.BrilanexFiles.postMessage(JSON.stringify({name:a.download||'brilanex-export',mime:blob.type,data:btoa(raw)}));}catch(e){alert(e.message||'Ekspor belum tersedia');}}const handles=a=>a&&a.download&&(a.href.startsWith('blob:')||a.href.startsWith('data:'));const click=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(handles(this)){save(this);return;}return click.call(this);};document.addEventListener('click',e=>{const a=e.target.closest?.('a');if(handles(a)){e.preventDefault();save(a);}},true);})()",null);} 
  /**
   * Item index selects the action: 1 restores, 2 prints the current page, and the rest load a
   * page, so i=4 falls past both checks to /hapus-akun.
   */
  private void menu(){ new AlertDialog.Builder(this).setTitle("Aplikasi Kontraktor").setItems(new String[]{"Paket saya","Pulihkan pembelian","Cetak / simpan PDF","Kebijakan privasi","Hapus akun"},(d,i)->{ if(i==1)restore(); else if(i==2)((PrintManager)getSystemService(PRINT_SERVICE)).print("Brilanex",web.createPrintDocumentAdapter("Brilanex"),new PrintAttributes.Builder().build()); else web.loadUrl(ROOT+(i==0?"/android":i==3?"/privasi":"/hapus-akun")); }).show(); }
  /**
   * Looks up the single in-app product; a non-OK result, an empty list or a missing offer stops
   * before any payment. The first one-time offer's token and the account id build the flow, which
   * is launched on the UI thread.
   */
  private void purchase(String p){ if(!billing.isReady()){tell("Google Play belum terhubung. Coba lagi setelah beberapa saat.");return;} QueryProductDetailsParams params=QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(p).setProductType(BillingClient.ProductType.INAPP).build())).build(); billing.queryProductDetailsAsync(params,(r,q)->{ if(r.getResponseCode()!=BillingClient.BillingResponseCode.OK||q.getProductDetailsList().isEmpty()){tell("Paket belum tersedia di Google Play. Tidak ada pembayaran yang dimulai.");return;} ProductDetails details=q.getProductDetailsList().get(0); var offers=details.getOneTimePurchaseOfferDetailsList(); if(offers==null||offers.isEmpty()){tell("Harga paket belum tersedia.");return;} BillingFlowParams flow=BillingFlowParams.newBuilder().setObfuscatedAccountId(account).setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offers.get(0).getOfferToken()).build())).build(); runOnUiThread(()->{ if(billing.launchBillingFlow(this,flow).getResponseCode()!=BillingClient.BillingResponseCode.OK)tell("Pembayaran belum dimulai. Coba lagi."); }); }); }
  /**
   * A cancel is silent, an already-owned item triggers restore so it is activated, other errors
   * show a message, and OK sends each purchase to verify.
   */
  @Override public void onPurchasesUpdated(BillingResult r,List<Purchase> purchases){ if(r.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED)return; if(r.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){restore();return;} if(r.getResponseCode()!=BillingClient.BillingResponseCode.OK){tell("Transaksi belum selesai. Silakan coba Pulihkan pembelian.");return;} if(purchases!=null)for(Purchase p:purchases)verify(p); }
  /**
   * Queries every owned in-app purchase on the Play account and sends each one to verify; an empty
   * list shows a message instead.
   */
  private void restore(){ if(!billing.isReady()){tell("Google Play belum terhubung.");return;} billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),(r,list)->{ if(r.getResponseCode()!=BillingClient.BillingResponseCode.OK)tell("Pembelian belum dapat diperiksa."); else if(list.isEmpty())tell("Tidak ada pembelian pada akun Google Play ini."); else for(Purchase p:list)verify(p); }); }
  // Hands each completed purchase to the signed-in page, which activates it on the server.
  private void verify(Purchase p){ if(p.getPurchaseState()==Purchase.PurchaseState.PENDING){tell("Pembayaran masih menunggu. Paket dibuka setelah transaksi terverifikasi.");return;} if(p.getPurchaseState()!=Purchase.PurchaseState.PURCHASED)return; for(String product:p.getProducts()) if(PRODUCTS.contains(product)) runOnUiThread(()->{ if(web.getUrl()==null||!owned(Uri.parse(web.getUrl()))){tell("Buka Brilanex dan login, lalu pulihkan pembelian.");return;} JSONObject body=new JSONObject(); try{ body.put("productId",product).put("purchaseToken",p.getPurchaseToken()); }catch(JSONException e){return;} String js="fetch('/api/mobile/purchase',{method:'POST',headers:{'Content-Type':'application/json'},body:"+JSONObject.quote(body.toString())+"}).then(async r=>{const x=await r.json();if(!r.ok)throw Error(x.error);alert('Paket aktif.');location.href='/app';}).catch(e=>alert(e.message||'Aktivasi belum tersedia. Coba pulihkan pembelian.'))"; web.evaluateJavascript(js,null); }); }
  /**
   * Request 12 passes the picked URIs to the chooser callback. Request 13 takes and clears
   * exportData before checking the result, so a cancelled save frees the slot for the next export,
   * and then writes the bytes to the chosen document.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==12&&chooser!=null){chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));chooser=null;} if(request==13){byte[] bytes=exportData;exportData=null;if(result==RESULT_OK&&data!=null&&data.getData()!=null&&bytes!=null)try(OutputStream o=getContentResolver().openOutputStream(data.getData())){if(o==null)throw new java.io.IOException();o.write(bytes);tell("File berhasil disimpan.");}catch(Exception e){tell("File belum tersimpan. Coba lagi.");}} }
  /**
   * Used before API 33, where the dispatcher callback is not registered.
   */
  @Override public void onBackPressed(){ if(web.canGoBack())web.goBack(); else super.onBackPressed(); }
  /**
   * The hardware menu key opens the native menu, and all other keys keep their default handling.
   */
  @Override public boolean onKeyUp(int code,KeyEvent e){ if(code!=KeyEvent.KEYCODE_MENU)return super.onKeyUp(code,e); menu();return true; }
  /**
   * Cookies are flushed on pause so the session survives if the process is killed; destroy closes
   * the billing connection and frees the WebView.
   */
  @Override protected void onPause(){CookieManager.getInstance().flush();super.onPause();} @Override protected void onDestroy(){if(billing!=null)billing.endConnection();if(web!=null)web.destroy();super.onDestroy();}
}
