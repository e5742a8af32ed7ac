/*
 * Stand-in for the ad service's MobileAds entry point: there is no ad service here, so there is
 * nothing to initialize.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Both arguments go unused.
 */
public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
