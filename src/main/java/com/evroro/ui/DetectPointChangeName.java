/*
 * Subpage wrapper whose bind() does nothing; only the SubContent constructor runs.
 */
package com.evroro.ui;

import android.content.Context;
import android.view.View;

public class DetectPointChangeName extends SubContent {

	public DetectPointChangeName(Context context,View mView) {
		super(context,mView);
	}

	@Override
	public void bind() {

	}
	

}
