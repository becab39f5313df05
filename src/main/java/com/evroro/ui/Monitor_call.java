/*
 * Dial-pad screen that builds a number string from key presses and passes it to Monitor_homegate.
 * Every button goes to onClick: digit keys append to number, star clears it, and pound drops its
 * last character. The call button starts Monitor_homegate with the number, adding the outgoing
 * call type outside demo mode, and end call finishes the activity. After each click setNumber
 * copies number into the text field, so the field always shows the current buffer.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.obbefen.soho.ipphone.InCallScreen;

public class Monitor_call extends Activity implements View.OnClickListener {

	ImageButton one, two, three, four, five, six, seven, eight, nine, star,
			zero, pound, makeCall, endCall;
	EditText editShowNumber;
	/**
	 * Digit buffer built by onClick; it starts empty, so the first digit press gives a
	 * one-character string.
	 */
	String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitor_call);
		getView();
	}

	/**
	 * Looks up views in the monitor_call layout, so it must run after setContentView; all buttons
	 * share this activity as their click listener.
	 */
	public void getView() {
		editShowNumber = (EditText) findViewById(R.id.edit_call_number);
		makeCall = (ImageButton) findViewById(R.id.btn_call_extension);
		makeCall.setOnClickListener(this);
		endCall = (ImageButton) findViewById(R.id.btn_end_call);
		endCall.setOnClickListener(this);
		findViewById(R.id.btn_one).setOnClickListener(this);
		findViewById(R.id.btn_two).setOnClickListener(this);
		findViewById(R.id.btn_three).setOnClickListener(this);
		findViewById(R.id.btn_four).setOnClickListener(this);
		findViewById(R.id.btn_five).setOnClickListener(this);
		findViewById(R.id.btn_six).setOnClickListener(this);
		findViewById(R.id.btn_seven).setOnClickListener(this);
		findViewById(R.id.btn_eight).setOnClickListener(this);
		findViewById(R.id.btn_nine).setOnClickListener(this);
		findViewById(R.id.btn_star).setOnClickListener(this);
		findViewById(R.id.btn_zero).setOnClickListener(this);
		findViewById(R.id.btn_pound).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_one:
			number += "1";
			break;
		case R.id.btn_two:
			number += "2";
			break;
		case R.id.btn_three:
			number += "3";
			break;
		case R.id.btn_four:
			number += "4";
			break;
		case R.id.btn_five:
			number += "5";
			break;
		case R.id.btn_six:
			number += "6";
			break;
		case R.id.btn_seven:
			number += "7";
			break;
		case R.id.btn_eight:
			number += "8";
			break;
		case R.id.btn_nine:
			number += "9";
			break;
		case R.id.btn_star:
			number = "";
			break;
		case R.id.btn_zero:
			number += "0";
			break;
		case R.id.btn_pound:
			// The guard leaves an empty buffer unchanged; otherwise, for example, "123" becomes
			// "12".
			if (number.length() > 0)
				number = number.substring(0, number.length() - 1);
			break;

		case R.id.btn_call_extension:
			{
			// An empty buffer shows a toast and breaks out before any activity starts, so this
			// screen stays open.
			if (number == null || number.equals("")) {
				Toast.makeText(Monitor_call.this, "Please Fix Number",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// In demo mode only the number extra is passed; the call type extra is left out.
			if(RegisterActivity.isdemo){
				finish();
					startActivity(new Intent(Monitor_call.this,
							Monitor_homegate.class).putExtra(
									InCallScreen.NUMBER,
									number));
				break;
			}
			finish();
			startActivity(new Intent(Monitor_call.this, Monitor_homegate.class)
					.putExtra(InCallScreen.CALL_TYPE,
							InCallScreen.OUTGOINGCALL).putExtra(
							InCallScreen.NUMBER, number));
			}
			break;
		/* 结束Activity */
		case R.id.btn_end_call:
			finish();
			break;
		}
		setNumber();
	}

	private void setNumber() {
		editShowNumber.setText(number);
	}

}
