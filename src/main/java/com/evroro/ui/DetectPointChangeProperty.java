/*
 * Subpage wrapper over the given view; bind() is empty, so construction does all the work.
 */
package com.evroro.ui;

import android.content.Context;
import android.view.View;

public class DetectPointChangeProperty extends SubContent {

	public DetectPointChangeProperty(Context context,View mView) {
		super(context,mView);
	}

	@Override
	public void bind() {
		
	}
}
