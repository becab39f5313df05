/*
 * Runs the home screen: once the call manager agent reports a successful registration, the monitor
 * and visitor buttons become usable, and on failure they are swapped for inactive placeholders.
 * Registration results arrive through onRegistrationStateChanged, which posts delayed messages to
 * the inner handler, so every view change happens on the thread that built the activity. onStart
 * and onStop register and unregister the activity as a listener, set the static running flag, and
 * move the shared notification counter down and up in pairs. The options menu opens other screens
 * or shuts the whole app down. The static get methods copy device numbers and names out of the
 * received TCP data into public static lists and maps.
 */
package com.evroro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.ControlService;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.evroro.ui.CommunityPage;
import com.evroro.ui.EhomeUIActivity;
import com.evroro.ui.GuestPhoto;
import com.evroro.ui.IntelligentControlDemo;
import com.evroro.ui.Monitor;
import com.evroro.ui.Monitor_homegate1;
import com.evroro.ui.NewSetting;
import com.evroro.ui.PhoneActivity;
import com.evroro.ui.Security;
import com.evroro.ui.SettingActivity;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.obbefen.soho.ipphone.InCallScreen;
import com.obbefen.soho.ipphone.RegisterListener;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面
 * 主界面的布局文件home_new_2.xml
 */

public class EhomeActivity extends Activity implements RegisterListener {
    private static final String TAG = "EhomeActivity";
    /**
     * Message codes for the inner handler; their values only need to differ from each other and
     * from any other code posted to the same handler.
     */
    private final static int REGISTERED = 1904;
    private final static int NETWORK_ERROR = 1905;
    private final static int SHOWToast = 9999;
    private final static int IDP_CHANGE = 20496;
    public static int home_outsecurity_model = 0;
    /**
     * Divisor for the right-hand control panel width in onCreate: on a 1280-pixel-wide display the
     * panel gets 1280 / 5 + 30 = 286 pixels.
     */
    public static int layoutRate = 5;
    /**
     * Set true in onStart and false in onStop, so registration results that arrive while the
     * screen is stopped post no message.
     */
    public static boolean isRunning = false;//当前activity是否已启动
    /**
     * Filled by getODP, getIDP and getSMP. Each list is replaced with a fresh one only when the
     * matching count is nonzero, so a count of zero leaves the previous list in place.
     */
    public static ArrayList<String> ODPList = new ArrayList<String>();    //for UI
    public static ArrayList<String> IDPList = new ArrayList<String>();    //for UI
    public static ArrayList<String> SMPList = new ArrayList<String>();    //for UI
    /**
     * Maps an IDP or SMP number to its type byte. Entries are put but never removed here, so a
     * number reported again overwrites its old type.
     */
    public static HashMap<String, Byte> deviceType = new HashMap<String, Byte>();
    /**
     * Holds the display name for every number seen by the three get methods, shared across all
     * three kinds. It is never cleared, so a number that appears in two kinds keeps the name from
     * whichever method ran last.
     */
    public static HashMap<String, String> numberNames = new HashMap<String, String>();
    NotificationManager m_NotificationManager;
    Intent m_Intent;
    Notification m_Notification;
    PendingIntent m_PendingIntent;
    /**
     * A single toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * The instance of the inner handler class, built in onCreate so it is bound to the main
     * thread's looper; all button and prompt changes go through it.
     */
    private Handler handler;
    private ProgressDialog progressDialog;
    private SharedPreferences mPrefs;
    private ImageView bgphoto;

