/*
 * Hosts one WebView that shows bundled HTML pages and routes link clicks through
 * HtmlWebViewClient.handleUrl. That method sends phone, mail, map, store, video, message and app
 * links to other activities, and lets ordinary pages load in place. HtmlChromeClient answers page
 * location prompts by caching the callback and origin in fields and requesting runtime permission;
 * onRequestPermissionsResult later completes that cached callback. Page start and finish events
 * keep currentUrl and pageLoading up to date, and these drive the refresh item, its action view
 * and the connection-error retry dialog. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and set resumed.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html158499  extends AndromoActivity {
	/**
	 * True between onResume and onPause; showConnectionError shows no dialog while it is false.
	 */
	private boolean resumed;
	private int pendingRequestCode = -1;
	int adSpaceId = -1;

	// External links are redirected to the default browser.
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
	 * menu built during a load still starts the refresh animation.
	 */
	private boolean pageLoading = false;
	
	// Cached menu items. 
	MenuItem refreshMenuItem;

	/**
	 * Gates both WebView geolocation in onCreate and the chrome client's prompt handling; while
	 * false, every page request for location is refused at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied together to zoom support, built-in zoom, overview mode and wide viewport in
	 * onCreate; the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	
	// Cached WebView.
	WebView webView;
	
	/**
	 * Last non-blank URL a page load started for. It is null until the first page starts, filters
	 * connection errors, and is the target of Retry and of the refresh item.
	 */
	private String currentUrl;

	/**
	 * Pending prompt callback and its origin, held from the prompt until the dialog answer or
	 * permission result arrives; request code 1 ties them to onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static ParentChecker sharedHelper = new ParentChecker();
	private final class HtmlChromeClient extends WebChromeClient {
		/**
		 * The current quota is ignored; an estimated size of 5 MB, for example, yields a quota of
		 * 10 MB.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		/**
		 * Three outcomes: refuse when geolocation is off, grant when both location permissions are
		 * held, otherwise ask for permission and answer later. The final false means the WebView
		 * does not remember the answer.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both fine and coarse location must be granted; if either is missing, both are
			// requested.
			if ((ContextCompat.checkSelfPermission(Html158499.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(ContextCompat.checkSelfPermission(Html158499.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// Cache the callback and request permission.
				geoCallback = callback;
				geoOrigin = origin;

				// The rationale dialog appears when the system reports the user declined before.
				// OK then requests permission, while Cancel or dismissing the dialog refuses the
				// page immediately.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html158499.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html158499.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String rationale = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the value onRequestPermissionsResult
									// checks before using the cached callback.
									ActivityCompat.requestPermissions(Html158499.this, LOCATION_PERMISSIONS, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
							
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html158499.this)
							.setMessage(rationale)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
				}
				else {
					ActivityCompat.requestPermissions(Html158499.this, LOCATION_PERMISSIONS, 1);
				}
			}
			else {
				// Permission already granted.
				callback.invoke(origin, true, false);
			}
		}

	}

	private final class HtmlWebViewClient extends WebViewClient {
		// Keep track of the last requested URL.
		String lastUrl = "";

		/**
		 * Sets lastUrl before trying, so a later about:blank navigation can replay the link. Any
		 * exception from starting the activity is swallowed and becomes a toast when
		 * errorMessageId is non-zero; handleUrl ignores the returned flag.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {}

			if (errorMessageId != 0) {
				Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		

		/**
		 * Like launchIntent, but IntentUtils builds the intent from the URI and scheme, and a
		 * failure always shows the no-app toast.
		 */
		private boolean openIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Errors for subresources or earlier pages are dropped by comparing the failing URL with
		 * currentUrl. The error dialog only appears while the activity is resumed and not
		 * finishing.
		 */
		private void showConnectionError(final WebView view, final String sourceUrl) {
			// Only handle errors of the current page.
			if ((currentUrl == null) || !currentUrl.equals(sourceUrl))
				return;

			// Replaces the error page with a blank one; onPageStarted skips about:blank, so
			// currentUrl keeps the failed address for Retry.
			view.loadUrl("about:blank");

			if (!resumed || isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder adb =
					new android.support.v7.app.AlertDialog.Builder(Html158499.this);
			adb.setTitle("No Internet connection");
			adb.setMessage("Please check your connection and try again.");
			adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				} });
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} });
			adb.create().show();    			
		}

		/**
		 * Returns true when the link was handled outside the WebView or consumed, and false to let
		 * the WebView load it. Branch order matters: app links come first, then the special
		 * schemes, then the external-links policy, then the asset address and about:blank.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriText = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Html158499.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme)) {
				Uri phoneUri = IntentFactory.prepare(UriUtils.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinks && "sms".equals(scheme)) {
				openIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			}
			else if (!externalLinks && "smsto".equals(scheme)) {
				openIntent(IntentFactory.prepare(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.prepare(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.prepare(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepare(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				Uri videoUri = IntentFactory.prepare(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url);
				return true;

			}
			else if (externalLinks) {
				Uri targetUri = null;
				String targetUrl = null;

				try {
					// Some URLs stay in the WebView.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriText;
						return false;
					}

					targetUri = IntentFactory.prepare(uri);
					targetUrl = targetUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), targetUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				}
				catch (Exception e) {}

				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.quote(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (targetUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
					lastUrl = targetUrl;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriText;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(uriText)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(uriText)) {
				// Handle the last requested URL again.
				Uri redirectUri = Uri.parse(lastUrl);
				boolean specialLink = false;
				if (redirectUri != null) {
					String redirectScheme = redirectUri.getScheme();
					specialLink = "andromo".equals(redirectScheme) || "tel".equals(redirectScheme) ||
							"mailto".equals(redirectScheme) || "geo".equals(redirectScheme) ||
							"market".equals(redirectScheme) || "vnd.youtube".equals(redirectScheme) ||
							"sms".equals(redirectScheme) || "smsto".equals(redirectScheme);
				}

				if (specialLink) {
					// Handle it as a regular link.
					handleUrl(view, redirectUri);
				}
				else {
					// Let's retry loading the URL.
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL loads in the WebView and becomes lastUrl.
			lastUrl = uriText;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, collapses the refresh item's action view and flushes
			// cookies.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history here leaves no back entries after a connection error, so Back then
			// leaves the activity instead of returning to the blank page.
			if (url.equals("about:blank")) {
				// Keep "about:blank" out of the history.
				view.clearHistory();	
			}
		}

		@Override
		public void onPageStarted(WebView view, String loadingUrl, Bitmap favicon) {
			if (!loadingUrl.equals("about:blank")) {
				// Cache the next intended stop.
				currentUrl = loadingUrl;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks funnel into showConnectionError, whose currentUrl check filters
			// out everything but the page being loaded.
			showConnectionError(view, failingUrl);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both URL-override callbacks route through handleUrl; the string variant consumes a
			// null or empty URL without loading anything.
			return handleUrl(view, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}


		// Handle WebView crash.
		@Override
		public boolean onRenderProcessGone(WebView browser, RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled. Clearing the field makes refresh,
			// pause, resume, state saving and Back skip the destroyed view, since each checks for
			// null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError err) {
			err.getErrorCode();
			showConnectionError(webview, request.getUrl().toString());
		}


	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html158499_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	/**
	 * Expands the refresh item's action view while a page loads; it does nothing before the menu
	 * has been created.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    @Override
	protected boolean isParentReachable() {
		// Delegates to the ParentChecker shared by all instances, passing this activity and the
		// fixed key "material".
		return sharedHelper.isReachable(this,
                "material");
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // The cookie sync manager is created before onResume and onPageFinished use its instance,
        // and the clients and settings are applied before the first page load below.
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html158499_activity_title);

		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
	    webView.setWebChromeClient(new HtmlChromeClient());
	    if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
	    }
	    webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
	    // A download opens in an app that handles its MIME type; if none exists, the URL opens
	    // through IntentUtils.openUrl instead.
	    webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent,
	                                    String contentDisposition, String mimetype,
	                                    long contentLength) {
	        	
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	            	startActivity(intent);
	            }
	            catch (ActivityNotFoundException e) {
					// Use the browser.
					IntentUtils.openUrl(webView.getContext(), url);
	            }
	         }
	    });

		String pageOverride = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageOverride  = intent.getStringExtra("com.dalroren.radio.al.alam.NAVIGATION_PAGE");
		}
		
		if ((pageOverride != null) && !pageOverride.equals("")) {
			// A page override has been specified. Do not restore state.
			pageOverride = "file:///android_asset/Html158499" + pageOverride;
			webView.loadUrl(pageOverride);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else  {
			webView.loadUrl(getString(R.string.Html158499_webview_content));
		}
		
		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The same content ad load runs again in onDelayedAdLoad.
		AdManager.loadContentAd(this, adView, AdConfig.AdType.CONTENT);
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
	protected void onDestroy() {
		super.onDestroy();
	}
	
	 /**
     * Invoke a WebView method.
     * @param name Name of the method to invoke
     */
	private void invokeWebViewMethod(String name) {
		// Looks up a public no-argument WebView method by name through reflection. Lookup and
		// invocation failures are ignored, so pause and resume go on without it.
		if (webView != null) {
			try {
				WebView.class
				.getMethod(name)
				.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// No such method.
			}
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Clearing resumed stops connection-error dialogs from appearing while the activity is in
		// the background.
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView, AdConfig.AdType.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached so that page events can expand and collapse its action view.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Refresh loads currentUrl rather than the page on screen, so after a connection error it
		// retries the failed address instead of the blank page.
		if( id == R.id.refresh ) {
			if( webView != null ) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					// Do a normal refresh.
					webView.reload();
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		if (webView != null) {
			// The saved state is restored in onCreate unless a page override is present.
			webView.saveState(outstate);
		}
	}

	
	// Detect when the back button is pressed.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; only when there is none does the activity
	    // handle the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (webView != null && webView.canGoBack()) {
	            webView.goBack();
	            return true;
	    	}
	        // Otherwise defer to system default behavior.
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Completes the cached prompt. The grant requires at least one result, and every result
		// granted; an empty array counts as denied. Other request codes, or no pending prompt, go
		// to the superclass.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean grantedAll = true;
			if (grantResults.length > 0) {
				for (int perm : grantResults) {
					if (perm != PackageManager.PERMISSION_GRANTED) {
						grantedAll = false;
						break;
					}
				}
			}
			else {
				grantedAll = false;
			}
			// Non-persistent callback.
			geoCallback.invoke(geoOrigin, grantedAll, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
