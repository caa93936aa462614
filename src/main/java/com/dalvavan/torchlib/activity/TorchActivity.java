/*
 * Runs the main screen of a branded feed reader: an article list for the feed picked from five tab
 * buttons, a favorites panel that PanelSliderView slides in, and a more list, under a header with
 * a scrolling ticker, a search box and a login button. Screen state lives in mCurrentState,
 * mCurrentFeed and mCameFromMoreList, which onSaveInstanceState stores and onCreate reads back.
 * onCreate installs a crash reporter, builds the views and listeners and requests an interstitial
 * ad; whether that ad closes or fails to load, loadInitialFeed then adds the banner, loads the
 * current feed, fades the splash and starts Flurry. Model calls back through updateArticles,
 * updateCalendar and updateScroller; the list adapters call back to show, favorite or swipe
 * articles.
 */
package com.dalvavan.torchlib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.adapter.ArticleListAdapter;
import com.dalvavan.torchlib.adapter.FavoriteListAdapter;
import com.dalvavan.torchlib.adapter.MoreListAdapter;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.model.ResourceListener;
import com.dalvavan.torchlib.util.ViewServer;
import com.dalvavan.torchlib.view.PanelSliderView;
import com.dalvavan.torchlib.view.ScrollTextView;

import java.util.HashMap;
import java.util.Map;

