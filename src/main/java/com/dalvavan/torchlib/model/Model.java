/*
 * Holds the app's feed articles, calendar events, favorites and login state, and fetches RSS feeds
 * over HTTP with AQuery. Callers request a feed with loadArticles, which puts its index on a
 * queue. A one-permit semaphore lets only one request run at a time, and each finished callback
 * either starts the next queued feed or releases the permit. Parsed items overwrite each feed's
 * list in place, and the registered listeners are told to refresh. Favorites live both in memory
 * and in SharedPreferences keyed by the article's hashCode, and the stored ones are read once in
 * the background at construction.
 */
package com.dalvavan.torchlib.model;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;

public class Model {
	private boolean VERBOSE = false;
	private boolean DEBUG = false;
	final private String LOGIN_PREFS = "login";
	final private String FAV_PREFS = "favoriteList";
	public final String TAG = this.getClass().getName();
	private final Context mContext;

	/**
	 * One list per feed URL, in the same order as mFeedUrls; the constructor creates them all, so
	 * getArticles never finds a missing list for a valid index.
	 */
	private ArrayList<ArrayList<Article>> mArticleLists;
	private ArrayList<Event> mEvents;
	private ArrayList<Article> mFavoriteList;
	private String[] mFeedUrls;
	private SharedPreferences mFavoriteStorage;
	private FeedViewListener mFeedViewListener;
	private ArticleViewListener mArticleViewListener;
	private ProgressBar mProgressBar;
	/**
	 * Feed indexes waiting to load, newest request first; guarded by synchronizing on the list
	 * itself, because the network callbacks change it too.
	 */
	private LinkedList<Integer> mFeedQueue;
	/**
	 * Holding the single permit means owning the running request chain, so at most one feed fetch
	 * is in flight.
	 */
	private Semaphore mStartQueue;
	/**
	 * Set by reload; while non-null, parseFeedXml skips the list refresh callbacks, reports the
	 * matching item through onArticleReload, and then clears it.
	 */
	private Article mReloadingArticle;
	private String mVipUrl;
	private String mLoginName;
	private String mLoginPass;
	/**
	 * Consecutive failed feed fetches; reset on any success, or after the third failure, when the
	 * failing feed is dropped.
	 */
	private int mNetworkFailCount;
	/**
	 * The feed whose finished load triggers updateScroller instead of updateArticles.
	 */
	private int mTickerIndex;
	AQuery mAq;

	public Model(Context context, String[] feeds, int ticker, String vip_url) {
		if (DEBUG)
			Log.d(TAG, "Model() " + feeds.length + " " + feeds[0]);
		mContext = context;
		mFeedUrls = feeds;
		mArticleLists = new ArrayList<ArrayList<Article>>();
		mFavoriteList = new ArrayList<Article>();
		mFeedQueue = new LinkedList<Integer>();
		mAq = new AQuery(context);
		mStartQueue = new Semaphore(1);
		mNetworkFailCount = 0;
		mReloadingArticle = null;
		mVipUrl = vip_url;
		// Set here, so a favorite added before the stored ones are read can be stored too.
		mFavoriteStorage = mContext.getSharedPreferences(FAV_PREFS,
				Context.MODE_PRIVATE);
		// The read runs in the background and mFavoriteList is filled only later in onPostExecute,
		// so favorites look empty until then.
		GetFavorites getFavoritesList = new GetFavorites();
		getFavoritesList.execute();
		int i = mFeedUrls.length;
		mTickerIndex = ticker;
		while (i > 0) {
			mArticleLists.add(new ArrayList<Article>());
			i--;
		}
		// With an empty VIP URL the stored login is ignored and the name stays empty, so
		// isLoggedIn returns false.
		if (!mVipUrl.isEmpty()) {
			mLoginName = mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
					.getString("username", "");
			mLoginPass = mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
					.getString("password", "");
		} else
			mLoginName = "";
	}

