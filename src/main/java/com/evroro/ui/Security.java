package com.evroro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.ButtonAdapter;
import com.evroro.adapter.EhomeDialog;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.AlarmService;
import com.evroro.service.BeepService;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.evroro.utils.MediaPlayerUtils;
import com.evroro.utils.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One screen instance owns the dialogs and receiver, while the alarm and countdown state sit in
 * static fields. Broadcasts, the handler and the Timer tasks all read and write the same flags, so
 * the order in which they run decides whether the alarm sounds.
 */
public class Security extends Activity {

    /**
     * Hosts the detect point buttons; its adapter is replaced after each successful point list or
     * mode reply.
     */
    GridView buttonGv;
    Button demoHeader;
    /**
     * One slot per detect point, indexed like the TcpProcessAcceptedData point arrays. It is
     * reallocated with MAX_DP empty slots in onStart and on each successful "20489" or "-28670"
     * reply, so loops that follow must skip null slots.
     */
    public static Button[] dp;
    /**
     * Set whenever the looping alarm starts. While it is true, neither the back key nor the home
     * button leaves the screen, and only setCurrentMode clears it when the device reports mode 0.
     */
    public static boolean isAlarming = false;
    static int img = 0;
    /**
     * The looping alarm player; null means no alarm sound is active. modeLight and RelieveTimeOut
     * only create one while it is null, and it is released and set back to null by setCurrentMode
     * in mode 0, by a correct PIN reply and by AlarmTimeOut.
     */
    public static MediaPlayer player = null;
    /**
     * Set by a successful "-28670" mode reply and consumed by modeLight or RelieveTimeOut, so one
     * mode update can start the alarm at most once.
     */
    public static boolean alarmState = false;
    /**
     * Spinner shown for an urgent alarm, hidden again when a PIN is submitted.
     */
    private ProgressBar proSos;
    private Button currentModelTitle;
    /**
     * True between onResume and onStop.
     */
    public static boolean isRunning = false;

    /**
     * Mode name shown in the changeModel confirmation text; it keeps the previous name when
     * changeModel gets a type outside 1 to 5.
     */
    String model = "";
    String modelstart = "";
    /**
     * Static countdown and its remaining seconds. Each tick decrements mTimeLeft, so a new
     * instance can restart the countdown in onCreate from what is left.
     */
    static CountDownTimer mCounter;
    static int mTimeLeft = 0;

    /**
     * Mode number sent by the set-mode command. The PIN dialog sets it to 0, so a correct PIN
     * disarms.
     */
    byte currentmodel;
    /**
     * Mode chosen on screen; it stays -1 until a mode button is pressed, and the confirm button
     * acts only when it is above 0.
     */
    int modelKey = -1;
    /**
     * Selects the set-mode branch of MyTask; changeModel sets it before starting the task, and
     * every "-28670" reply clears it.
     */
    boolean setModel = false;
    boolean setModelStatus = false;
    /**
     * Cleared by every broadcast, so update() shows the timeout toast only when no reply at all
     * has arrived.
     */
    boolean secondHint = true;
    /**
     * With pw, drives the password branch of MyTask; both are reset when the "20506" reply
     * arrives.
     */
    boolean checkPin = false;
    String pw = "";
    /**
     * Recomputed by modeLight: true only when no armed or permanent point reports an alarm.
     */
    boolean notAlarm = true;
    // true while the security mode is off; keeps the alarm from being played
    boolean reliefModelStart = false;
    boolean changeModel = false;
    boolean playSound = false;
    /**
     * Result extra of the broadcast being handled; reset at the end of onReceive.
     */
    boolean dataFlag = false;
    /**
     * Set by a successful "20487" reply so that the following timeout hides the spinner without a
     * toast.
     */
    boolean dpStatusReceived = false;

    /**
     * True while the PIN dialog is open, so a successful "-28671" broadcast knows to close it.
     */
    boolean editing = false;
    boolean openCloseModel = false;
    /**
     * Set when a "20488" broadcast reports a non-zero mode; it forces the delay countdown on the
     * next successful mode reply even if the mode number did not change.
     */
    boolean couldStartTimeCount = false;
    /**
     * relieveTime is read in minutes and delays the alarm sound; time is read in seconds and
     * limits how long the sound plays. Both keep their last values when the ini key is missing.
     */
    Timer relieveTimer;
    int relieveTime = 0;
    int time = 0;

    // control header ui
    Button homemodel, nightmodel, outmodel, temmodel, relievebell, alarmhistory, lookupalarm, backtohome, modelStart;

    /**
     * Spinner shown while a command waits for its reply; it is only created outside demo mode.
     */
    ProgressDialog m_pDialog;
    /**
     * Kept as a field so the receiver can dismiss the open PIN dialog.
     */
    EhomeDialog dialog;

    private IntentFilter mIntentFilter;
    BroadcastReceiver mReceiver;
    private ScreenUtils screenKeeper;

    TextView ringm;

    public RelativeLayout relativeLayout;

    /**
     * Shows the seconds left in the arming delay.
     */
    TextView leftTimeView;

    /**
     * Texts cached in onCreate for the mode toasts and dialogs.
     */
    String security_modelchange_alerttitle,
            security_modelstart,
            security_modelfirpart,
            security_modelsecpart,
            security_modelhome,
            security_modelout,
            security_modelnight,
            security_modeltem,
            security_modelchoose,
            security_modelrel,
            security_open;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("clo", "Security Oncreate");
        // The window feature must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security);
        screenKeeper = new ScreenUtils(this);
        currentModelTitle = (Button) findViewById(R.id.home_outsecurity);
        proSos = (ProgressBar) findViewById(R.id.proBar_sos);
        relativeLayout = (RelativeLayout) findViewById(R.id.ll_security);

