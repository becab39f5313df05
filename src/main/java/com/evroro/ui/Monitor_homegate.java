/*
 * Runs the in-call screen for a door call. onCreate applies the Chime mute setting, registers this
 * activity with the call manager agent, registers a receiver for door-result broadcasts, then
 * dials or auto-answers according to the intent's call type and starts a thread that receives
 * camera frames. That thread waits until the call manager publishes a remote address and port. It
 * then reads length-prefixed JPEG frames over TCP and posts each one to the UI thread, which
 * scales it to 300 by 200, shows it and saves some frames to the visitor album. Call-manager
 * callbacks move the screen through ringing, connected, busy and idle; onCallIdle clears
 * enableThread and the published address, so the frame loop stops, and then finishes the activity.
 * Registrations come in pairs: the listener and door receiver in onCreate and onDestroy, the
 * media-button receiver in onStart and onStop.
 */
package com.evroro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpClient;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TimerTask;
import java.util.TreeMap;

public class Monitor_homegate extends Activity implements TcCallManagerListener {

    private static final String TAG = "Monitor_homegate";
    /**
     * Door numbers read by monitorBackDoor, which copies entry 0 or 1 into callNum according to
     * the chosen door index.
     */
    String[] odpNumber = new String[2];
    /**
     * Static, so its value outlives this instance; onCreate, the back key, the headset hang-up and
     * both door-status branches of the -28662 broadcast set it back to false.
     */
    public static boolean secondTimes = false;
    /**
     * When false on an outgoing call, onCallConnect mutes the microphone once and then sets this
     * back to true; monitorBackDoor clears it.
     */
    public static boolean firstMute = true;
    /**
     * Static flag other classes can read while this screen is up: set in onResume, cleared in
     * onCallIdle and when an outgoing call has no number to dial.
     */
    public static boolean isRunning = false;

    /**
     * Ports chosen by setWanPort into wan_port: the first two by door type, the last for the
     * BODcall case or a call number starting with "B".
     */
    private static final int wan_port_odp1 = 49004;
    private static final int wan_port_odp2 = 49006;
    private static final int wan_port_bop = 49008;

    /**
     * Port used by initReceivePhotoSocketbak; it keeps this default until setWanPort picks
     * another.
     */
    private int wan_port = wan_port_odp1;
    DisplayMetrics dm;
    private LinearLayout openDoor;
    private LinearLayout answer;
    private LinearLayout ignore;
    private LinearLayout camera;
    private LinearLayout vision;
    private LinearLayout freehand;
    private LinearLayout hangup;
    private ImageView guestimg;
    boolean ringbellMuted = false;
    boolean micMuted = false;
    boolean doorOpened = false;
    AudioManager am;
    private long startStoreTime;
    /**
     * Loop condition of the frame-receiving threads: set in onCreate, toggled by the vision
     * button, cleared by onCallIdle and onDestroy. A loop sees the change only when its current
     * pass ends.
     */
    private boolean enableThread;
    /**
     * Compared with each incoming sequence in initReceivePhotoSocketbak; only frames with a higher
     * sequence are copied into picMap.
     */
    private int showingPicSeq;
    /**
     * Frames keyed by sequence number, kept in ascending order and wrapped for access from more
     * than one thread.
     */
    private SortedMap<Integer, byte[]> picMap = Collections
            .synchronizedSortedMap(new TreeMap<Integer, byte[]>());

    final int WIDTH480 = 96;
    final int WIDTH792 = 160;
    final int WIDTH800 = 160;
    final int WIDTH1024 = 204;
    int pixWidth = 0;
    int netCamWidth = 0;
    AnimationDrawable animD;
    boolean is1024 = false;
    /**
     * Count of frames handled by the timed store in initReceivePhotoSocketbak, capped at 5; the
     * camera button resets it to 0.
     */
    private byte storedPhotoNum;
    ProgressDialog m_pDialog;
    String callNum = "";
    /**
     * Set for outgoing calls; together with firstMute being false it makes onCallConnect mute the
     * microphone.
     */
    public boolean outcallfirstMute = false;
    /**
     * Set for incoming calls; onStart finishes the screen when this is set and the call manager
     * reports state 0.
     */
    public boolean incomfirst = false;
    Handler myHandler;
    byte doorStatus;
    boolean dataFlag = false;
    boolean callAnswered = false;
    private boolean isICMCall;
    /**
     * While true, a successful door-open broadcast writes checkOpenDoor=1 to the ini file.
     */
    private boolean ifNeedCheck = true;
    /**
     * Set on an incoming call and cleared by any user interaction or by the call connecting. If it
     * is still set in onStop, newguest=1 is written, marking a visitor no one dealt with.
     */
    private boolean ifNewGuest = false;
    /**
     * Number from the intent. A value starting with "B" skips the -28662 door-status handling and
     * selects the last port in setWanPort.
     */
    private String call_number = "";
    /**
     * Becomes true in onCallConnect; the volume helpers then adjust the voice-call stream instead
     * of the music stream.
     */
    private boolean isConnected = false;
    /**
     * Set by the camera button; the next frame decoded in initReceivePhotoSocket is saved and the
     * flag cleared. onStart and a failed photo write also clear it.
     */
    private boolean isSnapshot = false;
    private String remoteaddressIp = "";
    private int remoteaddressPort;
    ImageView showconnecting;
    /**
     * Partner reported by onReportBusyCallPartnerInfo; onCallWaitOnHook uses it, when present, to
     * choose the longer busy message.
     */
    String busyPartner;
    private Button btn_GoHome;
    long imageNum = 0;