	public void setArticleViewListener(ArticleViewListener listener) {
		mArticleViewListener = listener;
	}

	public interface ArticleViewListener {

		/**
		 * Called when the article being reloaded is found in the refreshed feed
		 */
		void onArticleReload(Article newArticle);
	}

	public void setFeedViewListener(FeedViewListener listener) {
		mFeedViewListener = listener;
	}

	public interface FeedViewListener {

		/**
		 * Called when the ticker is updated
		 */
		void updateScroller();

		/**
		 * Called when the articles list is updated
		 */
		void updateArticles();
		
		void updateFavorites();

		void updateCalendar();
		
		void updateLoginStatus();
	}

	public void addFavorite(Article favArticle) {
		if (DEBUG)
			Log.d(TAG, "addFavorite() " + favArticle.getTitle());
		boolean add = false;
		if (mFavoriteList.size() == 0) {
			mFavoriteList.add(favArticle);
			mFavoriteStorage.edit()
					.putString(String.valueOf(favArticle.hashCode()),
							favArticle.getPseudoBencodedArticle()).apply();
		} else {
			add = true;
			// Duplicates are judged by equals; an article already in the list is neither added
			// again nor rewritten in storage.
			for (Article a : mFavoriteList)
				if (a.equals(favArticle)) {
					add = false;
				}
			if (add) {
				if (VERBOSE)
					Log.v(TAG, "addFavorite() adding " + favArticle.getTitle());
				mFavoriteList.add(favArticle);
				mFavoriteStorage.edit()
						.putString(String.valueOf(favArticle.hashCode()),
								favArticle.getPseudoBencodedArticle()).apply();
			}
		}
	}

	public void removeFavorite(Article article) {
		if (DEBUG)
			Log.d(TAG, "removeFavorite() " + article.getTitle());
		// Loops because remove takes out only the first equal entry, and repeats until none is
		// left.
		while (mFavoriteList.remove(article))
			;
		mFavoriteStorage.edit().remove(String.valueOf(article.hashCode()))
				.apply();
	}

	public boolean isFavorite(Article article) {
		if (DEBUG)
			Log.d(TAG, "isFavorite()");
		for (Article a : mFavoriteList) {
			if (a.equals(article)) {
				if (VERBOSE)
					Log.v(TAG, "isFavorite() true " + article.getTitle());
				// Changed content replaces the stored favorite in place.
				if (article.deepHashCode() != a.deepHashCode()) {
					mFavoriteList.set(mFavoriteList.indexOf(a), article);
					mFavoriteStorage.edit()
							.putString(String.valueOf(article.hashCode()),
									article.getPseudoBencodedArticle()).apply();
				}
				return true;
			}
		}
		if (VERBOSE)
			Log.v(TAG, "isFavorite() false " + article.getTitle());
		return false;
	}

	public ArrayList<Article> getFavorites() {
		if (DEBUG)
			Log.d(TAG, "getFavorites()");
		// Returns the live list itself, so a caller's changes act on the model directly.
		return mFavoriteList;
	}

	public String getFeedUrl(int index) {
		return mFeedUrls[index];
	}

	public int getFavoritesCount() {
		return mFavoriteList.size();
	}

	public ArrayList<Article> getArticles(int feed) {
		if (DEBUG)
			Log.d(TAG, "getArticles(" + feed + ")");
		return mArticleLists.get(feed);
	}

	public void loadArticles(int feed) {
		if (DEBUG)
			Log.d(TAG, "loadArticles(" + feed + ")");
		// Moving an already queued feed to the front keeps one entry per feed and serves the
		// latest request first; for example, queue [2, 5] plus a request for 5 becomes [5, 2].
		synchronized (mFeedQueue) {
			if (mFeedQueue.contains(feed)) {
				mFeedQueue.remove((Integer) feed);
				mFeedQueue.addFirst(feed);
			} else
				mFeedQueue.addFirst(feed);
		}
		// Only a caller that wins the permit starts the chain. Otherwise the running chain reaches
		// this feed from its callback.
		if (mStartQueue.tryAcquire())
			runQueue();
	}

