/*
 * Skips the layout pass that setting a new image would start, but only while the last measure gave
 * this view an exact width and height, since the parent then fixes its size. setImageBitmap and
 * setImageDrawable raise mBlockMeasure around the superclass call, onMeasure records whether both
 * specs were exact, and requestLayout checks the two flags together.
 */
package com.dalvavan.torchlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This class is an ImageView subclass. It suppresses the layout request caused by
 * setting the image while the view's size is measured exactly.
 */
public class LowTraversalImageView extends ImageView {
	private boolean mBlockMeasure = false, mExactMeasure = false;
	public LowTraversalImageView(Context context) {
		super(context);
	}
	public LowTraversalImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public LowTraversalImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	@Override
	public void setImageBitmap (Bitmap bm) {
		mBlockMeasure = true;
		super.setImageBitmap(bm);
		mBlockMeasure = false;
	}
	@Override
	public void setImageDrawable(Drawable d) {
		mBlockMeasure = true;
		super.setImageDrawable(d);
		mBlockMeasure = false;
	}
	@Override
	public void requestLayout() {
		// A request goes through unless both hold: an image is being set and the last measure was
		// exact in both dimensions.
		if(!mBlockMeasure || !mExactMeasure) super.requestLayout();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until the first measure this stays false, so every request passes.
		mExactMeasure = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
