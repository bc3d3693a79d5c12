/*
 * Stand-in for the AdMob ad view: ad services are not rebuilt here. It takes the layout's place,
 * shows nothing, and requestFreshAd() asks no service.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestFreshAd() {
	}
}