	public void setArticleListProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	private void runQueue() {
		if (DEBUG)
			Log.d(TAG, "runQueue()");
		synchronized (mFeedQueue) {
			// Takes the head, which is the most recently requested feed. The queue is non-empty
			// here because loadArticles has just added to it and the callback checks isEmpty
			// before recursing.
			final int feed = mFeedQueue.pop();
			if (VERBOSE)
				Log.v(TAG, "runQueue() ajax(" + feed + ") " + mFeedQueue.size());
			if (mProgressBar != null)
				mAq.progress(mProgressBar);
			if (isLoggedIn()) {
				if (DEBUG)
					Log.d(TAG, "login: true");
				// Credentials are attached only while a login name is set; logout clears the
				// handle with auth(null).
				BasicHandle bh = new BasicHandle(mLoginName, mLoginPass);
				mAq.auth(bh);
			}
			mAq.ajax(mFeedUrls[feed], XmlPullParser.class, 60000,
					new AjaxCallback<XmlPullParser>() {
						@Override
						public void callback(String url, XmlPullParser xpp,
								AjaxStatus status) {

							mAq.id(mProgressBar).gone();
							if (VERBOSE)
								Log.v(getClass().getName(),
										"loadArticles() callback "
												+ mFeedUrls[feed] + " " + url
												+ " " + status.getMessage());
							if (xpp != null) {
								mNetworkFailCount = 0;
								parseFeedXml(xpp, feed);
							} else {
								// Example: three failures in a row on feed 4 put it at the back of
								// the queue twice, and on the third failure drop it and cancel any
								// pending reload.
								mNetworkFailCount++;
								synchronized (mFeedQueue) {
									if (mNetworkFailCount == 3) {
										// give up - tried 3 times; a reload waiting on it ends too
										mNetworkFailCount = 0;
										mReloadingArticle = null;
									} else
										// network issue; let's try again
										mFeedQueue.addLast(feed);
								}
							}
							// Either hand off to the next feed while still holding the permit, or
							// release it. The release happens inside the lock; otherwise a
							// loadArticles call could add a feed after the empty check and fail
							// tryAcquire before the release, leaving that feed with nothing to run
							// it.
							synchronized (mFeedQueue) {
								if (mFeedQueue.isEmpty()) {
									mStartQueue.release();
								} else {
									runQueue();
								}
							}
						}
					});
			if (VERBOSE)
				Log.v(TAG, "LoadArticles() sync released");
		}
	}

