/*
 * Shows a dial screen: when the call button is pressed, the number typed into the callee field is
 * passed to InCallScreen as an outgoing call. Creating the screen also starts the notification and
 * ring services, and each press sets the shared static isOutline flag.
 */
package com.obbefen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evroro.R;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.obbefen.soho.ipphone.InCallScreen;

public class CallActivity extends Activity {

	ImageButton btn_call;
	public static boolean isOutline=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.call);														
		final EditText edit_callee = (EditText)
		findViewById(R.id.callee);
		// 获取拨号界面中的拨号按键
		btn_call = (ImageButton) this.findViewById(R.id.call);		
		// 注册拨号按键的监听器处理函数
		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOutline=true;
				// Read at click time, not in onCreate, so the latest typed text is sent, even if
				// empty.
				String callee = edit_callee.getText().toString();
				Intent intent = new Intent(CallActivity.this,
				InCallScreen.class);
				intent.putExtra(InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL);			
				intent.putExtra(InCallScreen.NUMBER, callee);
				startActivity(intent);				
			}	
		});
		
		this.startService(new Intent(this,NotifyService.class));
	    this.startService(new Intent(this,RingService.class));	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
	}
	
	
	
	
	
	
	
}
