/*
 * Runs the monitor screen for a call with an outdoor door unit. It picks which unit to address,
 * then places an outgoing call or auto-answers an incoming one through the call manager agent. A
 * broadcast receiver turns door-open, door-status and synchronization results into the doorOpened
 * flag and short toasts. A background thread waits until the agent publishes a remote address and
 * port, then reads length-prefixed JPEG frames from a socket and posts each one to the UI thread
 * to be scaled, shown and sometimes saved to the visitor album. Agent callbacks end the screen:
 * onCallIdle stops the frame thread and finishes the activity, and onDestroy hangs up and detaches
 * the listener.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.NotifyService;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;
import com.obbefen.soho.ipphone.TcCallManagerListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TimerTask;

/**
 * Implements the call manager listener, so the agent reports call state to this screen between
 * addUAListener in onCreate and delUAListener in onDestroy; several of the listener methods have
 * empty bodies.
 */
public class Monitor_homegate1 extends Activity implements TcCallManagerListener {

	private static final String TAG = "Monitor_homegate";
	Handler myHandler;
	TextView showbusy;
	/**
	 * Call numbers of up to two outdoor units, filled by initHomegate; the entry used matches the
	 * Monitor.doorIndex chosen in monitorBackDoor.
	 */
	String[] odpNumber = new String[2];
	boolean ringbellMuted = false;
	boolean micMuted = false;
	/**
	 * Set by a successful open-door or door-status result; cleared by a failed open result, by
	 * handler message 2 and by the timeout path through update.
	 */
	boolean doorOpened = false;
	/**
	 * Keeps the frame receive loop alive. It is set true in onCreate before that thread starts and
	 * cleared in onCallIdle and onDestroy; after that, frames already read are no longer posted
	 * and the loop ends at its next check.
	 */
	private boolean enableThread;
	AudioManager am;
	private ImageView guestimg;
	private LinearLayout goBack;
	ProgressDialog m_pDialog;
	final int WIDTH480 = 96;
	final int WIDTH792 = 160;
	final int WIDTH800 = 160;
	final int WIDTH1024 = 204;
	int pixWidth = 0;
	int netCamWidth = 0;
	boolean is1024 = false;
	String callNum = "";
	/**
	 * Set for outgoing calls; together with firstMute being false, it makes onCallConnect mute the
	 * microphone shortly after the call connects.
	 */
	public boolean outcallfirstMute = false;
	/**
	 * Set for incoming calls; onStart then closes the screen if it is shown again while the agent
	 * state is 0.
	 */
	public boolean incomfirst = false;
	boolean dataFlag = false;
	byte doorStatus;
	AnimationDrawable animD;
	ImageView showconnecting;
	DisplayMetrics dm;
	private IntentFilter mIntentFilter;
	boolean callAnswered = false;
	/**
	 * Stays true in this class, so each successful door-open result writes checkOpenDoor=1 to the
	 * ini settings.
	 */
	private boolean ifNeedCheck = true;

	/**
	 * Time of the last automatic frame save, first set in onCreate; automatic saves need more than
	 * one second to have passed since it.
	 */
	private long startStoreTime;
	/**
	 * Marks an incoming call the user has not touched yet. It is cleared by any user interaction
	 * or a connected call, and if it is still set in onStop, newguest=1 is written to the ini
	 * settings.
	 */
	private boolean ifNewGuest = false;

    public static boolean secondTimes=false;
	/**
	 * Cleared by monitorBackDoor and set again once the delayed mute in onCallConnect has run, so
	 * that mute happens once per back-door monitor session.
	 */
	public static boolean firstMute=true;
	String busyPartner;
	/**
	 * Number from the launching intent; a number starting with B makes the receiver skip the
	 * door-status update for action -28662.
	 */
	private String call_number = "";
	private boolean isICMCall;
	private boolean isConnected = false;
	/**
	 * Requests that the next displayed frame be saved; it is cleared after that save or when a raw
	 * photo write fails.
	 */
	private boolean isSnapshot = false;
	/**
	 * Set true in onResume; set false when the call goes idle or when an outgoing call has no
	 * number to dial.
	 */
	public static boolean isRunning =false;
	
