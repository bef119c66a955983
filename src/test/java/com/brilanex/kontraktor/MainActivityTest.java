/*
 * Drives MainActivity through Robolectric and checks its WebView setup, link routing, Play Billing
 * purchase and restore paths, file export, file chooser, load-error dialog, back handling and
 * menu. JUnit makes a new instance for each test, so the field initializers build and set up a
 * fresh activity and find its WebView through Start.web before any test body runs. Tests act
 * through the WebView's installed clients, the captured BrilanexFiles listener or direct callback
 * calls. They then read the results from Robolectric shadows: the last loaded URL, started
 * intents, evaluated JavaScript and the latest alert dialog.
 */
package com.brilanex.kontraktor;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What MainActivity does, run as Robolectric starts it; Chromium's WebView features come from the shadows below. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Feature.class, MainActivityTest.Compat.class, MainActivityTest.Params.class})
public class MainActivityTest {
  // Reports every WebView feature as supported, so any feature check in the activity passes under
  // Robolectric.
  @Implements(WebViewFeature.class) public static class Feature { @Implementation protected static boolean isFeatureSupported(String f){ return true; } }
  // Replaces addWebMessageListener and keeps only the listener registered under BrilanexFiles, in
  // a static field that each new activity's setup overwrites. The allowed origins are ignored
  // here, so the origin rejections tested below must happen inside the listener itself.
  @Implements(WebViewCompat.class) public static class Compat { static WebViewCompat.WebMessageListener files; @Implementation protected static void addWebMessageListener(WebView v,String name,Set<String> origins,WebViewCompat.WebMessageListener l){ if(name.equals("BrilanexFiles"))files=l; } }
  // Mirrors the platform parsing. RESULT_OK with data gives a one-element array of the data URI;
  // anything else gives null, which is what the chooser test expects the page callback to receive.
  @Implements(WebChromeClient.FileChooserParams.class) public static class Params { @Implementation protected static Uri[] parseResult(int result,Intent data){ return result==Activity.RESULT_OK&&data!=null?new Uri[]{data.getData()}:null; } }

  // ACCOUNT is 64 hex characters, a value the premium purchase test gets past the account check
  // with.
  static final String ROOT = "https://contractor-app.example", ACCOUNT = "0f".repeat(32);
  // Built per test instance, so every test starts from an activity freshly created, started and
  // resumed.
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity a = controller.get();
  final WebView w = Start.web(a);

