/*
 * Reacts to three broadcast actions. Two of them start InCallScreen or Monitor_homegate in a new
 * task, copying the call type and number extras across. The third sets the system clock from the
 * time text held in TcpProcessAcceptedData, so that class must have filled synchronizedTime and
 * synTimeLength before this broadcast arrives.
 */
package com.evroro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.ui.Monitor_homegate;
import com.evroro.utils.DataConversion;
import com.obbefen.soho.ipphone.InCallScreen;

import java.util.Calendar;

public class ServiceBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "ServiceBroadcastReceiver";
	
	@Override
	public void onReceive(Context context,Intent intent)
	{
		String action = intent.getAction();  
		if(action.equals("alarm.start.callincreen"))
		{
			Intent i = new Intent(context,InCallScreen.class);	
			i.putExtra(InCallScreen.CALL_TYPE, intent.getStringExtra(InCallScreen.CALL_TYPE));
			i.putExtra(InCallScreen.NUMBER, intent.getStringExtra(InCallScreen.NUMBER));
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		if(action.equals("alarm.start.monitor"))
		{
			Intent i = new Intent(context,Monitor_homegate.class);
			i.putExtra(InCallScreen.CALL_TYPE, intent.getStringExtra(InCallScreen.CALL_TYPE));
			i.putExtra(InCallScreen.NUMBER, intent.getStringExtra(InCallScreen.NUMBER));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		// time synchronization event
		if(action.equals("-28669"))
		{
			System.out.println("TcpProcessAcceptedData.EVT_MFCB_TO_IDP_SYNCHRONIZATION_TIME");
			setSystemTime();
		}
	}
	
	private void setSystemTime()
	{
		String systemTime = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.synchronizedTime, TcpProcessAcceptedData.synTimeLength);
		Log.d(TAG, "systemtime is "+systemTime);
		// The text must be exactly 19 characters, read by fixed positions as year, month, day,
		// hour, minute and second with one separator between fields, as in yyyy-MM-dd HH:mm:ss;
		// any other length is only logged.
		if(systemTime.length() == 19){
		    Calendar c = Calendar.getInstance();		    
		    c.set(Calendar.YEAR, Integer.parseInt(systemTime.substring(0,4)));
		    // Calendar months start at 0, hence the minus one; milliseconds keep their current
		    // value from getInstance.
		    c.set(Calendar.MONTH, (Integer.parseInt(systemTime.substring(5,7))-1));
		    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(systemTime.substring(8,10)));
		    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(systemTime.substring(11,13)));
		    c.set(Calendar.MINUTE, Integer.parseInt(systemTime.substring(14,16)));
		    c.set(Calendar.SECOND, Integer.parseInt(systemTime.substring(17,19)));
		    long when =  c.getTimeInMillis();
		    SystemClock.setCurrentTimeMillis(when);
		}else{	
			Log.e(TAG, "synchronizetime fail,time format is error");
		}
	}
}
