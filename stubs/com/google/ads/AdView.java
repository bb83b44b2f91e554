/*
 * Stand-in for the AdMob ad view, which is not served here. It fetches no ad: it keeps the last
 * request and shows an empty, zero-height space.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest mLastRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		mLastRequest = request;
	}
}