  // Asks the installed WebViewClient about a navigation. True means the activity handled it
  // itself; false leaves the WebView to load the URL.
  boolean open(String url,boolean main){ return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,Start.request(url,main)); }
  // Resets the dialog record after reading, so a later said or silent sees only dialogs shown
  // afterwards. Returns null when none appears within Start.message's wait.
  CharSequence said(){ CharSequence m=Start.message(); ShadowAlertDialog.reset(); return m; }
  // Runs pending main-looper work first, so a dialog posted asynchronously would still be caught.
  boolean silent(){ shadowOf(Looper.getMainLooper()).idle(); return ShadowAlertDialog.getLatestAlertDialog()==null; }
  static BillingResult result(int code){ return BillingResult.newBuilder().setResponseCode(code).build(); }
  // The state goes into the raw purchase JSON; the expected messages show 4 read as pending and 1
  // as completed.
  static Purchase purchase(int state) throws Exception { return new Purchase("{\"productId\":\"brilanex_silver\",\"purchaseToken\":\"tok-1\",\"purchaseState\":"+state+"}","sig"); }
  // Delivers json to the captured listener as if posted from origin. main tells whether it came
  // from the top frame, and no reply proxy is given.
  void post(String origin,boolean main,String json){ Compat.files.onPostMessage(w,new WebMessageCompat(json),Uri.parse(origin),main,null); }
  // Builds the export message shape the listener expects: file name, MIME type and the bytes as
  // unwrapped Base64.
  static String export(String name,String mime,byte[] data) throws Exception { return new JSONObject().put("name",name).put("mime",mime).put("data",Base64.encodeToString(data,Base64.NO_WRAP)).toString(); }
  // Removes and returns the next activity started for a result, or null, so each call sees only a
  // new launch.
  IntentForResult next(){ return shadowOf(a).getNextStartedActivityForResult(); }
  // Minimal single-file picker whose createIntent is a GET_CONTENT for any type; its other getters
  // return empty or null.
  static WebChromeClient.FileChooserParams picker(){ return new WebChromeClient.FileChooserParams(){ public int getMode(){return MODE_OPEN;} public String[] getAcceptTypes(){return new String[0];} public boolean isCaptureEnabled(){return false;} public CharSequence getTitle(){return null;} public String getFilenameHint(){return null;} public Intent createIntent(){return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");} }; }

  @Test public void startOpensTheSiteInAPaddedFullWebViewAndCleansUpOnDestroy(){
    assertEquals(ROOT+"/android",shadowOf(w).getLastLoadedUrl());
    WebSettings s=w.getSettings(); assertTrue(s.getJavaScriptEnabled()&&s.getDomStorageEnabled()); assertFalse(s.getAllowFileAccess()||s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,s.getMixedContentMode()); assertTrue(s.getUserAgentString().endsWith(" BrilanexAndroid/1.0.0 BrilanexMonitor/1"));
    assertTrue(CookieManager.getInstance().acceptCookie()); assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(w));
    // Height 0 with weight 1 makes the WebView fill the space the parent layout leaves.
    LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)w.getLayoutParams(); assertEquals(List.of(LinearLayout.LayoutParams.MATCH_PARENT,0,1f),List.of(p.width,p.height,p.weight));
    // System-bar insets of left 1, top 2, right 3 and bottom 4 must become the parent's padding in
    // that order.
    View layout=(View)w.getParent(); layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(),Insets.of(1,2,3,4)).build());
    assertEquals(List.of(1,2,3,4),List.of(layout.getPaddingLeft(),layout.getPaddingTop(),layout.getPaddingRight(),layout.getPaddingBottom()));
    // After destroy, both the WebView and the billing client read from the private billing field
    // must be shut down.
    controller.pause().stop().destroy(); assertTrue(shadowOf(w).wasDestroyCalled());
    assertEquals(BillingClient.ConnectionState.CLOSED,ReflectionHelpers.<BillingClient>getField(a,"billing").getConnectionState());
  }

  @Test public void ownLinksStayInTheAppAndEntryPagesGoToAndroid(){
    // Loading /proyek first means the /android check passes only if the activity loaded it again.
    // Checkout, the root and mulai all go to /android and report handled.
    for(String path:new String[]{"/checkout","/","/mulai"}){ w.loadUrl(ROOT+"/proyek"); assertTrue(open(ROOT+path,true)); assertEquals(ROOT+"/android",shadowOf(w).getLastLoadedUrl()); }
    // Other pages on the site return false so the WebView loads them itself. Subframe loads from
    // other hosts are also left to the WebView and start no other app.
    assertFalse(open(ROOT+"/proyek/7",true)); assertFalse(open("https://ads.example/frame",false)); assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void outsideLinksOpenInAnotherAppAndOtherSchemesAreDropped(){
    // Another host, or the same host on another port, counts as outside and goes to a viewing app
    // with the exact URL.
    for(String url:new String[]{"https://maps.example/x","https://contractor-app.example:8443/x"}){ assertTrue(open(url,true)); Intent i=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,i.getAction()); assertEquals(url,i.getDataString()); }
    // Plain http on the app's host and javascript URLs are consumed but open nothing.
    for(String url:new String[]{"http://contractor-app.example/x","javascript:alert(1)"}){ assertTrue(open(url,true)); assertNull(shadowOf(a).getNextStartedActivity()); }
    // With activity checking on, Robolectric resolves nothing for tel, so the launch fails and the
    // no-app dialog shows.
    shadowOf(a.getApplication()).checkActivities(true); assertTrue(open("tel:0211234",true)); assertEquals("Tidak ada aplikasi untuk membuka tautan ini.",said());
  }

  @Test public void buyingAPlanChecksTierAndAccountThenAsksPlay(){
    String buy=ROOT+"/android/purchase?tier=";
    // gold is refused even with a valid account, and pro without an account gets the same request
    // to sign in and pick again.
    for(String url:new String[]{buy+"gold&account="+ACCOUNT,buy+"pro"}){ assertTrue(open(url,true)); assertEquals("Masuk ke akun Brilanex dan pilih paket lagi.",said()); }
    // premium with an account passes both checks and reaches Play, which under Robolectric ends in
    // the not-available message.
    open(buy+"premium&account="+ACCOUNT,true); assertEquals("Paket belum tersedia di Google Play. Tidak ada pembayaran yang dimulai.",said());
  }

  @Test public void purchaseResultsIgnoreCancelRestoreOwnedAndReportErrors(){
    // A user cancel shows nothing.
    a.onPurchasesUpdated(result(USER_CANCELED),null); assertTrue(silent());
    // Already-owned gets the same answer as a restore gives under Robolectric.
    a.onPurchasesUpdated(result(ITEM_ALREADY_OWNED),null); assertEquals("Pembelian belum dapat diperiksa.",said());
    a.onPurchasesUpdated(result(ERROR),null); assertEquals("Transaksi belum selesai. Silakan coba Pulihkan pembelian.",said());
  }

  @Test public void restoreAsksPlayForOwnedPurchases(){ assertTrue(open(ROOT+"/android/restore",true)); assertEquals("Pembelian belum dapat diperiksa.",said()); }

  @Test public void activationPostsAPaidPlanFromTheAppsSiteOnly() throws Exception {
    // State 4 is pending, so nothing is activated and the user is told to wait.
    a.onPurchasesUpdated(result(OK),List.of(purchase(4))); assertEquals("Pembayaran masih menunggu. Paket dibuka setelah transaksi terverifikasi.",said());
    // A completed purchase while the page is on another host evaluates no JavaScript and asks the
    // user to open the app and restore.
    w.loadUrl("https://maps.example/"); a.onPurchasesUpdated(result(OK),List.of(purchase(1))); assertEquals("Buka Brilanex dan login, lalu pulihkan pembelian.",said()); assertNull(shadowOf(w).getLastEvaluatedJavascript());
    w.loadUrl(ROOT+"/app"); a.onPurchasesUpdated(result(OK),List.of(purchase(1))); String js=shadowOf(w).getLastEvaluatedJavascript();
    // On the app's host the page posts the purchase by script. The body is a JSON string literal
    // holding only the product ID and the token, without the state.
    assertTrue(js.startsWith("fetch('/api/mobile/purchase',{method:'POST'")); assertTrue(js.contains(JSONObject.quote("{\"productId\":\"brilanex_silver\",\"purchaseToken\":\"tok-1\"}")));
  }

  @Test public void exportFromTheAppsPageIsSavedWhereTheUserChooses() throws Exception {
    // Pages from other hosts get no injected script.
    WebViewClient client=shadowOf(w).getWebViewClient(); client.onPageFinished(w,"https://maps.example/"); assertNull(shadowOf(w).getLastEvaluatedJavascript());
    client.onPageFinished(w,ROOT+"/laporan"); assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.BrilanexFiles.postMessage"));
    // The name's slash and question mark each become an underscore: laporan/mei?.pdf gives
    // laporan_mei_.pdf.
    post(ROOT,true,export("laporan/mei?.pdf","application/pdf","isi laporan".getBytes())); IntentForResult r=next();
    // Request code 13 is the save launch, where the file chooser below uses 12.
    assertEquals(13,r.requestCode); assertEquals(Intent.ACTION_CREATE_DOCUMENT,r.intent.getAction()); assertEquals("application/pdf",r.intent.getType()); assertEquals("laporan_mei_.pdf",r.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Returning a file URI as the chosen place makes the activity write the decoded bytes there.
    File f=File.createTempFile("ekspor",".pdf"); f.deleteOnExit(); shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(f)));
    assertEquals("File berhasil disimpan.",said()); assertEquals("isi laporan",Files.readString(f.toPath()));
  }

  @Test public void exportChecksSenderSizeAndOneAtATimeAndFreesTheSlot() throws Exception {
    // A 150-character name and a MIME type with parameters, used to check trimming and the
    // fallback type.
    String ok=export("x".repeat(150),"text/html; charset=x","a".getBytes());
    // Posts from another origin or from a subframe start nothing.
    post("https://maps.example",true,ok); post(ROOT,false,ok); assertNull(next());
    // A message with only a name gets the generic export error.
    post(ROOT,true,"{\"name\":\"x\"}"); assertEquals("File belum dapat diekspor. Coba lagi.",said());
    // 8,000,001 bytes is one over the limit the message calls 8 MB, so it is refused before any
    // save launch.
    post(ROOT,true,export("besar","text/plain",new byte[8_000_001])); assertEquals("Ekspor maksimum 8 MB per file.",said()); assertNull(next());
    // The title is cut to 100 characters, and the parameterised type falls back to
    // application/octet-stream.
    post(ROOT,true,ok); IntentForResult r=next(); assertEquals("application/octet-stream",r.intent.getType()); assertEquals("x".repeat(100),r.intent.getStringExtra(Intent.EXTRA_TITLE));
    // While one save is pending, a second export starts nothing.
    post(ROOT,true,ok); assertNull(next());
    // Cancelling shows nothing and frees the slot, so the next export launches again.
    shadowOf(a).receiveResult(r.intent,Activity.RESULT_CANCELED,null); assertTrue(silent()); post(ROOT,true,ok); r=next(); assertNotNull(r);
    // A directory cannot be written as a file, so this save fails.
    File dir=Files.createTempDirectory("ekspor").toFile(); dir.deleteOnExit(); shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(dir)));
    // The failure frees the slot too.
    assertEquals("File belum tersimpan. Coba lagi.",said()); post(ROOT,true,ok); assertNotNull(next());
  }

  @Test public void fileChooserOpensThePickerAndAnswersThePage(){
    WebChromeClient chrome=shadowOf(w).getWebChromeClient(); List<Uri[]> answers=new ArrayList<>(); ValueCallback<Uri[]> page=answers::add;
    assertTrue(chrome.onShowFileChooser(w,page,picker())); assertEquals(12,next().requestCode);
    // A second request while one is open launches again and answers the earlier callback with
    // null.
    assertTrue(chrome.onShowFileChooser(w,page,picker())); IntentForResult r=next(); assertEquals(Collections.singletonList(null),answers);
    // The result goes to the newest callback as a one-element array.
    Uri file=Uri.parse("content://dokumen/7"); shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,new Intent().setData(file)); assertArrayEquals(new Uri[]{file},answers.get(1));
    // With nothing to resolve GET_CONTENT the launch fails. The method returns false and still
    // answers null, so the page is not left waiting.
    shadowOf(a.getApplication()).checkActivities(true); assertFalse(chrome.onShowFileChooser(w,page,picker())); assertEquals(3,answers.size()); assertNull(answers.get(2));
  }

  @Test public void mainFrameLoadErrorOffersReload(){
    // A failed subframe resource shows nothing; the error argument is null, so these paths work
    // from the request alone.
    WebViewClient client=shadowOf(w).getWebViewClient(); client.onReceivedError(w,Start.request(ROOT+"/logo.png",false),null); assertTrue(silent());
    client.onReceivedError(w,Start.request(ROOT+"/android",true),null); AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Koneksi terputus. Periksa internet lalu coba lagi.",shadowOf(d).getMessage()); assertEquals("Tutup",d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // The positive button reloads exactly once after the looper runs the click.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); assertEquals(1,shadowOf(w).getReloadInvocations());
  }

  @Test public void backGoesThroughHistoryThenCloses(){
    // With history, back steps back and keeps the activity; without it, back finishes.
    shadowOf(w).setCanGoBack(true); a.onBackPressed(); assertEquals(1,shadowOf(w).getGoBackInvocations()); assertFalse(a.isFinishing());
    shadowOf(w).setCanGoBack(false); a.onBackPressed(); assertTrue(a.isFinishing());
  }

  // Sends a full key press, down then up, and returns the dialog it opens.
  ShadowAlertDialog menu(){ a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU)); a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MENU)); return shadowOf(ShadowAlertDialog.getLatestAlertDialog()); }

  @Test public void menuKeyOpensTheAppMenu(){
    ShadowAlertDialog m=menu(); assertEquals("Aplikasi Kontraktor",m.getTitle());
    assertEquals(List.of("Paket saya","Pulihkan pembelian","Cetak / simpan PDF","Kebijakan privasi","Hapus akun"),Arrays.stream(m.getItems()).map(String::valueOf).toList());
    // Items 3 and 4 load the privacy and account-deletion pages, and item 0 returns to /android.
    // Item 2, print, is only clicked.
    m.clickOnItem(3); assertEquals(ROOT+"/privasi",shadowOf(w).getLastLoadedUrl()); menu().clickOnItem(4); assertEquals(ROOT+"/hapus-akun",shadowOf(w).getLastLoadedUrl());
    menu().clickOnItem(0); assertEquals(ROOT+"/android",shadowOf(w).getLastLoadedUrl()); menu().clickOnItem(2);
    // Clearing the record after the menu opens keeps said from returning the menu itself.
    m=menu(); ShadowAlertDialog.reset(); m.clickOnItem(1); assertEquals("Pembelian belum dapat diperiksa.",said());
  }
}
