/*
 * Security settings screen with a five-item grid. Positions 0 and 1 open dialogs that check the
 * input, show a progress spinner and send a command to the gateway. Positions 2 to 4 open pages in
 * EhomeUIActivity from the arrays at position minus 2. The gateway's answer comes back as a
 * broadcast on "20505" (password) or "20490" (delay), which receiver turns into a toast after
 * dismissing the spinner. The receiver is registered only between onResume and onPause, so answers
 * sent while the screen is paused don't reach it.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.adapter.EhomeDialog;
import com.evroro.adapter.ImgAdapter;
import com.evroro.network.TcpProcessAcceptedData;

/**
 * Security settings, opened by SettingActivity after the security password: change that password
 * (0x5019), the exit delay time (0x500A), and the detect-point name, detect-point property and DO
 * setting pages, shown by EhomeUIActivity.
 */
public class SecuritySetting extends Activity {
	/**
	 * Five images for five positions, while mLayouts and mPages cover only positions 2 to 4.
	 */
	private int[] mItemImgIds = new int[] { R.drawable.main_icon_security, R.drawable.alarmreleated,
			R.drawable.light_on, R.drawable.light_imortal, R.drawable.outbound };
	// layout and page class of grid positions 2 to 4
	private int[] mLayouts = new int[] { R.layout.detect_point_attribute_setting,
			R.layout.detect_point_attribute_setting, R.layout.do_setting_lv };
	/**
	 * The name and property pages share one layout and differ only in class.
	 */
	private Class<?>[] mPages = new Class<?>[] { DetectPointChangeName.class, DetectPointChangeProperty.class,
			DoSetting.class };
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security_setting);
		// Created once and shared by both commands, so at most one spinner shows at a time.
		progressDialog = new ProgressDialog(this);
		String[] mItemTexts = new String[] { getString(R.string.change_password),
				getString(R.string.set_time_delay), getString(R.string.detect_point_change_name_title),
				getString(R.string.tv_detect_point_change_property_title), getString(R.string.alarm_do_setting) };
		GridView mGridView = (GridView) findViewById(R.id.sec_setting);
		mGridView.setAdapter(new ImgAdapter(this, mItemImgIds, mItemTexts));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					showChangePassword();
				} else if (position == 1) {
					showSettingDelayTime();
				} else {
					// Example: position 4 uses index 2, the do_setting_lv layout and DoSetting.
					startActivity(new Intent(SecuritySetting.this, EhomeUIActivity.class)
							.putExtra("layoutId", mLayouts[position - 2])
							.putExtra("className", mPages[position - 2].getName()));
				}
			}
		});
		findViewById(R.id.ss_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ss_setting_gohome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SecuritySetting.this, EhomeActivity.class));
				finish();
			}
		});
	}

	/** Old, new and confirmed password; the change is sent only when all three make sense. */
	private void showChangePassword() {
		View view = LayoutInflater.from(this).inflate(R.layout.security_password, null);
		final EditText old = (EditText) view.findViewById(R.id.security_password_old);
		final EditText pwd = (EditText) view.findViewById(R.id.security_password_new);
		final EditText confirm = (EditText) view.findViewById(R.id.security_password_confirm);
		final EhomeDialog dialog = new EhomeDialog(this, view);
		dialog.setTitle(R.string.change_password).setOnPositiveClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mOld = old.getText().toString();
				String mNew = pwd.getText().toString();
				// Checks run in order: an empty old password first, then a new one that is empty
				// or differs from the confirmation; only when both pass is the dialog closed and
				// the command sent.
				if ("".equals(mOld)) {
					showToast(R.string.setting_old_empty);
				} else if ("".equals(mNew) || !mNew.equals(confirm.getText().toString())) {
					showToast(R.string.setting_new_wrong);
				} else {
					dialog.dimiss();
					showProcessDialog();
					// The gateway judges the old password; a wrong one comes back as result false
					// on "20505".
					TcpSendData.sendChangeSecurityPasswordCmd(mOld, mNew);
				}
			}
		}).setOnNegativeButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dimiss();
			}
		}).show();
	}

	/** The exit delay in seconds, for the current security mode. */
	private void showSettingDelayTime() {
		final EditText timeDelay = new EditText(this);
		timeDelay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		timeDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Prefilled with the last delay known from TcpProcessAcceptedData.DPDelayTime.
		timeDelay.setText(String.valueOf(TcpProcessAcceptedData.DPDelayTime));
		final EhomeDialog dialog = new EhomeDialog(this, timeDelay);
		dialog.setTitle(R.string.set_time_delay).setOnPositiveClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				short dpdelaytime;
				try {
					// Empty or non-numeric text, or a value outside the short range, throws and
					// keeps the dialog open with an out-of-range toast; e.g. "40000" is rejected,
					// while "30" is sent as 30.
					dpdelaytime = Short.parseShort(timeDelay.getText().toString(), 10);
				} catch (NumberFormatException e) {
					showToast(R.string.out_of_range);
					return;
				}
				dialog.dimiss();
				showProcessDialog();
				// The delay applies to TcpProcessAcceptedData.currentSecurityMode as read at the
				// moment of the tap.
				TcpSendData.sendSetDPDelayTimeCmd(TcpProcessAcceptedData.currentSecurityMode, (byte) 0, dpdelaytime);
			}
		}).setOnNegativeButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dimiss();
			}
		}).show();
	}

	private void showProcessDialog() {
		// The content is replaced after show because ProgressDialog builds its own layout when it
		// is first shown, which would override a view set earlier.
		progressDialog.show();
		progressDialog.setContentView(new ProgressBar(this));
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing result extra counts as failure.
			boolean res = intent.getBooleanExtra("result", false);
			// Dismissed for either action, since both commands showed the same spinner.
			progressDialog.dismiss();
			if ("20505".equals(intent.getAction())) {
				showToast(res ? R.string.setting_update_pwd : R.string.setting_old_wrong);
			} else if (res) {
				// the new delay comes back with the detect points
				TcpSendData.sendQueryDetectPointCmd();
				showToast(R.string.setting_update_delay);
			} else {
				// Only "20490" reaches here, the delay answer with result false.
				showToast(R.string.get_data);
			}
		}
	};

	@Override
	protected void onResume() {
		// Registered on resume and removed on pause, so answers arrive only while this screen is
		// in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction("20505");
		filter.addAction("20490");
		registerReceiver(receiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its window when no answer came.
		progressDialog.dismiss();
		super.onDestroy();
	}
}
