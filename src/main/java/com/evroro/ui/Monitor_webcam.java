/*
 * Opens a network camera's web page in a WebView with JavaScript enabled. The name and password
 * from the extras are captured in final locals and given to every HTTP authentication request the
 * page raises. The src extra is normalized by toUrl before loading. The back button closes the
 * screen; the home button starts EhomeActivity first.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evroro.EhomeActivity;
import com.evroro.R;

/**
 * Shows a network camera's web page. The extras are "src" (a bare address from Monitor, or a
 * whole URL from AlarmService) and the camera's "adminname" and "adminpwd", given to the camera
 * when it asks for HTTP authentication.
 */
public class Monitor_webcam extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitor_webcam);
		Bundle extras = getIntent().getExtras();
		final String adminname = extras.getString("adminname");
		final String adminpwd = extras.getString("adminpwd");
		WebView webView = (WebView) findViewById(R.id.monitor_webcam);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
					String host, String realm) {
				// Every challenge gets the same name and password, whatever its host or realm.
				handler.proceed(adminname, adminpwd);
			}
		});
		webView.loadUrl(toUrl(extras.getString("src")));

		findViewById(R.id.webcam_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.webcam_gohome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Monitor_webcam.this, EhomeActivity.class));
				finish();
			}
		});
	}

	/** A bare address (host or host:port) becomes an http URL; trailing zero bytes are cut. */
	static String toUrl(String src) {
		src = src.trim();
		return src.contains("://") ? src : "http://" + src;
	}
}
