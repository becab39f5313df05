/*
 * Shows a door-open prompt whose front and back buttons match the door units reported over TCP,
 * sends the chosen open command and waits for confirmation. onCreate registers a receiver and
 * requests a device sync; the sync-result broadcast makes initGates read the shared
 * TcpProcessAcceptedData counts and types to pick which buttons are visible. A door click sends
 * the command and arms a 6-second check on the handler; a success broadcast sets doorOpened, shows
 * a hint and closes the screen, otherwise the check reports failure and closes it. The cancel,
 * back, close-request and destroy paths clear Monitor_homegate.secondTimes, and onDestroy
 * unregisters the receiver and drops a pending check.
 */
package com.evroro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.network.TcpProcessAcceptedData;

public class HotKeyOpenDoor extends Activity {

    /**
     * Static flag, true from onResume until onDestroy; it is not cleared on pause.
     */
    public static boolean isRunning = false;

    Button hk_back, hk_front, hk_cancel;
    TextView hk_tv;
    /**
     * Set by initGates: 0x01 or 0x02 when a single door unit of that type exists, 0x00 when two
     * exist.
     */
    public static byte doorType;
    /**
     * Message code of the delayed open check that timeOut posts and onDestroy removes.
     */
    final int Check_Received_OpendoorAck = 10002;

    /**
     * ACTION 广播 与界面同步
     */
    private IntentFilter mIntentFilter;
    /**
     * Set by the open-success broadcast; the delayed check reads it to choose between doing
     * nothing and showing the failure hint.
     */
    boolean doorOpened = false;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Check_Received_OpendoorAck:
                    // No success broadcast arrived within the delay, so the attempt is reported as
                    // failed and the screen closes.
                    if (!doorOpened) {
                        hint(getString(R.string.hk_opendoor_fail));
                        finish();
                    }
                    // Reset so a later open attempt starts out unconfirmed.
                    doorOpened = false;
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hotkey_opendoor_confirm);
        //id区分
        hk_tv = (TextView) findViewById(R.id.hk_title);
        hk_front = (Button) findViewById(R.id.hk_front);
        hk_back = (Button) findViewById(R.id.hk_back);
        hk_cancel = (Button) findViewById(R.id.hk_cancel);

        //前门
        hk_front.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0x01 selects the front door and the back button sends 0x02; the title switches
                // to a waiting text until a result arrives.
                TcpSendData.sendOpenDoorCmd((byte) 0x01);
                Monitor_homegate.secondTimes = false;
                hk_tv.setText(getString(R.string.hk_wait));
                // Arms the failure check; the screen stays open until success, failure, cancel or
                // back.
                timeOut();
                System.out.print("dialog Open front door");

            }

        });
        // 后门
        hk_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TcpSendData.sendOpenDoorCmd((byte) 0x02);
                Monitor_homegate.secondTimes = false;
                hk_tv.setText(getString(R.string.hk_wait));
                timeOut();

                System.out.print("dialog Open back door");
            }

        });
        // 退出
        hk_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                System.out.print("dialog canceled");

            }
        });
        // Three actions: a request to close this prompt, 20503, which refreshes the door layout,
        // and 20481, which confirms the door opened.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("obbefen.broadcast.closedialog");
        mIntentFilter.addAction("20503");
        mIntentFilter.addAction("20481");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equalsIgnoreCase("obbefen.broadcast.closedialog")) {
                    Monitor_homegate.secondTimes = false;
                    finish();
                }
                // The checks are separate ifs, but an intent carries a single action, so at most
                // one branch runs.
                if (action.equalsIgnoreCase("20503")) {
                    initGates();
                }
                if (action.equalsIgnoreCase("20481")) {
                    doorOpened = true;
                    hint(getString(R.string.hk_opendoor_suc));
                    finish();
                }
            }
        };
        // Registered before the sync request below, so the reply broadcast that triggers initGates
        // is already being listened for.
        registerReceiver(mReceiver, mIntentFilter);
        TcpSendData.sendSynchronizeDeviceCmd();
    }

    /**
     * Posts the open check to run 6000 ms later on the main thread; each door click posts its own
     * message.
     */
    public void timeOut() {
        Message odMsg = new Message();
        odMsg.what = Check_Received_OpendoorAck;
        handler.sendMessageDelayed(odMsg, 6000);

    }

    /**
     * Chooses buttons from the door count ODPNum. Example: ODPNum 1 with ODPType[0] 0x02 hides
     * front, shows back and the back title; ODPNum 0 hides both and shows the no-gates text. Any
     * other count, or a single type other than 0x01 or 0x02, leaves the views as they were.
     */
    public void initGates() {
        if (TcpProcessAcceptedData.ODPNum == 0) {
            hk_front.setVisibility(View.INVISIBLE);
            hk_back.setVisibility(View.INVISIBLE);
            hk_tv.setText(getString(R.string.hk_nogates));
        } else if (
                TcpProcessAcceptedData.ODPNum == 1) {
            byte odpType = TcpProcessAcceptedData.ODPType[0];

            if (odpType == 0x01) {
                doorType = 0x01;
                hk_front.setVisibility(View.VISIBLE);
                hk_back.setVisibility(View.INVISIBLE);
                hk_tv.setText(getString(R.string.hk_fro));
            }
            if (odpType == 0x02) {
                doorType = 0x02;

                hk_front.setVisibility(View.INVISIBLE);
                hk_back.setVisibility(View.VISIBLE);
                hk_tv.setText(getString(R.string.hk_back));
            }
        } else if (TcpProcessAcceptedData.ODPNum == 2) {
            doorType = 0x00;
            hk_front.setVisibility(View.VISIBLE);
            hk_back.setVisibility(View.VISIBLE);
            hk_tv.setText(getString(R.string.hk_both));
            Log.i("key", "Two ODPs exist");
        }
    }

    /**
     * Back clears secondTimes, closes the screen and returns true; any other key returns false and
     * is not passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Monitor_homegate.secondTimes = false;
                finish();
                super.onBackPressed();
                r = true;
                break;
        }
        return r;
    }

    /**
     * Closes the screen with no other work; the View parameter gives it a click-handler signature.
     */
    public void cancelDialog(View v) {
        finish();
    }

    protected void onResume() {
        isRunning = true;
        super.onResume();
    }


    /**
     * Unregisters the receiver registered in onCreate, drops a pending open check and clears
     * secondTimes, as every exit path here does.
     */
    protected void onDestroy() {
        isRunning = false;
        Monitor_homegate.secondTimes = false;
        unregisterReceiver(mReceiver);
        handler.removeMessages(Check_Received_OpendoorAck);
        super.onDestroy();
    }


    /**
     * 安网广播
     */
    BroadcastReceiver mReceiver;

    /**
     * Short toast on this activity, used for the open success and failure hints.
     */
    public void hint(String s) {
        Toast.makeText(HotKeyOpenDoor.this, s,
                Toast.LENGTH_SHORT).show();
    }
}
