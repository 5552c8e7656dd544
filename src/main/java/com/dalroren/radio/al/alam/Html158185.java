/*
 * Hosts a WebView that shows either a bundled asset page named by the launching intent or a URL
 * from string resources, with a banner ad below it. The activity lifecycle callbacks configure the
 * WebView, pause and resume it along with cookie syncing, and save or restore its history. The
 * inner WebClient sends each navigation through handleUrlOverride, which passes dial, SMS, mail,
 * map, store, video and app links to other apps. It also records lastUrl so a blank page can
 * replay the last link, and it tracks currentUrl and the loading flag that drives the refresh menu
 * item. ChromeClient answers storage quota and geolocation prompts, storing a pending geolocation
 * callback in fields that onRequestPermissionsResult later completes.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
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

public class Html158185 extends AndromoActivity {
    int currentIndex = -1;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches to finish a pending geolocation prompt.
     */
    private final static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Fixed false here. While false, SMS links use the scheme-aware handler; when true,
     * handleUrlOverride opens any non-web URI in another app and leaves web URIs to the WebView.
     */
    private boolean externalSchemeHandling = false;
    /**
     * While false, WebView geolocation stays off and ChromeClient denies every prompt immediately,
     * without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch that drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * load which began before the menu existed still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Kept by onPause and onResume so the load-error dialog only opens while the screen is in the
     * foreground.
     */
    private boolean resumed;

    /**
     * Set to null after the render process dies, so callbacks that can run later check it before
     * use.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs; showRefreshIndicator and onPageFinished skip it
     * until then.
     */
    MenuItem refreshItem;

    /**
     * Holds the last non-blank URL that started loading. Refresh and Retry reload it, and
     * handleLoadError uses it to tell main-page failures from other failures.
     */
    private String currentUrl;

    /**
     * Pending geolocation answer, set together with geolocationOrigin when permissions must be
     * requested and cleared once the result arrives.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleRes = R.string.Html158185_activity_title;
        setToolbarTitle(titleRes);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places WebView databases in the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies only exist from Lollipop on, so older devices
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and its MIME type go to any app that can
        // view them, and IntentUtils.openUrl is the fallback when no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimeType, final long contentLength) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, hence the null check below as well
        // as the empty check.
        String menuPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            menuPage = intent.getStringExtra("com.dalroren.radio.al.alam.NAVIGATION_PAGE");
        }

        // Saved state is only used when no page was named, so a page extra always wins over
        // restored history.
        if (menuPage == null || menuPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html158185_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html158185" + menuPage;
            webView.loadUrl(url);
        }

        // The same banner load runs again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    /**
     * Pauses the WebView by reflection, stops cookie syncing and clears resumed so that load-error
     * dialogs are suppressed while hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /**
     * Mirror of onPause: resumes the WebView, restarts cookie syncing and marks the screen as
     * visible for error dialogs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    /**
     * The menu can be built after a page load has already started, so the loading indicator is
     * applied here as well as in onPageStarted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back first walks the WebView's own history; the activity only handles it when there is
     * nothing to go back to.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh loads currentUrl instead of calling reload(), because after an error the WebView
     * shows about:blank and reload() would only reload that blank page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Answers the pending prompt only for request code 1 with a stored callback. Access is granted
     * only if at least one result came back and every result is granted, so {GRANTED, DENIED}
     * gives false and an empty array also denies. Retain is false, so the WebView asks again next
     * time, and the pending fields are cleared so later results go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            geolocationCallback.invoke(geolocationOrigin, allow, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the WebView history in the bundle; onCreate restores it only when no page extra was
     * given.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null)
            webView.saveState(outState);
    }

    /**
     * Navigation policy and load-state tracking for the WebView. lastUrl is the last link this
     * client handled, which is replayed when about:blank comes through.
     */
    private final class WebClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Reacts only to failures of currentUrl, the page being shown, and ignores failures of
         * other resources. It swaps the error page for about:blank and offers Retry, which reloads
         * currentUrl; onPageStarted does not let about:blank overwrite currentUrl, so Retry
         * targets the failed page.
         */
        private void handleLoadError(WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html158185.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Records lastUrl before launching so the about:blank replay can find this link. Any
         * exception from building or starting the intent becomes a toast and a false return.
         */
        private boolean invokeExternalHandler(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with an explicit intent action; an error resource of 0 means fail silently
         * with no toast.
         */
        private boolean invokeExternalHandler(String action, Uri uri, int error) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (error != 0) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in order: app links, tel, SMS (only while externalSchemeHandling is off),
         * mailto, geo, market, vnd.youtube, general external handling, the webkit asset URL, the
         * about:blank replay, and finally loading in place.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // A failed app-link open still consumes the navigation; the user only sees a
                // toast.
                if (!IntentUtils.openAppLink(Html158185.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Converted to a dial URI and sent with ACTION_DIAL, which opens the dialer with
                // the number entered and places no call.
                Uri callUri = IntentFactory.prepare(UriUtils.toDialUri(uri), 5432);
                invokeExternalHandler(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }

            if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepare(uri, 5432);
                invokeExternalHandler(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepare(uri, 5418);
                invokeExternalHandler(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.prepare(uri, 5418);
                invokeExternalHandler(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepare(uri, 5432);
                invokeExternalHandler(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepare(uri, 5383);
                invokeExternalHandler(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView. Any other URI is prepared by IntentFactory and opened
            // externally, and the navigation is consumed even when no app accepts it.
            if (externalSchemeHandling) {
                Uri customIntentUri = null;
                String intentUriString = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    } else {
                        customIntentUri = IntentFactory.prepare(uri);
                        intentUriString = customIntentUri.toString();

                        try {
                            IntentUtils.openUrl(webView.getContext(), intentUriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUriString;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.quote(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (customIntentUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(customIntentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUriString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;
                    return true;
                }
            }

            // This exact asset URL always loads in place and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // A blank page replaced the last link; handle that link again
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // Decides from the scheme of lastUrl whether to run the external handler again or
                // reload the link in the WebView. For example, a mailto: link goes back through
                // handleUrlOverride and reopens the mail app, while an https link is loaded with
                // loadUrl.
                Uri currentUri = Uri.parse(lastUrl);
                boolean linkBackHtml = false;
                if (currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    linkBackHtml = "andromo".equals(currentScheme) ||
                            "tel".equals(currentScheme) ||
                            "mailto".equals(currentScheme) ||
                            "geo".equals(currentScheme) ||
                            "market".equals(currentScheme) ||
                            "vnd.youtube".equals(currentScheme) ||
                            "sms".equals(currentScheme) ||
                            "smsto".equals(currentScheme);
                }

                if (linkBackHtml) {
                    handleUrlOverride(webView, currentUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL loads inside the WebView and becomes the link that a later about:blank
            // replays.
            lastUrl = uriString;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer request-based entry point; it shares the same policy as the string version
            // below.
            return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is the error placeholder, so it is kept out of currentUrl to leave the
            // real page available for Retry and Refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshIndicator();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String url) {
            handleLoadError(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Routes the failing request's URL to the same handler used by the older callback.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the field. Returning true tells the system the
            // crash was handled, so the app process is not killed with it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Ends the loading state started in onPageStarted and collapses the refresh indicator.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank placeholder means Back cannot land on the blank
            // page or the pages before it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
    }

    /**
     * Handles browser-level requests from pages: database storage quota and geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is refused at once and the refusal is not retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions already granted means the page is allowed immediately, with no
            // dialog and no stored callback.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html158185.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html158185.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so that onRequestPermissionsResult or the dialog buttons
            // below can answer later.
            geolocationCallback = callback;
            geolocationOrigin = origin;

            // When no rationale is needed, the system permission request is shown directly;
            // otherwise an explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html158185.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html158185.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html158185.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int btnIndex) {
                    // OK moves on to the system request, while Cancel or dismissing the dialog
                    // denies the page.
                    switch (btnIndex) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html158185.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                            break;

                        default:
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    geolocationCallback.invoke(geolocationOrigin, false, false);
                }
            };

            new AlertDialog.Builder(Html158185.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(
                    android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
        }
    }

    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Failures from reflection are swallowed, so a missing method does nothing; the null check
        // covers the WebView being dropped after a renderer crash.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as the loading indicator; before the menu exists it
     * does nothing, and onCreateOptionsMenu applies it later.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout ids that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the same title resource that onCreate puts on the toolbar.
        return getString(R.string.Html158185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
}
