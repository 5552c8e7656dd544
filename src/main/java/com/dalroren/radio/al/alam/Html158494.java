/*
 * Hosts a toolbar activity built around one WebView that shows either a bundled asset page or a
 * page named by a string resource, and sends link clicks to the WebView or to other apps depending
 * on the URL scheme. onCreate configures the WebView and installs two inner handlers.
 * ChromeHandler answers geolocation prompts and storage quota requests, and WebViewHandler decides
 * which URLs stay inside. The handlers share state through the activity's fields: currentUrl and
 * loading follow page starts and finishes and drive the refresh item, while pendingCallback and
 * pendingOrigin hold a geolocation prompt until onRequestPermissionsResult answers it.
 */
package com.dalroren.radio.al.alam;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html158494 extends AndromoActivity {
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper;
    /**
     * Requested together under request code 1, and onRequestPermissionsResult grants access only
     * if every entry comes back granted.
     */
    private static String[] locationPermissions;
    /**
     * Holds the last page start other than about:blank, so after an error swaps in the blank page
     * it still names the page that failed.
     */
    private String currentUrl;
    /**
     * Private and assigned only in the constructor, so it stays false here, which picks the sms
     * branch over the general external-app branch in handleUrlLoading.
     */
    private boolean externalAppsAllowed;
    /**
     * Private and assigned only in the constructor; both onCreate and ChromeHandler check it
     * before any geolocation is allowed.
     */
    private boolean geolocationEnabled;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can still show the
     * spinner.
     */
    private boolean loading;
    int navIndex;
    /**
     * Null until onCreateOptionsMenu runs, which is why every spinner call checks it first.
     */
    MenuItem refreshItem;
    private int savedIndex;
    private boolean zoomEnabled;
    /**
     * True between onResume and onPause, and the no-connection dialog is shown only while it
     * holds.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Set together with pendingOrigin when a geolocation prompt must wait for a runtime permission
     * answer, and cleared once that answer arrives.
     */
    private GeolocationPermissions.Callback pendingCallback;
    private String pendingOrigin;

    static {
        Html158494.locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
        Html158494.helper = new AndromoActivity.ParentChecker();
    }

    public Html158494() {
        super();

        navIndex = -1;
        savedIndex = -1;
        externalAppsAllowed = false;
        loading = false;
        geolocationEnabled = false;
        // This one flag feeds five zoom and viewport settings in onCreate.
        zoomEnabled = true;
        pendingCallback = null;
        pendingOrigin = null;
    }

    // Calls a no-argument WebView method by name, ignoring it where unavailable
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                // getMethod finds public methods only. A missing method or an exception thrown
                // inside the call is swallowed, so pausing and resuming the WebView is best
                // effort.
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. onPageStarted and onCreateOptionsMenu
     * call it, and onPageFinished collapses it.
     */
    protected final void startRefreshSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html158494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Html158494.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.setToolbarTitle(R.string.Html158494_activity_title);
        // The instance must exist before getInstance is used in onPause, onResume and
        // onPageFinished, which would otherwise throw.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeHandler());
        // When the flag is off, ChromeHandler also denies every geolocation prompt.
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebViewHandler());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, pages may mix secure and insecure content in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Tries a VIEW intent with the URL and MIME type, and if no activity can take it, falls
        // back to IntentUtils.openUrl with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html158494.this.startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html158494.this.webView.getContext(), url);
                }
            }
        });
        String pageSuffix = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            pageSuffix = intent.getStringExtra("com.dalroren.radio.al.alam.NAVIGATION_PAGE");
        }
        if((pageSuffix == null || pageSuffix.equals(""))) {
            // With no page extra, a saved WebView history is restored, and only a fresh start
            // loads the resource URL.
            if(state != null) {
                this.webView.restoreState(state);
            }
            else {
                this.webView.loadUrl(this.getString(R.string.Html158494_webview_content));
            }
        }
        else {
            String path = "file:///android_asset/Html158494" + pageSuffix;
            this.webView.loadUrl(path);
        }
        // onDelayedAdLoad loads the same ad into the same layout again.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have run before the menu existed and found refreshItem null, so the
        // spinner is started here instead.
        if(this.loading) {
            this.startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the activity only when there is no
        // history left.
        if(keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if(this.webView != null) {
            // Reloads currentUrl rather than calling reload(). After an error the WebView holds
            // about:blank, but currentUrl still names the failed page, so refresh retries that
            // page.
            if(this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
            else {
                this.webView.reload();
            }
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // resumed is cleared so an error that arrives while paused loads the blank page but shows
        // no dialog.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Request code 1 matches the geolocation request made in ChromeHandler. Access is granted only
     * when every result is PERMISSION_GRANTED, and an empty result array, as from an interrupted
     * request, counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes, or a result arriving with no pending prompt, go to the superclass.
        if(requestCode != 1 || this.pendingCallback == null || this.pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowed = false;
        if(grantResults.length > 0) {
            allowed = true;
            for(int result: grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // The last argument false tells the WebView not to remember this decision for the origin.
        // The pending fields are cleared so that a later code-1 result falls through to the
        // superclass.
        this.pendingCallback.invoke(this.pendingOrigin, allowed, false);
        this.pendingCallback = null;
        this.pendingOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Saves the back/forward list that onCreate restores when it is recreated without a page
        // extra.
        if(this.webView != null) {
            this.webView.saveState(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeHandler extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size. For example, an estimate of 5 MB gives a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Denies at once when geolocation is off, and allows at once when both location
         * permissions are already held. Otherwise it stores the callback and origin, then either
         * shows a rationale dialog or asks for the permissions directly. The answer comes back
         * through onRequestPermissionsResult with code 1.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if(Html158494.this.geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(Html158494.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html158494.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                Html158494.this.pendingCallback = callback;
                Html158494.this.pendingOrigin = origin;
                if(ActivityCompat.shouldShowRequestPermissionRationale(Html158494.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html158494.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html158494.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                // Only the positive button goes on to the system permission request.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Html158494.this.pendingCallback.invoke(Html158494.this.pendingOrigin, false, false);
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Html158494.this, Html158494.locationPermissions, 1);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by Back or by touching outside denies, just as
                            // Cancel does.
                            Html158494.this.pendingCallback.invoke(Html158494.this.pendingOrigin, false, false);
                        }
                    };
                    // Both buttons share one listener and are told apart by the which argument.
                    new AlertDialog.Builder(Html158494.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    return;
                }

                ActivityCompat.requestPermissions(Html158494.this, Html158494.locationPermissions, 1);
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebViewHandler extends WebViewClient {
        /**
         * Records the last URL handled or handed to another app. An about:blank load is redirected
         * back to it.
         */
        String lastUrl;

        private WebViewHandler() {
            super();
            this.lastUrl = "";
        }

        private void showNoConnectionDialog(final WebView view, String errorUrl) {
            // Only a failure of the main page counts. Subresource errors carry other URLs and are
            // ignored here.
            if((Html158494.this.currentUrl == null || !Html158494.this.currentUrl.equals(errorUrl))) {
                return;
            }

            // Replaces the error page with a blank one, and onPageFinished then clears the
            // history.
            view.loadUrl("about:blank");
            // No dialog is built for an activity that is paused or finishing.
            if(!(Html158494.this.resumed) || Html158494.this.isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Html158494.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                    // Retry reloads the failed page that currentUrl still names.
                    if(Html158494.this.currentUrl != null) {
                        view.loadUrl(Html158494.this.currentUrl);
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private boolean launchIntentForScheme(Uri uri, String scheme) {
            // The URI is recorded even when no app can take it. Any exception from building or
            // starting the intent shows a toast and returns false.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in a fixed order: app links, tel, sms,
         * mailto, geo, market, vnd.youtube, the external-app branch, the asset webkit path,
         * about:blank, and then the default in-WebView load.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriUtils.isAppLink(uri)) {
                if(!IntentUtils.openAppLink(Html158494.this, uri)) {
                    Toast.makeText(Html158494.this.getApplicationContext(), Html158494.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if("tel".equals(scheme)) {
                // A tel URI is turned into a dial URI and sent with the DIAL action, which opens
                // the dialer without placing the call.
                this.launchIntentWithAction("android.intent.action.DIAL", IntentFactory.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With external apps allowed, sms and smsto skip this branch and reach the general
            // external-app branch below.
            if((!(Html158494.this.externalAppsAllowed))&&("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchIntentForScheme(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            }
            if("mailto".equals(scheme)) {
                this.launchIntentWithAction("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if("geo".equals(scheme)) {
                this.launchIntentWithAction("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                this.launchIntentWithAction("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                this.launchIntentWithAction("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs still load in the WebView. Any other scheme is prepared and handed to
            // IntentUtils.openUrl, and a missing activity only shows a toast.
            if(Html158494.this.externalAppsAllowed) {
                Uri preparedUri = null;
                try {
                    if(UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    preparedUri = IntentFactory.prepare(uri);
                    url = preparedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(Html158494.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
                catch(Exception e) {
                }

                // Reached only when an exception other than ActivityNotFoundException escaped the
                // block above. The toast names the quoted web URI, or else the prepared URI if
                // preparation succeeded, or else the original URI.
                if(UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html158494.this.getApplicationContext(), Html158494.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.quote(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }

                if(preparedUri != null) {
                    Toast.makeText(Html158494.this.getApplicationContext(), Html158494.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(preparedUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }

                Toast.makeText(Html158494.this.getApplicationContext(), Html158494.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }

            // This asset path loads in the WebView without changing lastUrl.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank-page load is redirected to lastUrl. If that URL uses a scheme that opens
            // outside the WebView, it goes through this method again to relaunch that app. For
            // example, lastUrl "geo:0,0" goes to the geo branch rather than being loaded.
            if("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                // Hand the last URL back to this handler when its scheme is one opened outside the WebView
                boolean followLastUrl = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        followLastUrl = true;
                    }
                }

                if(followLastUrl) {
                    this.handleUrlLoading(view, lastUri);
                    return true;
                }

                view.loadUrl(this.lastUrl);
                return true;
            }
            // Every other URL loads in the WebView and becomes the new lastUrl.
            this.lastUrl = url;
            return false;
        }

        private boolean launchIntentWithAction(String action, Uri uri, int failureResourceId) {
            // Recorded before launching, so lastUrl changes even when no app takes the intent.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                // A resource id of zero means the failure is silent.
                if(failureResourceId != 0) {
                    Toast.makeText(Html158494.this.getApplicationContext(), failureResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            Html158494.this.loading = false;
            if(Html158494.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html158494.this.refreshItem);
            }

            // Flushes cookies to storage after each page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means Back no longer steps through the
            // placeholder or the entries before it.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String currentUrl, Bitmap icon) {
            // Skipping about:blank keeps refresh and error matching tied to the real page.
            if(!(currentUrl.equals("about:blank"))) {
                Html158494.this.currentUrl = currentUrl;
            }
            Html158494.this.loading = true;
            Html158494.this.startRefreshSpinner();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            showNoConnectionDialog(view, url);
        }

        /**
         * Destroys the WebView and nulls the field. Returning true tells the system the crash was
         * handled, so the app keeps running. Other methods that use webView check it for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(Html158494.this.webView != null) {
                Html158494.this.webView.destroy();
                Html158494.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrlLoading(view, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than loaded.
            if(url != null && !url.equals("")) {
                return this.handleUrlLoading(view, Uri.parse(url));
            }

            this.lastUrl = url;
            return true;
        }
    }
}
