/*
 * Stand-in for the Google Mobile Ads interstitial (an ad service, not rebuilt here): it serves no
 * ad, so every load reports failure to its listener on the main thread, as a real one does without
 * a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	/** The service's "no fill" error code. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener mListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/**
	 * This does nothing here, whereas the real one shows a loaded ad full screen.
	 */
	public void show() {
	}
}
