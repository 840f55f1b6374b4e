/*
 * Hosts a full-screen WebView for the remote site and guards it with a network error panel.
 * onCreate sets up the views and calls initialize. initialize checks the Wi-Fi and mobile
 * connections, resolves HOST_NAME off the main thread, and posts mConnectivityAction, which either
 * loads mUrl or shows the panel with a retry button. CustomWebViewClient shares the isRequestedUrl
 * and isErrorOccurred flags with that action to decide when the panel is hidden. The page reaches
 * takePhoto and userConnected through the "Android" JavaScript bridge, and photos pass through
 * openCamera, onActivityResult and a background upload before the page is told the outcome.
 */
package com.brarozo.main;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevan.visioagenda.push_notification.GcmManager;
import com.calmevan.visioagenda.util.HTTPUtil;
import com.calmevan.visioagenda.util.WSPostException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class MainActivity extends Activity {

	private static final String TAG = "VisioAgenda";
	public static final String MAIN_URL = "http://app.example/agenda/mobile";
	public static final String HOST_NAME = "app.example";

	private WebView webView;
	// Starts at MAIN_URL and is replaced by each same-host link the client follows, so a retry or
	// a return to the activity reloads the last page rather than the start page.
	private String mUrl = MAIN_URL;
	// Created with the activity on the main thread, so runnables posted to it run there and may
	// touch views.
	private Handler mHandler = new Handler();

	private LinearLayout mLLNetError;

	private TextView mTxtErrorTitle, mTxtErrorMsg;
	private Button mBtnRetry;

	/**
	 * Loads {@link #mUrl} if the host was resolved, otherwise shows the
	 * network error
	 */
	private Runnable mConnectivityAction = new Runnable() {

		@Override
		public void run() {
			// initialize sets isInternetAvailable before posting this. The two flags set here let
			// onPageFinished hide the panel only for this load.
			if (isInternetAvailable) {
				isRequestedUrl = true;
				isErrorOccurred = false;
				webView.loadUrl(mUrl);
			} else {
				mLLNetError.setVisibility(View.VISIBLE);
				mTxtErrorTitle.setText(getString(R.string.error_no_net_connect_title));
				mTxtErrorMsg.setText(getString(R.string.error_no_net_connect_msg));
				mBtnRetry.setEnabled(true);
			}
		}
	};

	// True only after the last host lookup in initialize succeeded; initialize leaves it unchanged
	// when the active network is unusable.
	private boolean isInternetAvailable = false;
	// Set when mConnectivityAction starts a load and cleared by onPageFinished once that load ends
	// without error.
	private boolean isRequestedUrl = false;
	// Set by onReceivedError and reset at the next load from mConnectivityAction, so a failed load
	// keeps the panel visible.
	private boolean isErrorOccurred = false;

	// Callback from the pending openCamera call; onActivityResult answers it once and then clears
	// it.
	private ValueCallback<Uri> mUploadMessage;
	// File URI the camera was asked to write to, used when the result intent carries no data.
	private Uri mCapturedImageURI = null;

	// Request code that onActivityResult matches to recognise the camera result.
	private static final int CAMERA_CAPTURE_REQUEST = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Hide the actionbar for opened page
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		webView = findViewById(R.id.main_webview);
		mLLNetError = findViewById(R.id.ll_net_error);
		mTxtErrorTitle = findViewById(R.id.txt_error_title);
		mTxtErrorMsg = findViewById(R.id.txt_error_msg);
		mBtnRetry = findViewById(R.id.btn_retry);

		webView.setWebViewClient(new CustomWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Exposes JSInterface to page scripts as the global object "Android", so a page calls for
		// example Android.takePhoto().
		webView.addJavascriptInterface(new JSInterface(this), "Android");
		// Remote debugging of page content is turned on only for debuggable builds on API 19 and
		// up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		mBtnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRetry();
			}
		});

		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.resumeTimers();
		// A visible panel means the last check or load failed, so returning to the activity
		// re-runs the whole check.
		if (mLLNetError.getVisibility() == View.VISIBLE) {
			initialize();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.pauseTimers();
	}

	@Override
	public void onBackPressed() {
		boolean safeToGoBack = true;// is safe to navigate to previous location

		// The error panel is hidden first. It comes back with the Wi-Fi message only when neither
		// Wi-Fi nor mobile data is connected or connecting, and in that case the back press is
		// swallowed.
		mLLNetError.setVisibility(View.GONE);
		ConnectivityManager cnn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cnn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cnn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifiEnabled = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		boolean isMobileDataEnabled = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

		if (!isWifiEnabled && !isMobileDataEnabled) {
			mLLNetError.setVisibility(View.VISIBLE);
			mTxtErrorTitle.setText(getString(R.string.error_wifi_disabled));
			mTxtErrorMsg.setText(getString(R.string.error_wifi_disabled_msg));
			safeToGoBack = false;
		}

		if (safeToGoBack) {
			// Otherwise the press walks back through the page history and finishes the activity
			// only when there is no history left.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Both detach and destroy release the view; releaseWebView nulls the field, so whichever
		// call comes second does nothing.
		releaseWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseWebView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Other request codes are ignored, and so is a result that arrives with no callback
		// waiting.
		if (requestCode == CAMERA_CAPTURE_REQUEST && mUploadMessage != null) {
			Uri result = null;
			if (resultCode == RESULT_OK) {
				try {
					// The URI in the returned intent wins. With no intent or no data, the file
					// given as EXTRA_OUTPUT in openCamera is used instead.
					result = intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData();
				} catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			// A cancelled or failed capture delivers null, which the takePhoto callback treats as
			// a cancel.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	// Checks in three stages, and each stage can end in the panel. For example, with Wi-Fi
	// connected and the active network connected, a lookup that throws UnknownHostException makes
	// doInBackground return false, isInternetAvailable becomes false, and the posted action shows
	// the no-connection message.
	private void initialize() {
		ConnectivityManager conxMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifiEnabled = wifiInfo != null && wifiInfo.isConnected();
		boolean isMobileDataEnabled = mobileInfo != null && mobileInfo.isConnected();
		// With neither Wi-Fi nor mobile data connected, the Wi-Fi message is shown at once and no
		// lookup is made.
		if (!isWifiEnabled && !isMobileDataEnabled) {
			mLLNetError.setVisibility(View.VISIBLE);
			mTxtErrorTitle.setText(getString(R.string.error_wifi_disabled));
			mTxtErrorMsg.setText(getString(R.string.error_wifi_disabled_msg));
			mBtnRetry.setEnabled(true);
		} else {
			NetworkInfo netInfo = conxMgr.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
				// The name lookup blocks, so it runs off the main thread; onPostExecute stores the
				// result and then posts the action.
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							final InetAddress ipAddr = InetAddress.getByName(HOST_NAME);
							if (ipAddr != null && !ipAddr.equals("")) {
								Log.i(TAG, String.format("Hostname %s resolved", HOST_NAME));
								return true;
							} else {
								return false;
							}

						} catch (UnknownHostException e) {
							Log.e(TAG, String.format("Hostname <<%s>> can not be resolved", HOST_NAME));
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}

						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						isInternetAvailable = result;
						mHandler.post(mConnectivityAction);
					}
				}.execute();
			} else {
				// When the active network is missing or not connected, the action runs with
				// whatever isInternetAvailable already holds.
				mHandler.post(mConnectivityAction);
			}
		}
	}

	/**
	 * Retries resolving the host and loading the page in {@link #webView}
	 */
	protected void onRetry() {
		// The button stays disabled until one of the panel branches, onReceivedError or
		// onPageFinished enables it again.
		mBtnRetry.setEnabled(false);
		initialize();
	}

	/**
	 * Releases the {@link #webView}
	 */
	private void releaseWebView() {
		// The null check makes repeated calls harmless. Clearing the field makes later callbacks
		// see null, which the notify methods check for.
		if (webView != null) {
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Launches the camera to capture the image for uploading <br>
	 * Also holds the callback that will afterwards receive the result
	 * (captured image or null if capture is cancelled).
	 * 
	 * @param uploadMsg
	 *            - callback receiving the captured image
	 */
	public void openCamera(ValueCallback<Uri> uploadMsg) {
		// The callback is stored before the camera is launched so that onActivityResult can answer
		// it.
		mUploadMessage = uploadMsg;
		try {
			// The name holds the current time in milliseconds, giving each capture a new file in
			// the public Pictures directory.
			File imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"IMG_" + System.currentTimeMillis() + ".jpg");
			mCapturedImageURI = Uri.fromFile(imagePath);
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
			startActivityForResult(captureIntent, CAMERA_CAPTURE_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	// ******************** INNER CLASSES ********************

	/**
	 * {@link WebViewClient} to handle page callbacks
	 */
	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Returns true in every handled case, so the WebView never loads a URL on its own. tel:
		 * links open the dialer, same-host links are recorded in mUrl and loaded explicitly, and
		 * anything else, such as a link to another host, goes to an ACTION_VIEW intent.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isExternalLink = false;
			Log.e(TAG, url);
			if (url != null && url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				isExternalLink = true;
			} else {
				try {
					// check for external links
					Uri uri = Uri.parse(url);
					if (uri != null) {
						String host = uri.getHost();
						// Only an exact host match stays inside the view, so a subdomain of
						// HOST_NAME is treated as external.
						if (host != null && host.equals(HOST_NAME)) {
							mUrl = url;
							view.loadUrl(mUrl);
							isExternalLink = true;
						}
					}
				} catch (Exception e) {
					// A parse failure leaves isExternalLink false, so the URL still goes to the
					// ACTION_VIEW intent below.
					e.printStackTrace();
				}
				if (!isExternalLink) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					isExternalLink = true;
				}
			}

			return isExternalLink;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Marking the error stops the following onPageFinished for this load from hiding the
			// panel.
			isErrorOccurred = true;
			mLLNetError.setVisibility(View.VISIBLE);
			mTxtErrorTitle.setText(getString(R.string.error_no_net_connect_title));
			mTxtErrorMsg.setText(getString(R.string.error_no_net_connect_msg));
			mBtnRetry.setEnabled(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Only loads started by mConnectivityAction hide the panel. A failed load has set
			// isErrorOccurred, so its onPageFinished leaves the panel up but still enables retry.
			if (isRequestedUrl && !isErrorOccurred) {
				mLLNetError.setVisibility(View.GONE);
				isRequestedUrl = false;
			}
			mBtnRetry.setEnabled(true);
		}
	}

	/**
	 * JSInterface to call methods from javascript or events on page.
	 * 
	 */
	private class JSInterface {

		/**
		 * Context passed to GcmManager.register; onCreate passes the activity itself.
		 */
		private Context mContext;

		/** Instantiate the interface and set the context */
		public JSInterface(Context c) {
			mContext = c;
		}

		/** Called from the page to take a photo and upload it */
		@JavascriptInterface
		public void takePhoto() {
			// The callback receives the URI from onActivityResult. A null URI is reported as a
			// cancel. Otherwise the file at the URI's path is uploaded on a background thread, and
			// onPostExecute reports success with the server path, or failure when that path is
			// null.
			openCamera(new ValueCallback<Uri>() {

				@Override
				public void onReceiveValue(Uri value) {
					if (value != null) {
						Log.d(TAG, "Photo taken: " + value.toString());
						final File photo = new File(value.getPath());
						AsyncTask<File, Void, String> uploadTask = new AsyncTask<File, Void, String>() {

							@Override
							protected String doInBackground(File... params) {
								String serverFilePath = null;
								// The upload runs only when exactly one file is passed, as
								// execute(photo) does. A WSPostException leaves the path null,
								// which is then reported as a failure.
								if (params != null && params.length == 1) {
									try {
										serverFilePath = HTTPUtil.postFileStream(photo, "http://upload.example/savePicture");
									} catch (WSPostException e) {
										e.printStackTrace();
									}
								}
								return serverFilePath;
							}

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								if (result == null) {
									notifyJSPhotoUploadActionFailed();
								} else {
									notifyJSTakePhotoActionSucceded(result);
								}
							}
						};

						uploadTask.execute(photo);
					} else {
						notifyJSTakePhotoActionCancelled();
					}
				}
			});
		}

		/**
		 * Callback invoked after user is connected from JS to regiser this
		 * device for push notifications.
		 */
		@JavascriptInterface
		public void userConnected(String clientName, long clientId) {
			Log.e(TAG, "CONNECTED");
			// The registration is tagged with the id prefixed by "client_", so for example 42
			// becomes "client_42".
			GcmManager.register(mContext, clientName, "client_" + Long.toString(clientId));
		}

		/** Notifies JS that photo upload action was cancelled */
		private void notifyJSTakePhotoActionCancelled() {
			Log.d(TAG, "Take photo action cancelled");
			// Each notify method calls a global function on the page by loading a javascript: URL.
			webView.loadUrl("javascript:takePhotoActionCancelled()");
		}

		/** Notifies JS that photo was successfully uploaded */
		private void notifyJSTakePhotoActionSucceded(String serverFilePath) {
			Log.d(TAG, "Photo uploaded successfully");
			if (webView != null) {
				// The path is escaped because it is placed inside a single-quoted JavaScript
				// literal.
				webView.loadUrl("javascript:photoUploadActionSucceded('" + escapeJsString(serverFilePath) + "')");
			}
		}

		/** Notifies JS that photo upload failed */
		private void notifyJSPhotoUploadActionFailed() {
			Log.d(TAG, "Photo upload failled");
			if (webView != null) {
				webView.loadUrl("javascript:photoUploadActionFailed()");
			}
		}

		/** Escapes a value for use inside a single-quoted JS string literal */
		private String escapeJsString(String value) {
			// Backslashes are doubled first so that the backslashes added for quotes and line
			// breaks are not doubled again; for example it's\x becomes it\'s\\x.
			return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
	}
}
