/*
 * Scrolls one line of text horizontally across the view, cycling through article titles.
 * setArticles shows the first title and starts a Scroller with a linear interpolator that moves
 * the text from just past the right edge until it has left on the left. computeScroll, run during
 * drawing, notices a finished scroll, advances to the next title, wrapping to the first, and
 * starts again. pauseScroll saves the current x in mXPaused and resumeScroll continues from it,
 * sharing the mPaused flag.
 */
package com.dalvavan.torchlib.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalvavan.torchlib.model.Article;

import java.util.ArrayList;

/**
 * This class implements a scrolling text view.
 *
 */
public class ScrollTextView extends TextView {
	Context mContext;
	private Scroller mSlr;
	private int mRndDuration;
	private int mMaxTextLength;
	ArrayList<Article> mArticles;
	private int mXPaused;
	private boolean mPaused;
	int mArticleIndex;
	boolean mLoaded;

	public ScrollTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mRndDuration = 10000;
		mMaxTextLength = 50;
		mXPaused = 0;
		mPaused = true;
		mContext = context;
		mLoaded = false;
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);        
	}
	
	public void setArticles(ArrayList<Article> articles) {
		mArticles = articles;
		mArticleIndex = 0;
		// Titles over mMaxTextLength characters are cut, e.g. a 60-character title becomes its
		// first 50 plus "...". The list must hold at least one article, since index 0 is read at
		// once.
		if(mMaxTextLength > 0 && mArticles.get(mArticleIndex).getTitle().length() > mMaxTextLength) {
			setText(mArticles.get(mArticleIndex).getTitle().substring(0, mMaxTextLength)+"...");
		}
		else {
			setText(mArticles.get(mArticleIndex).getTitle());
		}
		startScroll();	
		// Set after the first scroll starts; from then on computeScroll changes the title after
		// every pass.
		mLoaded = true;
	}
	
	public boolean articlesLoaded() { return mLoaded; }
	
	public Article getCurrentArticle() {
		// Null until setArticles has run.
		return mArticles != null ? mArticles.get(mArticleIndex) : null;
	}
	
	public ScrollTextView(Context context) {
		this(context, null);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}
	
	public ScrollTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

	public void startScroll()
	{
		// Scroll the TextView's width into view
		mXPaused = -1 * getWidth();
		mPaused = true;
		resumeScroll();
	}

	public void resumeScroll()
	{
		// Returns if a scroll is already running; startScroll sets mPaused first so it always
		// restarts.
		if(!mPaused)
			return;

		setHorizontallyScrolling(true);
		mSlr = new Scroller(getContext(), new LinearInterpolator());
		setScroller(mSlr);

		int scrollingLen = calculateScrollingLen();
		// The duration is the full pass time scaled by the share of distance left. With text 300
		// wide and a view 200 wide, scrollingLen is 500: from the start distance is 500 and
		// duration 10000; paused at x = 50, distance is 250 and duration 5000.
		int distance = scrollingLen - (getWidth() + mXPaused);
		int duration = new Double(mRndDuration * distance * 1.00000
				/ scrollingLen).intValue();


		setVisibility(View.VISIBLE);

		mSlr.startScroll(mXPaused, 0, distance, 0, duration); 
		mPaused = false;
	}

	private int calculateScrollingLen()
	{
		TextPaint tp = getPaint();
		Rect rect = new Rect();
		String strTxt = getText().toString();
		tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
		// The text must travel its own width plus the view width to cross fully.
		int scrollingLen = rect.width() + getWidth();
		return scrollingLen;
	}

	public void pauseScroll()
	{
		if (null == mSlr || mPaused)
			return;
		mPaused = true;
		// Abort scrolling where it's at
		mXPaused = mSlr.getCurrX();
		mSlr.abortAnimation();    	
	}

	@Override
	public void computeScroll()
	{
		super.computeScroll();
		// Acts only once a running scroll has finished, not while paused or before any scroll.
		if (null == mSlr || !mSlr.isFinished() || mPaused)
			return;
		// Before articles are loaded the same text simply scrolls again.
		if(mLoaded) {
			if(mArticleIndex < mArticles.size()-1) {
				mArticleIndex++;
			}
			else {
				mArticleIndex =  0;
			}
			if(mMaxTextLength > 0 && mArticles.get(mArticleIndex).getTitle().length() > mMaxTextLength) {
				setText(mArticles.get(mArticleIndex).getTitle().substring(0, mMaxTextLength)+"...");
			}
			else {
				setText(mArticles.get(mArticleIndex).getTitle());
			}

		}
		startScroll();
	}

	/**
	 * Time in milliseconds for one full pass; a new value takes effect at the next resume.
	 */
	public int getRndDuration()
	{
		return mRndDuration;
	}
	public void setRndDuration(int duration)
	{
		this.mRndDuration = duration;    	
	}

	public boolean isPaused()
	{
		return mPaused;
	}
	public interface ScrollTextListener{
		//listener for when a new article is shown
		public void showArticle(Article article);
	}
}