    private BroadcastReceiver broadcastReceiver;
    private LinearLayout monitor;
    private LinearLayout search;
    private LinearLayout monitor_unuse;
    private LinearLayout search_unuse;
    private TextView prompt1;
    private TextView prompt2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // requestWindowFeature has to come before setContentView; the platform rejects the request
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_new_2);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Reads the display size once; it sizes the control panel below and is also shown in a
        // long toast at the center of the screen.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        System.out.println("====================================:" + dm.widthPixels + " * " + dm.heightPixels);
        Toast resolution = Toast.makeText(this, "the resolution is " + dm.widthPixels + " * " + dm.heightPixels, Toast.LENGTH_LONG);
        resolution.setGravity(Gravity.CENTER, 0, 0);
        resolution.show();

        m_Intent = new Intent(this, RegisterActivity.class);
        m_PendingIntent = PendingIntent.getActivity(this, 0, m_Intent, 0);
        m_Notification = new Notification();
        handler = new handler();
        progressDialog = new ProgressDialog(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        RelativeLayout control_panel = (RelativeLayout) this.findViewById(R.id.RightContainer);
        ViewGroup.LayoutParams params = control_panel.getLayoutParams();
        params.width = dm.widthPixels / layoutRate + 30;
        control_panel.setLayoutParams(params);
        bgphoto = (ImageView) this.findViewById(R.id.photo1);
        prompt1 = (TextView) findViewById(R.id.prompt1);
        prompt2 = (TextView) findViewById(R.id.prompt2);

        monitor = (LinearLayout) findViewById(R.id.monitor_door);
        search = (LinearLayout) findViewById(R.id.search);
        monitor_unuse = (LinearLayout) findViewById(R.id.monitor_door_unuse);
        search_unuse = (LinearLayout) findViewById(R.id.search_unuse);

        // Both buttons start disabled so taps before registration do nothing; the handler's
        // REGISTERED case turns them on.
        monitor.setEnabled(false);
        search.setEnabled(false);
        // Starts an outgoing monitor call to the account number saved under the num preference,
        // but only while the agent reports state 0; during a call the tap is ignored.
        monitor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //当前无通话时从配置读取登陆帐号
                String number = mPrefs.getString("num", "");
                if (ObbefenCallManagerAgent.Instance().getState() == 0) {
                    // An unset preference yields the empty default, so both null and empty reach
                    // the t_1 toast and no call is placed.
                    if (number != null && !"".equals(number)) {
                        // Reset to false before each launch, so a value left by an earlier monitor
                        // session does not carry into this one.
                        Monitor_homegate1.firstMute = false;
                        Intent intent = new Intent();
                        intent.putExtra(InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL);
                        intent.putExtra(InCallScreen.NUMBER, number);
                        intent.setClass(EhomeActivity.this, Monitor_homegate1.class);
                        startActivity(intent);
                    } else
                        Toast.makeText(EhomeActivity.this, getString(R.string.t_1), Toast.LENGTH_SHORT).show();
                }
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                //无通话状态下点击跳转到访客识别界面
                if (ObbefenCallManagerAgent.Instance().getState() == 0) {
                    Intent intent = new Intent(EhomeActivity.this, GuestPhoto.class);
                    startActivity(intent);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void setAutoTestControl(ImageView bgpht) {
        bgpht.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (NotifyService.autoTest && NotifyService.autoAnswer) {
                    NotifyService.autoTest = false;
                    NotifyService.autoAnswer = false;
                    Toast.makeText(EhomeActivity.this, "autotest off", Toast.LENGTH_SHORT).show();
                } else if (!NotifyService.autoTest && !NotifyService.autoAnswer) {
                    NotifyService.autoTest = true;
                    NotifyService.callCloser = true;
                    NotifyService.autoAnswer = true;
                    Toast.makeText(EhomeActivity.this, "autotest on", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    /**
     * Item ids 0 to 6 here are the cases matched in onOptionsItemSelected; changing an id means
     * changing its case too.
     */
    public boolean onCreateOptionsMenu(Menu m) {
        m.add(Menu.NONE, 0, 0, getString(R.string.menu_setting));
        m.add(Menu.NONE, 1, 1, getString(R.string.menu_quit));
        m.add(Menu.NONE, 2, 2, getString(R.string.ehome_phone));
        m.add(Menu.NONE, 3, 3, getString(R.string.ehome_monitor));
        m.add(Menu.NONE, 4, 4, getString(R.string.ehome_security_setting));
        m.add(Menu.NONE, 5, 5, getString(R.string.ehome_message));
        m.add(Menu.NONE, 6, 6, getString(R.string.ehome_smart_home));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem mItem) {
        switch (mItem.getItemId()) {
            // Settings open only while no call is active; otherwise the tap is swallowed and true
            // is still returned.
            case 0:
                if (ObbefenCallManagerAgent.Instance().getState() == 0)
                    startActivity(new Intent(this, NewSetting.class));
                break;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.monitor_opendoor_dialog_notice);
                builder.setMessage(R.string.ehome_quit);
                // Confirming starts a full shutdown. It lowers the notification counter and
                // removes each notification posted under these ids, some of which are resource ids
                // used as notification ids. It then stops the four services and releases the
                // agent's playback and capture buffers, and only then kills the process, since
                // nothing after killProcess runs.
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
                        ObbefenCallManagerAgent.prepareQuitPlayback();//关掉播放
                        ObbefenCallManagerAgent.doFreeBuffer();
                        ObbefenCallManagerAgent.doFreeBufferForCapture();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                builder.setNeutralButton(R.string.hk_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case 2:
                startActivity(new Intent(this, PhoneActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, Monitor.class));
                break;
            case 4:
                startActivity(new Intent(this, Security.class));
                break;
            case 5:
                // Both entries open the same host activity, passing the layout to show and a class
                // name as the layoutId and className extras.
                startActivity(new Intent(this, EhomeUIActivity.class).putExtra("layoutId", R.layout.communitypage)
                        .putExtra("className", CommunityPage.class.getName()));
                break;
            case 6:
                startActivity(new Intent(this, EhomeUIActivity.class).putExtra("layoutId", R.layout.intelligent_control_demo)
                        .putExtra("className", IntelligentControlDemo.class.getName()));
                break;
        }
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the four services by class; stopService on a service that is not running just returns
     * false.
     */
    private void stopService() {
        stopService(new Intent(this, ControlService.class));
        stopService(new Intent(this, NotifyService.class));
        stopService(new Intent(this, RingService.class));
        stopService(new Intent(this, RegisterServices.class));
    }

    private void registerReceiver() {
        broadcastReceiver = new receiver();
        IntentFilter it = new IntentFilter("20496");
        it.addAction("20501");
        it.addAction("20503");
        it.addAction("20506");
        it.addAction("-28670");
        it.addAction("28677");
        it.addAction("-20478");
        it.addAction("tcp.accept.data.started");
        it.addAction("offLine");
        it.addAction("onLine");
        registerReceiver(broadcastReceiver, it);
    }

    /**
     * When registered and idle, the buttons are enabled at once. When registered but a call is in
     * progress, the class stored in Constant.ACTIVITYCLASS is started instead; that is the class
     * recorded by the last onStop of a screen that records itself, such as this one or
     * MainActivity. Without registration the error layout is shown.
     */
    protected void onStart() {
        System.out.println("EhomeActivity: onStart()");
        isRunning = true;
        if (ObbefenCallManagerAgent.registerState == 1) {
            if (ObbefenCallManagerAgent.Instance().getState() == 0) {
                handler.sendEmptyMessage(EhomeActivity.REGISTERED);
            } else {
                startActivity(new Intent(this, Constant.ACTIVITYCLASS));
            }
        } else {
            handler.sendEmptyMessage(NETWORK_ERROR);
        }
        // Paired with the increment in onStop: the started screen lowers the counter by one and
        // announces the change with the broadcast.
        Constant.NOTIFYSTATUS--;
        sendBroadcast(new Intent("notification show action"));
        // Registering here and unregistering in onStop limits callbacks to the started period,
        // which is also when isRunning is true.
        ObbefenCallManagerAgent.Instance().registerRAListener(this);
        super.onStart();
    }

    protected void onStop() {
        System.out.println("EhomeActivity: onStop()");
        isRunning = false;
        // Records this class as the last stopped screen, so onStart can bring it back while a call
        // is active.
        Constant.ACTIVITYCLASS = this.getClass();
        Constant.NOTIFYSTATUS++;
        sendBroadcast(new Intent("notification show action"));
        ObbefenCallManagerAgent.Instance().unregisterRAListener(this);
        super.onStop();
    }

    private void showToast(int resId) {
        toast.setText(resId);
        toast.show();
    }

    /**
     * Closes the progress dialog and drops any pending message with code 10000, so a queued one
     * cannot fire after the dialog is gone.
     */
    private void dimssProcessDialog() {
        progressDialog.dismiss();
        handler.removeMessages(10000);
    }

    /**
     * Rebuilds ODPList from the ODP arrays in TcpProcessAcceptedData, decoding each number and
     * name from UTF-8 bytes with its stored length. Index i of every array belongs to the same
     * entry, so each array must hold at least ODPNum items; a count of 0 keeps the old list.
     */
    public static void getODP() {
        if (TcpProcessAcceptedData.ODPNum != 0) {
            ODPList = new ArrayList<String>();
            for (int i = 0; i < TcpProcessAcceptedData.ODPNum; i++) {
                String number = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPNumber[i], TcpProcessAcceptedData.ODPNumberLength[i]);
                String name = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.ODPName[i], TcpProcessAcceptedData.ODPNameLength[i]);
                ODPList.add(number);
                numberNames.put(number, name);
            }

        }
    }

    /**
     * Works like getODP on the IDP arrays and also records each number's type byte in deviceType.
     * With IDPNum = 3, indexes 0 to 2 of every IDP array are read, and IDPType[0] to IDPType[2]
     * give their types.
     */
    public static void getIDP() {
        if (TcpProcessAcceptedData.IDPNum != 0) {
            IDPList = new ArrayList<String>();
            for (int i = 0; i < TcpProcessAcceptedData.IDPNum; i++) {
                String number = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IDPNumber[i], TcpProcessAcceptedData.IDPNumberLength[i]);
                String name = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.IDPName[i], TcpProcessAcceptedData.IDPNameLength[i]);

                byte type = TcpProcessAcceptedData.IDPType[i];
                deviceType.put(number, type);
                Log.i(TAG, number + " deviceType is " + type);

                IDPList.add(number);
                numberNames.put(number, name);
            }
        }
    }

    /**
     * Works like getIDP on the SMP arrays, but the type is read at an offset. With IDPNum = 3 and
     * SMPNum = 2, the SMP types come from IDPType[3] and IDPType[4]. So IDPNum must already be
     * current, and IDPType must hold IDPNum + SMPNum bytes.
     */
    public static void getSMP() {
        if (TcpProcessAcceptedData.SMPNum != 0) {
            SMPList = new ArrayList<String>();
            for (int i = 0; i < TcpProcessAcceptedData.SMPNum; i++) {
                String number = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.SMPNumber[i], TcpProcessAcceptedData.SMPNumberLength[i]);
                String name = DataConversion.UTF8ByteToString(TcpProcessAcceptedData.SMPName[i], TcpProcessAcceptedData.SMPNameLength[i]);
                // SMP的类型接在IDP类型之后
                byte type = TcpProcessAcceptedData.IDPType[TcpProcessAcceptedData.IDPNum + i];
                deviceType.put(number, type);
                Log.i(TAG, number + " deviceType is " + type);
                SMPList.add(number);
                numberNames.put(number, name);
            }
        }
    }

    /**
     * Called by the agent on each registration result. Success posts REGISTERED and failure posts
     * NETWORK_ERROR, each after 3 s and only while the screen is started. Removing a pending
     * message of the same kind first means a burst of equal results yields one update. A pending
     * message of the other kind stays queued, so with a failure and then a success within 3 s both
     * run in order and the later one sets the final layout.
     */
    public void onRegistrationStateChanged(int line, int regid, int success) {
        System.out.println("onRegistrationStateChanged:regid=" + regid + " result=" + success);
        System.out.println("EhomeActivity is running ==" + isRunning);
        if (1 == success) {
            if (isRunning) {
                handler.removeMessages(REGISTERED);
                handler.sendEmptyMessageDelayed(REGISTERED, 3000);
            }
        } else {
            if (isRunning) {
                handler.removeMessages(NETWORK_ERROR);
                handler.sendEmptyMessageDelayed(NETWORK_ERROR, 3000);
            }
        }
    }

    private class receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean res = intent.getBooleanExtra("result", false);
            Log.i(TAG, "onReceive intent action is " + intent.getAction());
            String action = intent.getAction();
            if ("com.evroro.ui.tcpservicequit".equals(action)) {
            } else if ("20501".equals(action)) {
                if (res)
                    handler.sendEmptyMessage(20501);
            } else if ("20503".equals(action)) {
                if (res)
                    handler.sendEmptyMessage(20503);
            } else if ("tcp.accept.data.started".equals(action)) {

            } else if (action.equals("-28670")) {

            } else if (action.equals("28677") || action.equals("-20478")) {
                byte egw_num_length = TcpProcessAcceptedData.egw_num_length;
            }
        }
    }

    /**
     * Runs on the main thread's looper, so it may touch views; each case switches the prompts and
     * swaps each real button with its placeholder.
     */
    private class handler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Shows prompt1 and both placeholders, and hides and disables both real buttons so
                // they cannot be tapped while unregistered.
                case NETWORK_ERROR:
                    prompt1.setVisibility(View.VISIBLE);
                    prompt2.setVisibility(View.INVISIBLE);

                    monitor_unuse.setVisibility(View.VISIBLE);
                    search_unuse.setVisibility(View.VISIBLE);
                    monitor.setVisibility(View.INVISIBLE);
                    search.setVisibility(View.INVISIBLE);

                    monitor.setEnabled(false);
                    search.setEnabled(false);
                    break;

                case EhomeActivity.REGISTERED:
                    prompt1.setVisibility(View.INVISIBLE);
                    prompt2.setVisibility(View.VISIBLE);

                    // A monitor_setting of "0" keeps the monitor placeholder and removes the
                    // monitor button from layout. A missing value defaults to "1", which shows and
                    // enables the button. The visitor button is enabled in both cases.
                    if (mPrefs.getString("monitor_setting", "1").equals("0")) {
                        monitor_unuse.setVisibility(View.VISIBLE);
                        monitor.setVisibility(View.GONE);
                    } else {
                        monitor_unuse.setVisibility(View.INVISIBLE);
                        monitor.setVisibility(View.VISIBLE);
                        monitor.setEnabled(true);
                    }
                    search_unuse.setVisibility(View.INVISIBLE);
                    search.setVisibility(View.VISIBLE);
                    search.setEnabled(true);

                    break;

                // Removes any pending SHOWToast first, so the get-data failure toast cannot follow
                // the opening of settings.
                case IDP_CHANGE:
                    handler.removeMessages(SHOWToast);
                    progressDialog.dismiss();
                    startActivity(new Intent(EhomeActivity.this, SettingActivity.class));
                    break;


                // Reports the failure with the shared toast and closes the progress dialog through
                // dimssProcessDialog.
                case SHOWToast:
                    Log.e(TAG, "get data fail");
                    showToast(R.string.get_data);
                    dimssProcessDialog();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
