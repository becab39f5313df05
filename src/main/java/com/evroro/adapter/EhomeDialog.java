/*
 * Wraps an Android Dialog built once in the constructor. The caller's content view is added to the
 * layout's content area, and the icon, title and buttons are looked up once and kept for the
 * setters. Only show and dismiss are passed on to the dialog, so visibility set by the setters
 * stays after a dismissal.
 */
package com.evroro.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroro.R;

/**
 * The app's dialog (layout dialog): icon and title over the given content, with OK and Cancel
 * buttons that show once a listener is set. The setters return the dialog so calls can be
 * chained; it can be shown again after dimiss().
 */
public class EhomeDialog {
	private Dialog dialog;
	private ImageView icon;
	private TextView title;
	private Button ok, cancel;

	public EhomeDialog(Context context, View content) {
		dialog = new Dialog(context);
		// Must come before setContentView, because Android requires window features to be
		// requested before content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		icon = (ImageView) dialog.findViewById(R.id.dialog_icon);
		title = (TextView) dialog.findViewById(R.id.dialog_title);
		ok = (Button) dialog.findViewById(R.id.btn_dialog_ok);
		cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		((LinearLayout) dialog.findViewById(R.id.dialog_content)).addView(content);
	}

	public EhomeDialog setTitle(int resId) {
		title.setText(resId);
		return this;
	}

	public EhomeDialog setTitle(String text) {
		title.setText(text);
		return this;
	}

	public EhomeDialog setIcon(int resId) {
		icon.setImageResource(resId);
		icon.setVisibility(View.VISIBLE);
		return this;
	}

	public EhomeDialog setOnPositiveClickListener(View.OnClickListener listener) {
		ok.setOnClickListener(listener);
		ok.setVisibility(View.VISIBLE);
		return this;
	}

	public EhomeDialog setOnNegativeButtonClickListener(View.OnClickListener listener) {
		cancel.setOnClickListener(listener);
		cancel.setVisibility(View.VISIBLE);
		return this;
	}

	public void show() {
		dialog.show();
	}

	public void dimiss() {
		dialog.dismiss();
	}
}
