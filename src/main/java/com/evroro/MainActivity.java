/*
 * Shows a waiting screen until the call manager agent reports a successful registration, then
 * finishes and opens EhomeActivity. Like EhomeActivity, it registers as a listener only between
 * onStart and onStop and sets a static running flag. It also lowers and raises the shared
 * notification counter in pairs, sending a broadcast each time. The back key asks before shutting
 * the app down.
 */
package com.evroro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroro.service.ControlService;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.evroro.ui.NewSetting;
import com.evroro.utils.Constant;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

public class MainActivity extends Activity implements RegisterListener {
	ImageView imgbg;
	/**
	 * True only between onStart and onStop.
	 */
	public static boolean isMainRunning = false;

	NotificationManager m_NotificationManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_page);
		TextView tv = (TextView) findViewById(R.id.tv_startconnect);
		tv.setVisibility(View.GONE);
		 imgbg = (ImageView) findViewById(R.id.image_main_connecting);
		// The connecting image is replaced by the idle picture, and the start-connect text is
		// hidden.
		imgbg.setImageResource(R.drawable.idle_reference_a);
		
	}
     
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Constant.NOTIFYSTATUS--;
		sendBroadcast(new Intent("notification show action"));
		isMainRunning = true;
		ObbefenCallManagerAgent.Instance().registerRAListener(this);
	}
	

	@Override
	protected void onStop() {
		isMainRunning = false;
		ObbefenCallManagerAgent.Instance().unregisterRAListener(this);
		super.onStop();
		// Records this class as the last stopped screen; EhomeActivity's onStart starts the
		// recorded class when a call is active.
		Constant.ACTIVITYCLASS = this.getClass();
		Constant.NOTIFYSTATUS++;
		sendBroadcast(new Intent("notification show action"));
	}
	
	public boolean onCreateOptionsMenu(Menu m) {
		m.add(Menu.NONE, 0, 0, getString(R.string.menu_setting));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem mItem) {
		switch ( mItem.getItemId() ) {
			case 0:
				startActivity(new Intent( this, NewSetting.class ) );
				break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the activity does not finish on its own; every
		// other key goes to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.monitor_opendoor_dialog_notice);
			builder.setMessage(R.string.ehome_quit);
			// Confirming lowers the counter, clears the listed notification ids, stops the four
			// services and kills the process; cancel just closes the dialog.
			builder.setPositiveButton(R.string.hk_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Constant.NOTIFYSTATUS--;
							m_NotificationManager.cancel(0);
							m_NotificationManager.cancel(23);
							m_NotificationManager.cancel(R.layout.change_camera_name);
							m_NotificationManager.cancel(R.drawable.activate_bg);
							m_NotificationManager.cancel(R.drawable.activate_on);
							m_NotificationManager.cancel(R.drawable.launcher_72);
							stopService();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
			
			builder.setNeutralButton(R.string.hk_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void stopService() {
		stopService(new Intent(this, ControlService.class));
		stopService(new Intent(this, NotifyService.class));
		stopService(new Intent(this, RingService.class));
		stopService(new Intent(this, RegisterServices.class));
	}
	/**
	 * On success, finish only marks this screen to close, so the following startActivity still
	 * opens EhomeActivity from this context. Any other result is only logged, and the waiting
	 * screen stays.
	 */
	public void onRegistrationStateChanged(int line, int regid, int success) {
		System.out.println("onRegistrationStateChanged:regid=" + regid
				+ " result=" + success);
		if (1 == success) {
			finish();
			startActivity(new Intent(this,EhomeActivity.class));
		}else{
			System.out.println("Registration timeout.");
		}
	}
	
}
