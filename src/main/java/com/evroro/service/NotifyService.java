/*
 * Runs as a long-lived Android service that turns system and network broadcasts, plus hardware key
 * presses, into door, call and notification actions. A registered receiver switches on the action
 * string to start activities, post or cancel notifications, or record door-open acknowledgements.
 * A polling thread reads key codes from a file and posts door requests to the main-thread handler.
 * That handler runs a two-press confirm flow and arms six-second checks on flags that the receiver
 * sets. Static auto-test state is filled by setAutoTest and read by static helpers that schedule
 * make, answer and end-call tasks on timers.
 */
package com.evroro.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.SlideShowActivity;
import com.evroro.adapter.EhomeDialog;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.ui.CommunityMsg;
import com.evroro.ui.EhomeUIActivity;
import com.evroro.ui.HotKeyOpenDoor;
import com.evroro.ui.Monitor;
import com.evroro.ui.Monitor_homegate;
import com.evroro.ui.PhoneActivity;
import com.evroro.ui.PromptResetDefaultActivity;
import com.evroro.ui.TcpSendData;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;
import com.obbefen.ui.CallActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {
	private static final String TAG = "NotifyService";
	public static final String NOTIFYACTION = "notification show action";
	public static final String PREF_SWITCH_SLIDESHOW = "pref_gallery_slideshow_switch_key";
	private BroadcastReceiver receiver;
	private NotificationManager mNotificationManager;
	/**
	 * Read again from default preferences on every screen-off, so a changed setting takes effect
	 * without restarting the service.
	 */
	private static boolean mSlideSwitch = false;
	private SharedPreferences mPrefs;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * True when TcpProcessAcceptedData.callCloser is 1. Together with autoAnswer it decides in
	 * endCall whether the calling side or the answering side hangs up.
	 */
	public static boolean callCloser;
	EhomeDialog dialog;
	PowerManager.WakeLock mWakeLock;
	PowerManager pm;

	/**
	 * Set by the "20481" receiver branch while the monitor page is not running. The
	 * Check_Received_OpendoorAck step reads it and then always clears it.
	 */
	boolean dataFlag = false;
	/**
	 * Set by the "20481" branch while the monitor page is running. The Open_Door_Timeout step
	 * consumes it.
	 */
	boolean ackInMonitorHomegate = false;
	/**
	 * Message codes for handler. The key thread posts OPEN_DOOR; the two check codes are posted
	 * with a 6000 ms delay right after a door command is sent.
	 */
	final int OPEN_DOOR = 10000;
	final int Second_Confirm = 10001;
	final int Check_Received_OpendoorAck = 10002;
	final int Open_Door_Timeout = 10003;
	/**
	 * Carries only the first auto-test call. setAutoTest cancels it on stop and builds a new one,
	 * because a cancelled java.util.Timer rejects any further schedule.
	 */
	Timer timer = new Timer();
	ProgressDialog m_pDialog;

	public void hint(String msg) {
		Toast.makeText(NotifyService.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the service. That
	 * lets the key thread's door requests show Toasts and start activities from the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Monitor_homegate.secondTimes is shared as a "first press seen" flag. On the monitor
			// page, press one sets it, and press two clears it, sends Monitor.doorType and arms
			// Open_Door_Timeout. Elsewhere, press one (or a doorType of 0) opens the
			// HotKeyOpenDoor dialog and sets the flag. Press two with a nonzero
			// HotKeyOpenDoor.doorType clears it, sends that door and arms
			// Check_Received_OpendoorAck.
			case OPEN_DOOR:
				if (Monitor_homegate.isRunning) {
					if (Monitor_homegate.secondTimes) {
						Monitor_homegate.secondTimes = false;
						TcpSendData.sendOpenDoorCmd(Monitor.doorType);
						Message filMsg = new Message();
						filMsg.what = Open_Door_Timeout;
						handler.sendMessageDelayed(filMsg, 6000);
					} else {
						Monitor_homegate.secondTimes = true;
					}
					System.out.println("HK open door: In Monitor homegate page");
				} else {
					if (Monitor_homegate.secondTimes && HotKeyOpenDoor.doorType != 0) {
						System.out.println("HK open door: Not in Monitor homegate page");
						Monitor_homegate.secondTimes = false;
						// Closes the confirm dialog that the first press opened, if it is still
						// showing.
						if (HotKeyOpenDoor.isRunning == true) {
							Intent mIntent = new Intent();
							mIntent.setAction("obbefen.broadcast.closedialog");
							NotifyService.this.sendBroadcast(mIntent);
						}

						TcpSendData.sendOpenDoorCmd(HotKeyOpenDoor.doorType);

						Message filMsg = new Message();
						filMsg.what = Check_Received_OpendoorAck;
						handler.sendMessageDelayed(filMsg, 6000);
					} else {
						System.out.println("HK open door: Start the Dialog");

						Monitor_homegate.secondTimes = true;
						Intent mIntent = new Intent(NotifyService.this, HotKeyOpenDoor.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
					}
				}
				break;
			// With no positive ack within 6 s, shows the failure hint and resets secondTimes so
			// the next press starts the dialog again. dataFlag is cleared in both cases so an old
			// ack cannot satisfy a later attempt.
			case Check_Received_OpendoorAck:
				if (dataFlag == false) {
					hint(getString(R.string.hk_opendoor_fail));
					Monitor_homegate.secondTimes = false;
				}
				dataFlag = false;
				break;
			// A positive ack recorded by the receiver is used up here. Without one, the timeout
			// hint is shown instead.
			case Open_Door_Timeout:
				if (ackInMonitorHomegate) {
					ackInMonitorHomegate = false;
				} else {
					hint(getString(R.string.security_timeout));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registers the receiver for every action Receiver handles and disables the keyguard for the
	 * service's lifetime; onDestroy re-enables it. Key polling starts only when
	 * RegisterActivity.getDeviceType() returns 2.
	 */
	public void onCreate() {

		Log.i(TAG, "NotifyService onCreate");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(NOTIFYACTION);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("-28669");
		filter.addAction("-28666");
		filter.addAction("20481");
		filter.addAction("-28660");
		filter.addAction("-28655");
		filter.addAction("start.callincreen");
		filter.addAction("security.alarming");
		filter.addAction("start.monitor");
		filter.addAction("-28656");
		filter.addAction("-20480");
		System.out.println("************************************======register message Receiver successfully==");
		registerReceiver(receiver, filter);
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("");
		mKeyguardLock.disableKeyguard();

		if (2 == RegisterActivity.getDeviceType()) {
			System.out.println("start key listener....");
			// The polling loop checks run before each pass. It must be true before start, and
			// onDestroy clears it to end the loop.
			run = true;
			keyListener.start();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Passes every transaction to the default Binder handling, so binding adds no custom
	 * transaction codes.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Posts the auto-cancelling launch notification under the id R.layout.change_camera_name. The
	 * offline variant and the NOTIFYACTION cancel use the same id, so each replaces or removes the
	 * other.
	 */
	private void showNotification() {
		Notification notification = new Notification(R.drawable.icon_app_orig,
				null, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent mIntent = new Intent(this, Constant.ACTIVITYCLASS);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				mIntent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				getString(R.string.start), contentIntent);
		mNotificationManager.notify(R.layout.change_camera_name, notification);
	}

	/**
	 * Cancels the current app notification first, then posts the gray-icon version under the same
	 * id.
	 */
	private void showOffLineNotification() {
		mNotificationManager.cancel(R.layout.change_camera_name);
		Notification notification = new Notification(R.drawable.icon_app_gray,
				null, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent mIntent = new Intent(this, Constant.ACTIVITYCLASS);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				mIntent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				getString(R.string.start), contentIntent);
		mNotificationManager.notify(R.layout.change_camera_name, notification);
	}


	/**
	 * Tapping opens EhomeUIActivity with extras naming the community message layout and the
	 * CommunityMsg class. The fixed id 0 means each new message replaces the previous
	 * notification.
	 */
	private void notificationMe() {
		Intent mIntent = new Intent();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.community_ic_notify, getString(R.string.community_msg_ticket_text), System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		System.out.println("************************************======Begin  Start Activity==");
		mIntent.putExtra("layoutId", R.layout.community_msg_list);
		mIntent.putExtra("className", CommunityMsg.class.getName());
		mIntent.setClass(NotifyService.this, EhomeUIActivity.class);
		System.out.println("************************************======End Activity==");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				mIntent, 0);
		notification.setLatestEventInfo(this, getString(R.string.community_message), getString(R.string.community_msg_notify_content), contentIntent);
		manager.notify(0, notification);
	}

	/**
	 * Must map type exactly as showODPStatus does: index 0 uses activate_bg and every other index
	 * shares activate_on.
	 */
	private void cancelODPStatus(int type) {
		Constant.mNotificationManager.cancel(type == 0 ? R.drawable.activate_bg
				: R.drawable.activate_on);
	}

	/**
	 * Relies on the static Constant.ehomeContext and Constant.mNotificationManager rather than
	 * this service's own context and manager.
	 */
	private void showODPStatus(int type) {
		String text;
		if (type == 0)
			text = Constant.ehomeContext.getText(R.string.odp_front).toString();
		else
			text = Constant.ehomeContext.getText(R.string.odp_back).toString();
		Notification warn = new Notification(R.drawable.launcher_72, text, System.currentTimeMillis());
		Intent alarmIntent = new Intent(Constant.ehomeContext, EhomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(Constant.ehomeContext, 0, alarmIntent, 0);
		warn.setLatestEventInfo(Constant.ehomeContext, text, text, contentIntent);
		Constant.mNotificationManager.notify(type == 0 ? R.drawable.activate_bg
				: R.drawable.activate_on, warn);
	}

	/**
	 * Alarm notification for a number. Its tap intent is chosen by list membership: a number in
	 * ODPList broadcasts "alarm.start.monitor", and any other number broadcasts
	 * "alarm.start.callincreen". Request code 0 with FLAG_UPDATE_CURRENT makes the newest extras
	 * replace the earlier ones, and the fixed id 98765 keeps only one alarm notification on
	 * screen.
	 */
	private void showNotification(String phone) {
		String tailMarkText = Constant.ehomeContext.getText(
				R.string.notify_title).toString();
		Notification warn = new Notification(R.drawable.launcher_72,
				DataConversion.str2phoneNum(phone) + " " + tailMarkText,
				System.currentTimeMillis());
		Intent alarmIntent;
		if (EhomeActivity.ODPList != null
				&& EhomeActivity.ODPList.contains(phone)) {
			alarmIntent = new Intent("alarm.start.monitor").putExtra(
					InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
					.putExtra(InCallScreen.NUMBER, phone);
		} else {
			alarmIntent = new Intent("alarm.start.callincreen").putExtra(
					InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
					.putExtra(InCallScreen.NUMBER, phone);
		}
		PendingIntent contentIntent = PendingIntent.getBroadcast(
				Constant.ehomeContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		warn.setLatestEventInfo(Constant.ehomeContext, tailMarkText,
				DataConversion.str2phoneNum(phone) + " " + tailMarkText,
				contentIntent);
		Constant.mNotificationManager.notify(98765, warn);
	}

	/**
	 * Undoes onCreate: unregisters the receiver, re-enables the keyguard and stops the key loop.
	 * It also deletes the key file so a stale code is not read after the next start.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "NotifyService onDestroy");
		unregisterReceiver(receiver);
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}

		NotifyService.run = false;
		File f = new File("/data/key.log");
		try {
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Broadcasts the launcher's install-shortcut action for EhomeActivity. The "duplicate" extra
	 * set to false asks the launcher not to add a second copy.
	 */
	private void addShortcut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.setComponent(new ComponentName(getPackageName(), EhomeActivity.class.getName()));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.launcher_72);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		sendBroadcast(shortcut);
		Log.i(TAG, "create shortcut");
	}

	/**
	 * Runs on the main thread. NOTIFYACTION and "-20480" are tested by independent ifs, and the
	 * remaining actions form one else-if chain that starts at SCREEN_OFF.
	 */
	class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(NOTIFYACTION)) {
				// Constant.NOTIFYSTATUS equal to 1 shows the app notification; any other value
				// removes it.
				if (Constant.NOTIFYSTATUS == 1) {
					showNotification();
				} else {
					mNotificationManager
							.cancel(R.layout.change_camera_name);
				}
			}
			if (action.equalsIgnoreCase("-20480")) {
				System.out
						.println("************************************======Receive new message==");
				CommunityMsg.takeMessage(NotifyService.this);
				notificationMe();
			}
			if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
				Log.i(TAG, "get SCREEN_OFF action");
				mPrefs = PreferenceManager
						.getDefaultSharedPreferences(NotifyService.this);
				mSlideSwitch = mPrefs.getBoolean(PREF_SWITCH_SLIDESHOW, false);
				if (mSlideSwitch) {
					mKeyguardLock.disableKeyguard();
					Intent mIntent = new Intent(NotifyService.this,
							SlideShowActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mIntent);
				}
			} else if (action.equals("-28666")) {
				// Acts only when the "result" extra is true. resetType 2 and 4 both restore
				// defaults; 3 clears only the register flag and both server addresses. For
				// example, resetType 3 clears those ini keys and starts the prompt with reset_type
				// 3. Any other resetType still starts the prompt, with type 0.
				byte type = (byte) 0;
				Log.d(TAG,
						"get TcpProcessAcceptedData.EVT_MFCB_TO_IDP_RESET_DEFAULT reset type is "
								+ TcpProcessAcceptedData.resetType);
				boolean result = intent.getBooleanExtra("result", false);
				if (result) {
					if (TcpProcessAcceptedData.resetType == 2) {
						type = (byte) 2;
						FileUtils.reset2default();
					}
					if (TcpProcessAcceptedData.resetType == 3) {
						type = (byte) 3;
						FileUtils.setIniKey("register", "0");
						FileUtils.setIniKey("serveraddress", "");
						FileUtils.setIniKey("serveraddress2", "");
					}
					if (TcpProcessAcceptedData.resetType == 4) {
						FileUtils.reset2default();
						type = (byte) 4;
					}

					System.out.println(type);

					Intent mIntent = new Intent(NotifyService.this,
							PromptResetDefaultActivity.class);
					mIntent.putExtra("reset_type", type);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotifyService.this.startActivity(mIntent);

				}
			} else if (action.equalsIgnoreCase("20481")) {
				// Routes the door-open ack to whichever flag the pending handler check will read.
				if (Monitor_homegate.isRunning == false) {
					dataFlag = intent.getBooleanExtra("result", false);
				} else {
					ackInMonitorHomegate = intent.getBooleanExtra("result",
							false);
				}
			} else if (action
					.equals("-28660")) {
				Log.i(TAG,
						"get EVT_MFCB_TO_IDP_SYNCHRONIZE_DEVICE action");
				// Refreshes the IDP, ODP and SMP lists that showNotification(String) and
				// MakeCallTask check numbers against.
				EhomeActivity.getIDP();
				EhomeActivity.getODP();
				EhomeActivity.getSMP();
			} else if (action.equals("start.callincreen")) {
				// Copies the call-type and number extras unchanged. NEW_TASK is required because a
				// service context starts the activity.
				Intent mIntent = new Intent(NotifyService.this,
						InCallScreen.class);
				mIntent.putExtra(
						InCallScreen.CALL_TYPE,
						intent.getStringExtra(InCallScreen.CALL_TYPE));
				mIntent.putExtra(InCallScreen.NUMBER, intent
						.getStringExtra(InCallScreen.NUMBER));
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);
			} else if (action.equals("start.monitor")) {
				Intent mIntent = new Intent(NotifyService.this,
						Monitor_homegate.class);
				mIntent.putExtra(
						InCallScreen.CALL_TYPE,
						intent.getStringExtra(InCallScreen.CALL_TYPE));
				mIntent.putExtra(InCallScreen.NUMBER, intent
						.getStringExtra(InCallScreen.NUMBER));
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);
			} else if (action.equals("security.alarming")) {
				Log.d(TAG, "security.alarming");
				showNotification(intent.getStringExtra(InCallScreen.NUMBER));
			} else if (action
					.equals("-28656")) {
				Log.d(TAG, "get EVT_MFCB_TO_ODP_AUTOTEST cmd");
				setAutoTest();
			} else if (action
					.equals("-28655")) {
				Log.d(TAG, "get EVT_MFCB_TO_IDP_REPORT_ODP_STATUS");
				// For each door, a health value of 2 shows its warning and any other value cancels
				// it. With more than two entries, every nonzero index shares one notification id,
				// so the last one processed wins.
				for (int i = 0; i < TcpProcessAcceptedData.doorHealth.length; i++) {
					if (TcpProcessAcceptedData.doorHealth[i] == 2) {
						Log.d(TAG, "ODP " + i
								+ " not work,show notification");
						showODPStatus(i);
					} else {
						Log.d(TAG, "ODP " + i
								+ " work,canecl notification");
						cancelODPStatus(i);
					}
				}
			}
		}
	}

	/**
	 * Auto-test state set by setAutoTest and read by the static helpers below, which other code
	 * can call without an instance.
	 */
	public static boolean autoAnswer = false;
	public static boolean autoTest = false;
	private static boolean run = true;
	static String caller;
	static String callee;
	static int callIntervalTime;
	static int callDuringTime;
	/**
	 * Compared by the key thread against IDLE and the call constants. IDLE is a plain static, not
	 * a constant.
	 */
	public static int CALL_STATE;
	public static int IDLE = 0;
	public static final int CANCEL_CALL = 1;
	public static final int ACCEPT_CALL = 2;
	public static final int PAGE_CALL = 3;
	public static final int WAIT_ANSWER = 4;

	// Polls the hardware key file: "10" opens the door, "01" is the call key; a handled key is reset to "00".
	private Thread keyListener = new Thread(new Thread(new Runnable() {
		// The file that the key thread polls; onDestroy deletes it.
		File d = new File("/data/key.log");

		public void run() {

			while (run) {
				FileWriter fw = null;
				BufferedWriter bw = null;
				try {
					// On a missing file, the first pass creates it empty and retries 100 ms later.
					if (!d.exists()) {
						System.out
								.println("file is not exist,create file");
						d.createNewFile();
						SystemClock.sleep(100);
						continue;
					}
					FileReader f = new FileReader(d);
					// Only the first line counts. An empty file gives null, which matches no key
					// code.
					BufferedReader br = new BufferedReader(f, 8);
					String s = br.readLine();
					br.close();
					if ("10".equals(s)) {
						System.out
								.println("***********shine***NotifyService:--->HardKey: OpenDoor");
						Message msg = new Message();
						msg.what = OPEN_DOOR;
						handler.sendMessage(msg);
					}

					if ("01".equals(s)) {
						System.out
								.println("***********shine***NotifyService:--->HardKey: Open PhoneCall");
						if (CALL_STATE == IDLE) {
							Intent mIntent = new Intent(NotifyService.this,
									PhoneActivity.class);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mIntent);
						}
						if (CALL_STATE == CANCEL_CALL) {
							ObbefenCallManagerAgent.Instance().EndCall(0);
						} else if (CALL_STATE == ACCEPT_CALL
								|| CALL_STATE == PAGE_CALL) {
							ObbefenCallManagerAgent.Instance().AnswerCall(0);
						}
					}

					// Writing "00" back makes each press fire once. A null read also triggers the
					// rewrite, since "00".equals(null) is false, so an empty file becomes "00".
					if (!"00".equals(s)) {
						fw = new FileWriter(d);
						bw = new BufferedWriter(fw, 8);
						bw.write("00");
						bw.newLine();
						bw.close();
						fw.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (null != bw && null != fw) {
						try {
							bw.close();
							fw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The 100 ms sleep sets the polling rate and so bounds key-press latency.
				SystemClock.sleep(100);
			}
		}
	}));



	public static void acceptCall() {
		ObbefenCallManagerAgent.stopTone();
		new Timer().schedule(new AnswerCallTask(), 1000);
	}

	/**
	 * callCommand 2 stops the test. Any other value starts it: caller and callee are decoded from
	 * the received byte buffers, and both times go from seconds to milliseconds (30 becomes
	 * 30000). The device whose phonenum equals caller places the first call immediately. The
	 * device whose phonenum equals callee sets autoAnswer.
	 */
	private void setAutoTest() {
		String phonenum = FileUtils.getIniKey("phonenum");
		boolean isStopCommand = false;
		if (TcpProcessAcceptedData.callCommand == 2) {
			isStopCommand = true;
		}
		if (isStopCommand) {
			System.out.println("over task");
			autoTest = false;
			autoAnswer = false;
			timer.cancel();
			timer = new Timer();
		} else {
			autoTest = true;
			caller = DataConversion.UTF8ByteToString(
					TcpProcessAcceptedData.callerNumber,
					TcpProcessAcceptedData.callerNumberLength);
			callee = DataConversion.UTF8ByteToString(
					TcpProcessAcceptedData.calleeNumber,
					TcpProcessAcceptedData.calleeNumberLength);
			callDuringTime = TcpProcessAcceptedData.callDuringTime * 1000;
			callIntervalTime = TcpProcessAcceptedData.callIntervalTime * 1000;
			callCloser = TcpProcessAcceptedData.callCloser == 1 ? true : false;
			System.out.println("caller " + caller);
			System.out.println("callee " + callee);
			System.out.println("callDuringTime " + callDuringTime);
			System.out.println("callIntervalTime " + callIntervalTime);
			System.out.println("callCloser " + callCloser);
			System.out.println("autoTest " + autoTest);


			if (phonenum.equals(caller)) {
				System.out.println("MakeCallTask start...callIntervalTime is "
						+ callIntervalTime);

				timer.schedule(new MakeCallTask(callee, callCloser, callDuringTime), 0);
			}
			if (phonenum.equals(callee)) {
				autoAnswer = true;
			} else {
				autoAnswer = false;
			}
		}
	}

	/**
	 * Only the calling side, where autoAnswer is false, chains the next call after
	 * callIntervalTime. Because autoTest is checked before each schedule, a stop ends the chain
	 * after any call already scheduled.
	 */
	public static void makeNextCall() {
		System.out.println("Enter makeNextCall with " + autoTest + " "
				+ autoAnswer);
		if (autoTest && !autoAnswer) {
			System.out.println("MakeNextCall with " + callIntervalTime);
			new Timer().schedule(new MakeCallTask(callee, callCloser, callDuringTime),
					callIntervalTime);
		}
	}

	/**
	 * On the answering side, picks up 3000 ms after being called while a test runs.
	 */
	public static void autoAnswer() {
		System.out
				.println("AnswerCallTask start...  autoTest is " + autoTest +" and autoAnswer is " + autoAnswer);
		if (autoTest && autoAnswer) {
			new Timer().schedule(new AnswerCallTask(), 3000);
		}
	}

	/**
	 * callCloser picks the side that hangs up after callDuringTime ms. With callCloser true the
	 * caller ends; with false the answerer ends. For example, callCloser false, autoAnswer true
	 * and a 30 s duration make the callee end the call 30000 ms after this call.
	 */
	public static void endCall() {
		if (autoTest && callCloser && !autoAnswer) {
			System.out.println("EndCallTask start... callDuringTime is "
					+ callDuringTime);
			new Timer().schedule(new EndCallTask(), callDuringTime);
		}
		if (autoTest && !callCloser && autoAnswer) {
			System.out.println("EndCallTask start... callDuringTime is "
					+ callDuringTime);
			new Timer().schedule(new EndCallTask(), callDuringTime);
		}
	}

	private static class AnswerCallTask extends TimerTask {
		public void run() {
			ObbefenCallManagerAgent.Instance().AnswerCall(0);
		}
	}

	private static class EndCallTask extends TimerTask {
		public void run() {
			ObbefenCallManagerAgent.Instance().EndCall(0);
		}
	}

	/**
	 * Chooses the broadcast by which list holds the number. ODP numbers get "start.monitor", IDP
	 * or SMP numbers get "start.callincreen", and any other number also gets "start.callincreen"
	 * after CallActivity.isOutline is set to true. The receiver above turns these broadcasts into
	 * activity starts.
	 */
	private static class MakeCallTask extends TimerTask {

		String number;
		boolean endCall;
		int triggerTime;

		public MakeCallTask(String number, boolean endCall, int triggerTime) {
			this.number = number;
			this.endCall = endCall;
			this.triggerTime = triggerTime;
		}

		public void run() {

			if (EhomeActivity.ODPList != null
					&& EhomeActivity.ODPList.contains(number)) {
				Log.d(TAG, "start.monitor");
				String action = "start.monitor";
				Constant.ehomeContext.sendBroadcast(new Intent(
						action).putExtra(InCallScreen.CALL_TYPE,
						InCallScreen.OUTGOINGCALL).putExtra(
						InCallScreen.NUMBER, number));
			} else if (EhomeActivity.IDPList != null
					&& EhomeActivity.IDPList.contains(number)) {
				Log.d(TAG, "start.callincreen with IDP");
				String action = "start.callincreen";
				Constant.ehomeContext.sendBroadcast(new Intent(
						action).putExtra(InCallScreen.CALL_TYPE,
						InCallScreen.OUTGOINGCALL).putExtra(
						InCallScreen.NUMBER, number));
			} else if (EhomeActivity.SMPList != null
					&& EhomeActivity.SMPList.contains(number)) {
				Log.d(TAG, "start.callincreen with SMP");
				String action = "start.callincreen";
				Constant.ehomeContext.sendBroadcast(new Intent(
						action).putExtra(InCallScreen.CALL_TYPE,
						InCallScreen.OUTGOINGCALL).putExtra(
						InCallScreen.NUMBER, number));
			} else {

				Log.d(TAG, "start.callincreen");
				CallActivity.isOutline = true;
				Constant.ehomeContext
						.sendBroadcast(new Intent(
								"start.callincreen")
								.putExtra(InCallScreen.CALL_TYPE,
										InCallScreen.OUTGOINGCALL).putExtra(
										InCallScreen.NUMBER, number));
			}
		}
	}

	/**
	 * Stops the call tone whenever a timer runs it.
	 */
	public static class stopToneTask extends TimerTask {
		public void run() {
			ObbefenCallManagerAgent.stopTone();
		}
	}
}