    @Override
    public void onAttachedToWindow() {
        // The window is attached by now, and since Android 4.0 its type can no longer change then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        this.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD);
        super.onAttachedToWindow();
    }

    /**
     * Chooses which door this screen works with from the door count and types in
     * TcpProcessAcceptedData, and sets the static Monitor state that setWanPort reads later. It
     * marks the call as going to a door, fixes currentODPId at 2 and clears firstMute so an
     * outgoing call is muted on connect. With one door, index 0 is used. With two doors, a first
     * door of type 2 gives index 0, and a first door of type 1 gives index 1 and takes the second
     * door's type. Any other door count leaves index and callNum unchanged.
     */
    public void monitorBackDoor() {
        Monitor.IDPcallODP = true;
        firstMute = false;
        Monitor.doorType = TcpProcessAcceptedData.ODPType[0];
        Monitor.currentODPId = 2;
        // Example: ODPNum 2 and ODPType {1, 2} gives doorIndex 1, doorType 2 and callNum =
        // odpNumber[1].
        if (TcpProcessAcceptedData.ODPNum == 1) {
            Monitor.doorIndex = 0;
            callNum = odpNumber[0];
        } else if (TcpProcessAcceptedData.ODPNum == 2) {

            if (Monitor.doorType == 2) {
                Monitor.doorIndex = 0;
                Log.i("key", "b-d2: currentODPId=" + Monitor.currentODPId);
                callNum = odpNumber[0];
            } else if (Monitor.doorType == 1) {
                Monitor.doorIndex = 1;
                Monitor.doorType = TcpProcessAcceptedData.ODPType[1];
                Log.i("key", "b-d1:currentODPId=" + Monitor.currentODPId);
                callNum = odpNumber[1];
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // "0" mutes the music stream and "1" unmutes it; any other value leaves the stream as it
        // is. onDestroy always unmutes it.
        String ChimeKey = FileUtils.getIniKey("Chime");
        if (ChimeKey.equals("0")) {
            am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else if (ChimeKey.equals("1")) {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        // Callbacks from the call manager arrive through this listener. The ones that touch views
        // post their work with runOnUiThread. onDestroy removes the listener.
        ObbefenCallManagerAgent.Instance().addUAListener(this);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // requestWindowFeature must be called before setContentView, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep the screen on
        if (dm.widthPixels == 1024) {
            is1024 = true;
        }

        setContentView(R.layout.monitor_homegate_in);

        RelativeLayout control_panel = (RelativeLayout) findViewById(R.id.monitorIn_rightLayout);
        ViewGroup.LayoutParams params = control_panel.getLayoutParams();
        // Width is the screen width divided by EhomeActivity.layoutRate in integer division, plus
        // 30; for example, 1024 pixels and a rate of 4 give 256 + 30 = 286.
        params.width = dm.widthPixels / EhomeActivity.layoutRate + 30;
        control_panel.setLayoutParams(params);

        openDoor = (LinearLayout) findViewById(R.id.open_door);
        answer = (LinearLayout) findViewById(R.id.answer);
        ignore = (LinearLayout) findViewById(R.id.ignore);
        camera = (LinearLayout) findViewById(R.id.camera);
        vision = (LinearLayout) findViewById(R.id.visionbtn);
        freehand = (LinearLayout) findViewById(R.id.freehand);
        hangup = (LinearLayout) findViewById(R.id.hangup);

        // In state 2 the call is accepted first, and incomingopen makes onCallConnect send '#' and
        // then hang up. In any other state '#' goes out as DTMF on the current call at once. Both
        // paths disable and highlight the button, and message 6 restores it after 5 s, so presses
        // are spaced at least that far apart.
        openDoor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ObbefenCallManagerAgent.Instance().getState() == 2) {
                    openDoor.setBackgroundResource(R.drawable.btn_l_selected);
                    openDoor.setEnabled(false);
                    handler.sendEmptyMessageDelayed(6, 5000);
                    NotifyService.acceptCall();
                    incomingopen = true;

                } else {
                    openDoor.setBackgroundResource(R.drawable.btn_l_selected);
                    openDoor.setEnabled(false);
                    handler.sendEmptyMessageDelayed(6, 5000);
                    ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '#', 101, -1);
                }
            }
        });
        openDoor.setEnabled(true);

