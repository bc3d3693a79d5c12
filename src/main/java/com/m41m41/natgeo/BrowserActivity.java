package com.m41m41.natgeo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page of its intent's data, titled with the keyword extra.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(GoogleImageSearchParser.INTENT_STR_KEYWORD));
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl(getIntent().getDataString());
	}
}
