/*
 * Reacts to alarm broadcasts that carry a "result" flag: it records alarm history, brings the
 * Security screen forward or asks it to refresh detect-point data through TcpSendData, and runs an
 * arm-delay countdown. The receiver is registered in onStart, replacing any earlier one, and
 * removed in onDestroy. The countdown state is held in static fields that other classes can reach.
 * delayTimerLeft counts whole seconds down, and countDownTimer is the single live timer, which
 * cancelTimerCount stops before a new one is made. dealWithAlarm reads the mode and per-point
 * tables in TcpProcessAcceptedData to decide whether a point should raise the Security screen.
 */
package com.evroro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.ui.CountTime;
import com.evroro.ui.HotKeyOpenDoor;
import com.evroro.ui.Monitor_webcam;
import com.evroro.ui.Security;
import com.evroro.ui.Security_alarmhistory;
import com.evroro.ui.TcpSendData;
import com.evroro.utils.MediaPlayerUtils;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service { 
	
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReceiver;
	
	/**
	 * Holds the "result" extra of the latest broadcast, which is false when the extra is absent;
	 * every branch of the receiver reads it.
	 */
	private boolean dataFlag = false;
	int count = 0;
	/**
	 * Seconds left on the arm delay, where 0 means no delay is running. It is set from
	 * DPDelayTime, drops by one per tick, and is reset to 0 on finish, on an alarm event or on
	 * disarm.
	 */
	public static int delayTimerLeft = 0;
	
	/**
	 * Static so that cancelTimerCount can stop it from any caller; it is null when no countdown
	 * exists.
	 */
	public static CountDownTimer countDownTimer;
	
	@Override 
	public IBinder onBind(Intent intent) { 
		return null; 
	}
	
	@Override 
	public void onCreate() {
		super.onCreate(); 
		
		Log.i("clo", "AlarmService oncreate: sendQueryDetectPointCmd");
		// Runs once per service instance, so the first detect-point query goes out as soon as the
		// service is created.
		TcpSendData.sendQueryDetectPointCmd();
	} 
	
	@Override 
	public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId);
		
		//set the intentfilter	
	    mIntentFilter = new IntentFilter();
	    // Action names are matched case-insensitively in onReceive.
	    mIntentFilter.addAction("-28671");
	    mIntentFilter.addAction("-28650");
	    mIntentFilter.addAction("20489");
	    mIntentFilter.addAction("-28670");
	    mIntentFilter.addAction("20501");
	        
	    // onStart can run many times for one instance, so the previous receiver is unregistered
	    // first to keep a single registration and handle each broadcast once.
	    if (mReceiver != null) unregisterReceiver(mReceiver);
	    mReceiver = new alarmReceiver();
	    registerReceiver(mReceiver, mIntentFilter);
	}
	
	public void hint(String message){
		Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		t.show();
	}
	
	@Override 
	public void onDestroy() { 
		try {
			// unregisterReceiver throws if mReceiver was never registered, for example when
			// onStart did not run, and the catch lets onDestroy finish anyway.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy(); 
	}
	
	private class alarmReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			 dataFlag = intent.getBooleanExtra("result", false);
			 String ac = intent.getAction();
			if(ac.equalsIgnoreCase("-28671")){
				Log.i("clo", "AlarmService: Received alarm EVT");
				// The alarm state is set on every such event, whether or not the result flag is
				// true.
				Security.alarmState = true;
				if(dataFlag){
					Security_alarmhistory.record(AlarmService.this, intent.getStringExtra("raised"));
					System.out.println("---------------------------5");
					if(HotKeyOpenDoor.isRunning){
						Intent hkIntent = new Intent();
						hkIntent.setAction("obbefen.broadcast.closedialog");
						sendBroadcast(hkIntent);
					}
					
					// A running Security screen only needs fresh data. Otherwise a "stopRecorder"
					// broadcast goes out before startSecurity brings the screen up.
					if(Security.isRunning){
						System.out.println("---------------------------Security.isRunning");
						TcpSendData.sendQueryDetectPointCmd();
					}else{
						System.out.println("---------------------------startSecurity()");
						Intent intent1 = new Intent();
						intent1.setAction("stopRecorder");
						sendBroadcast(intent1);
						startSecurity();
					}
					
					//stop delay timer
					if (delayTimerLeft > 0) {
						// An alarm ends any running arm delay: the timer is cancelled, the beep
						// player is released, BeepService is stopped and the counter is zeroed.
						cancelTimerCount();
						MediaPlayerUtils.releasePlayer();
						stopService(new Intent(AlarmService.this, BeepService.class));
						delayTimerLeft = 0;
					}
				}else{
					if(Security.isRunning){
						System.out.println("---------------------------sendQueryDetectPointCmd()");
						TcpSendData.sendQueryDetectPointCmd();						
					}
				}
			}
			if(ac.equalsIgnoreCase("20501") &&
					dataFlag) {
				dealWithAlarm();
			}
			if(ac.equalsIgnoreCase("-28670") 
					&& dataFlag){
				// For this action nothing happens while Security is running.
				if(!Security.isRunning) {
					dealWithAlarm();
					// A countdown starts only when the mode has just changed to something other
					// than 0. For example, with DPDelayTime 30, delayTimerLeft becomes 30, the
					// timer runs 30000 ms with 1000 ms ticks, BeepService plays its default sound,
					// and CountTime opens with second=30.
					if(TcpProcessAcceptedData.lastSecurityMode != TcpProcessAcceptedData.currentSecurityMode &&
							TcpProcessAcceptedData.currentSecurityMode != 0 /*currently not in state of disarm*/ ) {
						delayTimerLeft = TcpProcessAcceptedData.DPDelayTime;
						if(delayTimerLeft > 0) {
							Intent intentBeep = new Intent(AlarmService.this, BeepService.class);
							startService(intentBeep);
							//stop timer count first
							cancelTimerCount();
							//start timer count
							countDownTimer = new CountDownTimer(TcpProcessAcceptedData.DPDelayTime * 1000, 1000) {
								// runOnce makes the short beep play a single time, on the first
								// tick with less than 6000 ms left, because 5999/1000 is 5.
								boolean runOnce = true;
								public void onTick(long millisUntilFinished) {
									if (runOnce && millisUntilFinished / 1000 <= 5) {
										runOnce = false;
										//play short beep
										Intent intent = new Intent(AlarmService.this, BeepService.class);
										intent.putExtra("songID", R.raw.short_beep);
										startService(intent);
									}
									// The count is only approximate per tick, and onFinish zeroes
									// it whatever it has reached.
									delayTimerLeft--;
								}
								public void onFinish() {
									delayTimerLeft = 0;
									MediaPlayerUtils.releasePlayer();
									stopService(new Intent(AlarmService.this, BeepService.class));
								} 
							};
							countDownTimer.start();
							startActivity(new Intent(AlarmService.this, CountTime.class).putExtra("second", delayTimerLeft)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
					// If the mode is 0 while a delay is still counting, the delay is dropped and
					// the beep is stopped.
					if (TcpProcessAcceptedData.currentSecurityMode == 0 && delayTimerLeft > 0) {
						delayTimerLeft = 0;
						cancelTimerCount();
						stopService(new Intent(AlarmService.this, BeepService.class));
					}
				}
			}
			if(ac.equalsIgnoreCase("-28650")){
					// Opens the camera monitor 6000 ms later on a one-shot Timer thread, whatever
					// the result flag says.
					Timer timer = new Timer();
					timer.schedule(new StartMonitorDelay(), 6000);									
			}
		}
	}
	
	public void startSecurity(){	
		// Hangs up any call first. CLEAR_TOP reuses a Security activity already in the task
		// instead of stacking another one.
		ObbefenCallManagerAgent.Instance().hangup();
		Intent intent = new Intent();
		intent.setClass(this, Security.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void dealWithAlarm(){
		// In mode 0 any Security player is released and isAlarming is cleared before the points
		// are scanned.
		if(TcpProcessAcceptedData.currentSecurityMode == 0){	
			if(Security.player != null){
				Security.isAlarming = false;
				try {
					System.out.println("----Security.player.release();----");
					Security.player.release();
					Security.player = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Scans points 0 to DPNumber-1 in row currentSecurityMode of DPSettingStatus, and the
		// first match acts and returns, so one call acts at most once. In mode 0 only setting 3
		// counts, and otherwise 2 or 3 count; alarm state 1 is skipped in both cases. Example:
		// mode 1 with point 2 at setting 2 and alarm 0 raises Security.
		for(int i = 0; i < TcpProcessAcceptedData.DPNumber; i ++){
			byte settingState = TcpProcessAcceptedData.DPSettingStatus[TcpProcessAcceptedData.currentSecurityMode][i];// current security mode setting
			byte alarmState = TcpProcessAcceptedData.DPAlarmStatus[i];
			
			if(TcpProcessAcceptedData.currentSecurityMode == 0){
				if(settingState == 3 && alarmState != 1){
					if(Security.isRunning){
						TcpSendData.sendQueryDetectPointCmd();
					}else{
						Intent intent = new Intent();
						intent.setAction("stopRecorder");
						sendBroadcast(intent);
						startSecurity();
					}
					return;
				}
			}else{
				if((settingState == 2 || settingState == 3) && alarmState != 1){
					System.out.println("-----------------------4");
					Security.alarmState = true;
					if(Security.isRunning){
						TcpSendData.sendQueryDetectPointCmd();
					}else{
						Intent intent = new Intent();
						intent.setAction("stopRecorder");
						sendBroadcast(intent);
						startSecurity();
					}
					return;
				}
			}
		}
		return;
	}
	private class StartMonitorDelay extends TimerTask {
		
		public void run() {	 
			  Intent intent = new Intent();
			  Bundle bundle = new Bundle();
			  // Runs on the Timer thread and builds new strings from the stored camera URL and
			  // credentials at fire time, not at schedule time.
			  bundle.putString("src", new String(TcpProcessAcceptedData.Alarm_IpCamera_URL));
			  bundle.putString("adminname",new String(TcpProcessAcceptedData.Alarm_IpCameraAuthName));
			  bundle.putString("adminpwd", new String(TcpProcessAcceptedData.Alarm_IpCameraAuthPWD));
			  intent.putExtras(bundle);    
			  intent.setClass(AlarmService.this, Monitor_webcam.class);
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  startActivity(intent);
		 }
	}
	
	
	/**
	 * Does nothing when no timer exists, and nulls the field so a repeated call is a no-op.
	 */
	public static void cancelTimerCount() {
		if(countDownTimer != null){
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
}
