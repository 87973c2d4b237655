/*
 * Shows a page in the activity_intro layout's WebView, loading the address held in the
 * soft_introduce_url string resource, and closes itself when the intro_back view is tapped.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cymeto.bus.R;

/**
 * 软件介绍页面
 */
public class IntroductionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(getString(R.string.soft_introduce_url));
		findViewById(R.id.intro_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
