/*
 * Shows one article. onCreate takes a serialized Article and a feed index from the launching
 * intent, or from the bundle saved before recreation. It then attaches an ad banner, themes the
 * header and fills the views through showArticle. The activity stays registered as the Model's
 * article listener until destroyed, so a reload started from the refresh button comes back through
 * onArticleReload. That callback swaps in the new article and redraws only the HTML body. A
 * timestamp in shared preferences, written on each show and each reload, allows a real reload only
 * when the last one is over 90 seconds old; sooner presses only redraw.
 */
package com.dalvavan.torchlib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdView;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;

public class ArticleActivity extends Activity implements Model.ArticleViewListener {

    /**
     * Intent extra and saved-state key for the serialized Article; the same string serves both
     * launching and restoring.
     */
    public static final String ARTICLE_KEY = "mArticle";
    /**
     * Key for the feed index; -1 is the marker for a missing extra.
     */
    public static final String FEED_KEY = "mCurrentFeed";
    /**
     * Shared-preferences key holding the last show or reload time, in milliseconds from
     * System.currentTimeMillis.
     */
    private static final String KEY_TIME = "mTimeStamp";

    /** Debug flag shared with TorchActivity */
    protected static final boolean DEBUG = TorchActivity.DEBUG;

    /** name of class for debugging */
    protected static final String TAG = ArticleActivity.class.getName();

    /**
     * The article currently displayed. onArticleReload replaces it, and the share button and the
     * short-interval reload path read it.
     */
    private Article mArticle;
    /**
     * Index of the feed the article came from, passed back to the Model on reload.
     */
    private int mCurrentFeed;
    private AdView mAdView;
    private ModelApplication mApplication;
    private AQuery mAq;