	/**
	 * Created in a field initializer on the main thread, so it runs on the main looper and its
	 * cases may touch views and call finish.
	 */
	Handler handler = new Handler(){

		public void handleMessage(Message msg) {

	        switch (msg.what) {
	        
	        // Queued by TimeOut; the receiver removes it as soon as a door-open result arrives, so
	        // the timeout toast appears only when no result came.
	        case -1:
	        	
	        	update();
	
	        	break;
	        // In demo mode, onStart queues this case 60 seconds later to close the monitor.
	        case 11:
	            finish();	        	
	        	break;
	        	
	        case 2:
	        	doorOpened=false;
	        	break;

	        // Sent from background threads after a storage write fails or the photo count check
	        // fails, because those threads cannot show a toast themselves.
	        case 123:
	        	   	
	        	   	Toast.makeText(Monitor_homegate1.this, "Sdcard is full", Toast.LENGTH_SHORT).show();
	        	   	
	        	   break;
	        	
	        default:
	        	break;
	        } 
	    }
	};

	/**
	 * Registered in onStart and unregistered in onStop, so headset events are intercepted only
	 * while the screen is visible.
	 */
	BroadcastReceiver mMediaButtonReceiver = new MediaButtonBroadcastReceiver(); 

	/**
	 * Number of automatic frame saves made so far; once it reaches five, only snapshot requests
	 * still save frames.
	 */
	int num = 0;

