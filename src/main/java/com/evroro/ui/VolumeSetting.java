/*
 * Shows a two-item audio settings grid. The first item opens a dialog with a codec spinner, saves
 * the choice to the ini store and pushes a matching codec order to the call manager. The second
 * item starts the AudioParameter activity. Spinner listeners record the chosen positions in
 * selectedCodec and selectedTransmission, which the dialog's confirm button reads. A receiver for
 * action "20515" and a progress handler with a 10-second timeout manage a spinner dialog;
 * registerReceiver and unregisterReceiver must be called in pairs.
 */
package com.evroro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.EhomeDialog;
import com.evroro.adapter.ImgAdapter;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

public class VolumeSetting extends SubContent implements View.OnClickListener{
	private EhomeDialog dialog;
	private Spinner sp1;
    private Spinner sp2;
	/**
	 * Message codes for mProgressHandler: clear_dialog ends the wait, and any other code arms the
	 * timeout.
	 */
	private static final int clear_dialog = 0;
	private static final int show_dialog = 1;
	/**
	 * Index-aligned with mItemImgIds: grid position 0 is the codec setting, position 1 the audio
	 * parameters.
	 */
	private String[] mItemTexts = new String[2];

	private int[] mItemImgIds = { R.drawable.img1060, R.drawable.img1061
			 };
	Intent mIntent = new Intent();
	private GridView mGridView;

	public VolumeSetting(Context context, View mView) {
		super(context, mView);
		mItemTexts[0] = context.getString(R.string.codec_setting);
		mItemTexts[1] = context.getString(R.string.audio_param);
		
		mGridView = (GridView) mView.findViewById(R.id.gv_volume_setting);
		// Created up front so that unregisterReceiver and the handler can dismiss it even if it
		// was never shown.
		progressDialog = new ProgressDialog(mContext);
	}
	/**
	 * 显示消息
	 * 
	 * @param msg
	 */
	public void showToast(String msg) {
		Toast.makeText(this.mContext, msg, Toast.LENGTH_LONG).show();
	}

	public void bind() {
		mGridView.setNumColumns(2);
		mGridView.setAdapter(new ImgAdapter(mContext, mItemImgIds,
				mItemTexts));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("position" + position);
				switch (position) {
				case 0:
					// Rebuilt on every click. The positions in value are what selectedCodec and
					// the stored "codec" key hold: 0 G.711u, 1 G.711a, 2 G.729.
					value = new String[] {"G.711u", "G.711a", "G.729"};
					value1= new String[] {"TCP", "MJPEG"};
					LinearLayout ll=new LinearLayout(mContext);
					android.widget.LinearLayout.LayoutParams parms=new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					ll.setLayoutParams(parms);
					ll.setBackgroundColor(Color.TRANSPARENT);
					ll.setOrientation(LinearLayout.VERTICAL);
					ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, value);	
					arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					LayoutInflater mInflater3 = LayoutInflater.from(mContext);
					View view1 = mInflater3.inflate(R.layout.odp_vol, null);
					sp1=(Spinner)view1.findViewById(R.id.sp1);
					sp2=(Spinner)view1.findViewById(R.id.sp2);
					// The transmission spinner and its label are hidden but still get an adapter
					// and a selection from the stored key; its position is written back on
					// confirm.
					sp2.setVisibility(View.GONE);
					TextView tv2=(TextView)view1.findViewById(R.id.tv2);
					tv2.setVisibility(View.GONE);
					sp1.setAdapter(arr_adapter);
					sp1.setOnItemSelectedListener(new MySpinnerSelectedListener());
					ArrayAdapter<String> arr_adapter1= new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, value1);
					arr_adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp2.setAdapter(arr_adapter1);
					sp2.setOnItemSelectedListener(new MySpinnerSelectedListener1());
					
					int codecIndex;
					// An empty ini value means nothing is saved, so codec defaults to position 2
					// (G.729) and transmission to 0. Any other value goes through
					// Integer.parseInt, which throws NumberFormatException on non-numeric text.
					if("".equals(FileUtils.getIniKey("codec")))
					{
						codecIndex=2;
					}
					else
					{
						codecIndex=Integer.parseInt(FileUtils.getIniKey("codec"));
					}
					int transmissionIndex;
					if("".equals(FileUtils.getIniKey("transmission")))
					{
						transmissionIndex=0;
					}
					