    /**
     * Grab the article from the arguments passed in and show the article
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.article);

        mAq = new AQuery(this);
        mApplication = (ModelApplication) getApplication();
        // Registered before showArticle so a reload callback has a receiver, and cleared in
        // onDestroy so the Model stops calling this activity.
        mApplication.getModel().setArticleViewListener(this);

        // A fresh start reads the intent. A recreated activity reads the bundle from
        // onSaveInstanceState, which holds a reloaded article rather than the one first passed in.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mArticle = (Article)intent.getSerializableExtra(ARTICLE_KEY);
            mCurrentFeed = intent.getIntExtra(FEED_KEY, -1);
            // finish() only schedules the close; the setup below still runs for this call.
            if (mCurrentFeed == -1) {
                Log.e(TAG, "a feed int must be provided. Finishing Activity.");
                finish();
            }
        } else {
            mArticle = (Article) savedInstanceState.getSerializable(ARTICLE_KEY);
            mCurrentFeed = savedInstanceState.getInt(FEED_KEY);
        }

        // The banner is built with the application's ad id and placed in the ad_footer frame;
        // onResume, onPause and onDestroy forward the lifecycle to it.
        mAdView = Model.getAdView(this, mApplication.getString$adMobID());
        FrameLayout frame = (FrameLayout) findViewById(R.id.ad_footer);
        frame.addView(mAdView);
        mAdView.loadAd(Model.getAdRequest());

        setHeader();
        showArticle(mArticle);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(ARTICLE_KEY, mArticle);
        outState.putInt(FEED_KEY, mCurrentFeed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
    }

    /** Called when another activity is taking focus. */
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called just before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // Clears the listener before tearing down so the Model no longer calls back into this
        // activity.
        mApplication.getModel().setArticleViewListener(null);
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Populates the layout with the given article.
     * 
     * @param art
     * @see onArticleReload
     */
    public void showArticle(final Article art) {
        final Resources resources = getResources();

        if (DEBUG) {
            Log.d(TAG, "showArticle()");
        }

        // Private preferences shared with TorchActivity under PREFS_NAME; KEY_TIME in them is the
        // clock for the reload throttle.
        final SharedPreferences prefs = getSharedPreferences(TorchActivity.PREFS_NAME, MODE_PRIVATE);

        mAq.id(R.id.article_view_reload).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Milliseconds since the last show or reload. With no stored time the default 0
                // makes the difference huge, so the first press reloads. Example: stored time t
                // and a press at t + 60000 gives 60000, which is not over 90000, so the else
                // branch only redraws. A press at t + 95000 reloads.
                long diff = (System.currentTimeMillis() - prefs.getLong(KEY_TIME, 0));
                if (DEBUG) {
                    Log.d(TAG, "refresh diff = " + diff);
                }

                if (diff > 90000) {
                    if (DEBUG) {
                        Log.d(TAG, "Refresh older than 90 seconds");
                    }
                    // Swaps the button for the progress view; onArticleReload swaps them back when
                    // the Model answers.
                    mAq.id(R.id.article_view_reload).gone();
                    mAq.id(R.id.article_view_reloading).visible();

                    if (DEBUG) {
                        Log.v(TAG, "onClick() art: " + art.toString());
                    }
                    // Passes the article captured by this showArticle call, not mArticle, so after
                    // a reload the request still names the article first shown.
                    mApplication.getModel().reload(mCurrentFeed, art);
                    // Restarts the 90-second window when the request is made, not when the reply
                    // arrives.
                    prefs.edit().putLong(KEY_TIME, System.currentTimeMillis()).commit();
                }
                else {
                    if (DEBUG) {
                        Log.d(TAG, "Refresh not newer than 90 seconds");
                    }
                    // Redraws the current article through the same callback a real reload uses,
                    // which also requests a new ad and restores the button views.
                    onArticleReload(mArticle);
                }
            }
        });

        final CheckBox articleFavicon = (CheckBox) findViewById(R.id.article_triangle);
        // The initial state mirrors the Model's favorites. The click handler reads isChecked after
        // the toggle, so checked means add and unchecked means remove.
        articleFavicon.setChecked(mApplication.getModel().isFavorite(art));
        articleFavicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (articleFavicon.isChecked()) {
                    mApplication.getModel().addFavorite(art);
                }
                else {
                    mApplication.getModel().removeFavorite(art);
                }
            }
        });

        // Dimensions in pixels; their ratio sets the image height below.
        final float width = resources.getDimension(R.dimen.article_cell_0_image_width);
        final float height = resources.getDimension(R.dimen.article_cell_0_image_height);

        // Loads with memory and file caches on, scaled to the cell width, with no fallback image
        // or preset bitmap, fading in, and aspect ratio height/width. Example: a 300 by 200 pixel
        // cell gives a ratio of about 0.667, so the view is drawn two thirds as tall as it is
        // wide. Tapping the image opens the overlay dialog.
        mAq.id(R.id.article_view_image).image(
            art.getHeaderImageUrl(),
            true,
            true,
            (int) width,
            0,
            null,
            AQuery.FADE_IN,
            height / width)
            .clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageDialog(art);
                }
            });
        mAq.id(R.id.article_view_date).text(art.getPubDate());
        mAq.id(R.id.article_view_title).text(art.getTitle());

        // getAuthor must return a non-null string here; an empty author hides the author row.
        if (art.getAuthor().isEmpty()) {
            mAq.id(R.id.article_view_author).gone();
        }
        else {
            // we define it in the xml as gone, so the structures are set up nicely.
            mAq.id(R.id.article_view_author).text(art.getAuthor()).visible();
        }

        // Remember when the article was last shown
        prefs.edit().putLong(KEY_TIME, System.currentTimeMillis()).commit();

        final WebView articleViewBody = (WebView) findViewById(R.id.article_view_body);

        final WebSettings webSettings = articleViewBody.getSettings();
        // Default font size 14 and a narrow-column layout so text wraps to the view width; plugins
        // are enabled for embedded content.
        webSettings.setDefaultFontSize(14);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Every link tapped in the body opens in WebViewActivity through the mUrl extra; returning
        // true keeps this WebView on the article HTML.
        articleViewBody.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(ArticleActivity.this, WebViewActivity.class);
                i.putExtra("mUrl", url);
                startActivity(i);
                return true;
            }
        });
        articleViewBody.setWebChromeClient(new WebChromeClient());

        // Reset the view before loading the article body
        articleViewBody.loadUrl("");
        // The description is rendered as UTF-8 HTML, with no base URL and no history URL.
        articleViewBody.loadDataWithBaseURL(null, art.getDescription(), "text/html", "utf-8", null);

        final ScrollView sv = (ScrollView) findViewById(R.id.article_scroller);
        // Returns to the top so a newly shown article does not open at the previous scroll offset.
        sv.scrollTo(0, 0);
    }

    /**
     * When the reload button is pressed and the content is refreshed, this will grab the new
     * article to display
     * 
     * @param art
     *            the article to be shown
     */
    @Override
    public void onArticleReload(Article art) {
        // The reloaded article is the one shown, shared and redrawn from now on.
        mArticle = art;
        // A fresh ad request comes with every redraw, including the short-interval path from the
        // reload button.
        mAdView.loadAd(Model.getAdRequest());

        if (DEBUG) {
            Log.d(TAG, "onArticleReload()");
        }

        // Only the body is redrawn; image, title, date, author and favorite state keep the values
        // set in showArticle.
        final WebView avb = (WebView) findViewById(R.id.article_view_body);

        // Reset the view before loading the article body
        avb.loadUrl("");
        avb.loadDataWithBaseURL(null, art.getDescription(), "text/html", "utf-8", null);

        // Undoes the swap made when a reload started; on the short-interval path no swap happened,
        // and the button simply stays shown.
        mAq.id(R.id.article_view_reloading).gone();
        mAq.id(R.id.article_view_reload).visible();

        final ScrollView sv = (ScrollView) findViewById(R.id.article_scroller);
        sv.scrollTo(0, 0);
    }

    /** Set up the header from the application's theme resources */
    private void setHeader() {
        // Background to customize the title text
        mAq.id(R.id.header_background)
            .image(mApplication.getDrawable$header_bg());

        // Icon to customize the title text
        mAq.id(R.id.header_icon)
            .image(mApplication.getDrawable$logo());

        // set background on the article image
        mAq.id(R.id.article_view_image).getView().setBackgroundDrawable(
            mApplication.getDrawable$cell_image_0_bg()
        );

        // Remove ability to see number of items in Favorites
        mAq.id(R.id.header_left_button_count)
            .gone();

        // Back Button
        mAq.id(R.id.header_left_button).image(mApplication.getDrawable$ic_back_button())
            .clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        // Share Button
        mAq.id(R.id.header_right_button).visible()
            .image(mApplication.getDrawable$ic_share_button())
            .clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mArticle at tap time, so after a reload the new article's link is
                    // shared.
                    runShareIntent(mArticle.getLink());
                }
            });

        // Gone Login Button
        mAq.id(R.id.header_login_button)
            .gone();

        // apply theme to favorite icon
        mAq.id(R.id.article_triangle).getCheckBox().setButtonDrawable(mApplication.getDrawable$btn_favorite());
        // set color for title
        mAq.id(R.id.article_view_title).getTextView().setTextColor(mApplication.getColor$title());
    }

    /**
     * Utility method for running a Share Intent
     * 
     * @param shareURL
     *            the URL to be shared
     */
    private void runShareIntent(String shareURL) {
        if (DEBUG) {
            Log.d(TAG, "runShareIntent()");
        }
        Intent sendIntent = new Intent();
        // ACTION_SEND with plain text lets any app that accepts shared text appear in the chooser,
        // titled with share_to.
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_to)));
    }

    /**
     * method to show the overlay dialog with the image in it
     */
    private void showImageDialog(Article art) {
        if (DEBUG) {
            Log.d(TAG, "showImageDialog()");
        }

        // A translucent dialog with no title bar, laid over the activity.
        final Dialog overlay = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        overlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlay.setContentView(R.layout.article_overlay);

        final ImageButton dismissButton = (ImageButton) overlay.findViewById(R.id.overlay_dismiss_button);

        final ImageView v = (ImageView) overlay.findViewById(R.id.overlay_image);

        final DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // Uses the same URL and caches as the header image, sized to the screen's pixel width,
        // with no fallback image.
        mAq.id(v).image(
            art.getHeaderImageUrl(),
            true,
            true,
            outMetrics.widthPixels,
            0);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.dismiss();
            }
        });

        overlay.show();
    }
}
