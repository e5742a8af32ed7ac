/*
 * Stand-in for the ad service's AdView. There is no ad service here, so every request is answered
 * as on a phone with no ad to show: the listener set at that time hears onAdFailedToLoad, and the
 * view, an empty container as a phone's is with no ad in it, takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Reports failure within loadAd, where the SDK calls back later; isLoading is never true.
 */
public class AdView extends FrameLayout {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null) {
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public boolean isLoading() {
		return false;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