	private void parseFeedXml(XmlPullParser xpp, int feed) {
		if (DEBUG)
			Log.d(this.getClass().getName(), "readFeedXml(" + mFeedUrls[feed]
					+ ")");

		// index counts the items parsed in this pass; oldSize keeps the previous length so
		// leftover items can be trimmed afterwards.
		int oldSize = mArticleLists.get(feed).size(), index = 0;
		Article article = null;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					// Fields are read only inside an item, so channel-level title or link tags are
					// ignored.
					if (name.equalsIgnoreCase("item"))
						article = new Article();
					else if (article != null) {
						if (name.equalsIgnoreCase("title"))
							article.setTitle(xpp.nextText().trim());
						else if (name.equalsIgnoreCase("link"))
							article.setLink(xpp.nextText().trim());
						else if (name.equalsIgnoreCase("author"))
							article.setAuthor(xpp.nextText().trim());
						else if (name.equalsIgnoreCase("description"))
							article.setDescription(xpp.nextText().trim());
						else if (name.equalsIgnoreCase("pubDate"))
							article.setPubDate(xpp.nextText().trim());
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						if (article != null) {
							// The reloaded article is recognised by hashCode alone.
							if (mReloadingArticle != null
									&& mReloadingArticle.hashCode() == article
											.hashCode()) {
								if (DEBUG)
									article.mReloaded=mReloadingArticle.mReloaded +1;
								if (mArticleViewListener != null)
									mArticleViewListener
											.onArticleReload(article);
							}
							// Overwrites slot index in place; once index passes the old end, set
							// throws and the item is appended instead.
							try {
								mArticleLists.get(feed).set(index, article);
							} catch (Exception e) {
								mArticleLists.get(feed).add(article);
							}
							index++;
							// Refreshes the list view every 10 items during a long feed, but never
							// during a reload.
							if (index % 10 == 0) {
								if (mReloadingArticle == null
										&& mFeedViewListener != null)
									mFeedViewListener.updateArticles();
							}
							if (VERBOSE)
								Log.v(TAG, "readFeedXml() " + index + ": "
										+ article.getTitle());
						}
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}

			// Trims items left over from a longer previous load; for example, oldSize 25 and index
			// 20 remove positions 24 down to 20.
			for (int i = oldSize; i > index; i--) {
				mArticleLists.get(feed).remove(i - 1);
			}

			if (DEBUG)
				Log.d(TAG, "loaded " + index + " articles");
			// A reload finishes here without any list callback.
			if (mReloadingArticle == null) {
				if (feed == mTickerIndex && mFeedViewListener != null)
					mFeedViewListener.updateScroller();
				else if (mFeedViewListener != null)
					mFeedViewListener.updateArticles();
			} else
				mReloadingArticle = null;
		} catch (Exception e) {
			// A parse error also ends any pending reload; items already parsed stay in the list,
			// and no trim or view refresh happens.
			mReloadingArticle = null;
			AQUtility.report(e);
		}
	}

	private String calendarString(String cn) {
		return "https://www.google.com/calendar/feeds/" + cn + "@group.calendar.google.com/public/full-noattendees?alt=rss&max-results=1000&orderby=starttime&sortorder=ascend&singleevents=true";
	}
	
	/**
	 * Runs outside the feed queue, so it can overlap a feed fetch; a failed fetch is silently
	 * dropped and does not count toward mNetworkFailCount.
	 */
	public void loadCalendar(String cn) {
		if (mProgressBar != null)
			mAq.progress(mProgressBar);
		mAq.ajax(calendarString(cn),
				XmlPullParser.class, 3600000, new AjaxCallback<XmlPullParser>() {
					@Override
					public void callback(String url, XmlPullParser xpp,
							AjaxStatus status) {
						if (xpp != null) {
							mNetworkFailCount = 0;
							parseCalendarXml(xpp);
						}
					}
				});
	}

	private void parseCalendarXml(XmlPullParser xpp) {
		// A fresh list is built on every parse, and events keep the feed's order.
		mEvents = new ArrayList<Event>();
		Event event = null;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase("item"))
						event = new Event();
					else if (event != null) {
						if (name.equalsIgnoreCase("title"))
							event.mTitle = xpp.nextText().trim();
						else if (name.equalsIgnoreCase("pubDate"))
							event.mPubDate = xpp.nextText().trim();
						else if (name.equalsIgnoreCase("when")) {
							// Start and end come from attributes of the when element, not from its
							// text.
							event.mStart = xpp.getAttributeValue(null, "startTime");
							event.mEnd = xpp.getAttributeValue(null, "endTime");
						}
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("item")) {
						if (event != null)
							mEvents.add(event);
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
			if (mFeedViewListener != null)
				mFeedViewListener.updateCalendar();
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	public boolean isLoggedIn() {
		if (DEBUG)
			Log.d(TAG, "isLoggedIn()");
		// Being logged in means only that a login name is set.
		return !mLoginName.isEmpty();
	}

	public void logout() {
		if (DEBUG)
			Log.d(TAG, "logout()");
		Toast loggedOutMsg = Toast.makeText(mContext, "Logged out.",
				Toast.LENGTH_SHORT);
		mLoginName = "";
		mLoginPass = "";
		// commit writes synchronously, unlike the apply calls used elsewhere.
		mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		mAq.auth(null);
		if (mFeedViewListener != null)
			mFeedViewListener.updateLoginStatus();
		loggedOutMsg.show();
	}

	public String getLoginUsername() {
		return mLoginName;
	}

	public String getLoginPassword() {
		return mLoginPass;
	}

	public void login(ProgressBar progressBar, final Dialog alertDialog,
			final String username, final String password) {
		if (DEBUG)
			Log.d(TAG, "login(" + username + ")");
		BasicHandle bh = new BasicHandle(username, password);
		// The dialog is dismissed only on success, so a failed attempt leaves it open for another
		// try.
		mAq.progress(progressBar).auth(bh).ajax(mVipUrl, XmlPullParser.class,
				1, new AjaxCallback<XmlPullParser>() {
					@Override
					public void callback(String url, XmlPullParser xpp,
							AjaxStatus status) {
						Toast toast;
						if (VERBOSE)
							Log.v(getClass().getName(), status.getMessage());
						if (status.getError() != null)// fail
							toast = Toast.makeText(mContext,
									"Failure: " + status.getMessage(),
									Toast.LENGTH_LONG);
						else
							toast = Toast.makeText(mContext, "Logged in.",
									Toast.LENGTH_SHORT);

						toast.show();

						if (status.getError() == null) {// success
							// Name and password are stored only after the server accepted them.
							mLoginName = username;
							if (mFeedViewListener != null)
								mFeedViewListener.updateLoginStatus();
							mLoginPass = password;
							mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
									.edit().putString("username", username)
									.apply();
							mContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
									.edit().putString("password", password)
									.apply();
							alertDialog.dismiss();
						}

					}
				});
	}

	public void reload(int feed, Article reload) {
		// A reload goes through the normal queue; mReloadingArticle is cleared when that parse
		// finishes or fails, or when the fetch gives up.
		mReloadingArticle = reload;
		if (DEBUG)
			Log.d(TAG, "mReloadingArticle: " + mReloadingArticle.toString());
		loadArticles(feed);
	}

	// Reads the stored favorites off the UI thread; the UI thread adds them to the list.
	class GetFavorites extends AsyncTask<Void, Void, ArrayList<Article>> {

		@Override
		protected ArrayList<Article> doInBackground(Void... params) {
			if (DEBUG)
				Log.d(getClass().getName(), "doInBackground()");
			ArrayList<Article> stored = new ArrayList<Article>();
			Map<String, ?> favoriteMap = mFavoriteStorage.getAll();
			for (Map.Entry<String, ?> entry : favoriteMap.entrySet()) {
				try {
					// Each stored value is the pseudo-bencoded string written by addFavorite or
					// isFavorite.
					stored.add(new Article((String) entry.getValue()));
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.w(getClass().getName(),
							"Removing malformed favorite: " + entry.getValue());
					// Entries the Article constructor cannot parse are deleted from storage, so
					// they are not read again.
					mFavoriteStorage.edit().remove(entry.getKey()).commit();
				}

			}
			return stored;
		}

		@Override
		protected void onPostExecute(ArrayList<Article> stored) {
			if (DEBUG)
				Log.d(getClass().getName(), "onPostExecute()");
			// Runs on the UI thread and appends to whatever favorites were added before the read
			// finished.
			mFavoriteList.addAll(stored);
			if (mFeedViewListener != null)
				mFeedViewListener.updateFavorites();
		}
	}

	/**
	 * Builds a banner ad view for the given unit ID; loading it with a request is up to the
	 * caller.
	 */
	public static AdView getAdView(Context cont, String adUnitId) {
		AdView adv = new AdView(cont);
		adv.setAdSize(AdSize.BANNER);
		adv.setAdUnitId(adUnitId);
		return adv;
	}

	public static AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}
}
