/*
 * Starts the app's background services together on creation and stops them, plus BeepService, on
 * destruction, so one start or stop controls the whole set.
 */
package com.evroro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evroro.RegisterServices;

//Main service to trigger all functions
public class ControlService extends Service {
	
	private static final String TAG = "ControlService";

	private String serverIp;
	private String user;
	private String pwd;
	
	@Override 
	public IBinder onBind(Intent intent) { 
		return null; 
	} 
	
	@Override 
	public void onCreate() {
		Log.i(TAG,TAG + " onCreate");
		initConfig();
		super.onCreate();
	} 
	
	
	private void initConfig(){
		
		// Start order is Notify, Ring, RegisterServices, TcpAcceptData, then AlarmService, whose
		// onCreate sends the first detect-point query.
		startService(new Intent(ControlService.this, NotifyService.class));
		
		this.startService(new Intent(ControlService.this, RingService.class));	//start ring service
		
		this.startService(new Intent(ControlService.this, RegisterServices.class));
		startService(new Intent(ControlService.this, TcpAcceptData.class));
		startService(new Intent(ControlService.this, AlarmService.class));
	}
	
	@Override 
	public void onDestroy() {
		Log.i(TAG,TAG + " onDestroy");
		
		stopService(new Intent(ControlService.this, TcpAcceptData.class));
		stopService(new Intent(ControlService.this, NotifyService.class));
		stopService(new Intent(ControlService.this, RingService.class));
		stopService(new Intent(ControlService.this, AlarmService.class));
		// BeepService is started by AlarmService, not here, but stopping it here ends any beep
		// along with the rest.
		stopService(new Intent(ControlService.this, BeepService.class));
		stopService(new Intent(ControlService.this, RegisterServices.class));
		
		
		super.onDestroy(); 
	}

}