	/**
	 * Receives the ordered media-button broadcast at priority 10, which onStart sets. Only the
	 * headset hook key is consumed; onKeyDown handles that key for the call.
	 */
	private class MediaButtonBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			int keycode = event.getKeyCode();
			if (KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
				System.out.println("get Broadcast : KeyEvent.KEYCODE_HEADSETHOOK");
				
				// Aborting the ordered broadcast keeps the hook press from reaching receivers of
				// lower priority; other keys pass on unchanged.
				abortBroadcast();
			}
		}
	}

	/**
	 * Decodes both unit numbers from UTF-8 bytes and then selects the door. A decoding exception
	 * is swallowed, which leaves the failing entry, and any entry after it, null.
	 */
	public void initHomegate() {

        try {
   
    		// Reset first, so that a failed conversion leaves null instead of a number kept from
    		// an earlier screen.
    		odpNumber[0]=null;
    		odpNumber[1]=null;
    		odpNumber[0] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[0],0);
    		odpNumber[1] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[1],0);
        }
        catch (Exception e) {
        	
        }

		this.monitorBackDoor();
	}

    /**
     * Chooses the unit to call and stores the choice in Monitor's static fields. With one unit,
     * index 0 is used. With two units, a first unit of type 2 keeps index 0, while a first unit of
     * type 1 switches to index 1 and takes the second unit's type. For example, ODPType {1, 2}
     * gives doorIndex 1, doorType 2 and callNum odpNumber[1]. Any other unit count or type leaves
     * callNum unchanged.
     */
    public void monitorBackDoor() {
    	
		Monitor.IDPcallODP = true;
		firstMute = false;
		Monitor.doorType=TcpProcessAcceptedData.ODPType[0];
		Monitor.currentODPId = 2;
		
		if (TcpProcessAcceptedData.ODPNum == 1) {
			
			Monitor.doorIndex=0;
			callNum = odpNumber[0];

		}//1个OPD
		else if (TcpProcessAcceptedData.ODPNum == 2) {
			
			if (Monitor.doorType == 2) {
				
				Monitor.doorIndex=0;
				Log.i("key", "b-d2: currentODPId=" + Monitor.currentODPId);
				callNum = odpNumber[0];
				
			}

			else if (Monitor.doorType == 1) {

				Monitor.doorIndex=1;
				Monitor.doorType=TcpProcessAcceptedData.ODPType[1];
				Log.i("key", "b-d1:currentODPId=" + Monitor.currentODPId);
				callNum = odpNumber[1];

			}

		}

	}
	
	/**
	 * Checks storage on a short-delay thread, lowers the notification counter that onStop raises,
	 * registers the headset receiver and, in demo mode, arms the 60-second close.
	 */
	@Override
	protected void onStart() {
  
		// A screen shown again after an incoming call has ended closes right away. The rest of
		// onStart still runs, so the onStop that follows finish finds the media-button receiver
		// registered and can unregister it.
		if(ObbefenCallManagerAgent.Instance().getState() == 0&&incomfirst) {

			finish();
		} 
		
		new Thread() {

			public void run() {
				try {
					Thread.sleep(100);
					// getPhotoNumbers returns a fixed 10, so this branch is taken and the
					// storage-full message is not queued from here.
					if(getPhotoNumbers()>=1) {
						isSnapshot = false;
					}else {
						isSnapshot = false;
						handler.sendEmptyMessage(123);
					}
						
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// Paired with the increment in onStop; the broadcast announces each change of the counter.
		Constant.NOTIFYSTATUS--;
		Intent mIntent = new Intent("notification show action");
		sendBroadcast(mIntent);

		IntentFilter mediaButtonIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntentFilter.setPriority(10);
		registerReceiver(mMediaButtonReceiver, mediaButtonIntentFilter);

		if(RegisterActivity.isdemo) {
			//handle 60秒结束
			handler.sendMessageDelayed(Message.obtain(handler, 11), 60000);
		}
		
		super.onStart();
	}

	/**
	 * Sets up audio, the window and the layout, registers the door receiver, requests device
	 * synchronization, then dials or answers according to the intent extras and starts the frame
	 * receiver thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Chime value 0 mutes the music stream for this screen and 1 unmutes it; any other value
		// leaves it as it is, and onDestroy unmutes it in every case.
		String ChimeKey=FileUtils.getIniKey("Chime");
		if (ChimeKey.equals("0"))
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
		else if(ChimeKey.equals("1"))
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
		// Registered before any call is placed or answered below, so that early state callbacks
		// reach this screen.
		ObbefenCallManagerAgent.Instance().addUAListener(this);
		dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		  // Must come before setContentView; Android rejects window features requested after
		  // content is set.
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		  // 10-inch IDP
				  if(dm.widthPixels==1024) {
			
					  is1024 = true;
					  Log.i("tst", "It is 10' IDP");
				  }
		  this.setContentView(R.layout.monitor_homegate1);
		  RelativeLayout control_panel = (RelativeLayout) findViewById(R.id.monitor_rightLayout);
		  ViewGroup.LayoutParams params = control_panel.getLayoutParams();
		  // The right panel width is the screen width divided by EhomeActivity.layoutRate, plus 30
		  // px; for example, 1024 px with a rate of 4 gives 256 + 30 = 286 px.
		  params.width = dm.widthPixels / EhomeActivity.layoutRate + 30;
		  control_panel.setLayoutParams(params);
		guestimg = (ImageView) findViewById(R.id.photo);
		guestimg.setVisibility(View.VISIBLE);
    	goBack = (LinearLayout) findViewById(R.id.back_home);
		goBack.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        hangup();
		        Monitor_homegate1.this.startActivity(new Intent(Monitor_homegate1.this, EhomeActivity.class));
				Monitor_homegate1.this.finish();
		    }
		});
		showconnecting = (ImageView) findViewById(R.id.showconnecting);
		showbusy = (TextView) findViewById(R.id.showbusy);
		showbusy.setText(R.string.call_busy);
		// The layout must give this view an AnimationDrawable, or the cast throws; the animation
		// starts once the window gains focus.
		animD=(AnimationDrawable)showconnecting.getDrawable();
		
        secondTimes = false;
        // Each action is a command code written as a string; every intent carries its success or
        // failure in the boolean extra result.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("20481");
        mIntentFilter.addAction("28676");// door ack
        mIntentFilter.addAction("-28670");
        mIntentFilter.addAction("20482");
        mIntentFilter.addAction("-28662");
        mIntentFilter.addAction("20503");
        mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Read for every action and defaults to false when the extra is missing, so such a
        	// broadcast counts as a failure.
        	dataFlag = intent.getBooleanExtra("result", false);  

            String action = intent.getAction();
            if (action.equalsIgnoreCase("20481")
                    || (action.equalsIgnoreCase("28676"))) {
            	// A door result has arrived, so the pending timeout message -1 is dropped before
            	// the flag changes.
            	handler.removeMessages(-1);
            	if (dataFlag) {
            		Log.i("tst", "Received door opened cmd: true");
                    doorOpened=true;
                    if(ifNeedCheck){
                    	FileUtils.setIniKey("checkOpenDoor", "1");
                    }
            	}
            	else {
            		Log.i("tst", "Received door opened cmd: false");
                    hint("Open door failed");
                    doorOpened=false;
            	}
            }//开门
            
            if (action.equalsIgnoreCase("-28670")) {
            	if (dataFlag) {
            		int scanWidth = dm.widthPixels; 
            	}
				
            }
            
            if (action.equalsIgnoreCase("20482")) {//get status
            	Log.i("tst", "Received door status ack,index=" + Monitor.doorIndex);
            	Log.i("key", "Receive door status cmd");
            	if (dataFlag) {
            		// The status slot comes from the door index chosen in monitorBackDoor; 1 means
            		// open, 2 means closed, and any other value leaves doorOpened unchanged.
            		doorStatus = TcpProcessAcceptedData.doorStatus[Monitor.doorIndex];
            		Log.i("key", "door status=" + doorStatus + " index=" + Monitor.doorIndex);
            		if (doorStatus==1) {
                    	Log.i("key", "Door is open");
                    	doorOpened=true;
                    	}
                    else if (doorStatus==2) {
                    	Log.i("key", "Door is closed");
                    	doorOpened=false;
                    	}
            	}
            	else {
            		Log.i("tst", "Received door status ack with error");
            	}
            }
            
            // Uses the same status mapping as 20482 and also clears secondTimes; it is skipped for
            // numbers starting with B, while a null number still takes it.
            if (action.equalsIgnoreCase("-28662")
            		&&(call_number == null || !call_number.startsWith("B"))) {
            	if (dataFlag) {
            		doorStatus = TcpProcessAcceptedData.doorStatus[Monitor.doorIndex];
                    if (doorStatus==1) {
                    	doorOpened = true;
                    	secondTimes = false;}
                    else if (doorStatus==2) {
                    	doorOpened = false;
                    	secondTimes = false;}	
            	}
            	else {
            		hint("Door status update fails");
            	}
            }
            
            // Only a failed synchronization is reported; a successful one is ignored.
            if (action.equalsIgnoreCase("20503")
            	&&(!dataFlag)) {
            	hint("Device synchronization failed");
            	Log.i("tt", "syn failure");
            }
        	}
        };
        
        // Stays registered until onDestroy, so door results are still processed while the screen
        // is stopped.
        registerReceiver(mReceiver, mIntentFilter);
        
		// Sent after the receiver is registered, so a 20503 failure reply finds the receiver in
		// place.
		TcpSendData.sendSynchronizeDeviceCmd();
		
	    m_pDialog=new ProgressDialog(Monitor_homegate1.this);
	    m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    m_pDialog.setMessage(getString(R.string.wait_open_door));
		isICMCall = false;
		isConnected = false;
        call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
        // For an outgoing call, MakeCall runs on a worker thread instead of the main thread; a
        // null or empty number places no call and clears isRunning.
        if (InCallScreen.OUTGOINGCALL.equals(getIntent().getStringExtra(InCallScreen.CALL_TYPE))) {
        	outcallfirstMute = true;
        	call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
            System.out.println("****************Alder********Dia_OUTGOINGCALL******call_number=" + call_number);
			
            new Thread() {
                public void run() {
                	if(call_number != null && !call_number.equals("")) {
                		ObbefenCallManagerAgent.Instance().MakeCall(0, call_number);
                	}else {
                		isRunning = false;
                	}
                }
            }.start();
        } else if (InCallScreen.INCOMINGCALL.equals(getIntent().getStringExtra(InCallScreen.CALL_TYPE))) {
        	// For an incoming call, the flags are set first and the call is then answered at once
        	// through NotifyService.
        	incomfirst = true;
        	isICMCall = true;
        	ifNewGuest = true;
        	guestimg.setVisibility(View.VISIBLE);
        	call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
            System.out.println("call_number call incoming number is "+call_number);
            NotifyService.autoAnswer();
            
        }
        
				Message message = new Message();
				message.what = 4;
				handler.sendMessageDelayed(message, 2*1000);
				
				// Must be true before the thread starts, because the receive loop runs only while
				// it holds; resetting startStoreTime delays the first automatic save by at least
				// one second.
				enableThread = true;
				startStoreTime = System.currentTimeMillis();
		        new Thread() {
		            public void run() {
		                // photo socket thread
		                initReceivePhotoSocket();
		            }
		        }.start();
	    
	}


	
	/**
	 * Handles the timeout message: it shows the security timeout toast and treats the door as
	 * closed.
	 */
	public void update() {
		
		hint(getString(R.string.security_timeout));  
		doorOpened=false;
	}
	
	
	/**
	 * Back hangs up and closes the screen. The headset hook answers when the agent state is 2 and
	 * hangs up when it is 4; in any other state it does nothing but is still reported as handled.
	 * All other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("onKeyDown");
		boolean ret = false;	
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	hangup();
			finish();
			secondTimes=false;
        	ret = true;
        } else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
        	System.out.println("Monitor_homegate:  keyCode==...............79");
        	if(ObbefenCallManagerAgent.Instance().getState() == 2) {
            	NotifyService.acceptCall();
            	callAnswered = true;
            }else if(ObbefenCallManagerAgent.Instance().getState() == 4) {
            	hangup();
            	secondTimes = false;
            }
           
        	ret = true;
        }

         return ret;
	}

	
	public void hint(String s) { 
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		
	}
	
	

	/**
	 * Returns a fixed count of 10; onStart queues the storage-full toast only when this value is
	 * below 1.
	 */
	private int getPhotoNumbers() {
		return 10;
	}
	
	/**
	 * get available external storage size, unit: MB
	 */
	public int getUseableSize() {
		// the root of external storage
		File root = android.os.Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(root.getPath());
		long blockSize = statFs.getBlockSize();

		long availableBlocks = statFs.getAvailableBlocks();

		// Free space is the number of available blocks times the block size, divided by 1024
		// twice; for example, 2,000,000 blocks of 4096 bytes give 7812 MB. The product is a long,
		// so large cards do not overflow before the division.
		long avalilableSpare = (availableBlocks * blockSize) / 1024 / 1024;
		
		return new Long(avalilableSpare).intValue();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// An AnimationDrawable cannot start before its view is attached to a window, so the
		// animation waits for focus instead of starting in onCreate.
		if (hasFocus)
			animD.start();
		

	}

	/**
	 * Created in onCreate and unregistered in onDestroy inside a try, so a failed unregister does
	 * not stop the rest of the teardown.
	 */
	BroadcastReceiver mReceiver;

    @Override
    public void onUserInteraction() {
		// Any touch or key press means someone has seen the visitor, so no new-guest mark is left
		// behind.
		ifNewGuest = false;
		
    	super.onUserInteraction();
    }
    
    @Override
    protected void onResume() {
        System.out.println("onResume");
        isRunning = true;
        super.onResume();
    }
	
	/**
	 * Stops the frame loop first, then tears down the receiver, resets Constant.ACTIVITYCLASS to
	 * EhomeActivity, hangs up on the calling thread and detaches the listener; the music stream is
	 * unmuted last, whatever Chime had set.
	 */
	@Override
	protected void onDestroy() {
		System.out.println("onDestroy");
		enableThread=false;
		
		try {
	          unregisterReceiver(mReceiver);
	    } catch (Exception e) {
	          e.printStackTrace();
	    }
		
		Constant.ACTIVITYCLASS = EhomeActivity.class;

		ObbefenCallManagerAgent.Instance().hangup();
		ObbefenCallManagerAgent.Instance().delUAListener(this);
		
		super.onDestroy();
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);

	}
	
	/**
	 * Calls the agent's hangup on a worker thread and returns before it completes.
	 */
	private void hangup(){
		new Thread() {
            public void run() {
                ObbefenCallManagerAgent.Instance().hangup();  
            }
        }.start();
	}
	
	/**
	 * While the screen is stopped, Constant.ACTIVITYCLASS names this class, and the notification
	 * counter is raised to match the decrement in onStart.
	 */
	@Override
	protected void onStop() {
		System.out.println("onStop");
		Constant.ACTIVITYCLASS = getClass();
		Constant.NOTIFYSTATUS++;
		Intent mIntent = new Intent("notification show action");
		sendBroadcast(mIntent);
		// Pairs with the registration in onStart; that pairing is why onStart registers the
		// receiver even when it calls finish.
		unregisterReceiver(mMediaButtonReceiver);
		
		if(ifNewGuest) {
			FileUtils.setIniKey("newguest", "1");
		}
		super.onStop();
	}
	

	@Override
	public void onCallConference(int call, int state, int substate,
			int options, String number, String name) {
	}

	/**
	 * Agent callbacks may arrive off the main thread, so all view and flag work runs through
	 * runOnUiThread. Options 0 and 8 both count as an answered call.
	 */
	@Override
	public void onCallConnect(int call, int state, int substate, final int options,
			String number, String name) {     
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "onCallConnect... number is number options is " + options);
				guestimg.setVisibility(View.VISIBLE);
				am.setSpeakerphoneOn(false);
				isConnected = true;

				ifNewGuest = false;

				am.isSpeakerphoneOn();
				
				if(options == 0 || 8 == options) {
					callAnswered = true;
					
					// Mutes only when monitorBackDoor has cleared firstMute and the call is
					// outgoing. The worker waits 500 ms before muting, then sets firstMute so that
					// a later connect does not mute again.
					if (!firstMute && outcallfirstMute) {
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								ObbefenCallManagerAgent.Instance().MuteOnCall(0);
								Log.i("tst", "Call muted");
								firstMute = true;
								micMuted = true;
							}
						}.start();
					}
				}
			}
		});
	
	}
	
	@Override
	public void onCallDialing(int call, int state, int substate, int options,
			String number, String name) {
		Log.d(TAG, "*********onCallDialing");
	}

	/**
	 * Stops the frame loop and clears the agent's remote address and port, so a later receive loop
	 * waits instead of reconnecting to the old peer; finish runs on the UI thread.
	 */
	@Override
	public void onCallIdle(int call, int state, int substate, int options,
			String number, String name) {
		enableThread = false;
		
		ObbefenCallManagerAgent.remotePort = 0;
		ObbefenCallManagerAgent.remoteAddress = "";
		
		Monitor.IDPcallODP = false;
		Monitor.BODcall = false;
		
		Log.d(TAG, "enableThread:" + enableThread);
		runOnUiThread(new Runnable() {

			public void run() {
				
				Log.d(TAG, "**********onCallIdle");
				isRunning = false;
				finish();
			}
		});
	}

	@Override
	public void onCallIncomingAndRinging(int call, int state, int substate,
			int options, String number, String name) {
		runOnUiThread(new Runnable() {
			public void run() {
				guestimg.setVisibility(View.VISIBLE);
			}
		});
	}
	@Override
	public void onCallWaitOnHook(int call, int state, int substate, int options,
			String number, String name) {
		// busyPartner holds the last partner reported by onReportBusyCallPartnerInfo. Both branches
		// show the busy label and hide the connecting animation.
		if(busyPartner == null || busyPartner.equals("")) {
		    getString(R.string.community_call_user_busy);
		    runOnUiThread(new Runnable() {  
	             public void run() {  
	            	 showbusy.setVisibility(View.VISIBLE); 
	            	 showconnecting.setVisibility(View.INVISIBLE);
	            	
	             }  
	    	});
		}
		 else {  
			String busyText=getString(R.string.monitor_homegate_system_busy)+","+ busyPartner +getString(R.string.monitor_homegate_system_busy_end);
	        runOnUiThread(new Runnable() {  
	             public void run() {   
	            	 showbusy.setVisibility(View.VISIBLE); 
	            	 showconnecting.setVisibility(View.INVISIBLE);
	             }  
	        });
		}
		
	}
	
	@Override
	public void onAttachedToWindow() {
	    // keyguard window type. The window is attached by now, and since Android 4.0 its type can
	    // no longer change then.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);  

	    super.onAttachedToWindow();
	}
	
	@Override
	public void onCallLocalHold(int call, int state, int substate, int options,
			String number, String name) {
	}
	@Override
	public void onCallLocalRemoteHold(int call, int state, int substate,
			int options, String number, String name) {
	}
	@Override
	public void onCallRemoteHold(int call, int state, int substate, int options,
			String number, String name) {
	}
	@Override
	public void onCallStateChanged(int call, int state, int substate,
			int options, String number, String name) {
	}
	@Override
	public void onCallWaitAnswer(int call, int state, int substate, int options,
			String number, String name) {
	}

	@Override
	public void onNewSessionCreated(int sessionid, int sessiontype, int clientdate1) {
		
	}

	@Override
	public void onPlayTone(int sessionid, int tonetype) {
		
	}

	/**
	 * Replaces any earlier partner; the value remains for every later busy callback on this
	 * screen.
	 */
	@Override
	public void onReportBusyCallPartnerInfo(String partneraddress) {
			busyPartner=partneraddress; 
		    System.out.println("Monitor_homegate-----onReportBusyCallPartnerInfo**********************partner="+partneraddress);
	}

	@Override
	public void onReportIPCameraInfo(String Addr, String Name,
			String Password, String Port) {
		
	}
	
	@Override
	public void onReportVideoStatus(int connstatus) {
		
		
	}
	
	@Override
	public void onReportInbandDTMFInfo(int dtmfdigit) {
		
	}

	@Override
	public void onReportOutbandDTMFInfo(int dtmfdigit) {
		
	}

	@Override
	public void onReportTrunkInfo(int connstatus, int calltype, String callednumber, String callingnumber, String Name) {
		
	}

	@Override
	public void onReportJPEGInfo(String remoteAddr, int remotePort) {
		
		
	}
	
	/**
	 * compute the sleep interval from the photo buffer size
	 * @param photoListSize
	 *          number of buffered photos
	 * @return sleep time
	 */
	private int getSleepTime(int photoListSize) {
		// Both candidate intervals are computed, but only one is used. Below the low limit, the
		// interval grows by timeIncreaseBand for each missing photo, capped at timeUpperBound.
		// Above the high limit, it shrinks by timeDecreaseBand for each extra photo, floored at
		// timeLowerBound. In between, it is baseIntervalTime. For example, base 100, low limit 5
		// and band 20 give 100 + 3 × 20 = 160 for 2 photos.
		int increTime = FileUtils.baseIntervalTime
				+ ((FileUtils.photoBufferLowLimit - photoListSize) * FileUtils.timeIncreaseBand);
		int decreTime = FileUtils.baseIntervalTime
				- ((photoListSize - FileUtils.photoBufferHighLimit) * FileUtils.timeDecreaseBand);

		if (photoListSize > FileUtils.photoBufferHighLimit) {
			return decreTime > FileUtils.timeLowerBound ? decreTime : FileUtils.timeLowerBound;
		} else if (photoListSize < FileUtils.photoBufferLowLimit) {
			return increTime < FileUtils.timeUpperBound ? increTime : FileUtils.timeUpperBound;
		} else {
			return FileUtils.baseIntervalTime;
		}

	}
	
	/**
	 * judge external storage available
	 * 
	 */
	private boolean iSExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount reports a different state string and
		// yields false.
		return Environment.MEDIA_MOUNTED.equals(state) ? true : false;
	}
	
	/**
	 * Allows saving while the album directory holds fewer than 2000 entries. If the directory
	 * cannot be listed, list() returns null, the exception is caught and saving is still allowed.
	 */
	private boolean checkStorable() {
		try {
			String dirString = Constant.VISITORABLUMDIRECTORY;//path;
			File dir = new File(dirString);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			int fileNum = dir.list().length;
			System.out.println("Monitor_homegate filenum:"+fileNum);
			if(fileNum>=2000) {
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}	
		return true;
	}
	
	private void storePhotos(Bitmap bm) {
		if(!checkStorable()) {
			return;
		}
		
		long time = System.currentTimeMillis();
		BufferedOutputStream bos = null;
		try {
			String dirString = Constant.VISITORABLUMDIRECTORY;//path;
			// The name adds the millisecond timestamp after the date and time, so two saves within
			// the same second get different files.
			String photoName = dirString+"/"+ DateFormat.format("yyyy-MM-dd", time)+"-"+DateFormat.format("kk_mm_ss", time)+"_"+time+".jpg";

			File dir = new File(dirString);
			File file = new File(photoName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// If the name already exists, this returns false and the stream below overwrites the
			// file.
			file.createNewFile();

			bos = new BufferedOutputStream(new FileOutputStream(file));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// closes the file that compress or flush left open
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes the raw JPEG bytes unchanged. The name has one-second resolution, so a second write
	 * within the same second replaces the first; an IOException also queues the storage-full
	 * toast.
	 */
	private void storePhotoData(byte[] imagebuffer, int length) {
		System.out.println("Monitor_homegatego into storePhotos");
		long time = System.currentTimeMillis();
		try {
			String dirString = Constant.VISITORABLUMDIRECTORY;//path;
			String photoName = dirString+"/"+ DateFormat.format("yyyy-MM-dd", time)+"-"+DateFormat.format("kk_mm_ss", time)+".jpg";
			System.out.println("photoname is : " + photoName);

			File dir = new File(dirString);
			File file = new File(photoName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			file.createNewFile();
			FileOutputStream fop = new FileOutputStream(file);
	        fop.write(imagebuffer, 0, length);
	        fop.flush();
	        fop.close();
		} catch (IOException ioe) {
			handler.sendEmptyMessage(123);
			isSnapshot = false;
			ioe.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads frames, each a 4-byte length header followed by that many JPEG bytes, from the agent's
	 * remote address and port. Any exception closes the socket, and the next pass connects again
	 * while enableThread holds.
	 */
	private void initReceivePhotoSocket() {
	    Socket picSocket = null;
	    InputStream in = null;
	    do {
	      try {
	        // Until the agent reports both an address and a port, the thread sleeps 500 ms. The
	        // continue jumps to the loop condition, so clearing enableThread ends the loop even
	        // while it is waiting.
	        if (!ObbefenCallManagerAgent.remoteAddress.equals("") && ObbefenCallManagerAgent.remotePort != 0) {
	          byte[] piclengtharray = new byte[4];
	          byte[] imagebuffer = new byte[100000];
	          if (picSocket == null) {
	            picSocket = new Socket();
	            // A read that waits longer than 5 s throws and resets the connection; the connect
	            // below uses timeout 0, which waits with no limit.
	            picSocket.setSoTimeout(5000);
	            picSocket.connect(new InetSocketAddress(ObbefenCallManagerAgent.remoteAddress,
	                ObbefenCallManagerAgent.remotePort), 0);
	            in = picSocket.getInputStream();
	          }

	          if (in != null) {
	            int result = 0;

	            // The header is read whole. A stream that ends throws EOFException, so the catch
	            // below closes the socket and the next pass connects again.
	            new DataInputStream(in).readFully(piclengtharray);
	            result = piclengtharray.length;
	            if (result == 4) {
	              int piclength = DataConversion.hBytesToInt(piclengtharray);
	              // A length outside 0 to 100000 would not fit the buffer, so it throws; the
	              // socket is then reset and the rest of that stream is dropped.
	              if (piclength < 0 || piclength > imagebuffer.length) {
	                throw new IOException("Invalid picture length: " + piclength);
	              }

	              int offset = 0;
	              // Reads until the full length has arrived or the stream ends. On end of stream,
	              // the partial frame is dropped and the next header read fails. A length of 0
	              // reads nothing and posts no frame.
	              do {
	                result = in.read(imagebuffer, offset, piclength - offset);
	                if (result != -1) {
	                  offset += result;
	                }
	              } while ((piclength - offset) > 0 && result != -1);
	              if ((result != -1) && piclength > 0 && enableThread) {
	                // Copies exactly piclength bytes, so the UI runnable holds only this frame.
	                final byte[] photobytes = new byte[piclength];
	                System.arraycopy(imagebuffer, 0, photobytes, 0, piclength);
	                // Decoding, scaling, saving and display all run on the UI thread through the
	                // view's post.
	                guestimg.post(new Runnable() {
	                  public void run() {
	                    if (showconnecting.getVisibility() == View.VISIBLE) {
	                      showconnecting.setVisibility(View.GONE);
	                    }
						/* 显示图片 */
	                    BitmapFactory.Options options = new BitmapFactory.Options();
	                    options.inSampleSize = 1;

	                    System.out.println("before display decode photo starting...");

	                    Bitmap bMap=BitmapFactory.decodeByteArray(photobytes, 0, photobytes.length, options);
	                    if (bMap != null) {
	                      System.out.println("before display decode photo finish..." + "width="
	                      + bMap.getWidth() + "height=" + bMap.getHeight());

	                      // Every frame is stretched to exactly 300 × 200 px whatever its aspect
	                      // ratio; for example, a 640 × 480 frame gets factors 0.469 and 0.417.
	                      float scaleWidthi = (float) 300 / bMap.getWidth();
	                      float scaleHeight = (float) 200 / bMap.getHeight();
	                      Matrix matrix = new Matrix();
	                      matrix.postScale(scaleWidthi, scaleHeight);// 长和宽放大缩小的比例
	                      Bitmap resizeBitmap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
	                      bMap.getHeight(), matrix, false);
	                      // A 300×200 frame needs no scaling, and createBitmap then returns bMap itself.
	                      if (resizeBitmap != bMap) {
	                        bMap.recycle();
	                      }
	                      // Automatic saves stop after five frames and are spaced more than one
	                      // second apart, timed from onCreate or from the previous automatic save.
	                      if (num < 5 && (System.currentTimeMillis() - startStoreTime) > 1000) {
	                        startStoreTime = System.currentTimeMillis();
	                        Monitor_homegate1.this.storePhotos(resizeBitmap);

	                        num ++;
	                      }

	                      // A pending snapshot request saves the frame too, even when an automatic
	                      // save just stored it.
	                      if(isSnapshot) {
	                          storePhotos(resizeBitmap);
	                          isSnapshot = false;
	                      }
	                    // ここで読み込んだ写真をImageView
	                      guestimg.setImageBitmap(resizeBitmap);
	                    }
	                  }
	                });
	              }

	            }
	          }

	        } else {// 等待地址不为空
	          Thread.sleep(500);
	          continue;
	        }
	      } catch (Exception e) {
	        // Any failure, including an interrupted wait, closes and nulls the socket, so the next
	        // pass opens a fresh connection.
	        e.printStackTrace();

	        Log.d(TAG, System.currentTimeMillis() + "closeReceivePhotoSocket");
	        if (picSocket != null) {
	          try {
	            picSocket.close();
	          } catch (IOException ie) {
	            ie.printStackTrace();
	          }
	          Log.d(TAG, System.currentTimeMillis() + "Socket closed");
	          picSocket = null;
	        }
	      }
	    } while (enableThread);

	    // After the loop ends, the last open socket, if any, is closed.
	    Log.d(TAG, System.currentTimeMillis() + "closeReceivePhotoSocket");
	    if (picSocket != null) {
	      try {
	        picSocket.close();
	      } catch (IOException ie) {
	        ie.printStackTrace();
	      }
	      Log.d(TAG, System.currentTimeMillis() + "Socket closed");
	    }
	}

	/**
	 * Each run queues message -1 on the handler six seconds later; a door-open result arriving
	 * first removes it.
	 */
	class TimeOut extends TimerTask {

		public void run() {

	    Message message = new Message();
	    message.what = -1;
	 	Log.i("tst", "count 6 secs");

	    handler.sendMessageDelayed(message, 6000);

			
		}
	     
	 }

}