					else
					{
						transmissionIndex=Integer.parseInt(FileUtils.getIniKey("transmission"));
					}
					
					sp1.setSelection(codecIndex);
					sp2.setSelection(transmissionIndex);
					dialog=new EhomeDialog(mContext,view1);
					dialog.setTitle(R.string.audio_parameters).setOnPositiveClickListener(
							
							new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Stored as decimal text, the same form that is parsed back
									// when the dialog opens again.
									FileUtils.setIniKey("codec",selectedCodec+"");
									FileUtils.setIniKey("transmission",selectedTransmission+"");
									
									// Each codec position maps to a fixed order for the three
									// Line_Codec slots, with the chosen codec's number placed
									// first. Example: position 1 gives 1, 0, 3. A position outside
									// 0–2 leaves xml empty.
									String xml = "";
									if(selectedCodec == 0)
									{
										xml = "<Config><Line_Codec1>0</Line_Codec1><Line_Codec2>1</Line_Codec2><Line_Codec3>3</Line_Codec3></Config>";
									}
									else if(selectedCodec == 1)
									{
										xml = "<Config><Line_Codec1>1</Line_Codec1><Line_Codec2>0</Line_Codec2><Line_Codec3>3</Line_Codec3></Config>";
									}
									else if(selectedCodec == 2)
									{
										xml = "<Config><Line_Codec1>3</Line_Codec1><Line_Codec2>0</Line_Codec2><Line_Codec3>1</Line_Codec3></Config>";
									}
									// The new config is handed to the call manager before
									// CodecForceUpdate is requested.
									ObbefenCallManagerAgent.Instance().ConfigCallManager(xml);
									ObbefenCallManagerAgent.Instance().CodecForceUpdate();
									dialog.dimiss();
								}
							}).setOnNegativeButtonClickListener(
							
							new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dimiss();
								}
					}); 
					dialog.show();
				break;

				case 1:
					// mIntent is a shared field, so each click reuses it after retargeting it with
					// setClass.
					mIntent.setClass(mContext, AudioParameter.class);
					mContext.startActivity(mIntent);
					break;
				default:
					break;
				}
			}
		});

	}
	private String[] value;
	private String[] value1;
	private int selectedCodec,selectedTransmission;
	/**
	 * Spinner 监听器
	 */
	class MySpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			selectedCodec=arg2;
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	class MySpinnerSelectedListener1 implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			selectedTransmission=arg2;
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	/**
	 * Registers the single myReceiver instance for "20515"; unregisterReceiver removes that same
	 * instance after dismissing any open spinner.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("20515");
		mContext.registerReceiver(myReceiver, filter);
	}

	@Override
	public void unregisterReceiver() {
		if (progressDialog != null)
			progressDialog.dismiss();
		mContext.unregisterReceiver(myReceiver);
	}

	private ProgressDialog progressDialog;

	/**
	 * Any message other than clear_dialog schedules clear_dialog 10 s later. clear_dialog
	 * dismisses the spinner and shows the failure toast.
	 */
	private Handler mProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == clear_dialog) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(mContext, R.string.get_data,
						Toast.LENGTH_LONG).show();

			} else {
				mProgressHandler.sendMessageDelayed(mProgressHandler
						.obtainMessage(clear_dialog), 10000);
			}
		};
	};

	/**
	 * Shows the spinner, then starts the 10-second timeout by posting show_dialog.
	 */
	private void showProcessDialog() {
		progressDialog.show();
		progressDialog.setContentView(new ProgressBar(mContext));
		mProgressHandler.sendEmptyMessage(show_dialog);
	}

	private class SettingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Outside demo mode, a 20515 broadcast dismisses the spinner and reopens the codec
			// dialog. That dialog is only assigned once the grid's first item has been clicked.
			if (intent.getAction().equals("20515")) {
				if (!(RegisterActivity.isdemo)) {
					progressDialog.dismiss();
					dialog.show();
				}
			}
		}

	}

	SettingReceiver myReceiver = new SettingReceiver();

	public void onClick(View v) {
		
	}

}
