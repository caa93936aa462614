/*
 * Stand-in for the Google Mobile Ads banner size (an ad service, not rebuilt here).
 */
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * This carries no dimensions, whereas the real BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
