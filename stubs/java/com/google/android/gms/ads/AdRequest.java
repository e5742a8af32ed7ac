/*
 * Stand-in for the ad service's AdRequest: a request carries nothing, since no ad service answers it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	/**
	 * The library's Builder has setters such as addKeyword; this one only builds an empty request.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
