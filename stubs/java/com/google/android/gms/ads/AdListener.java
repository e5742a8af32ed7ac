/*
 * Stand-in for the ad service's AdListener: the callbacks an ad view reports to, each doing nothing
 * unless overridden.
 */
package com.google.android.gms.ads;

/**
 * The library's AdListener also declares onAdClicked, which this stub lacks.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
