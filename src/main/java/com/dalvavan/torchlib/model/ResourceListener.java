/*
 * Declares getters through which the library asks its host for resource values: integers,
 * drawables, booleans, strings, arrays and a color state list. Each method name pairs a resource
 * kind with a resource name after a dollar sign, and the return type matches that kind, so an
 * implementation supplies the matching value from its own resources.
 */
package com.dalvavan.torchlib.model;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public interface ResourceListener {	
	int getId$iconId();
	
	int[] getIntArray$more_list_icons();
	
	int getInteger$button_four();
	
	int getInteger$button_one();
	
	int getInteger$button_three();
	
	int getInteger$button_two();

	/**
	 * Model's constructor takes a ticker index, the feed whose load refreshes the scroller.
	 */
	int getInteger$ticker_index();
	
	int getInteger$vip_count();

	Drawable getDrawable$bookmark_bg();
	
	Drawable getDrawable$bookmark_number();
	
	Drawable getDrawable$btn_favorite();
	
	Drawable getDrawable$btn_login();
	
	Drawable getDrawable$button_five();
	
	Drawable getDrawable$button_five_pressed();
	
	Drawable getDrawable$button_four();
	
	Drawable getDrawable$button_four_pressed();
	
	Drawable getDrawable$button_one();
	
	Drawable getDrawable$button_one_pressed();
	
	Drawable getDrawable$button_three();
	
	Drawable getDrawable$button_three_pressed();
	
	Drawable getDrawable$button_two();
	
	Drawable getDrawable$button_two_pressed();
	
	Drawable getDrawable$cell_image_0_bg();
	
	Drawable getDrawable$cell_image_bg();
	
	Drawable getDrawable$header_bg();
	
	Drawable getDrawable$ic_back_button();
	
	Drawable getDrawable$ic_feeds_button();
	
	Drawable getDrawable$ic_nav_left();
	
	Drawable getDrawable$ic_nav_reload();
	
	Drawable getDrawable$ic_nav_right();
	
	Drawable getDrawable$ic_search_button();
	
	Drawable getDrawable$ic_share_button();
	
	Drawable getDrawable$logo();
	
	Drawable getDrawable$splash();
	
	Drawable getDrawable$tab_bar_bg();
	
	Drawable getDrawable$wv_webview_tabbar();
	
	boolean getBoolean$images();
	
	boolean getBoolean$login();
	
	String getString$activity_title();
	
	String getString$adMobID();
	
	String getString$adMobInterstitialID();
	
	String getString$app_name();
	
	String getString$article_ad_space();
	
	String getString$exclusives();
	
	String getString$flurry_api_key();
	
	String getString$list_ad_space();
	
	/**
	 * Model's constructor takes a VIP URL and turns the stored login off when it is empty.
	 */
	String getString$vip_auth_url();
	
	String getString$vip_host();
	
	String getString$vip_realm();
	
	String getString$vip_signup();
	
	/**
	 * Model's constructor takes an array of feed URLs and builds one article list per entry.
	 */
	String[] getStringArray$feed_urls();
	
	String[] getStringArray$more_list_names();
	
	ColorStateList getColor$title();
}