public class TorchActivity extends Activity implements
		ArticleListAdapter.ArticleAdapterListener, Model.FeedViewListener, 
		FavoriteListAdapter.FavoriteAdapterListener, MoreListAdapter.MoreAdapterListener,
		ScrollTextView.ScrollTextListener {

	/**
	 * Debug switches, all off by default; DEBUG turns on the log calls, StrictMode in onCreate and
	 * Flurry's test settings in loadInitialFeed.
	 */
	public static boolean DEBUG = false;
	/**
	 * TRACE starts method tracing in onCreate and stops it when the splash fade ends.
	 */
	protected static boolean TRACE = false;
	protected static boolean VERBOSE = false;
	/**
	 * VIEW_SERVER registers this window with ViewServer in onCreate, focuses it in onResume and
	 * removes it in onDestroy.
	 */
	protected static boolean VIEW_SERVER = false;

	protected final static String TAG = TorchActivity.class.getName();
	
	protected static final String PREFS_NAME = "mPrefs";
	
	/**
	 * MORE_INDEX marks the more list both in mCurrentFeed and in loadNewFeed. It must not equal
	 * any real feed index or MoreListAdapter.EXCLUSIVES.
	 */
	protected final static int MORE_INDEX = -99;

	/**
	 * The ordinal of the state is what gets saved in the bundle, so reordering these constants
	 * changes which screen a saved instance restores to.
	 */
	public enum ViewState {
		FAVORITE_LIST,
		ARTICLE_LIST,
		MORE_LIST
	}

	protected final Context mContext = this;
	/**
	 * The application object, cast in onCreate; it supplies every branded drawable, string, flag
	 * and feed index this screen uses.
	 */
	private ResourceListener mRListener;
	
	private AdView mAdView;
	protected AQuery mAq;
	protected Resources mResources;

	protected Model mModel;
	protected PanelSliderView mPanelSliderView;

	protected Article mCurrentArticle;
	protected ViewState mCurrentState;
	/**
	 * Index of the feed on screen, or MORE_INDEX while the more list shows; loadNewFeed is the
	 * only place that changes it after onCreate.
	 */
	protected int mCurrentFeed;
	/**
	 * Set by the fifth tab and cleared by the other four, so Back on a feed opened from the more
	 * list returns to that list instead of asking to exit.
	 */
	protected boolean mCameFromMoreList;
	protected boolean mIsSearchShowing;
	private InterstitialAd mInterstitialAd;

	/**
	 * Replaced on every setArticleListAdapter call; the search watcher and the model callbacks
	 * always act on whichever adapter is current.
	 */
	protected ArticleListAdapter mArticleListAdapter;
	protected PullToRefreshListView mArticleListView;
	protected ListView mFavoriteListView;
	
	/**
	 * The touch-down x from setDownXValue, compared with the release x in handleSwipe.
	 */
	protected float mDownXValue;

	protected ImageView mHeaderRightButton;
	protected ImageView mHeaderLeftButton;
	protected Button mHeaderLoginButton;
	protected RelativeLayout mHeaderLeftButtonCount;
	protected ScrollTextView mScrollText;

	protected ImageView mSplash;

	// Filters the list while the search box shows; attached and removed with the box.
	private TextWatcher mTextWatcher;

	// The crash reporter this screen installed last and the handler it hands crashes on to.
	private static Thread.UncaughtExceptionHandler sCrashReporter, sPreviousHandler;

	@Override
	protected void onStart() {
		if (DEBUG) Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys and the ordinal encoding must match the reads in onCreate; the search box is
		// not saved and always starts closed.
		if (DEBUG) Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putInt("mCurrentFeed", mCurrentFeed);
		outState.putInt("mCurrentState", mCurrentState.ordinal());
		outState.putBoolean("mCameFromMoreList", mCameFromMoreList);
	}

	@Override
	protected void onDestroy() {
		if (DEBUG) Log.d(TAG, "onDestroy()");
		// mAdView stays null until loadInitialFeed runs after the interstitial, so a screen closed
		// before then has no banner to destroy.
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (VIEW_SERVER)
			ViewServer.get(this).removeWindow(this);

		// The AQuery cache is cleaned only when this activity is the root of its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}

		// The model comes from the application and can outlive this screen, so its listener is
		// cleared to stop callbacks into a destroyed activity.
		mModel.setFeedViewListener(null);

		super.onDestroy();
	}

	public void onResume() {
		if (DEBUG) Log.d(TAG, "onResume()");
		if (VIEW_SERVER) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		// Favorites and the header buttons are refreshed each time the screen comes back to the
		// front.
		updateFavorites();
		setButtons();
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}


	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	public void onStop() {
		if (DEBUG) Log.d(TAG, "onStop()");
		super.onStop();

		// Ends the Flurry session that loadInitialFeed opens.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Called when the activity is first created. This is where you should
	 * perform all of your normal static set-up: create views, bind data to
	 * lists, and so on. This method is passed a Bundle object containing the
	 * activity's previous state, if that state was captured. Always followed by
	 * onStart().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Log.d(TAG, "onCreate()");

		// A reporter that an earlier instance installed is replaced, not wrapped, so a recreated
		// screen neither reports a crash twice nor keeps the old screen.
		if (Thread.getDefaultUncaughtExceptionHandler() != sCrashReporter)
			sPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Example: on the first create the default is the platform handler, so it becomes
		// sPreviousHandler and reporter R1 is installed; on a recreate the default is R1, equal to
		// sCrashReporter, so sPreviousHandler stays the platform handler and the new reporter
		// forwards to it.
		Thread.UncaughtExceptionHandler oldHandler = sPreviousHandler;

		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						// report the crash to Flurry
						try {
							// Reports the top frame of the cause, as "(Class.method: line)
							// message"; a throwable with no cause or an empty trace throws here,
							// the empty catch swallows it, and the crash still goes on to
							// oldHandler.
							StackTraceElement e = ex.getCause().getStackTrace()[0];
							String msg = "(" + e.getClassName() + "." + e.getMethodName() + 
									": " + e.getLineNumber() + ") " + ex.getMessage();
							Map<String,String> msgMap = new HashMap<String,String>();
							msgMap.put("msg", msg);
							Log.e(TAG, "uncaught Exception: " + msg);
			                FlurryAgent.logEvent("UncaughtException", msgMap);
			                FlurryAgent.onError("UncaughtException", msg, "");
						} catch (Exception e) {
						}
						
						//call original handler  
						oldHandler.uncaughtException(thread, ex);
					}
				});
		// Read back from the thread so the next onCreate can recognise the reporter installed
		// here.
		sCrashReporter = Thread.getDefaultUncaughtExceptionHandler();

		// The application must implement ResourceListener, or this cast throws.
		mRListener = (ResourceListener) mContext.getApplicationContext();
		mResources = getResources();

		super.onCreate(savedInstanceState);

		if (DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			.detectAll()
			.penaltyLog()
			.build());

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
			.detectAll()
			.penaltyLog()
			.build());
		}

		mAq = new AQuery(this);

		if (VIEW_SERVER)
			ViewServer.get(this).addWindow(this);

		if (TRACE)
			Debug.startMethodTracing("pwtorch.startup");

		// Clears the window background so only the layout's own backgrounds are drawn.
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.base);

		// These look views up by id, so they must follow setContentView.
		setBaseResources();
		
		setTopLayoutResources();
		setArticleListLayoutResources();
		
		// The model must be set before initEventListeners, whose adapters read favorites and login
		// state from it.
		mModel = ((ModelApplication) getApplication()).getModel();

		mModel.setFeedViewListener(this);

		mSplash = (ImageView) findViewById(R.id.splash);
		mPanelSliderView = (PanelSliderView) findViewById(R.id.panel_slider);

		// A fresh start opens on the first tab's feed with the splash shown and the panel hidden
		// until fadeSplash makes it visible.
		if (savedInstanceState == null) {
			mCurrentFeed = mRListener.getInteger$button_one();
			mCurrentState = ViewState.ARTICLE_LIST;
			mCameFromMoreList = false;
			mAq.id(mPanelSliderView).gone();
			mAq.id(mSplash).visible();

		} else {

			mCurrentFeed = savedInstanceState.getInt("mCurrentFeed");
			// Turns the saved ordinal back into a state; the splash is skipped because the screen
			// was already running.
			mCurrentState = ViewState.values()[savedInstanceState.getInt("mCurrentState")];
			mCameFromMoreList = savedInstanceState.getBoolean("mCameFromMoreList");

			mAq.id(mPanelSliderView).visible();
			mAq.id(mSplash).gone();
			mSplash.destroyDrawingCache();
			// The favorites panel is open again if it was open over a feed; the more list reopens
			// on its own in loadNewFeed.
			if (mCurrentState == ViewState.FAVORITE_LIST && mCurrentFeed != MORE_INDEX) {
				mPanelSliderView.swapView();
			}
		}

		// The search box is never restored, so the flag starts false in both branches.
		mIsSearchShowing = false;
		initEventListeners();
		setButtons();
		// A screen restored on the more list keeps the first tab's feed behind it.
		setArticleListAdapter(mCurrentFeed == MORE_INDEX ? mRListener.getInteger$button_one() : mCurrentFeed);
		// The feed is not loaded yet: either onAdLoaded shows the ad and onAdClosed later calls
		// loadInitialFeed, or onAdFailedToLoad calls it directly.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(mRListener.getString$adMobInterstitialID());
		     
		// Set the AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            // The ad is shown as soon as it loads; loading continues only once the user closes it.
            public void onAdLoaded() {
                Log.d("Ads", "Ad loaded, showing now..");
                // Show ad if it's loaded
                mInterstitialAd.show();
            }
            
            @Override
            public void onAdClosed() {
            	loadInitialFeed();
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: errorcode: "+errorCode);
            	// ad failed to load; continue
        		loadInitialFeed();            	
            }
        });
        
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(Model.getAdRequest());
	}
 
	/**
	 * Runs once the interstitial closes or fails; a screen restored with mCurrentFeed equal to
	 * MORE_INDEX reopens the more list through loadNewFeed, and the splash fades only on a fresh
	 * start, where it is still visible.
	 */
	private void loadInitialFeed() {
		// Create the AdMob banner
		mAdView = Model.getAdView(this, mRListener.getString$adMobID());

		// Lookup the FrameLayout that holds the banner
		FrameLayout layout = (FrameLayout)findViewById(R.id.ad);

		// Add the adView to it
		layout.addView(mAdView);

		// Initiate a generic request to load it with an ad
		mAdView.loadAd(Model.getAdRequest());

		loadNewFeed(mCurrentFeed);

		if (mSplash.getVisibility() == View.VISIBLE) {
			fadeSplash();
		}
		if (DEBUG) {
			Log.d("FlurryAgent", "Agent Version: " + FlurryAgent.getAgentVersion());
			FlurryAgent.setLogLevel(Log.VERBOSE);
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.enableTestAds(true);
		}
		// configure Flurry
		FlurryAgent.onStartSession(this, mRListener.getString$flurry_api_key());
		FlurryAgent.setLogEvents(true);		
	}
	
	/**
	 * Sets every tab to its unpressed image; setTabBarButtons later marks the active one.
	 */
	private void setArticleListLayoutResources() {
		mAq.id(R.id.tab_bar_background).image(mRListener.getDrawable$tab_bar_bg());
		mAq.id(R.id.button_one).image(mRListener.getDrawable$button_one());
		mAq.id(R.id.button_two).image(mRListener.getDrawable$button_two());
		mAq.id(R.id.button_three).image(mRListener.getDrawable$button_three());
		mAq.id(R.id.button_four).image(mRListener.getDrawable$button_four());
		mAq.id(R.id.button_five).image(mRListener.getDrawable$button_five());
	}

	/**
	 * Applies the branded header drawables from mRListener to the views the layout defines.
	 */
	private void setTopLayoutResources() {
		mAq.id(R.id.top_view_holder).getView().setBackgroundDrawable(mRListener.getDrawable$bookmark_bg());
		mAq.id(R.id.header_background).image(mRListener.getDrawable$header_bg());		
		mAq.id(R.id.header_left_button).image(mRListener.getDrawable$ic_feeds_button());
		mAq.id(R.id.favorite_count_icon).image(mRListener.getDrawable$bookmark_number());
		mAq.id(R.id.header_icon).image(mRListener.getDrawable$logo());		
		mAq.id(R.id.header_right_button).image(mRListener.getDrawable$ic_search_button());
		mAq.id(R.id.header_login_button).getButton().setBackgroundDrawable(mRListener.getDrawable$btn_login());
	}

	/**
	 * Applies the branded panel background and splash image.
	 */
	private void setBaseResources() {
		mAq.id(R.id.panel_slider).getView().setBackgroundDrawable(mRListener.getDrawable$bookmark_bg());
		mAq.id(R.id.splash).image(mRListener.getDrawable$splash());
	}

	private void initEventListeners() {

		if (DEBUG) Log.d(TAG, "initEventListeners()");

		// Favorites View

		mFavoriteListView = (ListView) findViewById(R.id.favorites_list);
		// The favorites adapter wraps the model's favorites list, which updateFavorites refreshes
		// through notifyDataSetChanged.
		mFavoriteListView.setAdapter(new FavoriteListAdapter(this, mModel.getFavorites(), mModel));

		// More Layout Adapter

		mAq.id(R.id.more_list).adapter(new MoreListAdapter(this, mModel.isLoggedIn(),
				mRListener.getInteger$vip_count()));

		// Header

		mScrollText = (ScrollTextView) findViewById(R.id.scrolltext);
		// Shows "Loading..." until the ticker has articles; a tap opens the current ticker article
		// only after articlesLoaded reports true.
		mAq.id(mScrollText).text("Loading...").clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DEBUG) Log.d(getClass().getName(), "onClick()");
				if (mScrollText.articlesLoaded())
					showArticle(mScrollText.getCurrentArticle());
			}
		});
		mScrollText.startScroll();
		mAq.id(R.id.header_background).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
			
		});

		// Each text change filters the current article adapter; the watcher is attached only while
		// the search box shows.
		mTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mArticleListAdapter != null)
					mArticleListAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		final EditText searchBox = (EditText) findViewById(R.id.search_box);
		// Tapping the box while another state is showing slides the panel back and marks the
		// article list current.
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentState != ViewState.ARTICLE_LIST) {
					mPanelSliderView.swapView();
					mCurrentState = ViewState.ARTICLE_LIST;
				}
			}
		});
		mHeaderRightButton = (ImageView) findViewById(R.id.header_right_button);
		// In the article list this toggles search; both paths rebuild the adapter, which drops any
		// filter left from the last search. In the more list it opens the login dialog.
		mHeaderRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (mCurrentState) {
				case ARTICLE_LIST: {
					// When search closes, the adapter is rebuilt to drop the filter.
					if (mIsSearchShowing) {
						closeSearch();
						setArticleListAdapter(mCurrentFeed);
					} else {
						searchBox.setVisibility(View.VISIBLE);
						mAq.id(R.id.tab_bar).gone();
						searchBox.addTextChangedListener(mTextWatcher);
						mIsSearchShowing = true;
						setArticleListAdapter(mCurrentFeed);
					}
				} break;
				case MORE_LIST: {
					showLoginDialog();
				} break;
				case FAVORITE_LIST: {
				} break;
				}
			}
		});
		// The left button opens and closes the favorites panel through onHeaderLeftClick.
		mHeaderLeftButton = (ImageView) findViewById(R.id.header_left_button);
		mHeaderLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onHeaderLeftClick();
			}
		});

		// ArticleList

		mArticleListView = (PullToRefreshListView) findViewById(R.id.article_list);
		mArticleListView.setEmptyView(findViewById(R.id.empty_list));
		
		// The model holds the spinner so it can show progress while a feed loads.
		mModel.setArticleListProgressBar((ProgressBar)findViewById(R.id.loading_spinner));
		// Pull-to-refresh reloads the current feed; updateArticles then ends the refresh with
		// onRefreshComplete.
		mArticleListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (DEBUG) Log.d(getClass().getName(), "onRefresh()");
				loadNewFeed(mCurrentFeed);
			}
		});

		// Footer

		mAq.id(R.id.button_one).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNewFeed(mRListener.getInteger$button_one());
				mCameFromMoreList = false;
			}			
		});

		mAq.id(R.id.button_two).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNewFeed(mRListener.getInteger$button_two());
				mCameFromMoreList = false;
			}			
		});

		mAq.id(R.id.button_three).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNewFeed(mRListener.getInteger$button_three());
				mCameFromMoreList = false;
			}			
		});

		mAq.id(R.id.button_four).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNewFeed(mRListener.getInteger$button_four());
				mCameFromMoreList = false;
			}			
		});

		// The fifth tab opens the more list and marks that feeds chosen from it should return
		// there on Back.
		mAq.id(R.id.button_five).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadNewFeed(MORE_INDEX);
				mCameFromMoreList = true;
			}
		});

		mHeaderLoginButton = (Button)findViewById(R.id.header_login_button);
		// Logs out when logged in, otherwise opens the login dialog; setButtons shows this button
		// only in the more list.
		mAq.id(mHeaderLoginButton).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mModel.isLoggedIn()) {
					mModel.logout();
				} else {
					showLoginDialog();
				}
			}
		});

		mHeaderLeftButtonCount = (RelativeLayout)findViewById(R.id.header_left_button_count);
	}

	/**
	 * From favorites it slides back to the article list; from the article list, after hiding any
	 * search keyboard, and from the more list it slides to favorites. Example: ARTICLE_LIST with
	 * search open hides the keyboard, swaps the panel and sets FAVORITE_LIST.
	 */
	private void onHeaderLeftClick() {
		EditText searchBox = (EditText) findViewById(R.id.search_box);
		switch (mCurrentState) {
		case FAVORITE_LIST: {
			mCurrentState = ViewState.ARTICLE_LIST;

			mPanelSliderView.swapView();
			break;
		}
		case ARTICLE_LIST: {
			if (mIsSearchShowing) {
				InputMethodManager imm = 
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden because the search box slides away with the panel.
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			}
		}
		// falls through: both lists slide over to the favorites
		case MORE_LIST: {
			mPanelSliderView.swapView();

			mCurrentState = ViewState.FAVORITE_LIST;
			break;
		}
		}
	}


	@Override
	public void onBackPressed() {
		if (DEBUG) Log.d(TAG, "onBackPressed()");

		// Favorites slides back to the article list; a feed opened from the more list returns to
		// it; otherwise, and always from the more list, an exit prompt shows.
		switch (mCurrentState) {
		case FAVORITE_LIST: {
			mCurrentState = ViewState.ARTICLE_LIST;

			setButtons();
			mPanelSliderView.swapView();
			break;
		}
		case ARTICLE_LIST: {
			if (mCameFromMoreList) {
				loadNewFeed(MORE_INDEX);
			} else {
				confirmExit();
			}
			break;
		}
		case MORE_LIST: {
			// The flag is cleared here because leaving the more list ends the path that Back would
			// return along.
			mCameFromMoreList = false;
			confirmExit();
			break;
		}			
		}
	}


	/* Interfaces */

	@Override
	public void loadNewFeed(int feedIndex) {
		// Refresh the banner ad
		if (mAdView != null) {
			// mAdView is null until loadInitialFeed, so calls before the interstitial finishes
			// skip the banner refresh; every later feed switch asks for a new banner.
			mAdView.loadAd(Model.getAdRequest());
		}
		
		if (DEBUG) Log.d(TAG, "loadNewFeed(" + feedIndex + ")");

		// Cancels outstanding AQuery requests, then takes one of three paths: the exclusives link,
		// the more list for MORE_INDEX, or a real feed index.
		mAq.ajaxCancel();

		// EXCLUSIVES is checked first and never reaches getFeedUrl. It opens the exclusives link
		// in a web view with override false and leaves mCurrentFeed, the state and the tab bar
		// unchanged.
		if (feedIndex == MoreListAdapter.EXCLUSIVES) {
			showWebView(mRListener.getString$exclusives(), false);
		} else if (feedIndex == MORE_INDEX) {
			// Back from a feed closes its search first, with its header button, which the more
			// list hides.
			if (mIsSearchShowing)
				mHeaderRightButton.performClick();
			// Example: loadNewFeed(MORE_INDEX) shows the more list, sets MORE_LIST, and
			// setTabBarButtons(-99) matches no tab index and falls to the fifth tab's pressed
			// image.
			mAq.id(R.id.more_list).visible();
			mCurrentState = ViewState.MORE_LIST;
			mCurrentFeed = MORE_INDEX;
			setButtons();
			setTabBarButtons(feedIndex);
		} else {
			// A URL ending in .xml or .rss is loaded as a feed; any other URL, for example one
			// ending in .html, opens in the web view with override true and leaves the current
			// feed, state and tabs as they were.
			if (mModel.getFeedUrl(feedIndex).endsWith(".xml") || mModel.getFeedUrl(feedIndex).endsWith(".rss")) {
				mModel.loadArticles(feedIndex);
				// Leaving the more list for a feed hides it and returns to the article list state.
				if (mCurrentState == ViewState.MORE_LIST) {
					mAq.id(R.id.more_list).gone();
					mCurrentState = ViewState.ARTICLE_LIST;
				}
				mCurrentFeed = feedIndex;
				setArticleListAdapter(feedIndex);
				setButtons();
				setTabBarButtons(feedIndex);
				// A new feed closes the search box. The adapter set above is unfiltered.
				if (mIsSearchShowing)
					closeSearch();
			} else {
				showWebView(mModel.getFeedUrl(feedIndex), true);
			}
		}
	}

	@Override
	public void updateArticles() {
		if (DEBUG) Log.d(TAG, "updateArticles()");
		if (!mScrollText.articlesLoaded())
			mModel.loadArticles(mRListener.getInteger$ticker_index());
		mArticleListAdapter.notifyDataSetChanged();
		mArticleListView.onRefreshComplete();
	}

	@Override
	public void updateCalendar() {
		// Does the same as updateArticles.
		if (DEBUG) Log.d(TAG, "updateCalendar()");
		if (!mScrollText.articlesLoaded())
			mModel.loadArticles(mRListener.getInteger$ticker_index());
		mArticleListAdapter.notifyDataSetChanged();
		mArticleListView.onRefreshComplete();
	}

	@Override
	public void updateFavorites() {
		if (DEBUG) Log.d(TAG, "setFavorites()");
		((FavoriteListAdapter)mFavoriteListView.getAdapter()).notifyDataSetChanged();
		updateFavoritesCountIcon();
	}

	@Override
	public void updateScroller() {
		// Hands the ticker feed's articles to the scrolling header.
		mScrollText.setArticles(mModel.getArticles(mRListener.getInteger$ticker_index()));		
	}

	@Override
	public void showArticle(Article art) {
		if (mCurrentState == ViewState.FAVORITE_LIST) {
			mHeaderLeftButton.performClick();
		}
		Intent article = new Intent(this, ArticleActivity.class);
		article.putExtra("mArticle", art);
		article.putExtra("mCurrentFeed", mCurrentFeed);
		startActivity(article);
	}

	@Override
	public boolean isFavorite(Article a) {
		if (DEBUG) Log.d(TAG, "isFavorite()");
		return mModel.isFavorite(a);
	}

	@Override
	public void addFavorite(Article a) {
		if (DEBUG) Log.d(TAG, "addFavorite()");
		mModel.addFavorite(a);
		updateFavorites();
	}

	@Override
	public void removeFavorite(final Article a) {
		if (DEBUG) Log.d(TAG, "removeFavorite()");
		if (mCurrentState == ViewState.FAVORITE_LIST) {
			Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			anim.setDuration(500);
			// Child views are counted from the first visible row, not from the top of the list.
			mFavoriteListView.getChildAt(((FavoriteListAdapter)mFavoriteListView.getAdapter()).findArticle(a)
					- mFavoriteListView.getFirstVisiblePosition()).startAnimation(anim);
			// Removal waits for anim.getDuration(), 500 ms, so the row finishes sliding before the
			// lists redraw. Example: with the first visible row at position 3, an article at
			// adapter position 5 animates child 2.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mModel.removeFavorite(a);
					updateFavorites();
					mArticleListAdapter.notifyDataSetChanged();
				}
			}, anim.getDuration());
		} else {
			mModel.removeFavorite(a);
			updateFavorites();
		}
	}

	@Override
	public void setDownXValue(float xValue) {
		if (DEBUG) Log.d(TAG, "setDownXValue()");
		mDownXValue = xValue;
	}

	@Override
	public boolean handleSwipe(float xValue) {
		if (DEBUG) Log.d(TAG, "handleSwipe()");
		if (mDownXValue < xValue - this.getWindowManager().getDefaultDisplay().getWidth()/4) {
			if (mCurrentState == ViewState.ARTICLE_LIST) {
				if (DEBUG) Log.d(TAG, "swipe right");
				mHeaderLeftButton.performClick();
				return true;
			}
		} else if (mDownXValue - this.getWindowManager().getDefaultDisplay().getWidth()/4 > xValue) {
			if (mCurrentState == ViewState.FAVORITE_LIST) {
				if (DEBUG) Log.d(TAG, "swipe left");
				mHeaderLeftButton.performClick();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSearchShowing() {
		if (DEBUG) Log.d(TAG, "isSearchShowing()");
		return mIsSearchShowing;
	}

	@Override
	public void updateLoginStatus() {
		mAq.id(R.id.more_list).adapter(new MoreListAdapter(this, mModel.isLoggedIn(), 
				mRListener.getInteger$vip_count()));

		setButtons();
	}

	/* Helper Methods */

	/**
	 * Hides the search box and brings the tab bar back. The watcher is removed before the text is
	 * cleared, so clearing does not trigger another filter.
	 */
	private void closeSearch() {
		EditText searchBox = (EditText) findViewById(R.id.search_box);
		InputMethodManager imm = 
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		searchBox.removeTextChangedListener(mTextWatcher);
		searchBox.setText("");
		searchBox.setVisibility(View.GONE);
		mAq.id(R.id.tab_bar).visible();
		mIsSearchShowing = false;
	}

	/**
	 * Yes finishes the activity; No only dismisses the dialog.
	 */
	private void confirmExit() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Confirm")
		.setMessage("Are you sure you want to exit " + mRListener.getString$activity_title() + "?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		})
		.setNegativeButton("No", null)
		.show();		
	}

	/**
	 * Sets the header for the current state: favorites badge in every state, search button outside
	 * the more list, login button only in the more list and only when the login flag is on.
	 */
	private void setButtons() {
		if (DEBUG) Log.d(TAG, "setButtons(): " + mCurrentState.name());
		switch (mCurrentState) {
		case ARTICLE_LIST: {
			updateFavoritesCountIcon();			
			mAq.id(mHeaderLeftButton).image(mRListener.getDrawable$ic_feeds_button());
			mAq.id(mHeaderRightButton).visible().image(mRListener.getDrawable$ic_search_button());
			mAq.id(mHeaderLoginButton).gone();
		} break;
		case FAVORITE_LIST: {
			updateFavoritesCountIcon();
			mAq.id(mHeaderLeftButton).image(mRListener.getDrawable$ic_feeds_button());
			mAq.id(mHeaderRightButton).visible();
			mAq.id(mHeaderLoginButton).gone();
		} break;
		case MORE_LIST: {
			updateFavoritesCountIcon();
			mAq.id(mHeaderLeftButton).image(mRListener.getDrawable$ic_feeds_button());
			mAq.id(mHeaderRightButton).gone();
			if (mRListener.getBoolean$login()) {
				mAq.id(mHeaderLoginButton).visible().text(mModel.isLoggedIn() ? "Logout" : "Login");
			}
		} break;
		}
		mHeaderRightButton.invalidate();
		mHeaderLeftButton.invalidate();
	}

	/**
	 * Resets all five tabs, then marks the first whose configured index equals activeFeedIndex;
	 * any index not on tabs one to four, such as MORE_INDEX or a feed from the more list, marks
	 * the fifth tab.
	 */
	private void setTabBarButtons(int activeFeedIndex) {
		if (DEBUG) Log.d(TAG, "setTabBarButtons()");
		mAq.id(R.id.button_one).image(mRListener.getDrawable$button_one());
		mAq.id(R.id.button_two).image(mRListener.getDrawable$button_two());
		mAq.id(R.id.button_three).image(mRListener.getDrawable$button_three());
		mAq.id(R.id.button_four).image(mRListener.getDrawable$button_four());
		mAq.id(R.id.button_five).image(mRListener.getDrawable$button_five());

		if (activeFeedIndex == mRListener.getInteger$button_one())
			mAq.id(R.id.button_one).image(mRListener.getDrawable$button_one_pressed());
		else if (activeFeedIndex == mRListener.getInteger$button_two())
			mAq.id(R.id.button_two).image(mRListener.getDrawable$button_two_pressed());
		else if (activeFeedIndex == mRListener.getInteger$button_three())
			mAq.id(R.id.button_three).image(mRListener.getDrawable$button_three_pressed());
		else if (activeFeedIndex == mRListener.getInteger$button_four())
			mAq.id(R.id.button_four).image(mRListener.getDrawable$button_four_pressed());
		else
			mAq.id(R.id.button_five).image(mRListener.getDrawable$button_five_pressed());		
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(String link, boolean override) {
		if (DEBUG) Log.d(TAG, "showWebView()");
		Intent wView = new Intent(this,WebViewActivity.class);
		wView.putExtra("mUrl", link);
		wView.putExtra("mOverride", override);
		startActivity(wView);
	}

	/**
	 * A new adapter on every call, which also discards any search filter the old one held.
	 */
	private void setArticleListAdapter(int feed) {
		if (DEBUG) Log.d(TAG, "setArticleListAdapter(" + feed + ")");
		mArticleListAdapter = new ArticleListAdapter(this, mModel.getArticles(feed), mModel);
		mArticleListView.setAdapter(mArticleListAdapter);
	}

	private void updateFavoritesCountIcon() {
		int fCount = mModel.getFavoritesCount();
		// A count of zero hides the badge; any positive count shows it with the number.
		if (fCount > 0) {
			mAq.id(mHeaderLeftButtonCount).visible();
			mAq.id(R.id.favorite_count).text(String.valueOf(fCount));
		} else {
			mAq.id(R.id.header_left_button_count).gone();
		}
	}

	/**
	 * Full-screen login dialog: Done on the password field clicks sign-in, sign-in hides the
	 * keyboard and hands the progress bar, dialog and credentials to Model.login, and sign-up
	 * opens the signup URL in a browser.
	 */
	private void showLoginDialog() {
		if (DEBUG) Log.d(TAG, "showLoginDialog()");
		final Dialog overlay = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar);
		overlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
		overlay.setContentView(R.layout.vip_login);

		RelativeLayout background = (RelativeLayout)overlay.findViewById(R.id.vip_layout_view);
		background.setBackgroundDrawable(mRListener.getDrawable$bookmark_bg());
		ImageView logo = (ImageView)overlay.findViewById(R.id.vip_login_logo);
		logo.setImageDrawable(mRListener.getDrawable$logo());
		final Button signInButton = (Button)overlay.findViewById(R.id.sign_in_button);
		signInButton.setBackgroundDrawable(mRListener.getDrawable$btn_login());
		final Button signUpButton = (Button)overlay.findViewById(R.id.sign_up_button);
		signUpButton.setBackgroundDrawable(mRListener.getDrawable$btn_login());
		final EditText username = (EditText)overlay.findViewById(R.id.vip_login_username);
		final EditText password = (EditText)overlay.findViewById(R.id.vip_login_password);
		final ProgressBar pb = (ProgressBar)overlay.findViewById(R.id.logging_in);

		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mAq.id(signInButton).click();
					return true;
				}
				return false;
			}
		});

		mAq.id(signInButton).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DEBUG) Log.d(getClass().getName(), "onClick()");

				InputMethodManager imm = 
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

				mModel.login(pb, overlay, username.getText().toString(), password.getText().toString());
			}
		});

		mAq.id(signUpButton).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(mRListener.getString$vip_signup()));  
				intent.addCategory(Intent.CATEGORY_BROWSABLE);  
				startActivity(intent);  
			}
		});

		overlay.show();
	}
	
	/**
	 * The panel becomes visible under the splash; after a 1000 ms offset the splash fades over
	 * 3000 ms. At the start the first tab's adapter is set again; at the end the splash is hidden
	 * and its id is set to -1, so findViewById(R.id.splash) no longer finds it.
	 */
	private void fadeSplash() {
		AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(3000);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				mSplash.setVisibility(View.GONE);
				mSplash.destroyDrawingCache();
				mSplash.setId(-1);
				if (TRACE)
					Debug.stopMethodTracing();
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {
				setArticleListAdapter(mRListener.getInteger$button_one());
			}
		});
		mPanelSliderView.setVisibility(View.VISIBLE);
		out.setStartOffset(1000);
		mSplash.setAnimation(out);
	}


}
