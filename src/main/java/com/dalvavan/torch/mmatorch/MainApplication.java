/*
 * Supplies the shared library code with this app's resources. Each getter the library asks for
 * reads the matching entry from this package's R class, through a Resources handle cached in
 * onCreate. ModelApplication builds its Model from some of these values: feed URLs, ticker index
 * and VIP auth URL. The activities pull theme drawables, colours and strings through the same
 * getters. Every getter that reads mResources depends on onCreate having run first. getId$iconId
 * returns a bare resource id and needs no Resources. On low memory the AQuery bitmap cache is
 * emptied.
 */
package com.dalvavan.torch.mmatorch;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.androidquery.callback.BitmapAjaxCallback;
import com.dalvavan.mmatorchlib.R;
import com.dalvavan.torchlib.activity.ModelApplication;

public class MainApplication extends ModelApplication {

	/**
	 * Set once in onCreate and read by every value getter; it stays null until then.
	 */
	Resources mResources;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mResources = getResources();
	}
	
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	// Drops AQuery's in-memory bitmaps so the system can reclaim memory; later image requests
    	// must fetch them again.
    	BitmapAjaxCallback.clearCache();
    }

	@Override
	public Drawable getDrawable$cell_image_bg() {
		return mResources.getDrawable(R.drawable.cell_image_bg);
	}
	
	@Override
	public Drawable getDrawable$btn_favorite() {
		return mResources.getDrawable(R.drawable.btn_favorite);
	}
	
	@Override
	public ColorStateList getColor$title() {
		// Returns a ColorStateList rather than a single colour, so the title colour can differ by
		// view state; ArticleActivity passes it straight to setTextColor.
		return mResources.getColorStateList(R.color.title);
	}
	
	@Override
	public Drawable getDrawable$cell_image_0_bg() {
		return mResources.getDrawable(R.drawable.cell_image_0_bg);
	}
	
	@Override
	public String[] getStringArray$more_list_names() {
		return mResources.getStringArray(R.array.more_list_names);
	}
	
	@Override
	public int[] getIntArray$more_list_icons() {
		// Values come from an integer array resource, returned as raw ints in declaration order.
		return mResources.getIntArray(R.array.more_list_icons);
	}
	
	@Override
	public boolean getBoolean$images() {
		return mResources.getBoolean(R.bool.images);
	}
	
	@Override
	public boolean getBoolean$login() {
		return mResources.getBoolean(R.bool.login);
	}
	
	@Override
	public Drawable getDrawable$button_one() {
		return mResources.getDrawable(R.drawable.button_one);
	}

	@Override
	public Drawable getDrawable$button_one_pressed() {
		return mResources.getDrawable(R.drawable.button_one_pressed);
	}

	@Override
	public Drawable getDrawable$button_two() {
		return mResources.getDrawable(R.drawable.button_two);
	}

	@Override
	public Drawable getDrawable$button_two_pressed() {
		return mResources.getDrawable(R.drawable.button_two_pressed);
	}

	@Override
	public Drawable getDrawable$button_three() {
		return mResources.getDrawable(R.drawable.button_three);
	}

	@Override
	public Drawable getDrawable$button_three_pressed() {
		return mResources.getDrawable(R.drawable.button_three_pressed);
	}

	@Override
	public Drawable getDrawable$button_four() {
		return mResources.getDrawable(R.drawable.button_four);
	}

	@Override
	public Drawable getDrawable$button_four_pressed() {
		return mResources.getDrawable(R.drawable.button_four_pressed);
	}

	@Override
	public Drawable getDrawable$button_five() {
		return mResources.getDrawable(R.drawable.button_five);
	}

	@Override
	public Drawable getDrawable$button_five_pressed() {
		return mResources.getDrawable(R.drawable.button_five_pressed);
	}

	@Override
	public Drawable getDrawable$ic_back_button() {
		return mResources.getDrawable(R.drawable.ic_back_button);
	}

	@Override
	public Drawable getDrawable$ic_feeds_button() {
		return mResources.getDrawable(R.drawable.ic_feeds_button);
	}

	@Override
	public Drawable getDrawable$ic_search_button() {
		return mResources.getDrawable(R.drawable.ic_search_button);
	}

	@Override
	public Drawable getDrawable$ic_share_button() {
		return mResources.getDrawable(R.drawable.ic_share_button);
	}

	@Override
	public int getInteger$button_one() {
		// The integer resources button_one to button_four are separate entries from the drawables
		// of the same names, because R.integer and R.drawable are distinct id spaces.
		return mResources.getInteger(R.integer.button_one);
	}

	@Override
	public int getInteger$button_two() {
		return mResources.getInteger(R.integer.button_two);
	}

	@Override
	public int getInteger$button_three() {
		return mResources.getInteger(R.integer.button_three);
	}

	@Override
	public int getInteger$button_four() {
		return mResources.getInteger(R.integer.button_four);
	}

	@Override
	public String getString$exclusives() {
		return mResources.getString(R.string.exclusives);
	}
	
	@Override
	public String getString$vip_host() {
		return mResources.getString(R.string.vip_host);
	}
	
	@Override
	public String getString$vip_realm() {
		return mResources.getString(R.string.vip_realm);
	}
	
	@Override
	public Drawable getDrawable$bookmark_bg() {
		return mResources.getDrawable(R.drawable.bookmark_bg);
	}
	
	@Override
	public Drawable getDrawable$bookmark_number() {
		return mResources.getDrawable(R.drawable.bookmark_number);
	}
	
	@Override
	public Drawable getDrawable$btn_login() {
		return mResources.getDrawable(R.drawable.btn_login);
	}
	
	@Override
	public Drawable getDrawable$header_bg() {
		return mResources.getDrawable(R.drawable.header_bg);
	}
	
	@Override
	public Drawable getDrawable$ic_nav_left() {
		return mResources.getDrawable(R.drawable.ic_nav_left);
	}
	
	@Override
	public Drawable getDrawable$ic_nav_reload() {
		return mResources.getDrawable(R.drawable.ic_nav_reload);
	}
	
	@Override
	public Drawable getDrawable$ic_nav_right() {
		return mResources.getDrawable(R.drawable.ic_nav_right);
	}
	
	@Override
	public Drawable getDrawable$logo() {
		return mResources.getDrawable(R.drawable.logo);
	}
	
	@Override
	public Drawable getDrawable$splash() {
		return mResources.getDrawable(R.drawable.splash);
	}
	
	@Override
	public Drawable getDrawable$tab_bar_bg() {
		return mResources.getDrawable(R.drawable.tab_bar_bg);
	}
	
	@Override
	public Drawable getDrawable$wv_webview_tabbar() {
		return mResources.getDrawable(R.drawable.wv_webview_tabbar);
	}
	
	@Override
	public int getInteger$ticker_index() {
		// Read by ModelApplication.getModel only when the Model is first built, so a different
		// value takes effect only for a newly created model.
		return mResources.getInteger(R.integer.ticker_index);
	}
	
	@Override
	public int getInteger$vip_count() {
		return mResources.getInteger(R.integer.vip_count);
	}
	
	@Override
	public String getString$flurry_api_key() {
		return mResources.getString(R.string.flurry_api_key);
	}

	@Override
	public String getString$vip_auth_url() {
		// Also consumed by ModelApplication.getModel as the auth URL given to the Model
		// constructor.
		return mResources.getString(R.string.vip_auth_url);
	}
	
	@Override
	public String getString$vip_signup() {
		return mResources.getString(R.string.vip_signup);
	}
	
	@Override
	public String[] getStringArray$feed_urls() {
		// The URL list handed to the Model constructor, in the order the resource declares it.
		return mResources.getStringArray(R.array.feed_urls);
	}
	
	@Override
	public String getString$app_name() {
		return mResources.getString(R.string.app_name);
	}
	
	@Override
	public String getString$activity_title() {
		return mResources.getString(R.string.activity_title);
	}
	
	@Override
	public String getString$list_ad_space() {
		return mResources.getString(R.string.list_ad_space);
	}

	@Override
	public String getString$article_ad_space() {
		return mResources.getString(R.string.article_ad_space);
	}

	@Override
	public String getString$adMobID() {
		// The method name and the resource name differ: this returns R.string.admob_key.
		// ArticleActivity passes it to Model.getAdView for the footer banner.
		return mResources.getString(R.string.admob_key);
	}
	
	@Override
	public int getId$iconId() {
		// Returns the launcher icon's resource id itself, not a Drawable, so callers resolve it
		// themselves; it does not touch mResources and works even before onCreate.
		return R.drawable.ic_launcher;
	}

	@Override
	public String getString$adMobInterstitialID() {
		// Reads R.string.admob_interstitial_key, another getter whose name does not match its
		// resource name.
		return mResources.getString(R.string.admob_interstitial_key);
	}
}
