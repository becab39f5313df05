/*
 * Base class for a content panel tied to a context and view; subclasses must implement bind, and
 * the lifecycle hooks do nothing by default.
 */
package com.evroro.ui;

import android.content.Context;
import android.view.View;

abstract public class SubContent {
	public Context mContext;
	public View mView;
	
	public SubContent(Context context, View view){
		mContext  = context;
		mView = view;
	}
	
	abstract public void bind();
	
	public void registerReceiver(){}
	public void unregisterReceiver(){}
	public void onDestroy(){}
	public void onAttachedToWindow(){}
}
