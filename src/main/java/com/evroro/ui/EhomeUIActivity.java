/*
 * Hosts a page object chosen at run time from the starting intent. onCreate inflates the named
 * layout into the container, constructs the page class by reflection, then calls registerReceiver
 * before bind. Window attachment and destruction are forwarded to the page, with
 * unregisterReceiver called before the page's onDestroy. The back button closes the host; the home
 * button starts EhomeActivity and closes it.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.evroro.EhomeActivity;
import com.evroro.R;

/**
 * Host of every SubContent page. The extras "layoutId" and "className" name the page's layout
 * and class; the layout is inflated into ll_sub_content and the class is built with
 * (Context, View), this activity being the Context.
 */
public class EhomeUIActivity extends Activity {
	// set by the security token check (SettingActivity, TcpAcceptData)
	public static boolean getToken = false;

	private SubContent content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sub);
		LinearLayout container = (LinearLayout) findViewById(R.id.ll_sub_content);
		// Passing the container with attachToRoot false lets the layout's own size attributes
		// apply before addView attaches it.
		View view = getLayoutInflater().inflate(getIntent().getIntExtra("layoutId", 0), container, false);
		container.addView(view);
		// Any failure, such as an unknown class, no (Context, View) constructor or a class that
		// isn't a SubContent, stops the activity with an unchecked exception.
		try {
			content = (SubContent) Class.forName(getIntent().getStringExtra("className"))
					.getConstructor(Context.class, View.class).newInstance(this, view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		content.registerReceiver();
		content.bind();

		findViewById(R.id.btn_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_home_gohome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(EhomeUIActivity.this, EhomeActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		content.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate, so a page's receiver lives for the whole
		// activity, not just while it is visible.
		content.unregisterReceiver();
		content.onDestroy();
		super.onDestroy();
	}
}
