/*
 * Runs an in-house broadcast call inside a SubContent panel: one button starts and stops a call to
 * the broadcast number read from the shared TCP data. The constructor registers this object as a
 * call listener and reads the number; a start click first counts registered IDP and SMP entries
 * and dials only when at least two are registered. Stopping by click, the idle-call callback or
 * onDestroy all hang up, reset the view and finish the host EhomeUIActivity. Of the listener
 * callbacks only onCallIdle and onCallWaitOnHook change the screen.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.utils.DataConversion;
import com.obbefen.soho.ipphone.TcCallManagerListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

public class InnerBroadcast extends SubContent implements TcCallManagerListener {

	Button btnControl;
	TextView tvContent;
	/**
	 * Stays empty in demo mode; a blank value makes updateStartView skip dialing.
	 */
	String broadcastNum = "";
	final static int iStart = 1;
	final static int iStop = 0;
	/**
	 * Static, so the start/stop state is shared by every instance and is not reset by the
	 * constructor; only updateStartView and updateStopView change it.
	 */
	static int iSwitch = iStop;
	/**
	 * Static flag set true in the constructor and false in onDestroy.
	 */
	public static boolean isbroadcast = false;

	public InnerBroadcast(Context context, View mView) {
		super(context, mView);

		isbroadcast = true;

		btnControl = (Button) mView
				.findViewById(R.id.btn_broadcast_control);
		tvContent = (TextView) mView
				.findViewById(R.id.tv_broadcast_content);
		// Paired with delUAListener in onDestroy; between the two, call events from the agent
		// reach this panel.
		ObbefenCallManagerAgent.Instance().addUAListener(InnerBroadcast.this);

		// Decoded from up to 1024 bytes of the received buffer. In demo mode the field is left
		// empty.
		if(!RegisterActivity.isdemo){
		broadcastNum = DataConversion.UTF8ByteToString(
				TcpProcessAcceptedData.broadcastNum, 1024);
		}

		System.out
				.println("***********************InnerBroadcast.Activity********get_broadcastNum="
						+ broadcastNum);

		btnControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("iSwitch is " + iSwitch);
				// When stopped, registered entries are counted before starting; when started, any
				// click stops.
				if (iSwitch == iStop) {
					int connectNum = 0;
					// Status 1 marks a registered entry. Example: IDP statuses {1, 0} plus SMP
					// status {1} give connectNum 2, which starts the broadcast; a single
					// registered entry only shows the tip.
					for (int i = 0; i < TcpProcessAcceptedData.IDPNum; i++) {
						if (TcpProcessAcceptedData.IDPRegisterStatus[i] == 1) {
							connectNum += 1;
						}
					}
					for (int i = 0; i < TcpProcessAcceptedData.SMPNum; i++) {
						if (TcpProcessAcceptedData.SMPRegisterStatus[i] == 1) {
							connectNum += 1;
						}
					}
					if (connectNum <= 1) {
						System.out
								.println("********InnerBroadcast.Activity**********no any other phone********************");
						showToast(mContext
								.getString(R.string.phone_display_extension_phone_tip));
					} else {
						updateStartView();
					}

				} else {
					updateStopView();
				}
			}
		});
	}

	public void showToast(String showString) {
		Toast.makeText(mContext, showString, Toast.LENGTH_LONG).show();
	}

	/**
	 * Nothing to bind; the views and click listener are set up in the constructor.
	 */
	@Override
	public void bind() {

	}

	
	/**
	 * Always runs the stop path, so a call still in progress is hung up and the host activity
	 * finished when the panel is destroyed.
	 */
	public void onDestroy() {
		ObbefenCallManagerAgent.Instance().delUAListener(InnerBroadcast.this);
		updateStopView();
		isbroadcast = false;
		super.onDestroy();
	}
	/**
	 * 显示为启动界面
	 */
	private void updateStartView() {
		btnControl.setText(mContext.getResources().getString(
				R.string.btn_broadcast_control_stop));
		tvContent.setText(mContext.getResources().getString(
				R.string.btn_broadcast_control_starting));
		// Marked started before dialing, so the next click stops even when no call was placed.
		iSwitch = iStart;

		// With a blank number the view still shows the starting state, but no call is made.
		if (!broadcastNum.trim().equals("")) {
			ObbefenCallManagerAgent.Instance().MakeCall(0,
					broadcastNum.trim());
		}

	}

	/**
	 * 显示停止界面
	 */
	private void updateStopView() {
		btnControl.setText(mContext.getResources().getString(
				R.string.btn_broadcast_control_start));
		tvContent.setText("");
		iSwitch = iStop;
		// Hangup is called even if nothing was dialed, and mContext is cast to EhomeUIActivity, so
		// the panel must be hosted by that activity.
		ObbefenCallManagerAgent.Instance().hangup();
		((EhomeUIActivity) mContext).finish();
		
	}

	/**
	 * Callbacks with empty bodies only satisfy the listener interface; those that post an empty
	 * Runnable change nothing on screen.
	 */
	@Override
	public void onCallConference(int call, int state, int substate, int options,
			String number, String name) {

	}

	@Override
	public void onCallConnect(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});

	}

	@Override
	public void onCallDialing(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * An idle call returns the panel to the stopped state, which also finishes the host activity.
	 */
	@Override
	public void onCallIdle(int call, int state, int substate, int options, String number,
			String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				updateStopView();

			}
		});
	}

	@Override
	public void onCallIncomingAndRinging(int call, int state, int substate,
			int options, String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallLocalHold(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallLocalRemoteHold(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallRemoteHold(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallStateChanged(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallWaitAnswer(int call, int state, int substate, int options,
			String number, String name) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onCallWaitOnHook(int call, int state, int substate, int options,
			String number, String name) {

		// Read before posting so the Runnable captures a final local; the busy text replaces the
		// status at size 30 sp.
		final String strPhoneState = mContext
				.getString(R.string.community_call_user_busy);

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvContent.setTextSize(30);
				tvContent.setText(strPhoneState);
			}

		});
	}

	@Override
	public void onNewSessionCreated(int line, int sessionid, int options) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onReportJPEGInfo(String remoteaddress, int port) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void onReportTrunkInfo(int call, int state, String trunkline,
			String trunkgroup, String trunkcid) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
	
	@Override
	public void onPlayTone(int sessionid, int toneid){
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

    @Override
    public void onReportBusyCallPartnerInfo(String partner){
    	
    }
    
    @Override
    public void onReportIPCameraInfo(String address, String name, String password, String port){
    	
    }
    
    @Override
    public void onReportInbandDTMFInfo(int num){
    	
    }
    
    @Override
    public void onReportOutbandDTMFInfo(int num){
    	
    }
    
    @Override
    public void onReportVideoStatus(int status){
    	
    }
    
    /**
     * Switches the host window to TYPE_KEYGUARD on platforms before Android 4.0; since then an
     * attached window's type can no longer change.
     */
    @Override
	public void onAttachedToWindow() {
		// The version check guards only the setType call; the log line and the super call always
		// run.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		((Activity) mContext).getWindow().setType(
				WindowManager.LayoutParams.TYPE_KEYGUARD);
		System.out
				.println("***********************InnerBroadcast.Activity********homekey");
		super.onAttachedToWindow();
	}
}