        security_modelchange_alerttitle = getString(R.string.security_modelchange_alerttitle);
        security_modelstart = getString(R.string.security_modelstart);
        security_modelfirpart = getString(R.string.security_modelfirpart);
        security_modelsecpart = getString(R.string.security_modelsecpart);
        security_modelhome = getString(R.string.reception_model);
        security_modelout = getString(R.string.repast_model);
        security_modelnight = getString(R.string.entertainment_model);
        security_modeltem = getString(R.string.sleep_model);
        security_modelchoose = getString(R.string.security_modelchoose);
        security_modelrel = getString(R.string.security_modelrel);
        security_open = getString(R.string.security_open);

        buttonGv = (GridView) findViewById(R.id.gv_button);

        // Each header button gets the same text and background that modelSelected uses for its
        // unselected state, so the first highlight matches later redraws.
        homemodel = (Button) findViewById(R.id.security_homemodel);
        homemodel.setText(R.string.reception_model);
        homemodel.setBackgroundResource(R.drawable.security_temmodel);

        outmodel = (Button) findViewById(R.id.security_outmodel);
        outmodel.setText(R.string.repast_model);
        outmodel.setBackgroundResource(R.drawable.security_homemodel);

        nightmodel = (Button) findViewById(R.id.security_nightmodel);
        nightmodel.setText(R.string.entertainment_model);
        nightmodel.setBackgroundResource(R.drawable.security_homemodel);

        temmodel = (Button) findViewById(R.id.security_temmodel);
        temmodel.setText(R.string.sleep_model);
        temmodel.setBackgroundResource(R.drawable.security_nightmodel);

        relievebell = (Button) findViewById(R.id.security_relievebell);
        relievebell.setText(R.string.outside_model);
        relievebell.setBackgroundResource(R.drawable.security_outmodel);

        alarmhistory = (Button) findViewById(R.id.security_alarmhistory);
        alarmhistory.setText(R.string.security_modelrel);
        alarmhistory.setBackgroundResource(R.drawable.security_relievebell);

        lookupalarm = (Button) findViewById(R.id.lookup_alarmhistory);

        backtohome = (Button) findViewById(R.id.security_backtohome);

        modelStart = (Button) findViewById(R.id.home_model_confirm);

        ringm = (TextView) findViewById(R.id.ringM);
        ringm.setVisibility(View.INVISIBLE);
        leftTimeView = (TextView) findViewById(R.id.security_leftTime);

        // When AlarmService still runs a delay countdown, this screen takes it over: it cancels
        // the service timer, copies the seconds and zeroes the service value so nothing restarts
        // it twice. For example, 12 seconds left in the service becomes a 12 second countdown
        // here.
        if (AlarmService.delayTimerLeft > 0) {
            AlarmService.cancelTimerCount();
            mTimeLeft = AlarmService.delayTimerLeft;
            AlarmService.delayTimerLeft = 0;
        }
        // Any counter left by an earlier instance is cancelled first, so two timers never tick
        // down the shared mTimeLeft.
        if (mTimeLeft > 0) {
            releaseTimeCount();
            countDownTimer(mTimeLeft);
        }

