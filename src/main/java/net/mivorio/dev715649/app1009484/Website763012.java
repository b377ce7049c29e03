/*
 * Hosts a single WebView screen: onCreate configures JavaScript, storage, cookies, zoom and
 * downloads, then loads a bundled asset page named by an intent extra, restores saved state, or
 * loads the URL from a string resource. Two inner clients drive the rest. ChromeClient answers
 * storage quota and geolocation prompts, parking a pending geolocation callback in fields that
 * onRequestPermissionsResult later completes. PageClient tracks the current URL, swaps the refresh
 * menu item's progress view, and routes each navigation either to another app or back to the
 * WebView. Lifecycle methods pause and resume the WebView and cookie syncing and record whether
 * the activity is in the foreground, which gates the offline dialog.
 */
package net.mivorio.dev715649.app1009484;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import java.lang.reflect.Method;

public class Website763012 extends MivorioActivity {

	/**
	 * Set in onCreate and set to null by PageClient when the renderer process dies, so later
	 * callers check it for null first.
	 */
	WebView webView;

	/**
	 * Null until onCreateOptionsMenu runs; page callbacks can fire before that, so
	 * setRefreshAlwaysShown and onPageFinished both check it.
	 */
	MenuItem refreshItem;

	/**
	 * True between onResume and onPause; showOfflineDialog builds its dialog only while this is
	 * true.
	 */
	private boolean resumed = false;
	
	/**
	 * Requested together under request code 1; onRequestPermissionsResult allows location only if
	 * every entry comes back granted.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo only in that case.
	 */
	int appNameResId = -1;
	private int savedIndex = -1;
	/**
	 * When true, handleUri sends every non-internal link, sms and smsto included, to an outside
	 * browser; when false, plain web links load inside the WebView.
	 */
	private boolean handleExternally = false;

	/**
	 * Last URL other than about:blank that started loading; used by the refresh item, by the Retry
	 * button, and to decide whether an error concerns the main page.
	 */
	private String currentUrl;
	/**
	 * Lets onCreateOptionsMenu show the progress view when a load started before the menu existed.
	 */
	private boolean pageLoading = false;
	
