/*
 * Shows the stored phone number and fixed version strings, and runs a password-gated reset to
 * defaults. A click on the reset button first shows a confirmation prompt, then a password dialog.
 * Confirming the password sends it over TCP, shows a spinner and starts a polling loop on handler
 * with message 9999. The receiver, registered for action "20506", turns the reply's boolean into
 * either message 20506, which resets the ini data, or an immediate timeout. count and flag are
 * shared by the dialog, the handler and the receiver, and are cleared before every attempt.
 */
package com.evroro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.adapter.EhomeDialog;
import com.evroro.service.AlarmService;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.evroro.service.TcpAcceptData;
import com.evroro.utils.FileUtils;

public class VersionInformation extends SubContent implements View.OnClickListener {
	private static final String TAG = "VersionInformation";
	private Button mResetButton;
	private TextView phoneNumber;
	private TextView apVersion;
	private TextView fpgaVersion;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Number of 500 ms polls done in the current attempt. Reaching 20 ends the wait, so a silent
	 * reply times out after about 10 seconds.
	 */
	private int count = 0;
	/**
	 * Set once the reset has been applied; while true, the 9999 loop stops rescheduling itself.
	 */
	private boolean flag = false;
	/**
	 * Created with the constructing thread's Looper, so the polling and the messages posted by the
	 * receiver run on that thread.
	 */
	private Handler handler = new handler();
	private ProgressDialog progressDialog = new ProgressDialog(mContext);

	public VersionInformation(Context context, View mView) {
		super(context, mView);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until the handler dismisses it on success or on
		// timeout.
		progressDialog.setCancelable(false);
	}

	@Override
	public void bind() {
		mResetButton = (Button) mView
				.findViewById(R.id.iv_version_information_retrieve);
		mResetButton.setOnClickListener(this);

		phoneNumber = (TextView) mView.findViewById(R.id.tv_version_phone_number);
		// Read from the ini store; a successful reset blanks this field again.
		phoneNumber.setText(FileUtils.getIniKey("phonenum"));
		apVersion = (TextView) mView.findViewById(R.id.tv_version_ap_version);
		fpgaVersion = (TextView)mView.findViewById(R.id.tv_version_fpga_version);
		apVersion.setText("Evroro_SMP_V1.0.5_r2010_cn_AECOFF");
		fpgaVersion.setText("Android2.3");

	}

	/**
	 * Both dialogs are built on every click, but the password dialog only appears after the user
	 * confirms the prompt.
	 */
	public void onClick(View v) {
		final EditText mEditText = new EditText(mContext);
		mEditText.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		mEditText.setHint(R.string.security_password);
		mEditText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());

		final EhomeDialog dialog = new EhomeDialog(mContext, mEditText);
		new AlertDialog.Builder(mContext).setMessage(R.string.reset_default_prompt)
				.setPositiveButton(R.string.reset_default_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// The security password comes first; the data is reset once the gateway accepts it (20506)
						dialog.show();
					}
				}).create().show();

		dialog.setTitle(R.string.version_title).setOnPositiveClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TcpSendData.sendCheckSecurityPasswordCmd(mEditText.getText().toString());
						progressDialog.show();
						progressDialog
								.setContentView(new ProgressBar(mContext));
						// Cleared before the first 9999 message so that a previous attempt's count
						// or flag cannot end this attempt early.
						count = 0;
						flag = false;
						handler.sendEmptyMessage(9999);
						dialog.dimiss();
					}
				}).setOnNegativeButtonClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dimiss();
					}
				});
	}

	private void stopService() {
		mContext.stopService(new Intent(mContext, AlarmService.class));
		mContext.stopService(new Intent(mContext, NotifyService.class));
		mContext.stopService(new Intent(mContext, RingService.class));
		mContext.stopService(new Intent(mContext, TcpAcceptData.class));
	}

	/**
	 * The receiver is created anew here and kept in broadcastReceiver, so unregisterReceiver
	 * removes the same instance; the two calls must be paired.
	 */
	public void registerReceiver() {
		broadcastReceiver = new receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("20506");
		mContext.registerReceiver(broadcastReceiver, filter);
		super.registerReceiver();
	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(broadcastReceiver);
		super.unregisterReceiver();
	}
	private class handler extends Handler {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9999:
				// Until the reset happens, each 9999 message either gives up at count 20 or
				// reposts itself after 500 ms. Giving up shows a toast, dismisses the spinner and
				// finishes the hosting activity. Example: 20 polls × 500 ms = 10 s before the
				// failure path.
				if (!flag)
					if (count == 20) {
						Log.e(TAG, "get data fail");
						Toast.makeText(mContext, R.string.get_data,
								Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
						((EhomeUIActivity) mContext).finish();
					} else {
						handler.sendEmptyMessageDelayed(9999, 500);
						count++;
					}
				break;
			// Posted by the receiver when the reply's result is true. It clears the stored data
			// and the shown phone number, and sets flag so that any 9999 still queued stops the
			// loop.
			case 20506:
				// 重置数据
				FileUtils.reset2default();
				phoneNumber.setText("");
				progressDialog.dismiss();
				flag = true;

				// Reuses the prompt text as the completion notice; the button only closes the
				// dialog.
				new AlertDialog.Builder(mContext).setMessage(R.string.reset_default_prompt)
				.setPositiveButton(R.string.reset_default_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	private class receiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// A missing "result" extra counts as false. A false reply sets count to 20 and posts
			// 9999, so while flag is unset the next handling takes the failure path at once
			// instead of waiting out the polls.
			boolean res = intent.getBooleanExtra("result", false);
			if (res) {
				Log.i(TAG, "intent extra res is true");
				handler.sendEmptyMessage(20506);
			} else {
				Log.d(TAG, "intent extra res is false");
				count = 20;
				handler.sendEmptyMessage(9999);
			}
		}
	}

}
