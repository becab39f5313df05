/*
 * Demo panel with four output buttons that toggle between two bulb images locally and can be
 * renamed by long press; nothing is sent to a device here. The constructor hides the host's bottom
 * bar and stretches the content area to full height; bind wires both listeners to each button and
 * keeps an inflater for the rename dialog.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroro.R;
import com.evroro.adapter.EhomeDialog;

public class IntelligentControlDemo extends SubContent implements
		View.OnLongClickListener, View.OnClickListener {

	private boolean dostatus1 = false, dostatus2 = false, dostatus3 = false,
			dostatus4 = false;

	private Button do1, do2, do3, do4;
	private final static byte high = 0x01;// 高电平
	private final static byte low = 0x02;// 低电平
	private LayoutInflater factory;
	private final static int clear_dialog = 0;
	private final static int display_dialog = 1;
	private byte doid;
	private TextView ttv1, ttv2, ttv3, ttv4;

	public IntelligentControlDemo(Context context, View view) {
		super(context, view);
		((LinearLayout) ((Activity) mContext)
				.findViewById(R.id.sub_bottom_bar))
				.setVisibility(View.GONE);
		// The layout params are cast to RelativeLayout params, so the content container must sit
		// in a RelativeLayout.
		LinearLayout containly = (LinearLayout) ((Activity) mContext)
				.findViewById(R.id.ll_sub_content);
		RelativeLayout.LayoutParams relateParams = (RelativeLayout.LayoutParams) containly
				.getLayoutParams();
		relateParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		containly.setLayoutParams(relateParams);
	}

	@Override
	public void bind() {
		do1 = (Button) mView.findViewById(R.id.btn_demo_out1);
		do1.setOnClickListener(this);
		do1.setOnLongClickListener(this);
		do2 = (Button) mView.findViewById(R.id.btn_demo_out2);
		do2.setOnClickListener(this);
		do2.setOnLongClickListener(this);
		do3 = (Button) mView.findViewById(R.id.btn_demo_out3);
		do3.setOnClickListener(this);
		do3.setOnLongClickListener(this);
		do4 = (Button) mView.findViewById(R.id.btn_demo_out4);
		do4.setOnClickListener(this);
		do4.setOnLongClickListener(this);

		factory = LayoutInflater.from(mContext);
	}

	@Override
	public boolean onLongClick(View view) {

		// The cast holds because Button is a TextView subclass. Returning false leaves the long
		// press unconsumed, so the framework can also deliver onClick on release and toggle the
		// bulb.
		showDialog((TextView) view);
		return false;
	}

	private void showDialog(final TextView ttv) {
		final View namechange = factory.inflate(R.layout.change_do_name, null);

		final EditText edittext = (EditText) namechange
				.findViewById(R.id.detect_out_name);
		// The editor starts with the current label; OK copies the edited text back onto the
		// pressed button, cancel leaves it unchanged.
		edittext.setText(ttv.getText());
		final EhomeDialog dialog = new EhomeDialog(mContext, namechange);
		dialog.setTitle(R.string.networkcamera_name_title)
				.setOnPositiveClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ttv.setText(edittext.getText());
						dialog.dimiss();
						Log.v("change do name", String.valueOf(doid));

					}
				}).setOnNegativeButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dimiss();
					}
				}).show();

	}

	@Override
	public void onClick(View v) {
		if (v == do1) {
			// The new state is passed before the flag flips. Example: dostatus1 starts false, the
			// first click passes true, showing bulb11, then stores true.
			setBackground(!dostatus1, v);
			dostatus1 = !dostatus1;
		} else if (v == do2) {
			setBackground(!dostatus2, v);
			dostatus2 = !dostatus2;
		} else if (v == do3) {
			setBackground(!dostatus3, v);
			dostatus3 = !dostatus3;
		} else if (v == do4) {
			setBackground(!dostatus4, v);
			dostatus4 = !dostatus4;
		}

	}

	/**
	 * true selects bulb11, false selects bulb22.
	 */
	private void setBackground(boolean type, View v) {
		if (type == false) {
			v.setBackgroundResource(R.drawable.bulb22);
		} else {
			v.setBackgroundResource(R.drawable.bulb11);
		}
	}
}