	/**
	 * locationEnabled is read in onCreate and on each geolocation prompt; zoomEnabled is read once
	 * in onCreate. With these initial values prompts are denied and zoom is on.
	 */
	private boolean locationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * A geolocation prompt waiting on the runtime permission dialog; both fields are set together
	 * in ChromeClient and cleared together once the result arrives.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
  private String locationOrigin = null;

	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website763012_activity_title);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (appNameResId == -1) {
			appNameResId = AppInfo.getId(this);
		}

		setToolbarTitle(R.string.Website763012_activity_title);

		// The CookieSyncManager instance must exist before getInstance is called in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// The WebView raises geolocation prompts only when this setting is on.
		if (locationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
  		webView.setWebViewClient(new PageClient());
  	  webView.getSettings().setJavaScriptEnabled(true);
  	  webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  	  webView.getSettings().setLightTouchEnabled(true);
  	  webView.getSettings().setDatabaseEnabled(true);
  		// Path is built from the package name, e.g. package "a.b" gives
  		// "/data/data/a.b/databases/".
  		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
  		webView.getSettings().setDomStorageEnabled(true);

  		CookieManager.getInstance().setAcceptCookie(true);
  		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
  		// Mixed content mode and per-WebView third-party cookies exist only from Lollipop on;
  		// compatibility mode lets some insecure subresources load on secure pages.
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
  			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
  			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
  		}

  		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
  			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
  		}

  		// All zoom settings follow zoomEnabled; the on-screen zoom buttons stay hidden even when
  		// pinch zoom is on.
  		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
  		webView.getSettings().setDisplayZoomControls(false);
  		webView.getSettings().setSupportZoom(zoomEnabled); 
  		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
  		webView.getSettings().setUseWideViewPort(zoomEnabled);
  		
      // Downloads go to any app that can view the URL with its MIME type; if no app matches,
      // LinkOpener opens the URL instead.
      webView.setDownloadListener(new DownloadListener() {
          @Override
          public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                  long contentLength) {
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setDataAndType(Uri.parse(url), mimetype);
              try {
                  startActivity(i);
              } catch (ActivityNotFoundException e) {
                  LinkOpener.openUrl(webView.getContext(), url);
              }
          }
      });

    String navPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navPage = intent.getStringExtra("net.mivorio.dev715649.app1009484.NAVIGATION_PAGE");
    }

    if ((navPage != null) && !navPage.equals("")) {
      String url = "file:///android_asset/Website763012" + navPage;
      webView.loadUrl(url);
    } else if (savedInstanceState != null) {
  			webView.restoreState(savedInstanceState);
  		} else {
  			webView.loadUrl(getString(R.string.Website763012_webview_content));
  		}

		// The same ad load runs again from onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Stores the WebView's back/forward list so onCreate can restore it when no navigation extra
	 * is given.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 matches the location request made by ChromeClient.
		switch (requestCode) {
			case 1: {
				if (locationCallback != null && locationOrigin != null) {
					// allow starts true only when results exist, so an empty array denies; any
					// single non-granted entry turns it false.
					boolean allow = grantResults.length > 0;
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					// The third argument (retain) is false, so the WebView asks again on the next
					// prompt; the fields are then cleared so a later result cannot reuse the
					// callback.
					locationCallback.invoke(locationOrigin, allow, false);
					locationCallback = null;
					locationOrigin = null;
					break;
				}
				// Without a pending location prompt, falls through to the default handling.
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Bridges WebView storage and geolocation requests to app logic, using the outer activity's
	 * fields to carry a pending location prompt across the permission dialog.
	 */
	final class ChromeClient extends WebChromeClient {
		@Override
	  public void onExceededDatabaseQuota(String url, String name, long currentQuota,
	        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		  // Grants twice the estimate, e.g. an estimated 5 MB gives a 10 MB quota, leaving
		  // headroom before the next quota request.
		  quotaUpdater.updateQuota(estimatedSize * 2);
	  }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When both permissions are already held the prompt is granted at once. Otherwise the
			// callback is stored and the system dialog is requested, either directly or after an
			// explanation dialog when a rationale should be shown.
			if (locationEnabled) {
				if (ContextCompat.checkSelfPermission(Website763012.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website763012.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					locationCallback = callback;
					locationOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website763012.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website763012.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// The answer arrives in onRequestPermissionsResult with code 1.
						ActivityCompat.requestPermissions(Website763012.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Website763012.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Declining the explanation denies the prompt through the
										// stored callback without asking the system.
										locationCallback.invoke(locationOrigin, false, false);
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
			        	// Dismissing the dialog any other way also denies the prompt.
			        	locationCallback.invoke(locationOrigin, false, false);
			        }
			      };
						new AlertDialog.Builder(Website763012.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(cancelListener)
							.create().show();

					}
				}
			} else {
				// With location disabled every prompt is denied without asking the user.
				callback.invoke(origin, false, false);	
			}
		}
	}
	
	/**
	 * Observes page loads and errors and decides, URL by URL, whether the WebView loads a target
	 * itself or hands it to another app.
	 */
	final class PageClient extends WebViewClient {
	  
		/**
		 * Most recent target seen by handleUri or the intent helpers; the about:blank branch uses
		 * it to repeat or reload the previous navigation.
		 */
		String lastUrl = "";
		
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash is handled so the app keeps running; the
			// dead view is destroyed because it cannot be reused.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into showOfflineDialog with the failing URL.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode(); 
			showOfflineDialog(view, request.getUrl().toString());
		}

		private void showOfflineDialog(WebView view, String failingUrl) {
		    // Only errors for the main page URL count; failing subresources with other URLs are
		    // ignored. about:blank replaces the error page, and onPageStarted does not record it,
		    // so currentUrl still holds the real page for Retry.
		    if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
		    	view.loadUrl("about:blank");
		    	
		    	// The dialog is shown only in the foreground and while the activity is not
		    	// finishing.
		    	if (resumed && !isFinishing()) {
			      AlertDialog.Builder alert = new AlertDialog.Builder(Website763012.this);
			      alert.setTitle("No Internet connection");
			      alert.setMessage("Please check your connection and try again.");
			      alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			          @Override
			          public final void onClick(DialogInterface dialog, int which) {
		  		    	if (currentUrl != null) {
		  		    		view.loadUrl(currentUrl);
		  		    	}
			          }
			      });
			
			      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			          @Override
			          public final void onClick(DialogInterface dialog, int which) {
			            // Just close the window.
			        	dialog.dismiss();
					  }
			      });
			      alert.create().show();
		    	}
		    }
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the blank page that replaces an error from becoming the
			// refresh target.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			setRefreshAlwaysShown();
		}

	  @Override
	  public final void onPageFinished(WebView view, String url) {
		pageLoading = false;
		// Clearing the action view restores the plain refresh icon.
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);

		// Flushes cookies to storage after each finished page.
		CookieSyncManager.getInstance().sync();

		// Clearing history here means Back cannot return to the page that failed.
		if (url.equals("about:blank")) {
			view.clearHistory();
		}
	  }

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed: returning true stops the WebView from loading
			// them.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUri(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}

		/**
		 * Returns true when the navigation is handled here and false when the WebView should load
		 * it. Checks run in order: app URIs, then tel, sms/smsto, mailto, geo, market and
		 * vnd.youtube, then external-browser mode, then the asset and blank pages. For example,
		 * "mailto:x" starts a VIEW intent and returns true.
		 */
		private boolean handleUri(WebView view, Uri location) {
			String scheme = location.getScheme();
			String url = location.toString();
			if (UriHelper.isAppUri(location)) {
				if (!LinkOpener.openAppUri(Website763012.this, location)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriHelper.getDisplayName(location)), 
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = location.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				startIntent("android.intent.action.DIAL", UriTransformer.transform(UriHelper.toDialUri(location), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForScheme(UriTransformer.transform(location, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriTransformer.transform(location, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriTransformer.transform(location, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriTransformer.transform(location, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriTransformer.transform(location, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleExternally) {
				String browserUrl = null;
				Uri browserUri = null;
				try {
					if (UriHelper.isInternalUri(location)) {
						lastUrl = url;
						return false;
					} 
					browserUri = UriTransformer.toBrowserUri(location);
					browserUrl = browserUri.toString();
					try {
						LinkOpener.openUrl(view.getContext(), browserUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUrl;
					return true;
				} catch (Exception e) {
					if (UriHelper.isInternalUri(location)) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.getDisplayName(location))), 
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						if (browserUri != null) {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriHelper.getDisplayName(browserUri)), 
									Toast.LENGTH_SHORT).show();
							lastUrl = browserUrl;
						} else {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriHelper.getDisplayName(location)), 
									Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				boolean reload = true;
				Uri lastLocation = Uri.parse(lastUrl);
				if (lastLocation != null) {
					String lastScheme = lastLocation.getScheme();
					reload = !"mivorio".equals(lastScheme) && !"tel".equals(lastScheme) && !"mailto".equals(lastScheme) && !"geo".equals(lastScheme) && !"market".equals(lastScheme) &&
							!"vnd.youtube".equals(lastScheme) && !"sms".equals(lastScheme) && !"smsto".equals(lastScheme);
				}
				if (reload) {
					view.loadUrl(lastUrl);
				} else {
					handleUri(view, lastLocation);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and is remembered in lastUrl.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Records the URI in lastUrl before trying; a promptId of 0 suppresses the failure toast.
		 */
		private boolean startIntent(String action, Uri uri, int promptId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (promptId != 0) {
					Toast.makeText(getApplicationContext(), promptId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startIntent, but LinkOpener builds the intent for the given sms or smsto scheme,
		 * and failure always shows the generic no-app toast.
		 */
		private boolean startIntentForScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = LinkOpener.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
	    }
	}

	/**
	 * Replaces the refresh icon with the progress layout while a page loads; onPageFinished
	 * restores it.
	 */
	protected final void setRefreshAlwaysShown() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	// Controls the Back button when viewing a WebView.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			// Back walks the WebView's own history first and leaves the activity only when that
			// history is empty.
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed still shows its progress view.
		if (pageLoading) setRefreshAlwaysShown();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
           			// Loading currentUrl also recovers from an error, when the WebView shows
           			// about:blank; reload() is used only if no page has started yet.
           			if (currentUrl != null) {
           				webView.loadUrl(currentUrl);
           			} else {
           				webView.reload();
           			}
				}
				return true;				
		default:			
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
	    super.onPause();
		// Pauses the WebView along with the activity and stops cookie syncing until onResume
		// restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		invokeWebViewMethod("onResume");   
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Looks the method up by name at runtime; if the platform lacks it or the call fails, the
	 * exception is swallowed and nothing happens.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			Method m;
			try {
				m = WebView.class.getMethod(name);
				m.invoke(webView);    
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
