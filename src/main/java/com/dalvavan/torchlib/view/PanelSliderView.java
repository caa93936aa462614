/*
 * Stacks three children: child 0 is the bottom panel, child 1 the top panel and child 2 a thin
 * shadow. When covered, the top and bottom panels both fill the view and the shadow sits just past
 * the left edge. When uncovered, the top panel moves right so that only an offset-wide lip stays
 * visible, with the shadow just left of it. swapView flips that state, requests a new layout and
 * animates the top panel and shadow from where they were to where the new layout puts them. The
 * view needs at least three children, because measure and layout fetch each one by index.
 */
package com.dalvavan.torchlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dalvavan.torchlib.R;

/**
 * This view implements a horizontal slider of two panels. Child 0 is the bottom panel,
 * child 1 the top panel and child 2 a shadow shown at the edge of the top panel.
 * 
 */
public class PanelSliderView extends RelativeLayout {
	public final String TAG = getClass().getName();
	private boolean mStateIsCovered = true; // what is default visible
	/**
	 * Read from the panel_slider_offset dimension; it sets the visible lip width, and the shadow's
	 * widths are derived from it.
	 */
	private int offset; // the lip off the side of second fearued article view

	public PanelSliderView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		offset = (int)getResources().getDimension(R.dimen.panel_slider_offset);
	}

	public PanelSliderView(Context context){
		this(context,null);
	}

	public PanelSliderView(Context context, AttributeSet attr) {
		this(context,attr,0);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		View shadowView = getChildAt(2);
		View topView = getChildAt(1);
		View botView = getChildAt(0);

		// The top panel gets the full specs; the bottom panel may be at most offset narrower, e.g.
		// width 480 and offset 40 give at most 440.
		topView.measure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec) - offset;
		int subWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		botView.measure(subWidth, heightMeasureSpec);

		// The shadow is measured at exactly half the offset, e.g. 20 for an offset of 40.
		int shadowWidth = MeasureSpec.makeMeasureSpec(offset / 2, MeasureSpec.EXACTLY);
		shadowView.measure(shadowWidth, heightMeasureSpec);
	}

	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed in this view's own coordinates, which start at 0,0.
		r -= l; b -= t; l = 0; t = 0;

		View shadowView = getChildAt(2);
		View topView = getChildAt(1);
		View botView = getChildAt(0);

	    // Covered: the shadow spans -offset/4 to 0, just outside the left edge.
	    if (mStateIsCovered) {
			topView.layout(l, t, r, b);
			botView.layout(l,t,r,b);
			shadowView.layout(0 - (offset/4), t, 0, b);
		} else {
			// With width 480 and offset 40 the top panel spans 440 to 920, so only a 40-wide lip
			// stays inside the view and the shadow spans 430 to 440.
			topView.layout(r -offset, t, r+r-offset, b);
			botView.layout(l, t, r, b);
			shadowView.layout(r-offset-(offset/4), t, r-offset, b);
		}
	}

	/**
	 * Slides the top panel to reveal or cover the bottom panel.
	 */
	public void swapView() {
		int width = getWidth();

		TranslateAnimation topAnimation,shadowAnimation;
		// Going from covered to uncovered: the top panel's new left is width - offset, so starting
		// the animation at -(width - offset) makes it begin where it was drawn, at 0, and then
		// overshoot slightly into place.
		if (mStateIsCovered) {
			getChildAt(0).setVisibility(View.VISIBLE);
			getChildAt(2).setVisibility(View.VISIBLE);	
		topAnimation = new TranslateAnimation( 
					(width - offset)*-1, 
					0.0f, 
					0.0f, 
					0.0f);
		shadowAnimation = new TranslateAnimation( 
				(width - offset)*-1, 
				0.0f, 
				0.0f, 
				0.0f);
		topAnimation.setInterpolator(new OvershootInterpolator(0.8f));
		shadowAnimation.setInterpolator(new OvershootInterpolator(0.8f));
		} else {
		// Going to covered: the new left is 0, so starting at +(width - offset) begins at the lip
		// position; the anticipate interpolator first pulls back a little.
		topAnimation = new TranslateAnimation( 
		width -  offset, 
		0.0f, 
		0.0f, 
		0.0f);
		shadowAnimation = new TranslateAnimation( 
				width - offset, 
				0.0f, 
				0.0f, 
				0.0f);
		topAnimation.setInterpolator(new AnticipateInterpolator(0.8f));
		shadowAnimation.setInterpolator(new AnticipateInterpolator(0.8f));
		topAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bottom panel and shadow are hidden only when the closing slide ends, so they
				// stay visible while the top panel covers them.
				getChildAt(0).setVisibility(View.GONE);
				getChildAt(2).setVisibility(View.GONE);	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		});
		}
		// The state flips and the layout is requested before the animations start, so each
		// animation runs relative to the new layout position.
		mStateIsCovered = !mStateIsCovered;
		requestLayout();
		topAnimation.setDuration(500);
		shadowAnimation.setDuration(500);

		getChildAt(1).startAnimation(topAnimation);
		getChildAt(2).startAnimation(shadowAnimation);
	}

}
