/*
 * Shows one URL in an embedded WebView under a themed header with back, forward and reload
 * buttons, or hands the URL off before anything loads. The URL and the override flag come from the
 * launching Intent, or from the saved state after recreation. loadUrl sends .mp3 links to
 * AudioPlayerActivity and a few video and social hosts to an external viewer, and finishes this
 * screen in both cases. MyWebViewClient applies the same routing to every later navigation, keeps
 * the nav buttons in step with the WebView history, and answers HTTP auth challenges with stored
 * or logged-in credentials.
 */
package com.dalvavan.torchlib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Model;

public class WebViewActivity extends Activity {
	/**
	 * Keys shared by the launching Intent extras and the saved-instance Bundle, so a recreated
	 * activity restores exactly what it was started with.
	 */
	protected static final String OVERRIDE_KEY = "mOverride";
	protected static final String URL_KEY = "mUrl";

	// URL to load
	private String mUrl;

	// AQuery
	private AQuery mAq;

	// Application
	private ModelApplication mApplication;

	// When false, every link is opened in the external browser
	private boolean mOverride;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);

		mApplication = (ModelApplication) getApplication();

		mAq = new AQuery(this);

		// A fresh start reads the Intent, while after recreation the saved Bundle wins. Both
		// default the flag to true, which means in-app loading with selective hand-off.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			mUrl = intent.getStringExtra(URL_KEY);
			mOverride = intent.getBooleanExtra(OVERRIDE_KEY, true);
		}
		else {
			mUrl = savedInstanceState.getString(URL_KEY);
			mOverride = savedInstanceState.getBoolean(OVERRIDE_KEY, true);
		}
		
		setHeader();
		// mUrl is never updated as the user navigates, so a recreated activity reloads the
		// starting URL rather than the page last shown.
		loadUrl(mUrl, mOverride);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(URL_KEY, mUrl);
		outState.putBoolean(OVERRIDE_KEY, mOverride);
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(String url, boolean override) {
		WebView webView = (WebView)this.findViewById(R.id.webview);
		webView.clearView();
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		
		// Storing the credentials under the VIP host and realm lets onReceivedHttpAuthRequest find
		// them through getHttpAuthUsernamePassword when that server challenges.
		if (mApplication.getModel().isLoggedIn()) {
			// Set basic authentication
			webView.setHttpAuthUsernamePassword(mApplication.getString$vip_host(), mApplication.getString$vip_realm(),
					mApplication.getModel().getLoginUsername(), mApplication.getModel().getLoginPassword());
		}
		// Setup the webview to use our Client
		webView.setWebViewClient(new MyWebViewClient(override));
		// MyWebViewClient also drives this progress bar; this chrome client only feeds it the 0 to
		// 100 percentage while a page loads.
		final ProgressBar pBar = (ProgressBar)findViewById(R.id.web_progress);
		WebChromeClient wcc = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				pBar.setProgress(progress);
			}
		};
		webView.setWebChromeClient(wcc);

		Log.d(TorchActivity.TAG, "Webview loading: " + url);
		// Handle audio
		if (isAudio(url)) {
			// An .mp3 start URL never enters the WebView: the player is launched and this screen
			// closes, so Back returns to the caller rather than to an empty page.
			launchAudioPlayer(url);
			finish();
		}
		// Handle external links
		else if (shouldGoExternal(url)) {
			// Hosts picked by shouldGoExternal go to whatever app handles ACTION_VIEW for that
			// URI, and this screen finishes for the same reason as with audio.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			finish();
		}
		else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Starts AudioPlayerActivity with the URL under "mUrl" and, when logged in, a complete Basic
	 * Authorization header value under "mAuth"; with no login the "mAuth" extra is absent, not
	 * null-valued.
	 */
	private void launchAudioPlayer(String url) {
		Intent i = new Intent(this, AudioPlayerActivity.class);
		i.putExtra("mUrl", url);
		Model model = mApplication.getModel();
		String auth = null;
		// If we are using basic authentication
		if (model.isLoggedIn()) {
			String userpassword = model.getLoginUsername() + ":" + model.getLoginPassword();
			// NO_WRAP keeps the Base64 text on one line so it works as a header value; for example
			// user "a" and password "b" give "a:b" and then "Basic YTpi".
			auth = "Basic " + Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP);
			i.putExtra("mAuth", auth);
		}
		startActivity(i);
	}

	/**
	 * Themes the header and nav bar with drawables supplied by ModelApplication and turns the left
	 * header button into a close button; the right button, the login button and the count badge
	 * are hidden on this screen.
	 */
	private void setHeader() {
		mAq.id(R.id.header_background).image(mApplication.getDrawable$header_bg());
		// Set the header icon
		mAq.id(R.id.header_icon).image(mApplication.getDrawable$logo());
		mAq.id(R.id.nav_bar).image(mApplication.getDrawable$wv_webview_tabbar());
		mAq.id(R.id.nav_reload).image(mApplication.getDrawable$ic_nav_reload());
		mAq.id(R.id.nav_left).image(mApplication.getDrawable$ic_nav_left());
		mAq.id(R.id.nav_right).image(mApplication.getDrawable$ic_nav_right());
		// Set up the top-left button
		mAq.id(R.id.header_left_button_count).gone();
		mAq.id(R.id.header_left_button).image(mApplication.getDrawable$ic_back_button()).clicked(new View.OnClickListener() {
			@Override   
			public void onClick(View v) {
				finish();
			}
		});
		// Header buttons
		mAq.id(R.id.header_right_button).gone();
		mAq.id(R.id.header_login_button).gone();
	}

	/**
	 * Matches only a literal lowercase ".mp3" ending, so "song.MP3" or "a.mp3?x=1" is loaded in
	 * the WebView instead.
	 */
	private boolean isAudio(String url) {
		if (url.endsWith(".mp3")) {
			return true;
		}
		return false;
	}

	private boolean shouldGoExternal(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		Log.d(TorchActivity.TAG, "isYouTube host: " + host);
		if ( host != null && ( host.equals("www.youtube.com") || 
				host.equals("youtu.be") || 
				host.equals("www.facebook.com") ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the override flag chosen at launch and looks up the nav and progress views once, when
	 * loadUrl creates it after setContentView.
	 */
	protected class MyWebViewClient extends WebViewClient {
		private boolean override;
		private ProgressBar pBar;
		private ImageView back;
		private ImageView forward;
		private ImageView reload;

		public MyWebViewClient(boolean override) {
			super();
			this.back = (ImageView)WebViewActivity.this.findViewById(R.id.nav_left);
			this.forward = (ImageView)WebViewActivity.this.findViewById(R.id.nav_right);
			this.pBar = (ProgressBar)WebViewActivity.this.findViewById(R.id.web_progress);
			this.reload = (ImageView)WebViewActivity.this.findViewById(R.id.nav_reload);
			this.override = override;
		}

		/**
		 * Returning true tells the WebView that this navigation was handled here and must not
		 * load, and false lets it load normally. With override off, every link, audio included,
		 * goes to an external app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// First, see if we should override the loading
			if (override) {
				// The bar is shown as indeterminate until onPageStarted switches it to measured
				// progress; the audio and external branches hide it again because no page will
				// load.
				mAq.id(pBar).visible();
				pBar.setIndeterminate(true);
				// Let's handle audio here
				if (isAudio(url)) {
					mAq.id(pBar).gone();
					launchAudioPlayer(url); 
					return true;
				}
				// Handle external links
				else if (shouldGoExternal(url)) {
					mAq.id(pBar).gone();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}
			}
			else {
				// Open every link in the external browser
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			// Else return false and continue with process
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (TorchActivity.DEBUG) {
				Log.d(TorchActivity.TAG, "onPageStarted: " + url);
			}
			super.onPageStarted(view, url, favicon);
			// Listeners are rebound at each page start so they act on the current WebView, and
			// setVisibility then shows back and forward only when the history allows them.
			setWebButtons(view);

			setVisibility(view);
			mAq.id(pBar).visible();
			pBar.setIndeterminate(false);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (TorchActivity.DEBUG) {
				Log.d(TorchActivity.TAG, "onPageFinished: " + url);
			}
			
			// History can change once a page has committed, so visibility is computed again here
			// as well as at start.
			setVisibility(view);
			mAq.id(pBar).gone();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (TorchActivity.DEBUG) {
				Log.d(TorchActivity.TAG, "onReceivedHttpAuthRequest");
			}
			// Credentials saved by loadUrl for this host and realm are tried first; the login is
			// the fallback only for the VIP host, matched case-insensitively by isLoginHost.
			String[] up = view.getHttpAuthUsernamePassword(host, realm);
			if (up != null && up.length == 2) {
				handler.proceed(up[0], up[1]);
			}
			else if (mApplication.getModel().isLoggedIn() && isLoginHost(host)) {
				handler.proceed(mApplication.getModel().getLoginUsername(), mApplication.getModel().getLoginPassword());
			}
			else {
				// No login to give: the request is refused, so the page does not wait on it.
				handler.cancel();
			}
		}

		private boolean isLoginHost(String host) {
			String loginHost = mApplication.getString$vip_host();
			return host != null && loginHost != null && host.equalsIgnoreCase(loginHost);
		}

		/**
		 * INVISIBLE rather than GONE keeps the buttons' space in the nav bar, so the layout does
		 * not shift as history changes.
		 */
		private void setVisibility(WebView wv) {
			if (wv.canGoBack()) {
				back.setVisibility(View.VISIBLE);
			}
			else {
				back.setVisibility(View.INVISIBLE);
			}
			if (wv.canGoForward()) {
				forward.setVisibility(View.VISIBLE);
			}
			else {
				forward.setVisibility(View.INVISIBLE);
			}
		}

		private void setWebButtons(final WebView wv) {
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wv.reload();
				}
			});
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listeners are rebound on the same WebView after the step; button
					// visibility is left to setVisibility in the page callbacks.
					wv.goBack();
					setWebButtons(wv);
				}
			});
			forward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wv.goForward();
					setWebButtons(wv);
				}
			});
		}
	}
}