        // Accepting goes through NotifyService; the connected state shows up later in
        // onCallConnect.
        answer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NotifyService.acceptCall();
                callAnswered = true;
                Log.i("tst","Clicked");
            }
        });

        // Hangs up on a worker thread and closes the screen; onDestroy then asks the call manager
        // to hang up again.
        ignore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
                callAnswered = false;

                finish();
            }
        });

        // Turns the frame thread off or starts a new one. The selected background means frames are
        // on, the normal background means off. Either way the button stays disabled until message
        // 5 arrives 3 s later.
        vision.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableThread) {
                    enableThread = false;
                    vision.setBackgroundResource(R.drawable.btn_l_normal);
                    vision.setEnabled(false);
                    handler.sendEmptyMessageDelayed(5, 3000);

                } else {
                    enableThread = true;
                    new Thread() {
                        @Override
                        public void run() {
                            initReceivePhotoSocket();
                        }
                    }.start();
                    vision.setBackgroundResource(R.drawable.btn_l_selected);
                    vision.setEnabled(false);
                    handler.sendEmptyMessageDelayed(5, 3000);
                }
            }
        });
        // Saving needs mounted external storage and an album with fewer than 2000 entries. The
        // request itself is isSnapshot, which makes the next decoded frame be saved. Resetting
        // startStoreTime also pushes the next automatic store in initReceivePhotoSocket at least 1
        // s later.
        camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (iSExternalStorageAvailable()) {
                    if (checkStorable()) {
                        Toast.makeText(Monitor_homegate.this,
                                R.string.capture_photo, Toast.LENGTH_SHORT).show();
                        storedPhotoNum = 0;
                        startStoreTime = System.currentTimeMillis();
                        isSnapshot = true;
                    } else {
                        Toast.makeText(Monitor_homegate.this, R.string.photofullnotice,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Monitor_homegate.this, R.string.sdcard_not_find,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        freehand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The background is chosen from the state before the toggle: if the speaker is on
                // now, it is about to go off, so the normal background is shown.
                if (am.isSpeakerphoneOn()) {
                    freehand.setBackgroundResource(R.drawable.btn_l_normal);
                } else {
                    freehand.setBackgroundResource(R.drawable.btn_l_selected);
                }

                am.setSpeakerphoneOn(!am.isSpeakerphoneOn());

            }
        });

        hangup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
                callAnswered = false;
            }
        });
        guestimg = (ImageView) findViewById(R.id.photo_callin);
        guestimg.setVisibility(View.VISIBLE);
        showconnecting = (ImageView) findViewById(R.id.showconnecting_callin);
        // The layout must give this view an AnimationDrawable, or the cast throws;
        // onWindowFocusChanged starts and stops it.
        animD = (AnimationDrawable) showconnecting.getDrawable();
        secondTimes = false;

        // Door-result actions, each sent with a boolean "result" extra that is read into dataFlag;
        // a broadcast without the extra counts as a failure.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("20481");
        mIntentFilter.addAction("28676");
        mIntentFilter.addAction("-28670");
        mIntentFilter.addAction("20482");
        mIntentFilter.addAction("-28662");
        mIntentFilter.addAction("20503");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dataFlag = intent.getBooleanExtra("result", false);
                String action = intent.getAction();
                // A door-open result cancels any pending -1 message, so the timed reset through
                // update() cannot clear doorOpened after the answer arrives.
                if (action.equalsIgnoreCase("20481")
                        || action.equalsIgnoreCase("28676")) {
                    handler.removeMessages(-1);
                    if (dataFlag) {
                        Log.i("tst","Received door opened cmd: true");
                        doorOpened = true;
                        if (ifNeedCheck) {
                            FileUtils.setIniKey("checkOpenDoor", "1");
                        }
                    } else {
                        Log.i("tst","Received door opened cmd: false");
                        hint("Open door failed");
                        doorOpened = false;
                    }
                }
                if (action.equalsIgnoreCase("-28670") && dataFlag) {
                    int i = dm.widthPixels;
                }
                // Door status is read from the shared array at Monitor.doorIndex; 0x01 marks the
                // door open, 0x02 closed, and any other value leaves doorOpened as it was.
                if (action.equalsIgnoreCase("20482")) {
                    Log.i("tst","Received door status ack,index=" + Monitor.doorIndex);
                    Log.i("key", "Receive door status cmd");
                    if (dataFlag) {
                        doorStatus = TcpProcessAcceptedData.doorStatus[Monitor.doorIndex];
                        Log.i("key", "door status=" + doorStatus + " index="
                                + Monitor.doorIndex);
                        if (doorStatus == (byte) 0x01) {
                            Log.i("key", "Door is open");
                            doorOpened = true;
                        } else if (doorStatus == (byte) 0x02) {
                            Log.i("key", "Door is closed");
                            doorOpened = false;
                        }
                    }
                }

                // Handled when the call number is null or does not start with "B". A false result
                // only shows a hint and leaves doorOpened unchanged.
                if (action.equalsIgnoreCase("-28662")) {

                    if (call_number == null || !call_number.startsWith("B")) {

                        if (dataFlag) {
                            doorStatus = TcpProcessAcceptedData.doorStatus[Monitor.doorIndex];
                            if (doorStatus == (byte) 0x01) {
                                doorOpened = true;
                                secondTimes = false;
                            } else if (doorStatus == (byte) 0x02) {
                                doorOpened = false;
                                secondTimes = false;
                            }

                        } else {
                            hint("Door status update fails");
                        }
                    }
                }
                // Only a failed result produces a message; a successful one is silent.
                if (action.equalsIgnoreCase("20503") && !dataFlag) {
                    hint("Device synchronization failed");
                    Log.i("tt","syn failure");
                }
            }
        };

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, mIntentFilter);

        TcpSendData.sendSynchronizeDeviceCmd();

        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setMessage(getString(R.string.wait_open_door));


        isICMCall = false;
        isConnected = false;
        // May be null if the intent has no number; later checks treat null as no number.
        call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
        // Outgoing: a worker thread waits 1 s and then dials. With no number it only clears
        // isRunning, and the screen stays open without a call.
        if (InCallScreen.OUTGOINGCALL.equals(getIntent().getStringExtra(
                InCallScreen.CALL_TYPE))) {
            outcallfirstMute = true;
            call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
            new Thread() {
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (call_number == null || call_number.equals("")) {
                        isRunning = false;
                    } else {
                        ObbefenCallManagerAgent.Instance().MakeCall(0,call_number);
                    }
                }
            }.start();

        } else if (InCallScreen.INCOMINGCALL.equals(getIntent().getStringExtra(
                InCallScreen.CALL_TYPE))) {
            incomfirst = true;
            isICMCall = true;
            ifNewGuest = true;
            guestimg.setVisibility(View.VISIBLE);
            call_number = getIntent().getStringExtra(InCallScreen.NUMBER);
            System.out.println("call_number call incoming number is " + call_number);
            NotifyService.autoAnswer();
        }
        Message message = new Message();
        message.what = 4;
        handler.sendMessageDelayed(message, 2 * 1000);

        // Starts the frame thread at once; it polls every 500 ms until the call manager publishes
        // a remote address and port. startStoreTime delays the first automatic photo store by at
        // least 1 s.
        enableThread = true;
        startStoreTime = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                initReceivePhotoSocket();
            }
        }.start();
    }

    BroadcastReceiver mReceiver;
    private IntentFilter mIntentFilter;

    int num = 0;

    /**
     * When run, queues message -1 for six seconds later. The handler then clears doorOpened
     * through update(), unless a door-open result broadcast removes the message first.
     */
    class TimeOut extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = -1;
            Log.i("tst","count 6 secs");
            handler.sendMessageDelayed(message, 6 * 1000);
        }
    }

    public void update() {
        doorOpened = false;
    }

    /**
     * Back hangs up and closes the screen. The headset key accepts the call in state 2 and hangs
     * up in state 4. Every other key returns false, so the system handles it as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        System.out.println("onKeyDown");
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hangup();
            finish();
            secondTimes = false;
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // the headset button answers a waiting call or hangs up a connected one
            System.out.println("Monitor_homegate:  keyCode==...............79");
            if (ObbefenCallManagerAgent.Instance().getState() == 2) {
                NotifyService.acceptCall();
                callAnswered = true;
            } else if (ObbefenCallManagerAgent.Instance().getState() == 4) {
                hangup();
                secondTimes = false;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Callers reach it from the UI thread: the broadcast receiver and the runOnUiThread blocks.
     */
    public void hint(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Before the call connects, the music stream is raised; once isConnected is set, the
     * voice-call stream is raised instead. reduceVoice follows the same rule when lowering.
     */
    private void addVoice() {
        if (isConnected) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        } else {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    private void reduceVoice() {
        if (isConnected) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        } else {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Asks before opening, then runs the same two paths as the open-door button, without disabling
     * the button.
     */
    private void showConfirm() {
        new AlertDialog.Builder(this).setTitle("Open Door")
                .setMessage("Are you sure?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        if (ObbefenCallManagerAgent.Instance().getState() == 2) {
                            NotifyService.acceptCall();
                            incomingopen = true;
                        } else {
                            ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '#',
                                    101, -1);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                }).show();
    }

    /**
     * Frame receiver that connects to TcpClient.serverIPAddress on wan_port with no connect time
     * limit. After connecting it sends a 40-byte login packet: the tag string's bytes from offset
     * 0, the phone number's length at byte 12 and the number from byte 13. Each frame then arrives
     * as a 4-byte sequence, a 4-byte length and the image bytes. The loop runs until enableThread
     * is false.
     */
    private void initReceivePhotoSocketbak() {
        Socket picSocket = null;
        InputStream in = null;
        do {
            try {
                byte[] piclengtharray = new byte[4];
                byte[] picSequencearray = new byte[4];
                byte[] imagebuffer = new byte[100000];
                if (picSocket == null) {
                    picSocket = new Socket();
                    picSocket.connect(new InetSocketAddress(TcpClient.serverIPAddress, wan_port),
                            0);
                    System.out.println("Picture socket connected..");
                    byte[] senddata = new byte[40];
                    String tagString = "45484f4d4534";
                    byte[] tagArray = tagString.getBytes();
                    System.out.println("tagArray.length=" + tagArray.length);
                    byte i;
                    for (i = 0; i < tagArray.length; i++) {
                        senddata[i] = tagArray[i];
                    }
                    // The number must fit in bytes 13 to 39, which is 27 bytes at most. A longer
                    // one makes the copy throw, and the catch closes the socket so the next pass
                    // connects again.
                    byte[] phonenumArry = FileUtils.getIniKey("phonenum").getBytes();
                    senddata[12] = (byte) phonenumArry.length;
                    System.out.println("phonenum=" + FileUtils.getIniKey("phonenum"));
                    System.out.println("phonenumArry.length=" + phonenumArry.length);
                    for (i = 0; i < phonenumArry.length; i++) {
                        senddata[i + 13] = phonenumArry[i];
                    }
                    OutputStream output = picSocket.getOutputStream();
                    in = picSocket.getInputStream();
                    output.write(senddata);
                    output.flush();
                }
                if (in != null) {
                    in.read(picSequencearray, 0, 4);
                    int picSequence = DataConversion
                            .hBytesToInt(picSequencearray);
                    int result = in.read(piclengtharray, 0, 4);
                    if (result == 4) {
                        int piclength = DataConversion
                                .hBytesToInt(piclengtharray);
                        // The length must lie between 0 and the 100000-byte buffer. Anything else
                        // throws, which closes the socket and reconnects.
                        if (piclength < 0 || piclength > imagebuffer.length) {
                            throw new IOException("Picture length out of range: " + piclength);
                        }
                        int offset = 0;
                        // A single read can return fewer bytes than asked for, so this loop
                        // repeats until the frame is complete or the stream ends. For example, a
                        // 3000-byte frame arriving as 1460 + 1460 + 80 takes three passes and ends
                        // with offset 3000.
                        do {
                            result = in.read(imagebuffer, offset, piclength
                                    - offset);
                            // -1 means the stream has ended
                            if (result != -1) {
                                offset += result;
                            }
                        } while (piclength - offset > 0 && result != -1);
                        if (result != -1 && piclength > 0 && enableThread) {
                            if (iSExternalStorageAvailable()) {
                                synchronized (this) {
                                    // Handles at most five frames, each more than 1 s after the
                                    // last. The count goes up whether or not isSnapshot caused a
                                    // write.
                                    if ((storedPhotoNum < 5)
                                            && (System.currentTimeMillis() - startStoreTime) > 1000) {
                                        startStoreTime = System.currentTimeMillis();
                                        if (isSnapshot) {
                                            storePhotoData(imagebuffer, piclength);
                                        }
                                        storedPhotoNum++;
                                    }
                                }
                            }
                            // The copy trims the frame to its exact length, because imagebuffer is
                            // 100000 bytes.
                            if (showingPicSeq < picSequence) {
                                final byte[] photobytes = new byte[piclength];
                                System.arraycopy(imagebuffer, 0, photobytes, 0,
                                        piclength);
                                picMap.put(picSequence, photobytes);
                            }
                            System.out.println("picMap size=" + picMap.size());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure closes the socket and sets it to null, so the next pass connects
                // again as long as enableThread is still true.
                e.printStackTrace();
                if (picSocket != null) {
                    try {
                        picSocket.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                    picSocket = null;
                }
            }
        } while (enableThread);

        if (picSocket != null) {
            try {
                picSocket.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }


    private int getPhotoNumbers() {
        return 10;
    }

    /**
     * Free space in whole megabytes: available blocks times block size, divided by 1024 twice. For
     * example, 250000 blocks of 4096 bytes give 1024000000 bytes, which is 976 MB after the
     * integer division.
     */
    public int getUseableSize() {
        File path = Environment.getExternalStorageDirectory();//获取外部存储目录即 SDCard
        //一个block块的大小，老版本中使用StatFs.getBlockSize()
        //新版本API中使用StatFs.getBlockSizeLong(),可获取long类型
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        //空闲的Block数，老版本使用StatFs.getAvailaBlocks();
        //新版本中使用StatFs.getAvailaBlocksLong();
        long availableBlocks = stat.getAvailableBlocks();
        long value = (availableBlocks * blockSize) / 1024 / 1024;
        return new Long(value).intValue();
    }

    /**
     * When the call goes to a door, the port follows Monitor.doorType, and BODcall overrides it
     * with the last port. Otherwise the intent number is compared without regard to case with the
     * two stored door numbers, and the matching door's type picks the port: type 1 gives the first
     * port, any other type the second. A number starting with "B" picks the last port, and a
     * number that matches nothing leaves wan_port as it was.
     */
    private void setWanPort() {
        if (Monitor.IDPcallODP == true) {
            Log.i("setWanPort callODP", "doorType=" + Monitor.doorType);
            if (Monitor.doorType == 0x01) {
                wan_port = wan_port_odp1;
            } else if (Monitor.doorType == 0x02) {
                wan_port = wan_port_odp2;
            }
            if (Monitor.BODcall) {
                wan_port = wan_port_bop;
            }
        } else {
            String odpn0 = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[0], 0);
            String odpn1 = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[1], 0);
            String odpNumForType = getIntent().getStringExtra(InCallScreen.NUMBER);
            if (odpn0.equalsIgnoreCase(odpNumForType)) {
                if (TcpProcessAcceptedData.ODPType[0] == 1) {
                    wan_port = wan_port_odp1;
                    Log.i("setWanPort ODPcall", "doorType=1");
                } else {
                    wan_port = wan_port_odp2;
                    Log.i("setWanPort ODPcall", "doorType=2");
                }
            } else if (odpn1.equalsIgnoreCase(odpNumForType)) {
                if (TcpProcessAcceptedData.ODPType[1] == 1) {
                    wan_port = wan_port_odp1;
                    Log.i("setWanPort ODPcall", "doorType=1");
                } else {
                    wan_port = wan_port_odp2;
                    Log.i("setWanPort ODPcall", "doorType=2");
                }
            } else if (call_number.startsWith("B")) {
                wan_port = wan_port_bop;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (animD != null) {
            if (hasFocus) {
                // The connecting animation starts 1 s after focus returns. Losing focus stops it
                // and clears its callback, which is set back here so scheduleSelf can run.
                animD.setCallback(showconnecting);
                animD.scheduleSelf(new Runnable() {
                    @Override
                    public void run() {
                        animD.start();
                    }
                }, 1000);
            } else {
                animD.stop();
                animD.setCallback(null);
                System.gc();
            }
        }
    }

    /**
     * finish() does not end this method. The media-button receiver is still registered below and
     * unregistered in onStop, so the pair stays balanced.
     */
    @Override
    protected void onStart() {
        if (ObbefenCallManagerAgent.Instance().getState() == 0 && incomfirst) {
            finish();
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    // getPhotoNumbers returns 10, so this branch runs and isSnapshot is cleared
                    // shortly after every start.
                    if (getPhotoNumbers() >= 1) {
                        isSnapshot = false;
                    }
                    else {
                        isSnapshot = false;
                        handler.sendEmptyMessage(123);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Decremented here and incremented in onStop, each time followed by the same broadcast, so
        // the counter goes back to its value before this screen started.
        Constant.NOTIFYSTATUS--;
        Intent mIntent = new Intent("notification show action");
        sendBroadcast(mIntent);

        IntentFilter mediaButtonIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mediaButtonIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Priority 10 lets the receiver see the ordered media-button broadcast ahead of
        // lower-priority receivers, so it can abort the headset key.
        mediaButtonIntentFilter.setPriority(10);
        registerReceiver(mMediaButtonReceiver, mediaButtonIntentFilter);
        // In demo mode, message 11 closes the screen after 60 s.
        if (RegisterActivity.isdemo) {
            handler.sendMessageDelayed(Message.obtain(handler, 11), 60 * 1000);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        System.out.println("onStop");
        // Records this screen as the current activity class; onDestroy sets it back to
        // EhomeActivity.
        Constant.ACTIVITYCLASS = this.getClass();
        Constant.NOTIFYSTATUS++;
        sendBroadcast(new Intent("notification show action"));
        unregisterReceiver(mMediaButtonReceiver);
        if (ifNewGuest) {
            FileUtils.setIniKey("newguest", "1");
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press counts as dealing with the visitor, so onStop will not set
        // newguest.
        ifNewGuest = false;
        super.onUserInteraction();
    }

    @Override
    protected void onResume() {
        System.out.println("onResume");
        // Set on every resume; cleared when the call goes idle.
        isRunning = true;
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        // Ends the frame loop after its current pass: at most the 500 ms sleep, or the 5 s read
        // timeout.
        enableThread = false;
        try {
            // Wrapped so that a failure here does not skip the hang-up and listener removal below.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Constant.ACTIVITYCLASS = EhomeActivity.class;
        // Unlike hangup(), this call runs on the UI thread.
        ObbefenCallManagerAgent.Instance().hangup();
        ObbefenCallManagerAgent.Instance().delUAListener(this);
        super.onDestroy();

        // Undoes any mute that the Chime setting applied in onCreate.
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Runs the call manager's hangup on a new thread, not on the calling thread.
     */
    private void hangup() {
        new Thread() {
            @Override
            public void run() {
                ObbefenCallManagerAgent.Instance().hangup();
            }
        }.start();
    }

    @Override
    public void onCallConference(int call, int state, int substate, int options,
                                 String number, String name) {

    }

    /**
     * Set when the door is opened before the call is answered. onCallConnect then waits 1.5 s,
     * sends '#', waits another 1.5 s and hangs up, instead of switching to the talk layout.
     */
    private boolean incomingopen = false;

    /**
     * Runs its work on the UI thread. In the normal case it enables the open-door button, hides
     * the answer and ignore buttons, turns the speaker off, and shows the freehand and hang-up
     * buttons. When options is 0 or 8, the call counts as answered, and an outgoing call with
     * firstMute false gets its microphone muted after 100 ms.
     */
    @Override
    public void onCallConnect(int call, int state, int substate, final int options,
                              String number, String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Monitor_homegate", "onCallConnect... number is " + "number" + " options is " + options);
                if (incomingopen) {
                    incomingopen = false;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                this.sleep(1500);
                                ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '#',101,-1);
                                this.sleep(1500);
                                hangup();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    openDoor.setEnabled(true);
                    answer.setVisibility(View.INVISIBLE);
                    ignore.setVisibility(View.INVISIBLE);

                    am.setSpeakerphoneOn(false);
                    if (am.isSpeakerphoneOn()) {
                        freehand.setBackgroundResource(R.drawable.btn_l_selected);
                    } else {
                        freehand.setBackgroundResource(R.drawable.btn_l_normal);
                    }
					freehand.setVisibility(View.VISIBLE);
					hangup.setVisibility(View.VISIBLE);

                    isConnected = true;
                    ifNewGuest = false;
                    boolean result = am.isSpeakerphoneOn();
                    if (options==0 || 8==options){
                        callAnswered = true;
                        if (!firstMute && outcallfirstMute) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ObbefenCallManagerAgent.Instance().MuteOnCall(0);

                                    Log.i("tst","Call muted");
                                    firstMute = true;
                                    micMuted = true;
                                }
                            }.start();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCallDialing(int call, int state, int substate, int options,
                              String number, String name) { // outgoing
        Log.d(TAG, "*********onCallDialing");
    }

    /**
     * Stops the frame loop and clears the published address and port before finishing. Without the
     * address, any loop still running only sleeps and never reconnects. The static Monitor call
     * flags are reset so the next call starts clean.
     */
    @Override
    public void onCallIdle(int call, int state, int substate, int options, String number,
                           String name) {
        enableThread = false;
        ObbefenCallManagerAgent.remotePort = 0;
        ObbefenCallManagerAgent.remoteAddress = "";
        Monitor.IDPcallODP = false;
        Monitor.BODcall = false;
        Log.d(TAG, "enableThread:" + enableThread);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "**********onCallIdle");
                isRunning = false;
                finish();
            }
        });
    }


    /**
     * Makes sure the guest image is visible while the call rings, so the first frame shows.
     */
    @Override
    public void onCallIncomingAndRinging(int call, int state, int substate, int options,
                                         String number, String name) {
        Log.d(TAG, "*********onCallIncomingAndRinging");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                guestimg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With no partner reported, the plain busy text is shown. Otherwise the partner name is placed
     * between the two busy strings. Both cases show the connecting animation in place of the guest
     * image.
     */
    @Override
    public void onCallWaitOnHook(int call, int state, int substate, int options, String number,
                                 String name) {
        System.out.println("Monitor_homegate-----**************************************onCallWaitOnHook*****************User busy");
        if (busyPartner == null || busyPartner.equals("")) {
            final String busyNotice = getString(R.string.community_call_user_busy);

            runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   hint(busyNotice);
                                                   showconnecting.setVisibility(View.VISIBLE);
                                                   guestimg.setVisibility(View.INVISIBLE);
                                               }
                                           }
            );
        } else {
            final String busyNotice = getString(R.string.monitor_homegate_system_busy) + "," + busyPartner
                    + getString(R.string.monitor_homegate_system_busy_end);

            runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   hint(busyNotice);
                                                   showconnecting.setVisibility(View.VISIBLE);
                                                   guestimg.setVisibility(View.INVISIBLE);
                                               }
                                           }
            );
        }
    }

    /**
     * Created when the activity is constructed, so it processes on the main thread. Codes: 5
     * re-enables vision, 6 restores the open-door button, -1 and 2 clear doorOpened, 123 reports a
     * full card and 11 closes the screen.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (vision != null) {
                        vision.setEnabled(true);
                    }
                    break;
                case 6:
                    if (openDoor != null) {
                        openDoor.setBackgroundResource(R.drawable.btn_l_normal);
                        openDoor.setEnabled(true);
                    }
                    break;
                case -1:
                    update();
                    break;
                case 123:
                    Toast.makeText(Monitor_homegate.this, "Sdcard is full", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    doorOpened = false;
                    break;
                case 11:
                    finish();
                    System.out.println("****************Shine********Monitor_homegate******Time out finish.....");
                    break;
            }
        }
    };

    /**
     * Creates the album directory if needed and refuses at 2000 or more entries. Any exception
     * counts as room to store; that includes list() returning null when the path is not a
     * directory.
     */
    private boolean checkStorable() {
        try {
            String dirname = Constant.VISITORABLUMDIRECTORY;
            File newdir = new File(dirname);
            if (!newdir.exists()) {
                newdir.mkdirs();
            }
            int filenum = newdir.list().length;
            System.out.println("Monitor_homegate filenum:" + filenum);

            if (filenum >= 2000) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Saves a decoded frame as a quality-100 JPEG named with the date, the kk_mm_ss time and the
     * millisecond time. The millisecond part keeps two saves within the same second from sharing a
     * name.
     */
    private void storePhotos(Bitmap bmap) {
        if (!checkStorable()) {
            return;
        }
        long time = System.currentTimeMillis();
        String photoname;
        File newdir;
        File newfile;
        String dirname;
        BufferedOutputStream bos = null;
        try {
            dirname = Constant.VISITORABLUMDIRECTORY;
            photoname = dirname
                    + "/"
                    + DateFormat.format("yyyy-MM-dd", time)
                    + "-"
                    + DateFormat.format("kk_mm_ss", time)
                    + "_" + time + ".jpg";
            newdir = new File(dirname);
            newfile = new File(photoname);
            if (!newdir.exists()) {
                newdir.mkdirs();
            }
            newfile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(newfile));
            bmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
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
     * Writes the raw received bytes without decoding them. The name has one-second resolution, so
     * a second save in the same second writes over the first file. An IOException shows the
     * full-card toast and cancels the snapshot request.
     */
    private void storePhotoData(byte[] imagebuffer, int length) {
        System.out.println("Monitor_homegatego into storePhotos");
        long time = System.currentTimeMillis();
        String photoname;
        File newdir;
        String dirname;
        File newfile;
        FileOutputStream fop;
        try {
            dirname = Constant.VISITORABLUMDIRECTORY;
            photoname = dirname
                    + "/"
                    + DateFormat.format("yyyy-MM-dd", time)
                    + "-"
                    + DateFormat.format("kk_mm_ss", time)
                    + ".jpg";
            System.out.println("photoname is : " + photoname);
            newdir = new File(dirname);
            newfile = new File(photoname);
            if (!newdir.exists()) {
                newdir.mkdirs();
            }
            newfile.createNewFile();
            fop = new FileOutputStream(newfile);
            fop.write(imagebuffer, 0, length);
            fop.flush();
            fop.close();

        } catch (IOException ioe) {
            handler.sendEmptyMessage(123);
            isSnapshot = false;
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the wait between frames from the buffer size. Above the high limit, the wait drops
     * below the base by the decrease band per extra frame, but not below the lower bound. Below
     * the low limit, it rises by the increase band per missing frame, up to the upper bound. In
     * between, it is the base. For example, with a base of 100, limits 5 and 20, bands 10 and 5,
     * and bounds 20 and 200: size 2 gives 130, size 30 gives 50 and size 10 gives 100.
     */
    private int getSleepTime(int picMapSize) {
        int sleeptime;
        int increTime = FileUtils.baseIntervalTime
                + (FileUtils.photoBufferLowLimit - picMapSize)
                * FileUtils.timeIncreaseBand;
        int decreTime = FileUtils.baseIntervalTime
                - (picMapSize - FileUtils.photoBufferHighLimit)
                * FileUtils.timeDecreaseBand;
        if (picMapSize > FileUtils.photoBufferHighLimit) {
            sleeptime = decreTime > FileUtils.timeLowerBound ? decreTime
                    : FileUtils.timeLowerBound;
        } else if (picMapSize < FileUtils.photoBufferLowLimit) {
            sleeptime = increTime < FileUtils.timeUpperBound ? increTime
                    : FileUtils.timeUpperBound;
        } else {
            sleeptime = FileUtils.baseIntervalTime;
        }
        return sleeptime;
    }

    private boolean iSExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Kept for the next onCallWaitOnHook, which puts the partner into the busy message.
     */
    @Override
    public void onReportBusyCallPartnerInfo(String partner) {
        busyPartner = partner;
        System.out.println("Monitor_homegate-----onReportBusyCallPartnerInfo**********************partner="+partner);
    }

    /**
     * These listener callbacks have empty bodies, so their events leave the screen unchanged.
     */
    @Override
    public void onReportIPCameraInfo(String address, String name, String password, String port) {

    }

    @Override
    public void onReportInbandDTMFInfo(int num) {

    }

    @Override
    public void onReportJPEGInfo(String remoteaddress, int port) {

    }

    @Override
    public void onReportOutbandDTMFInfo(int num) {

    }

    @Override
    public void onReportTrunkInfo(int call, int state, String trunkline, String trunkgroup,
                                  String trunkcid) {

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
    public void onNewSessionCreated(int line, int sessionid, int options) {

    }

    @Override
    public void onPlayTone(int line, int state) {

    }

    @Override
    public void onReportVideoStatus(int status) {

    }

    //receive picture by TCP
    private void initReceivePhotoSocket() {
        // Polls every 500 ms until the call manager publishes a remote address and a non-zero
        // port. It then connects with no connect time limit and a 5 s read timeout. Each frame is
        // a 4-byte length followed by that many JPEG bytes; decoding, display and saving happen on
        // the UI thread through guestimg.post. The loop ends when enableThread is false.
        Socket picSocket = null;
        InputStream in = null;
        do {
            try {
                if (!(ObbefenCallManagerAgent.remoteAddress).equals("")
                        && (ObbefenCallManagerAgent.remotePort != 0)) {
                    byte[] piclengtharray = new byte[4];
                    byte[] imagebuffer = new byte[100000];
                    if (picSocket == null) {
                        picSocket = new Socket();
                        // A silent peer makes a read time out after 5 s. The catch then closes the
                        // socket, and the loop checks enableThread again instead of blocking
                        // forever.
                        picSocket.setSoTimeout(5000);
                        picSocket.connect(new InetSocketAddress(ObbefenCallManagerAgent.remoteAddress,
                                ObbefenCallManagerAgent.remotePort), 0);
                        in = picSocket.getInputStream();
                    }
                    if (in != null) {
                        // The header is read whole. A stream that ends throws EOFException, so the
                        // catch below closes the socket and the next pass connects again.
                        new DataInputStream(in).readFully(piclengtharray);
                        // readFully either fills all four bytes or throws, so result is always 4
                        // here.
                        int result = piclengtharray.length;
                        if (result == 4) {
                            int piclength = DataConversion.hBytesToInt(piclengtharray);
                            // Example: a header giving 150000 exceeds the 100000-byte buffer and
                            // throws, so the socket is closed and reopened on the next pass.
                            if (piclength < 0 || piclength > imagebuffer.length) {
                                throw new IOException("Picture length out of range: " + piclength);
                            }
                            int offset = 0;
                            do {
                                result = in.read(imagebuffer, offset, piclength
                                        - offset);
                                // -1 means the stream has ended
                                if (result != -1) {
                                    offset += result;
                                }
                            } while ((piclength - offset) > 0 && result != -1);

                            // A frame that finishes after the thread has been told to stop is
                            // dropped and never shown.
                            if (result != -1 && piclength > 0 && enableThread) {
                                // The copy has exactly the frame's length, because the decoder is
                                // given photobytes.length.
                                final byte[] photobytes = new byte[piclength];
                                System.arraycopy(imagebuffer, 0, photobytes, 0,
                                        piclength);
                                guestimg.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The connecting animation is hidden when the first frame
                                        // arrives.
                                        if (showconnecting.getVisibility() == View.VISIBLE) {
                                            showconnecting.setVisibility(View.GONE);
                                        }
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        System.out.println("before display decode photo starting...");
                                        Bitmap bmap = BitmapFactory.decodeByteArray(
                                                photobytes, 0,
                                                photobytes.length, options);
                                        if (bmap != null) {
                                            System.out
                                                    .println("before display decode photo finish...width="
                                                            + bmap.getWidth()
                                                            + "height="
                                                            + bmap.getHeight());
                                            // The frame is stretched to exactly 300 by 200, so its
                                            // aspect ratio can change. For example, 640 by 480
                                            // gives factors 0.46875 and 0.41667, which produce 300
                                            // by 200.
                                            float scaleWidth = 300.0F / bmap.getWidth();
                                            float scaleHeight = 200.0F / bmap.getHeight();
                                            Matrix matrix = new Matrix();
                                            matrix.postScale(scaleWidth,
                                                    scaleHeight);
                                            Bitmap resizeBitmap = Bitmap
                                                    .createBitmap(bmap, 0, 0, bmap
                                                            .getWidth(), bmap
                                                            .getHeight(), matrix,
                                                            false);
                                            // A 300 by 200 frame needs no scaling, and createBitmap
                                            // then returns bmap itself.
                                            if (resizeBitmap != bmap) {
                                                bmap.recycle();
                                            }
                                            // Saves up to five frames automatically, each more
                                            // than 1 s after the last. num is never reset, so the
                                            // limit covers the whole life of the screen.
                                            if ((num < 5)
                                                    && (System.currentTimeMillis() - startStoreTime) > 1000) {
                                                startStoreTime = System.currentTimeMillis();
                                                storePhotos(resizeBitmap);
                                                num++;
                                            }
                                            // A snapshot request saves this frame even if the
                                            // automatic store above has just saved it.
                                            if (isSnapshot) {
                                                storePhotos(resizeBitmap);
                                                isSnapshot = false;
                                            }
                                            guestimg.setImageBitmap(resizeBitmap);
                                            System.out.println("guestimg.setImageBitmap.........");
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                // Any failure, a read timeout included, closes the socket and sets it to null, so
                // the next pass reconnects if the address is still published.
                e.printStackTrace();
                Log.d(TAG, System.currentTimeMillis()
                        + "closeReceivePhotoSocket");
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

    BroadcastReceiver mMediaButtonReceiver = new MediaButtonBroadcastReceiver();

    /**
     * Screen on and off broadcasts are received and ignored. A headset-key media button is aborted
     * so lower-priority receivers do not get it; onKeyDown handles that key while the screen has
     * focus.
     */
    private class MediaButtonBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (actionName.equals(Intent.ACTION_SCREEN_ON) || actionName.equals(Intent.ACTION_SCREEN_OFF)) {

            } else {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                        System.out.println("get Broadcast : KeyEvent.KEYCODE_HEADSETHOOK");
                        abortBroadcast();
                    }
                }
            }
        }
    }
}
