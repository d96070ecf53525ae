/*
 * Hosts a WebView that loads an identity-check web page and collects its result into AppState. The
 * base page is the test or production one, chosen by AppState.useTestServer, with the app's
 * package name added as a query parameter. The page script calls the "actionAndroid" bridge:
 * getCertCode stores a code, and finish records the success flag and the birth date parts and then
 * closes the activity. IVWebViewClient decides for every navigation whether it stays in the view,
 * goes to another app or the store, or opens outside, while IVWebChromeClient drives the progress
 * bar. On pre-Lollipop devices cookie syncing follows the lifecycle: the sync manager is created
 * in onCreate, started in onResume, stopped in onPause and synced after each page.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obsavia.pocketkorea.network.state.AppState;
import com.obsavia.pocketkorealite.R;

import java.net.URISyntaxException;

public class IVWebviewActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Shared tag for every log call in the activity and in its inner classes.
     */
    static String logTag = IVWebviewActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ivwebview);
        progressBar = (ProgressBar)findViewById(R.id.webviewProgressBar);
        // WebChromeClient reports progress from 0 to 100, so a max of 100 lets the reported value
        // be set directly.
        progressBar.setMax(100);

        //webview 설정
        webView = (WebView) findViewById(R.id.ivWebview);
        webView.setWebViewClient(new IVWebViewClient());
        webView.setWebChromeClient(new IVWebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);

        //로드할 URL (테스트 서버 / 운영 서버)
        String appUrl;
        // AppState.useTestServer picks the test or the production base page; both are fixed
        // literals.
        if(AppState.useTestServer){
            appUrl = "https://vapplytest.jinhakapply.com/Appsite/bon/default.aspx";
        }else{
            appUrl = "https://appsite.jinhakapply.com/bon/default.aspx";
        }

        if(appUrl!=null && !appUrl.equals("")){
            // Tells the page which app hosts it; for example, a package named a.b gives the URL
            // "...default.aspx?package=a.b".
            appUrl += "?package=" + getPackageName();
        }
        // The page reaches JsBridge as window.actionAndroid. This works only because JavaScript
        // was enabled above, and only methods marked @JavascriptInterface can be called.
        webView.addJavascriptInterface(new JsBridge(this),"actionAndroid");

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = "key=value";
        String url = "https://check.namecheck.co.kr";
        // Set before the first load so that requests to that host already carry the cookie.
        cookieManager.setCookie(url, cookieString);

        //21 미만 버전에만 적용됨
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // On these versions CookieSyncManager.getInstance() throws unless createInstance ran
            // first, so this must come before onResume, onPause and onPageFinished use it.
            CookieSyncManager.createInstance(this);
        }
        // Loaded last, after the clients, the bridge and the cookie are in place, so the first
        // page sees all of them.
        webView.loadUrl(appUrl);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        //21 미만 버전에만 적용됨
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //21 미만 버전에만 적용됨
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            CookieSyncManager.getInstance().startSync();
        }
    }

    class IVWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never loads the URL by itself. intent: links go to
         * another app or to the store; other links reload in this view when overrideOnIntent is
         * true, or open in an outside ACTION_VIEW activity when it is false.
         */
        private boolean handleUri(final Uri uri, final boolean overrideOnIntent, WebView view){
            Log.d(logTag,"Uri ="+uri);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            Log.d(logTag, "Uri host ="+host);
            Log.d(logTag, "Uri scheme ="+scheme);
            if ("intent".equals(uri.getScheme())) {
                try {
                    final Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    // A page link may only name an app, never a component of one
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // A null launch intent means the named package is not installed or has no
                    // launcher entry, which sends the user to the store instead.
                    final Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
                    if (existPackage != null) {
                        startActivity(intent);
                        return true;
                    }
                    else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                        return true;
                    }
                }
                catch (ActivityNotFoundException e) {
                }
                catch (URISyntaxException e) {
                }
                // Reached when parsing fails or no activity accepts the intent; returning true
                // still keeps the intent: text from loading as a page.
                return true;
            }
            if(overrideOnIntent){
                view.loadUrl(uri.toString());
                return true;
            }else{
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //21 미만 버전에만 적용됨
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                // Writes cookies to storage after each page so the session survives. Older
                // versions do this through CookieSyncManager, newer ones through
                // CookieManager.flush().
                CookieSyncManager.getInstance().sync();
            }else{
                CookieManager.getInstance().flush();
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            final Uri uri = Uri.parse(url);
            // Only the identity pages load here, where their script reaches the bridge; other
            // sites open outside the app.
            String host = uri.getHost() == null ? "" : uri.getHost();
            // A null host becomes empty, so endsWith fails and the link opens outside. Because
            // each suffix starts with a dot, a bare listed domain with no subdomain also fails.
            return handleUri(uri, host.endsWith(".jinhakapply.com") || host.endsWith(".namecheck.co.kr"), view);
        }
    }
    //chromeClient
    class IVWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, final int progress) {

            super.onProgressChanged(view, progress);
            Log.d(logTag,"progress 상황 = "+progress);
            // Routes the view changes through the UI thread; when the caller is already on it,
            // runOnUiThread runs the Runnable at once.
            runOnUiThread(new Runnable() {

                public void run() {
                    // For example, 30 makes the bar visible and sets it to 30, while 100 fills it
                    // and then hides it; INVISIBLE keeps its layout space.
                    if (progress < 100 && progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);

                    if (progress == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }



    //javascriptInterface Bridge
    class JsBridge {
        /**
         * Holds the activity passed in onCreate, which finish needs in order to close it.
         */
        private Context context;
        public JsBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void getCertCode(String certCode) {
            // Bridge methods run on a WebView background thread, so AppState is written from that
            // thread.
            AppState.certCode = certCode;
            Log.d(logTag,"getCertCode received");
        }

        @JavascriptInterface
        public void finish(String result,String birth)
        {
            // A null result leaves identityVerified as it was; any value other than "success",
            // including an empty one, sets it to false.
            if(result!=null) {
                if (result.equals("success")) {
                    AppState.identityVerified = true;
                } else { // 실패 인증
                    AppState.identityVerified = false;
                }
            }
            Log.d(logTag, "birth = "+birth);
            // Splits eight characters as 4/2/2; for example, "19990131" gives "1999", "01", "31".
            // Any other length leaves birthDate untouched.
            if(birth!=null && birth.length()==8){
                AppState.birthDate[0] = birth.substring(0,4);
                AppState.birthDate[1] = birth.substring(4,6);
                AppState.birthDate[2] = birth.substring(6,8);
            }
            if(context instanceof Activity) {
                final Activity activity = (Activity) context;
                // Activity.finish goes through runOnUiThread because this bridge call arrives off
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }
}