        backtohome.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Leaving is refused while the alarm sounds.
                if (isAlarming == false) {
                    Intent intent = new Intent();
                    intent.setClass(Security.this, EhomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        lookupalarm.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Security.this, Security_alarmhistory.class);
                startActivity(intent);
            }
        });

        // Demo mode sends no commands through TcpSendData; its buttons paint fixed light patterns
        // on the first 8 points and show toasts.
        if (RegisterActivity.isdemo) {
            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            final EhomeDialog dialog = new EhomeDialog(this, tv);

            modelStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.setIcon(R.drawable.icon).setTitle(" 確認切換到此模式？")
                            .setOnPositiveClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dimiss();
                                    if (isDetectPointNormal()) {
                                        if (modelKey != TcpProcessAcceptedData.currentSecurityMode) {
                                            hint(" 切換成功 ");
                                            // The countdown and the beep service start only when
                                            // the point delay is positive.
                                            if (TcpProcessAcceptedData.DPDelayTime > 0) {
                                                releaseTimeCount();
                                                countDownTimer(TcpProcessAcceptedData.DPDelayTime);
                                                Intent intent = new Intent(Security.this, BeepService.class);
                                                startService(intent);
                                            }
                                        } else {
                                            hint(" 已经在此模式 ");
                                        }
                                    } else {
                                        playDetectPointExcepion();
                                    }
                                }
                            }).setOnNegativeButtonClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dimiss();
                                }
                            }).show();
                }
            });

            homemodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelSelected(1);
                    hint(security_modelfirpart + " " + security_modelhome + "," + security_modelsecpart);
                    // Home mode in demo: all eight lights on.
                    for (int i = 0; i < 8; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    }
                    currentModelTitle.setText(R.string.at_home_model_start);
                }
            });

            outmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelSelected(2);
                    hint(security_modelfirpart + " " + security_modelout + "," + security_modelsecpart);
                    // Out mode in demo: all eight on, then point 0 is drawn with the permanent
                    // light.
                    for (int i = 0; i < 8; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    }
                    dp[0].setBackgroundResource(R.drawable.light_imortal);
                    currentModelTitle.setText(R.string.outgoing_model_start);
                }
            });

            nightmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelSelected(3);
                    hint(security_modelfirpart + " " + security_modelnight + "," + security_modelsecpart);
                    // Night mode in demo: points 0 to 5 on, points 6 and 7 off.
                    for (int i = 0; i < 8; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    }
                    dp[6].setBackgroundResource(R.drawable.light_off);
                    dp[7].setBackgroundResource(R.drawable.light_off);
                    currentModelTitle.setText(R.string.night_model_start);

                }
            });

            temmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelSelected(4);
                    hint(security_modelfirpart + " " + security_modeltem + "," + security_modelsecpart);
                    // Points 0 and 1 on, points 2 to 7 off.
                    for (int i = 0; i < 2; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    }
                    for (int i = 2; i < 8; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_off);
                    }
                    currentModelTitle.setText(R.string.temp_model_start);
                }
            });
            relievebell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelSelected(5);
                    hint(security_modelfirpart + " " + getString(R.string.outside_model) + ","
                            + security_modelsecpart);
                    // Same pattern as the previous mode: points 0 and 1 on, the rest off.
                    for (int i = 0; i < 2; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    }
                    for (int i = 2; i < 8; i++) {
                        dp[i].setBackgroundResource(R.drawable.light_off);
                    }
                    currentModelTitle.setText(R.string.temp_model_start);
                }
            });

            alarmhistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText mEditText = new EditText(Security.this);
                    mEditText.setHint(getString(R.string.security_password_hint));
                    mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    final EhomeDialog dialog = new EhomeDialog(Security.this, mEditText);
                    dialog.setIcon(R.drawable.icon).setTitle(R.string.security_rel_pincheck)
                            .setOnPositiveClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Demo disarm turns all eight lights off without looking at
                                    // the typed PIN.
                                    for (int i = 0; i < 8; i++) {
                                        dp[i].setBackgroundResource(R.drawable.light_off);
                                    }
                                    dialog.dimiss();

                                    currentModelTitle.setText(R.string.close_model_start);
                                    hint("切換成功");
                                }
                            }).setOnNegativeButtonClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dimiss();
                                }
                            }).show();
                }
            });

        } else {
            modelStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Confirming needs a chosen mode and every point reading normal; otherwise a
                    // toast asks for a mode, or the warning sound and dialog appear.
                    if (modelKey > 0) {
                        if (isDetectPointNormal()) {
                            changeModel(modelKey);
                        } else {
                            playDetectPointExcepion();
                        }
                    } else {
                        hint(security_modelchoose);
                    }
                }
            });

            homemodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Choosing a mode only previews it: modelKey and currentmodel are stored and
                    // the lights are drawn from that mode's row of DPSettingStatus. Nothing is
                    // sent until confirm.
                    modelKey = 1;
                    modelSelected(1);
                    hint(security_modelfirpart + " " + security_modelhome + "," + security_modelsecpart);
                    currentmodel = 1;
                    modeLight((byte) 1);
                }
            });

            outmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelKey = 2;
                    modelSelected(2);
                    hint(security_modelfirpart + " " + security_modelout + "," + security_modelsecpart);
                    currentmodel = 2;
                    modeLight((byte) 2);
                }
            });

            nightmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelKey = 3;
                    modelSelected(3);
                    hint(security_modelfirpart + " " + security_modelnight + "," + security_modelsecpart);
                    currentmodel = 3;
                    modeLight((byte) 3);
                }
            });

            temmodel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelKey = 4;
                    modelSelected(4);
                    hint(security_modelfirpart + " " + security_modeltem + "," + security_modelsecpart);
                    currentmodel = 4;
                    modeLight((byte) 4);
                }
            });

            relievebell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modelKey = 5;
                    modelSelected(5);
                    hint(security_modelfirpart + " " + getString(R.string.outside_model) + ","
                            + security_modelsecpart);
                    currentmodel = 5;
                    modeLight((byte) 5);
                }
            });

            alarmhistory.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Marks the PIN dialog as open, so a successful "-28671" broadcast can close
                    // it.
                    editing = true;
                    final EditText mEditText = new EditText(Security.this);
                    mEditText.setHint(getString(R.string.security_password_hint));
                    mEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    dialog = new EhomeDialog(Security.this, mEditText);
                    dialog.setIcon(R.drawable.icon).setTitle(R.string.security_rel_pincheck)
                            .setOnPositiveClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        // The selection is reset to 0 before the PIN is sent,
                                        // because a correct "20506" reply sends set-mode with
                                        // currentmodel, which then disarms.
                                        currentmodel = 0;
                                        modelKey = 0;
                                        modelSelected(0);
                                        pw = mEditText.getText().toString();
                                        checkPin = true;
                                        dialog.dimiss();
                                        // The check is sent directly rather than through MyTask,
                                        // and handler message 1000 hides the spinner after 8000 ms
                                        // if no reply has hidden it.
                                        TcpSendData.sendCheckSecurityPasswordCmd(pw);
                                        m_pDialog.show();
                                        m_pDialog.setMessage(getString(R.string.security_pincheck));
                                        editing = false;
                                        openCloseModel = false;
                                        Message msg = new Message();
                                        msg.what = 1000;
                                        handler.sendMessageDelayed(msg, 8000);
                                        proSos.setVisibility(View.INVISIBLE);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dimiss();
                                }
                            }).setOnNegativeButtonClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Cancelling restores the selection, currentmodel and lights
                                    // to the mode the device reports. modelKey is copied only for
                                    // modes 1 to 5; for 0 or any other value it keeps the 0 set
                                    // earlier or its last value. For example, device mode 3 gives
                                    // modelKey 3.
                                    modelSelected(TcpProcessAcceptedData.currentSecurityMode);
                                    currentmodel = TcpProcessAcceptedData.currentSecurityMode;
                                    modeLight(currentmodel);
                                    switch (TcpProcessAcceptedData.currentSecurityMode) {
                                        case 0:
                                            break;
                                        case 1:
                                            modelKey = 1;
                                            break;
                                        case 2:
                                            modelKey = 2;
                                            break;
                                        case 3:
                                            modelKey = 3;
                                            break;
                                        case 4:
                                            modelKey = 4;
                                            break;
                                        case 5:
                                            modelKey = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    dialog.dimiss();
                                    editing = false;
                                }
                            }).show();
                }
            });

            // Not cancelable, so the spinner stays until a reply or a timeout message hides it.
            m_pDialog = new ProgressDialog(this);
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_pDialog.setTitle(getString(R.string.security_dialog_title));
            m_pDialog.setMessage(getString(R.string.security_dialog_message));
            m_pDialog.setCancelable(false);
        }
    }

    /**
     * Writes point names onto the dp buttons and redraws the lights for the current mode. DPNumber
     * must not exceed MAX_DP (32), the size dp is allocated with. Entries still null are skipped.
     */
    public void initDPS() {
        String[] dNames = new String[TcpProcessAcceptedData.DPNumber];

        for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++) {
            // Each name is decoded from its UTF-8 bytes using the stored byte length for that
            // point.
            dNames[i] = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.DPName[i],
                    TcpProcessAcceptedData.DPNameLength[i]);
            if (dp[i] != null) {
                // Points beyond the first eight are made visible explicitly.
                if (i > 7) {
                    dp[i].setVisibility(View.VISIBLE);
                }
                dp[i].setText(RangeSetting.subString(dNames[i]));
                dp[i].setTextColor(Color.WHITE);
            }
        }
        // Lights are drawn from the device's current mode, then that mode's button is highlighted.
        modeLight(TcpProcessAcceptedData.currentSecurityMode);
        modelSelected(TcpProcessAcceptedData.currentSecurityMode);

    }

    /**
     * Draws every point from DPSettingStatus[mode][i] and DPAlarmStatus[i], where an alarm value
     * of 1 means normal. Status 2 gives light_on or light_alarm, status 3 gives light_imortal or
     * light_alarm, and status 1 gives light_off or light_off_alarm without affecting notAlarm.
     * middleStatus is not reset per point, so notAlarm ends true only when every status 2 or 3
     * point reads 1. For example, statuses 2,1,3 with alarms 1,0,0 draw on, light_off_alarm and
     * light_alarm, leaving notAlarm false. The alarm can then start if a mode update armed
     * alarmState.
     */
    public void modeLight(byte mode) {
        boolean middleStatus = true;
        notAlarm = true;
        for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++) {

            if (dp[i] != null) {
                if (i > 7) {
                    dp[i].setVisibility(View.VISIBLE);
                }
            }

            // mode indexes the first dimension of DPSettingStatus, so it must be a valid row
            // there.
            byte status = TcpProcessAcceptedData.DPSettingStatus[mode][i];
            byte alarm = TcpProcessAcceptedData.DPAlarmStatus[i];
            if (status == 2) {
                playSound = true;
                if (alarm == 1) {
                    if (dp[i] != null)
                        dp[i].setBackgroundResource(R.drawable.light_on);
                    middleStatus = true;
                } else {
                    if (dp[i] != null) {
                        dp[i].setBackgroundResource(R.drawable.light_alarm);
                    }
                    middleStatus = false;
                }
            } else if (status == 1) {
                if (alarm == 1) {
                    if (dp[i] != null)
                        dp[i].setBackgroundResource(R.drawable.light_off);
                } else {
                    if (dp[i] != null)
                        dp[i].setBackgroundResource(R.drawable.light_off_alarm);
                }
            } else if (status == 3) { // imortal
                playSound = true;
                if (alarm == 1) {
                    if (dp[i] != null)
                        dp[i].setBackgroundResource(R.drawable.light_imortal);
                    middleStatus = true;
                } else {
                    if (dp[i] != null)
                        dp[i].setBackgroundResource(R.drawable.light_alarm);
                    middleStatus = false;
                }
            }
            notAlarm = notAlarm && middleStatus;
        }
        // The alarm starts only when an armed point is in alarm, a mode reply set alarmState, no
        // player exists yet, and the mode is not 0.
        if (notAlarm == false && alarmState == true && player == null && reliefModelStart == false) {
            // alarm_time is read in seconds and alarm_relieve_time in minutes; a key that is
            // absent keeps the previous value.
            if (FileUtils.getIniKey("alarm_time") != null && FileUtils.getIniKey("alarm_time") != "") {
                time = Integer.parseInt(FileUtils.getIniKey("alarm_time"));
            }
            if (FileUtils.getIniKey("alarm_relieve_time") != null && FileUtils.getIniKey("alarm_relieve_time") != "") {
                relieveTime = Integer.parseInt(FileUtils.getIniKey("alarm_relieve_time"));
            }
            // With a relieve time the sound waits in RelieveTimeOut. For example, 2 minutes
            // schedules 2*60*1000 = 120000 ms; alarmState stays set so the task can still see it.
            if (relieveTime != 0) {
                System.out.println("======================>>>>>>>>>add by dev_a relieveTimer is " + relieveTime);
                // Only one delayed start may be pending, so an earlier one is cancelled first.
                if (relieveTimer != null) {
                    relieveTimer.cancel();
                    relieveTimer = null;
                }
                relieveTimer = new Timer();
                relieveTimer.schedule(new RelieveTimeOut(), relieveTime * 60 * 1000);
                System.out.println("======================>>>>>>>>>wait for relieve time up, after will alarm add by dev_a");
            } else {
                System.out.println("======================>>>>>>>>>add by dev_a relieveTimer is 0 player alarm");
                // Without a relieve time the looping sound starts at once. A non-zero alarm time
                // stops it later through AlarmTimeOut; 30 seconds schedules 30000 ms.
                player = MediaPlayer.create(this, R.raw.alarmvoice_new);

                player.setLooping(true);
                System.out.println("----player.start()----");
                player.start();
                isAlarming = true;
                alarmState = false;
                if (time != 0) {
                    Timer timer = new Timer();
                    timer.schedule(new AlarmTimeOut(), time * 1000);
                }
                alarmState = false;
            }
        } else {
            // A call that starts no alarm still consumes alarmState, so later redraws without a
            // new mode reply stay silent.
            alarmState = false;
        }
    }

    /**
     * Registers a new receiver for the six actions, then runs MyTask, which sends the status query
     * because setModel and checkPin are both false. onStart calls this on every start, and onStop
     * unregisters the receiver.
     */
    public void queryForDPS() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("20488");
        mIntentFilter.addAction("20487");
        mIntentFilter.addAction("20489");
        mIntentFilter.addAction("20506");
        mIntentFilter.addAction("-28670");
        mIntentFilter.addAction("-28671");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                dataFlag = intent.getBooleanExtra("result", false);
                // Any reply shows that the device answered, so the pending timeout must not toast.
                secondHint = false;

                if (action.equalsIgnoreCase("-28671")) {
                    // On success the PIN dialog is closed, the screen is woken, and a running
                    // delay countdown is stopped together with its beeps.
                    if (dataFlag) {
                        if (editing) {
                            dialog.dimiss();
                        }

                        screenKeeper.lightOffScreen();
                        screenKeeper.lightAndUnlockScreen();
                        System.out.println("light screen ................");
                        if (mTimeLeft > 0) {
                            mTimeLeft = 0;
                            leftTimeView.setVisibility(View.GONE);
                            releaseTimeCount();
                            MediaPlayerUtils.releasePlayer();
                            Security.this.stopService(new Intent(Security.this, BeepService.class));
                        }
                    }
                    // An urgent alarm flag shows the spinner and starts the looping sound, reusing
                    // an existing player.
                    if (TcpProcessAcceptedData.isUrgentAlarm) {
                        System.out.println("******dev_b****Security:---->isUrgentAlarm==true");
                        proSos.setVisibility(View.VISIBLE);
                        isAlarming = true;
                        try {
                            if (player == null)
                                player = MediaPlayer.create(Security.this, R.raw.alarmvoice_new);
                            player.setLooping(true);
                            System.out.println("******dev_b****Security:---->player.start()");
                            player.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // Either way the point query follows. On success dpStatusReceived makes the later
                // timeout hide the spinner without a toast.
                if (action.equalsIgnoreCase("20487")) {
                    if (dataFlag) {
                        dpStatusReceived = true;
                        TcpSendData.sendQueryDetectPointCmd();
                        Log.i("clo", "Security: sendQueryDetectPointCmd");
                    } else {
                        // On failure the spinner is hidden, but the point query is still sent.
                        m_pDialog.hide();
                        TcpSendData.sendQueryDetectPointCmd();
                    }
                }

                if (action.equalsIgnoreCase("20489")) {
                    // A fresh button array and adapter sized by DPNumber rebuild the grid. The
                    // pending refresh is replaced, so repeated replies cause one redraw, which
                    // runs 500 ms later; initDPS skips slots still null then.
                    if (dataFlag) {
                        m_pDialog.hide();
                        dp = new Button[TcpProcessAcceptedData.MAX_DP];
                        buttonGv.setAdapter(new ButtonAdapter(Security.this, TcpProcessAcceptedData.DPNumber));
                        Message msg = new Message();
                        msg.what = 500;
                        handler.removeMessages(500);
                        handler.sendMessageDelayed(msg, 500);

                    } else {
                        m_pDialog.hide();
                    }
                }

                if (action.equalsIgnoreCase("20506")) {

                    // A correct PIN stops the alarm sound and sends set-mode with currentmodel,
                    // which is 0 after the PIN dialog. A wrong one hides the spinner and toasts
                    // the failure.
                    if (dataFlag) {
                        Log.i("ts", "PIN correct");
                        notAlarm = true;
                        checkPin = false;
                        openCloseModel = true;

                        try {
                            if (player != null) {
                                System.out.println("----player.release()----");
                                System.out.println("=====================>>>>>>>>release the player after receiver ACK_IDP_TO_MFCB_CHECK_SECURITY_PASSWORD add by dev_a");
                                player.release();
                                player = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i("tst", "check pin: set current mode");
                        TcpSendData.sendSetSecurityModeCmd(currentmodel);

                    } else {
                        openCloseModel = true;
                        m_pDialog.hide();
                        hint(getString(R.string.security_fail));
                    }
                    checkPin = false;
                    pw = "";
                }

                if (action.equalsIgnoreCase("20488")) {
                    System.out.println("====================>>>>>>>>>>>>add by dev_a currentmode"
                            + TcpProcessAcceptedData.currentSecurityMode);
                    // A non-zero mode lets the next mode reply start the delay countdown even
                    // without a mode change.
                    if (TcpProcessAcceptedData.currentSecurityMode != 0) {
                        couldStartTimeCount = true;
                        System.out.println("====================>>>>>>>>>>>>Could start time Count add by dev_a........." + couldStartTimeCount);
                    }
                }

                if (action.equalsIgnoreCase("-28670")) {
                    Log.i("ts", "update mode");
                    // On success alarmState is armed before the redraw, so modeLight, called from
                    // setCurrentMode through message 500, may start the alarm.
                    if (dataFlag) {
                        alarmState = true;
                        m_pDialog.hide();
                        dp = new Button[TcpProcessAcceptedData.MAX_DP];
                        buttonGv.setAdapter(new ButtonAdapter(Security.this, TcpProcessAcceptedData.DPNumber));
                        Message msg = new Message();
                        msg.what = 500;
                        handler.removeMessages(500);
                        handler.sendMessageDelayed(msg, 500);
                        changeModel = true;
                        openCloseModel = true;

                        // The countdown starts when the mode changed to a non-zero one or when a
                        // "20488" broadcast flagged it. For example, a change from 0 to 2 with
                        // DPDelayTime 30 starts the beep service and a 30 second countdown.
                        if ((TcpProcessAcceptedData.lastSecurityMode != TcpProcessAcceptedData.currentSecurityMode
                                && TcpProcessAcceptedData.currentSecurityMode != 0) || couldStartTimeCount) {
                            couldStartTimeCount = false;
                            if (TcpProcessAcceptedData.DPDelayTime > 0) {
                                System.out.println("========================>>>>>>>>>>>>>add by dev_a 启动计时器");
                                releaseTimeCount();
                                Intent intentBeep = new Intent(Security.this, BeepService.class);
                                startService(intentBeep);
                                countDownTimer(TcpProcessAcceptedData.DPDelayTime);
                            }
                        }
                        // Switching to mode 0 during a countdown ends it and stops the beeps.
                        if (TcpProcessAcceptedData.currentSecurityMode == 0 && mTimeLeft > 0) {
                            leftTimeView.setVisibility(View.INVISIBLE);
                            mTimeLeft = 0;
                            releaseTimeCount();
                            Security.this.stopService(new Intent(Security.this, BeepService.class));
                        }
                    } else {
                        Log.i("ts", "$$$$$update mode false");
                    }
                    setModel = false;
                }
                dataFlag = false;
            }
        };

        // The receiver must be registered before the query goes out, or an early reply could be
        // missed.
        registerReceiver(mReceiver, mIntentFilter);

        try {
            new MyTask().execute();
        } catch (Exception e1) {
            hint(getString(R.string.security_hint));
        }
    }

    /**
     * Runs 10 seconds after each MyTask send through TimeOut. It always hides the spinner, but
     * shows the timeout toast only when neither a "20487" success nor any other broadcast arrived.
     */
    public void update() {
        if (dpStatusReceived) {
            m_pDialog.hide();
            dpStatusReceived = false;
        } else {
            m_pDialog.hide();
            if (secondHint) {
                hint(getString(R.string.security_timeout));
                secondHint = true;
            }
        }
    }

    /**
     * Runs on the UI thread; the broadcast handlers and the Timer tasks post to it.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case -1:
                    update();
                    break;
                case 500:
                    // setCurrentMode runs first so reliefModelStart matches the new mode before
                    // modeLight decides on the alarm; initDPS then writes the names and redraws
                    // the lights.
                    setCurrentMode();
                    initDPS();
                    break;
                case 1000:
                    // PIN check timeout, posted 8000 ms after the PIN is sent.
                    if (m_pDialog.isShowing()) {
                        m_pDialog.hide();
                    }
                    openCloseModel = false;
                    break;
                default:
                    break;
            }
        }
    };

    public void hint(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The back key is always consumed and closes the screen only when no alarm sounds; other keys
     * return false without calling the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isAlarming == false) {
                    finish();
                }
                result = true;
                break;

            default:
                break;
        }
        return result;
    };

    /**
     * Scheduled 1 ms after a send on its own Timer thread; it posts message -1 to the UI handler
     * 10000 ms later, so update() runs about 10 seconds after the command.
     */
    class TimeOut extends TimerTask {
        public void run() {
            Message message = new Message();
            message.what = -1;
            handler.sendMessageDelayed(message, 10000);
        }
    }

    /**
     * Shows a confirmation naming the chosen mode. Confirming sends nothing when the choice equals
     * the device's current mode; otherwise it sets setModel, shows the spinner and runs MyTask,
     * which sends set-mode with currentmodel. The "-28670" reply then clears setModel.
     */
    public void changeModel(int ModelType) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        switch (ModelType) {
            case 1:
                model = security_modelhome;
                break;
            case 2:
                model = security_modelout;
                break;
            case 3:
                model = security_modelnight;
                break;
            case 4:
                model = security_modeltem;
                break;
            case 5:
                model = getString(R.string.outside_model);
                break;
        }
        tv.setText(getString(R.string.security_open) + " " + model);
        tv.setTextColor(Color.WHITE);

        modelstart = getString(R.string.security_start);
        final EhomeDialog dialog = new EhomeDialog(this, tv);
        dialog.setIcon(R.drawable.icon).setTitle(R.string.security_modelchange_alerttitle)
                .setOnPositiveClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (modelKey != TcpProcessAcceptedData.currentSecurityMode) {
                            try {
                                setModel = true;
                                dialog.dimiss();
                                m_pDialog.show();
                                m_pDialog.setMessage(getString(R.string.security_model_setting));
                                new MyTask().execute();
                            } catch (Exception e) {
                                hint(getString(R.string.security_hint));
                            }
                        } else {
                            dialog.dimiss();
                        }
                    }
                }).setOnNegativeButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dimiss();
                    }
                }).show();
    }

    /**
     * @method: modelSelected
     * @description: highlights the button of the selected mode
     * @param type
     *            void
     */
    public void modelSelected(int type) {
        // Case 0 clears all five highlights; values outside 0 to 5 leave the backgrounds
        // unchanged.
        switch (type) {
            case 1:
                homemodel.setBackgroundResource(R.drawable.security_temmodel_selected);
                outmodel.setBackgroundResource(R.drawable.security_homemodel);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel);
                relievebell.setBackgroundResource(R.drawable.security_outmodel);
                break;
            case 2:
                homemodel.setBackgroundResource(R.drawable.security_temmodel);
                outmodel.setBackgroundResource(R.drawable.security_homemodel_selected);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel);
                relievebell.setBackgroundResource(R.drawable.security_outmodel);
                break;
            case 3:
                homemodel.setBackgroundResource(R.drawable.security_temmodel);
                outmodel.setBackgroundResource(R.drawable.security_homemodel);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel_selected);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel);
                relievebell.setBackgroundResource(R.drawable.security_outmodel);
                break;
            case 4:
                homemodel.setBackgroundResource(R.drawable.security_temmodel);
                outmodel.setBackgroundResource(R.drawable.security_homemodel);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel_selected);
                relievebell.setBackgroundResource(R.drawable.security_outmodel);
                break;
            case 5:
                homemodel.setBackgroundResource(R.drawable.security_temmodel);
                outmodel.setBackgroundResource(R.drawable.security_homemodel);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel);
                relievebell.setBackgroundResource(R.drawable.security_outmodel_selected);
                break;
            case 0:
                homemodel.setBackgroundResource(R.drawable.security_temmodel);
                outmodel.setBackgroundResource(R.drawable.security_homemodel);
                nightmodel.setBackgroundResource(R.drawable.security_homemodel);
                temmodel.setBackgroundResource(R.drawable.security_nightmodel);
                relievebell.setBackgroundResource(R.drawable.security_outmodel);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("clo", "Security destroyed");
        // In demo mode the spinner is never created, hence the null check; dismissing it here
        // keeps its window from outliving the activity.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        FileUtils.setBackground(relativeLayout);
        // Marks the screen as showing until onStop.
        isRunning = true;
        screenKeeper.lightAndUnlockScreen();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Every start begins with an empty button array. Outside demo mode the receiver is
        // registered and the device is queried; demo mode always shows 8 points.
        dp = new Button[TcpProcessAcceptedData.MAX_DP];
        if (!RegisterActivity.isdemo) {
            queryForDPS();
        } else {
            buttonGv.setAdapter(new ButtonAdapter(this, 8));
        }
        super.onStart();

        // Paired with the increment in onStop, so the counter falls while this screen is visible.
        Constant.NOTIFYSTATUS--;
        sendBroadcast(new Intent("notification show action"));

        // An urgent alarm that is already active starts the looping alarm sound, unless it is
        // still playing, and locks the screen.
        if (TcpProcessAcceptedData.isUrgentAlarm) {
            System.out.println("******dev_b****Security:---->isUrgentAlarm==true");
            proSos.setVisibility(View.VISIBLE);
            isAlarming = true;

            try {
                if (player == null)
                    player = MediaPlayer.create(this, R.raw.alarmvoice_new);
                player.setLooping(true);
                System.out.println("******dev_b****Security:---->player.start()");
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        screenKeeper.lightOffScreen();
        isRunning = false;
        // The receiver exists only outside demo mode; an unregister failure is only logged.
        if (!RegisterActivity.isdemo) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Records this class before the notification broadcast is sent.
        Constant.ACTIVITYCLASS = this.getClass();
        Constant.NOTIFYSTATUS++;
        sendBroadcast(new Intent("notification show action"));
    }

    /**
     * Sets the header text and reliefModelStart from the device mode, then redraws the lights.
     * Mode 0 also releases the player and clears isAlarming, the only place that clears it. A
     * value outside 0 to 5 changes only the two flags at the end.
     */
    private void setCurrentMode() {
        Log.i("tt", "currentMode==" + TcpProcessAcceptedData.currentSecurityMode);
        switch (TcpProcessAcceptedData.currentSecurityMode) {
            case 0:
                currentModelTitle.setText(R.string.close_model_start);
                reliefModelStart = true;
                isAlarming = false;
                try {
                    if (player != null) {
                        System.out.println("----player.release()----");
                        player.release();
                        player = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                modeLight((byte) 0);
                break;
            case 1:
                reliefModelStart = false;
                currentModelTitle.setText(R.string.reception_model_start);
                modeLight((byte) 1);
                break;
            case 2:
                reliefModelStart = false;
                currentModelTitle.setText(R.string.repast_model_start);
                modeLight((byte) 2);
                break;
            case 3:
                reliefModelStart = false;
                currentModelTitle.setText(R.string.entertainment_model_start);
                modeLight((byte) 3);
                break;
            case 4:
                reliefModelStart = false;
                currentModelTitle.setText(R.string.sleep_model_start);
                modeLight((byte) 4);
                break;
            case 5:
                reliefModelStart = false;
                currentModelTitle.setText(R.string.outside_model_start);
                modeLight((byte) 5);
                break;
        }
        changeModel = false;
        playSound = false;
    }

    /**
     * Sends one command off the UI thread, chosen by flags set on the UI thread just before
     * execute. Each send schedules a TimeOut, which leads to update() about 10 seconds later.
     */
    class MyTask extends AsyncTask<String, Integer, String> {
        // onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
        }

        // doInBackground方法内部执行后台任务,不可在此方法内修改UI
        @Override
        protected String doInBackground(String... params) {

            // Neither flag means a plain status query. setModel wins over checkPin, so when both
            // are set the set-mode command is sent.
            if (setModel == false && checkPin == false) {
                TcpSendData.sendQueryDPStatusCmd();
                Timer timer = new Timer();
                timer.schedule(new TimeOut(), 1);
            } else if (setModel == true) {
                Log.i("tst", "do in background: set current mode");
                TcpSendData.sendSetSecurityModeCmd(currentmodel);
                Timer timer = new Timer();
                timer.schedule(new TimeOut(), 1);
            } else {
                TcpSendData.sendCheckSecurityPasswordCmd(pw);
                Timer timer = new Timer();
                timer.schedule(new TimeOut(), 1);
            }
            return null;
        }

        // onProgressUpdate方法用于更新进度信息
        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        // onPostExecute方法用于在执行完后台任务后更新UI
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * @return true when every detect point reports a normal status
     */
    public boolean isDetectPointNormal() {
        // Returns true when DPNumber is 0, since no point is checked.
        for (int i = 0; i < TcpProcessAcceptedData.DPNumber; i++) {
            int alarm = TcpProcessAcceptedData.DPAlarmStatus[i];
            if (alarm != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call creates its own player, which releases itself on completion, and also shows a
     * warning dialog.
     */
    private void playDetectPointExcepion() {

        MediaPlayer myPlayer;
        myPlayer = MediaPlayer.create(this, R.raw.detect_point_exception);
        myPlayer.start();
        myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        new AlertDialog.Builder(this).setTitle("Warning").setMessage(R.string.detect_point_exception)
                .setPositiveButton(R.string.detectpoint_exception_comfirm, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * mCounter is static, so this cancels a counter started by any instance.
     */
    private void releaseTimeCount() {
        if (mCounter != null) {
            mCounter.cancel();
            mCounter = null;
        }
    }

    /**
     * Counts timeLeft seconds with a tick each second. The text starts green above 5 and red at 5
     * or below. The first tick at 5 seconds or less turns it red and starts BeepService with the
     * short beep. Each tick decrements mTimeLeft; for example, 10 builds a 10000 ms timer.
     */
    private void countDownTimer(int timeLeft) {
        mTimeLeft = timeLeft;// save
        leftTimeView.setVisibility(View.VISIBLE);
        if (timeLeft > 5) {
            leftTimeView.setTextColor(Color.GREEN);
        } else {
            leftTimeView.setTextColor(Color.RED);
        }
        leftTimeView.setTextSize(24);
        mCounter = new CountDownTimer(timeLeft * 1000, 1000) {
            boolean runOnce = true;

            @Override
            public void onTick(long millisUntilFinished) {
                // if 5 seconds left alert user
                if (runOnce == true && (millisUntilFinished / 1000) <= 5) {
                    runOnce = false;
                    leftTimeView.setTextColor(Color.RED);

                    Intent intent = new Intent(Security.this, BeepService.class);
                    intent.putExtra("songID", R.raw.short_beep);
                    Security.this.startService(intent);
                }
                leftTimeView.setText(String.valueOf(millisUntilFinished / 1000));
                mTimeLeft--;// save
            }

            @Override
            public void onFinish() {
                leftTimeView.setVisibility(View.INVISIBLE);
                mTimeLeft = 0;
                releaseTimeCount();
                MediaPlayerUtils.releasePlayer();
                Security.this.stopService(new Intent(Security.this, BeepService.class));
            }
        };
        mCounter.start();
    }

    /**
     * Runs on a Timer thread once the relieve minutes have passed. It repeats the start condition
     * of modeLight, so an alarm that was cleared meanwhile, for example by mode 0 setting
     * reliefModelStart, stays silent. It clears alarmState in every case.
     */
    class RelieveTimeOut extends TimerTask {

        @Override
        public void run() {
            // relieve time is up: start the alarm if it is still pending
            if (notAlarm == false && alarmState == true && player == null && reliefModelStart == false) {
                System.out.println("==================>>>>>>>>>>time is up now begin to play alarm  add by dev_a");
                player = MediaPlayer.create(Security.this, R.raw.alarmvoice_new);

                player.setLooping(true);
                System.out.println("----player.start()----");
                player.start();
                isAlarming = true;
                alarmState = false;
                if (time != 0) {
                    Timer timer = new Timer();
                    timer.schedule(new AlarmTimeOut(), time * 1000);
                }
            }
            alarmState = false;
        }
    }

    /**
     * Stops the alarm sound once the alarm time is over.
     */
    class AlarmTimeOut extends TimerTask {

        @Override
        public void run() {
            // Runs on a Timer thread; a player already released by a PIN or mode 0 is skipped, and
            // isAlarming is left unchanged.
            if (player != null) {
                System.out.println("=============>>>> alarm out of time shut down alarm add by dev_a");
                System.out.println("----player.release()----");
                player.release();
                player = null;
            }
        }
    }
}
