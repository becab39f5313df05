/*
 * Bridges a native call-control and media library to the Android app. Java calls the native
 * methods to place, answer, hold, transfer and end calls and to configure audio and video, and the
 * library calls back into the On* methods of the single shared instance. Those callbacks store the
 * latest state and numbers in fields, forward each event to registered listeners, and send
 * broadcasts that open the monitor or in-call screens and drive a ring service for tones. They
 * also keep a per-number CallInfo holding call type and connect time for the call log. Static
 * helpers own the microphone recorder, the playback thread and the sample buffers whose sizes go
 * to native code at construction, and build the video crop XML.
 */
package com.obbefen.soho.ipphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.util.Log;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.evroro.ui.HotKeyOpenDoor;
import com.evroro.ui.Monitor_homegate1;
import com.evroro.ui.Security;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.evroro.utils.ScreenUtils;
import com.obbefen.ui.CallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance is reached through Instance(). The static tone, camera, trunk and audio fields are
 * shared by every caller, whether or not it holds the instance. Constant.ehomeContext must already
 * be set when the class is first loaded, because static initializers fetch the vibrator from it.
 */
public class ObbefenCallManagerAgent {

	private static String TAG = "ObbefenCallManagerAgent";
	private ScreenUtils screenKeeper;
	/**
	 * Call-event listeners, iterated on every callback in insertion order. Since this is a plain
	 * ArrayList walked with for-each, a listener must not add or remove itself from inside a
	 * callback, or the loop that is invoking it throws a ConcurrentModificationException.
	 */
	private ArrayList<TcCallManagerListener> mUAListener = new ArrayList<TcCallManagerListener>();

	/**
	 * Values of the state argument received in OnCallStateChanged. The switch there and hangup()
	 * choose behaviour by these numbers, so they must stay equal to what the native library
	 * reports.
	 */
	public final static int STATE_IDLE = 0;
	public final static int STATE_DIALING = 1;
	public final static int STATE_RINGING = 2;
	public final static int STATE_WAITANSWER = 3;
	public final static int STATE_CONNECT = 4;
	public final static int STATE_LOCAL_HOLD = 5;
	public final static int STATE_REMOTE_HOLD = 6;
	public final static int STATE_LOCAL_REMOTE_HOLD = 7;
	public final static int STATE_CONFERENCE = 8;
	public final static int STATE_WAITONHOOK = 9;

	/**
	 * Last state reported by the native library. OnCallStateChanged writes it before dispatching,
	 * so a hangup() called during that dispatch already sees the new state.
	 */
	int state = STATE_IDLE;
	/**
	 * One CallInfo per remote number, or per trunk caller ID for outside lines. An entry is
	 * created when a call rings or waits for an answer, stamped on connect, and removed by
	 * addCallLog once its row is written.
	 */
	private HashMap<String, CallInfo> calls = new HashMap<String, CallInfo>();
	/**
	 * Copy-on-write, so a registration listener may unregister itself while
	 * OnRegistrationStateChanged is iterating.
	 */
	private CopyOnWriteArrayList<RegisterListener> mRegisterListener = new CopyOnWriteArrayList<RegisterListener>();
	int mNativeBufferSize = 0;
	static {
		// Runs when the class is initialized, so the library is loaded before any native method
		// below can be called.
		System.loadLibrary("tccallmanager");
	}

	/**
	 * Used by setCallVolume and the volume-key helpers to run an echo into a sysfs file. The
	 * second argument is always empty in this class.
	 */
	public native int MySystemCmd(String path, String arg);

	public native int RejectCall(int callid, int errcode);

	public native int AnswerCall(int callid);

	public native int EndCall(int callid);

	public native int CancelCall(int callid);

	public native int HoldCall(int callid);

	public native int ResumeCall(int callid);

	public native int MuteOnCall(int callid);

	public native int MuteOffCall(int callid);

	public native int MuteOnVideo();

	public native int MuteOffVideo();

	public native int ConfigCallManager(String xml);

	public native int InitCallManager();

	public native int EnableAudioRxThread(int rxIndex);

	public native int DisableAudioRxThread(int rxIndex);

	public native int StartCallManager();

	public native int StopCallManager();

	public native int Register(int timeout);

	public native int Unregister(int timeout);

	public native int Reregister(int timeout);

	public native int MakeCall(int type, String userid);

	public native int Conference(int callid1, int callid2);

	public native int BlindTransfer(int callid, String dest);

	public native int ForwardCall(int callid, int code, String cid);

	public native int AttendTransfer(int callid, int type, int sessionid);

	public native int PlayTone(int sessionId, int toneID);

	public native int StopTone(int sessionId);

	public native int PlayDTMF(int sessionid, int dtmfmode, char dtmftone,
			int timems, int volume);

	public native int StopVideoMW();

	public native int StopAudioMW();

	public native int OpenVideo(int rxIndex);

	public native int CloseVideo(int rxIndex);

	public native int DisplayVideoRemoteView();

	public native int UpdateITRITXGain(int rxIndex, int value);

	public native int UpdateITRIRXGain(int rxIndex, int value);

	public native int SetCallPartner(int callPartner);

	public native int SetDeviceType(int deviceType);

	public native int GetITRITXGain(int rxIndex);

	public native int GetITRIRXGain(int rxIndex);

	public native int CustomizeVideoParameter(String VideoParameter);
	
	public native int SendIGNotify(int sessionid, String notifyevent);
	public native int CodecForceUpdate();
	
	public native int ConfigITRIMW(String xml, int type);
	
	/**
	 * Set by the constructor and used without a null check in doStartAudioCapture, so Instance()
	 * must have run before capture starts.
	 */
	static AudioManager audioManager = null;
	public static int callVolume;
	public final static int IDP_1024x600 = 0;
	public final static int IDP_792x480 = 1;
	public final static int ODP_1024x600 = 2;
	public final static int ODP_792x480 = 3;
	public final static int SMP = 4;
	
	/**
	 * Number from the most recent OnCallStateChanged, whatever the state. OnPlayTone passes it to
	 * playRingtone.
	 */
	public static String odpNum = "";
	/**
	 * Each tone request is a "ring.service.action" broadcast whose ringType picks the sound. The
	 * values are RELEASE to stop, PLAYRINGTONE, PLAYRINGBACK and PLAYBUSYTONE, and playRingtone
	 * sends PLAYCUSTOMTONE with a custom uri.
	 */
	static Intent mPlayRingback = new Intent("ring.service.action")
			.putExtra("ringType", RingService.PLAYRINGBACK);
	static Intent mPlayBusytone = new Intent("ring.service.action")
			.putExtra("ringType", RingService.PLAYBUSYTONE);
	/**
	 * stopTone stops this only when it is non-null and playing; otherwise the ring service is told
	 * to release.
	 */
	static Ringtone ringtone = null;
	static Intent mPlayRingtone = new Intent("ring.service.action")
			.putExtra("ringType", RingService.PLAYRINGTONE);
	static Intent mStopTone = new Intent("ring.service.action")
			.putExtra("ringType", RingService.RELEASE);

	private static Vibrator mVibrator = (Vibrator) Constant.ehomeContext
			.getSystemService(Context.VIBRATOR_SERVICE);
	/**
	 * Loop flag for the vibration thread started in playRingtone. stopTone clears it so the thread
	 * exits after its current sleep.
	 */
	private static boolean mContinueVibrating = false;

	private static void playRingback() {
		Constant.ehomeContext.sendBroadcast(mPlayRingback);
	}

	private static void playBusytone() {
		Constant.ehomeContext.sendBroadcast(mPlayBusytone);
	}

	/**
	 * The tone URI comes from the ini key "ring6"; when that key is empty, the system default
	 * ringtone URI is used. The silent-ringer check gates only the sound broadcast, and vibration
	 * follows shouldVibrate separately.
	 */
	private static void playRingtone(String number) {
		String sUriSipRingtone = FileUtils.getIniKey("ring6");
		if (sUriSipRingtone.equals("")) {
			System.out.println("playCustomtone.........................");
			sUriSipRingtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
		}
		if (!shouldMute())
			Constant.ehomeContext.sendBroadcast(new Intent("ring.service.action")
					.putExtra("customtoneuri",
							Uri.parse(sUriSipRingtone).toString()).putExtra(
							"ringType", RingService.PLAYCUSTOMTONE));
		if (shouldVibrate()) {
			mContinueVibrating = true;
			// Vibrator.vibrate returns at once, so each pass starts a 1000 ms buzz and then sleeps
			// 2000 ms. That gives one second on and one second off until stopTone clears
			// mContinueVibrating.
			new Thread() {
				@Override
				public void run() {
					while (mContinueVibrating) {
						mVibrator.vibrate(1000);
						SystemClock.sleep(2000);
					}
				}
			}.start();
		}
	}

	/**
	 * Stops a locally playing Ringtone if there is one; otherwise it broadcasts RELEASE to the
	 * ring service. In both cases the vibration loop flag is cleared and any running vibration is
	 * cancelled immediately. OnPlayTone calls this for tone ids 0 and 1.
	 */
	public static void stopTone() {
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		} else {
			System.out.println("stopRingtone.........................");
			Constant.ehomeContext.sendBroadcast(mStopTone);
		}
		mContinueVibrating = false;
		mVibrator.cancel();
	}

	private static boolean shouldVibrate() {
		AudioManager audioManager = (AudioManager) Constant.ehomeContext
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	}

	/**
	 * True only for RINGER_MODE_SILENT. Vibrate mode does not count as mute, so the custom tone is
	 * still broadcast in that mode.
	 */
	private static boolean shouldMute() {
		AudioManager audioManager = (AudioManager) Constant.ehomeContext
				.getSystemService(Context.AUDIO_SERVICE);
		return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
	}

	private static ObbefenCallManagerAgent _callamanger = null;

	/**
	 * Order matters here. doAllocateBuffer must compute audioPlaybackBufferSize before
	 * initPlaybackJNI receives it, and doAllocateBufferForCapture then hands the capture size to
	 * native code the same way.
	 */
	private ObbefenCallManagerAgent() {
		System.out.println("ObbefenCallManagerAgent........");
		audioManager = (AudioManager) Constant.ehomeContext	.getSystemService(Context.AUDIO_SERVICE);

		doAllocateBuffer();
		initPlaybackJNI(audioPlaybackBufferSize, playbackSampleRate);
		doAllocateBufferForCapture();
	}

	/**
	 * Adding the same listener twice makes it receive every event twice, because the list allows
	 * duplicates.
	 */
	public void addUAListener(TcCallManagerListener s) {
		mUAListener.add(s);
	}

	public void delUAListener(TcCallManagerListener s) {
		mUAListener.remove(s);
	}

	/**
	 * The first call constructs the instance, which allocates audio buffers and initializes native
	 * playback and capture; later calls return the same object.
	 */
	public static ObbefenCallManagerAgent Instance() {
		if (_callamanger == null) {
			_callamanger = new ObbefenCallManagerAgent();
		}
		return _callamanger;
	}

	public int getState() {
		return state;
	}

	/**
	 * Acts in only three states, each using call id 0: ringing rejects with code 603, waiting for
	 * an answer cancels, and connected ends the call. Dialing, hold and the other states do
	 * nothing. Example: when RINGING arrives while Monitor_homegate1.isRunning, state is already
	 * RINGING, so the call goes to RejectCall(0, 603).
	 */
	public void hangup() {
		switch (state) {
		case STATE_IDLE:
			break;
		case STATE_DIALING:
			break;
		case STATE_RINGING:
			RejectCall(0, 603);
			break;
		case STATE_WAITANSWER:
			CancelCall(0);
			break;
		case STATE_CONNECT:
			EndCall(0);
			break;
		case STATE_LOCAL_HOLD:
			break;
		case STATE_REMOTE_HOLD:
			break;
		default:
			break;
		}
	}

	/**
	 * Last success value from OnRegistrationStateChanged, kept static so it can be read without
	 * the instance.
	 */
	public static int registerState = 0;
	/**
	 * Entry point for state reports from the native library. It first stores state and number,
	 * then branches per state. Each branch notifies listeners and may route an incoming call to a
	 * screen by broadcast, update NotifyService.CALL_STATE, and create or stamp the CallInfo used
	 * for the call log.
	 */
	public void OnCallStateChanged(int line, int state, int substate, int options,
			String number, String name) {
		this.state = state;
		this.odpNum = number;
		System.out
				.println("********************TecomCallManagerAgent::OnCallStateChanged..state.....="
						+ state);
		System.out
				.println("********************TecomCallManagerAgent::OnCallStateChanged...options....="
						+ options);
		switch (state) {
		case STATE_IDLE:
			Log.d(TAG, "STATE_IDLE");

			// screenKeeper is set only when a ringing or broadcast-type connect lit the screen.
			// The null check covers an idle report that arrives before any such call.
			if (screenKeeper != null) {
				screenKeeper.lightOffScreen();
			}
			NotifyService.CALL_STATE = NotifyService.IDLE;
			NotifyService.makeNextCall();
			// Clears the notification posted under id R.drawable.launcher_72, the same id
			// showNotification uses, but only while an alarm is active.
			if (Security.isAlarming) {
				Constant.mNotificationManager.cancel(R.drawable.launcher_72);
			}
			for (TcCallManagerListener l : mUAListener) {
				l.onCallIdle(line, state, substate, options, number, name);
			}
			
			CallActivity.isOutline = false;
			Constant.mNotificationManager.cancel(98765);
			break;
		case STATE_DIALING:
			for (TcCallManagerListener l : mUAListener) {
				l.onCallDialing(line, state, substate, options, number, name);
			}
			break;
		case STATE_RINGING:
			// A new ScreenUtils is made for each ringing call and kept, so that STATE_IDLE can
			// turn the screen off again.
			screenKeeper = new ScreenUtils(Constant.ehomeContext);
			screenKeeper.lightAndUnlockScreen();

			Log.d(TAG, "onCallIncomingAndRinging number is " + number);

			// For options 8 or 9, the caller ID from the latest OnReportTrunkInfo replaces the
			// reported number for the routing and logging below.
			if (8 == options || 9 == options) {
				number = trunkNumber;
			}
			// Routing order: an active alarm takes precedence, and a running monitor causes the
			// call to be rejected through hangup(). Only in the remaining case are listeners told
			// and a screen opened.
			if (Security.isAlarming) {// alarming
				Log.d(TAG, "Security.isAlarming");
				Constant.ehomeContext.sendBroadcast(new Intent(
						"security.alarming").putExtra(InCallScreen.NUMBER,
						number));
				
			} else if (!Monitor_homegate1.isRunning) {// not monitoring
				for (TcCallManagerListener l : mUAListener) {
					l.onCallIncomingAndRinging(line, state, substate, options,
							number, name);
				}
				CallActivity.isOutline = false;
				// && binds tighter than ||, so a number starting with "B" goes to the monitor
				// screen even when ODPList is null. Numbers on no list fall through to the
				// outside-line branch.
				if (EhomeActivity.ODPList != null
						&& EhomeActivity.ODPList.contains(number)
						|| number.startsWith("B")) {// ODP
					Log.d(TAG, "start.monitor");
					Constant.ehomeContext.sendBroadcast(new Intent(
							"start.monitor").putExtra(
							InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
							.putExtra(InCallScreen.NUMBER, number));
				} else if (EhomeActivity.IDPList != null
						&& EhomeActivity.IDPList.contains(number)) {
					Log.d(TAG, "start.callincreen");// InIDP/InSMP
					Constant.ehomeContext.sendBroadcast(new Intent(
							"start.callincreen").putExtra(
							InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
							.putExtra(InCallScreen.NUMBER, number));
				} else if (EhomeActivity.SMPList != null
						&& EhomeActivity.SMPList.contains(number)) {
					Constant.ehomeContext.sendBroadcast(new Intent(
							"start.callincreen").putExtra(
							InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
							.putExtra(InCallScreen.NUMBER, number));
				}
				else { // outline
					// trunkNumber holds whatever OnReportTrunkInfo last reported, and nothing in
					// this class clears it. When it is non-empty, the call is marked as an outside
					// line and the monitor opens for that ID; otherwise the raw number is used.
					if (trunkNumber != null && !trunkNumber.equals("")) {
						CallActivity.isOutline = true;
						Constant.ehomeContext.sendBroadcast(new Intent(
								"start.monitor").putExtra(
								InCallScreen.CALL_TYPE,
								InCallScreen.INCOMINGCALL).putExtra(
										InCallScreen.NUMBER, trunkNumber));
					} else{ // outline
						CallActivity.isOutline = false;
						Constant.ehomeContext.sendBroadcast(new Intent(
								"start.monitor").putExtra(
								InCallScreen.CALL_TYPE,
								InCallScreen.INCOMINGCALL).putExtra(
								InCallScreen.NUMBER, number));
					}
				}

			} else {
				// State is RINGING at this point, so hangup() sends RejectCall.
				hangup();
			}

			// Options 1 sets CALL_STATE to PAGE_CALL, and any other value sets ACCEPT_CALL.
			if (options == 1) {
				NotifyService.CALL_STATE = NotifyService.PAGE_CALL;
			} else {
				NotifyService.CALL_STATE = NotifyService.ACCEPT_CALL;
			}
			// Outside-line calls are keyed by the trunk caller ID, so setStartTime(trunkNumber) in
			// the connect branch finds the same entry. addCallLog must be given that same key to
			// write the row.
			if (CallActivity.isOutline) {
				calls.put(trunkNumber, new CallInfo());
				setCallType(trunkNumber, Calls.INCOMING_TYPE);
			} else {
				calls.put(number, new CallInfo());
				setCallType(number, Calls.INCOMING_TYPE);
			}
			
			// HotKey Call should close dialog
			if(HotKeyOpenDoor.isRunning){
				Intent hkIntent = new Intent();
				hkIntent.setAction("obbefen.broadcast.closedialog");
				Constant.ehomeContext.sendBroadcast(hkIntent);
			}
			
			break;
		// Outgoing call: an OUTGOING CallInfo is created now with start_time 0. It gets a start
		// time only if a later STATE_CONNECT arrives for the same number, so an unanswered
		// outgoing call is logged with duration 0.
		case STATE_WAITANSWER:
			Log.d(TAG, "STATE_WAITANSWER play ringback");
			for (TcCallManagerListener l : mUAListener) {
				l.onCallWaitAnswer(line, state, substate, options, number, name);
			}
			NotifyService.CALL_STATE = NotifyService.WAIT_ANSWER;
			calls.put(number, new CallInfo());
			setCallType(number, Calls.OUTGOING_TYPE);
			break;
		case STATE_CONNECT:
			// With options 0x40, the connect is handled as a new incoming call of type
			// BROADCAST_CALL. The screen is lit, the in-call screen opens for an IDP, SMP or trunk
			// caller, and a CallInfo is created and stamped connected at once.
			if(options == 0x40){
				
				screenKeeper = new ScreenUtils(Constant.ehomeContext);
				screenKeeper.lightAndUnlockScreen();
				
				if (EhomeActivity.IDPList != null && EhomeActivity.IDPList.contains(number)) {
					Log.d(TAG, "start.callincreen");// InIDP/InSMP
					Constant.ehomeContext.sendBroadcast(new Intent("start.callincreen").putExtra(
							InCallScreen.CALL_TYPE, InCallScreen.BROADCAST_CALL).putExtra(
									InCallScreen.NUMBER, number));
				} else if (EhomeActivity.SMPList != null && EhomeActivity.SMPList.contains(number)) {
					Constant.ehomeContext.sendBroadcast(new Intent("start.callincreen").putExtra(
							InCallScreen.CALL_TYPE, InCallScreen.BROADCAST_CALL).putExtra(
									InCallScreen.NUMBER, number));
				}else{
					if (trunkNumber != null && !trunkNumber.equals("")) {
						CallActivity.isOutline = true;
						Constant.ehomeContext.sendBroadcast(new Intent("start.callincreen").putExtra(
								InCallScreen.CALL_TYPE, InCallScreen.BROADCAST_CALL).putExtra(
										InCallScreen.NUMBER, trunkNumber));
					} else{ // outline
						CallActivity.isOutline = false;
						Constant.ehomeContext.sendBroadcast(new Intent("start.callincreen").putExtra(
								InCallScreen.CALL_TYPE, InCallScreen.BROADCAST_CALL).putExtra(
										InCallScreen.NUMBER, number));

					}
				}
				// Unlike the ringing branch, this entry is keyed by the reported number even when
				// a trunk ID was used for the screen. setStartTime(number) below stamps that same
				// entry.
				calls.put(number,new CallInfo());
				setCallType(number, Calls.INCOMING_TYPE);
				
				// HotKey Call should close dialog
				if(HotKeyOpenDoor.isRunning){
					Intent hkIntent = new Intent();
					hkIntent.setAction("obbefen.broadcast.closedialog");
					Constant.ehomeContext.sendBroadcast(hkIntent);
				}
				setStartTime(number);
			}else{
				// Any other options value is an ordinary connect for a call already set up. The
				// start time goes to the trunk or number entry, matching how the ringing branch
				// keyed it; without this stamp, addCallLog would log an incoming call as missed
				// with zero duration.
				NotifyService.endCall();
				for (TcCallManagerListener l : mUAListener) {
					l.onCallConnect(line, state, substate, options, number, name);
				}
				if(CallActivity.isOutline){
					setStartTime(trunkNumber);
				}else{
					setStartTime(number);
				}
			}
			
			// Both connect paths end with CALL_STATE CANCEL_CALL.
			NotifyService.CALL_STATE = NotifyService.CANCEL_CALL;
			break;
		case STATE_LOCAL_HOLD:
			for (TcCallManagerListener l : mUAListener) {
				l.onCallLocalHold(line, state, substate, options, number, name);
			}
			break;
		case STATE_REMOTE_HOLD:
			for (TcCallManagerListener l : mUAListener) {
				l.onCallRemoteHold(line, state, substate, options, number, name);
			}
			break;
		case STATE_LOCAL_REMOTE_HOLD:
			for (TcCallManagerListener l : mUAListener) {
				l.onCallLocalRemoteHold(line, state, substate, options, number,
						name);
			}
			break;
		case STATE_CONFERENCE:
			 Log.d(TAG, "STATE_CONFERENCE");
			for (TcCallManagerListener l : mUAListener) {
				l.onCallConference(line, state, substate, options, number, name);
			}
			break;
		case STATE_WAITONHOOK:
			Log.d(TAG, "STATE_WAITONHOOK");
			 for(TcCallManagerListener l:mUAListener){
				 l.onCallWaitOnHook(line,state,substate,options,number,name);
			 }
			 break;
		}
	}

	/**
	 * Maps a number to a partner code, and the last matching rule wins. A number in ODPList or
	 * starting with "B" starts at 4. If deviceType has the number, a byte value of 1 or 2
	 * overrides the result to 1 or 2, and any other value keeps it. Otherwise the prefix decides:
	 * "B" gives 4, "S" gives 3, "H" gives 1, and anything else keeps 1, or 4 from ODPList.
	 * Example: "S12" not in deviceType gives 3.
	 */
	public static int getCallPartner(String number) {
		System.out.println("EhomeActivity.deviceType= "
				+ EhomeActivity.deviceType);
		System.out.println("number= " + number);
		int result = 1;
		if (EhomeActivity.ODPList != null && EhomeActivity.ODPList.contains(number) || number.startsWith("B")) {
			result = 4;
		}

		if (EhomeActivity.deviceType.containsKey(number)) {
			if (EhomeActivity.deviceType.get(number).byteValue() == 1) {
				result = 1;
			}
			if (EhomeActivity.deviceType.get(number).byteValue() == 2) {
				result = 2;
			}
			if (EhomeActivity.deviceType.get(number) == null) {
				result = 2;
			}
		} else {
			if (number.startsWith("B")) {
				result = 4;
			}
			if (number.startsWith("S")) {
				result = 3;
			}
			if (number.startsWith("H")) {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Tapping the notification broadcasts alarm.start.monitor for numbers in ODPList, or
	 * alarm.start.callincreen otherwise; unlike the ringing routing, there is no "B" prefix test
	 * here. It is posted under id R.drawable.launcher_72. Request code 0 with FLAG_UPDATE_CURRENT
	 * makes a later notification replace the extras of the earlier pending intent.
	 */
	private void showNotification(String number) {
		String title = Constant.ehomeContext
				.getText(R.string.notify_title).toString();
		Notification notification = new Notification(R.drawable.launcher_72,
				number + " " + title, System.currentTimeMillis());
		
		Intent mIntent;
		if (EhomeActivity.ODPList != null && EhomeActivity.ODPList.contains(number)) {
			mIntent = new Intent("alarm.start.monitor").putExtra(
					InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
					.putExtra(InCallScreen.NUMBER, number);
		} else {
			mIntent = new Intent("alarm.start.callincreen").putExtra(
					InCallScreen.CALL_TYPE, InCallScreen.INCOMINGCALL)
					.putExtra(InCallScreen.NUMBER, number);
		}

		PendingIntent contentIntent = PendingIntent.getBroadcast(
				Constant.ehomeContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(Constant.ehomeContext, title, number
				+ " " + title, contentIntent);

		Constant.mNotificationManager.notify(R.drawable.launcher_72,
				notification);
	}

	public void registerRAListener(RegisterListener s) {
		mRegisterListener.add(s);
	}

	public void unregisterRAListener(RegisterListener s) {
		mRegisterListener.remove(s);
	}

	/**
	 * Stores success in the static registerState before notifying, so listeners that read
	 * registerState see the new value.
	 */
	public void OnRegistrationStateChanged(int line, int regid, int success) {
		registerState = success;
		System.out
				.println("ObbefenCallManagerAgent::OnRegistrationStateChanged........");
		for (RegisterListener l : mRegisterListener) {
			l.onRegistrationStateChanged(line, regid, success);
		}
	}

	public void OnNewSessionCreated(int line, int sessionid, int method) {
		System.out
				.println("ObbefenCallManagerAgent::OnNewSessionCreated........");
		for (TcCallManagerListener l : mUAListener) {
			l.onNewSessionCreated(line, sessionid, method);
		}
	}

	public static String trunkNumber;
	/**
	 * Stores the trunk caller ID before notifying listeners. OnCallStateChanged later uses it for
	 * options 8 or 9 and for numbers found on no device list.
	 */
	public void OnReportTrunkInfo(int line, int sessionid, String trunkline,String trunkgroup, String trunkcid) {
		System.out
				.println("ObbefenCallManagerAgent::OnReportTrunkInfo........"
						+ "trunkcid is " + trunkcid);
		this.trunkNumber = trunkcid;
		for (TcCallManagerListener l : mUAListener) {
			l.onReportTrunkInfo(line, sessionid, trunkline, trunkgroup, trunkcid);
		}
	}

	public static String remoteAddress = "";
	public static int remotePort = 0;
	/**
	 * Stores the remote address and port in statics before the listeners run, so they can read
	 * either form.
	 */
	public void OnReportJPEGInfo(String remoteaddress, int port) {
		System.out.println("ObbefenCallManagerAgent::OnReportJPEGInfo........"
				+ remoteaddress + ":" + port);

		this.remoteAddress = remoteaddress;
		this.remotePort = port;

		for (TcCallManagerListener l : mUAListener) {
			l.onReportJPEGInfo(remoteaddress, port);
		}
	}

	/**
	 * Credentials are kept in statics for getCameraAddr; the log line masks the password with
	 * asterisks.
	 */
	public void OnReportIPCameraInfo(String address, String name,
			String password, String port) {
		System.out.println("ObbefenCallManagerAgent::OnReportIPCameraInfo........"
						+ address + ":" + name + ":" + "****" + ":" + port);
		setCamera(address, name, password, port);
	}

	public void OnReportBusyCallPartnerInfo(String partner) {
		System.out
				.println("ObbefenCallManagerAgent::OnReportBusyCallPartnerInfo........"
						+ partner);
		for (TcCallManagerListener l : mUAListener) {
			l.onReportBusyCallPartnerInfo(partner);
		}
	}

	public void OnReportInbandDTMFInfo(int mdata) {
		System.out
				.println("ObbefenCallManagerAgent::OnReportInbandDTMFInfo........"
						+ mdata);
		for (TcCallManagerListener l : mUAListener) {
			l.onReportInbandDTMFInfo(mdata);
		}
	}

	public void OnReportOutbandDTMFInfo(int mdata) {
		System.out
				.println("ObbefenCallManagerAgent::OnReportOutbandDTMFInfo........"
						+ mdata);
		for (TcCallManagerListener l : mUAListener) {
			l.onReportOutbandDTMFInfo(mdata);
		}
	}

	protected void finalize() throws Throwable {
	}

	public static String doorstate = "door close";
	/**
	 * Stores the latest notify event text as it arrives. doorstate reads "door close" until the
	 * first event.
	 */
	public void OnReportNotifyEvent(String notifyevent) {
		doorstate = notifyevent;
		System.out
				.println("ObbefenCallManagerAgent::OnReportNotifyEvent........"
						+ notifyevent);
	}

	/**
	 * Camera settings from the last OnReportIPCameraInfo. resetCamera sets all four back to null,
	 * after which getCameraAddr returns null.
	 */
	public static String address = null;
	public static String name = null;
	public static String password = null;
	public static String port = null;

	private static void setCamera(String address1, String name, String password,
			String port) {
		address = address1;
		ObbefenCallManagerAgent.name = name;
		ObbefenCallManagerAgent.password = password;
		ObbefenCallManagerAgent.port = port;
	}

	public static void resetCamera() {
		address = null;
		name = null;
		password = null;
		port = null;
	}

	public static String getCameraAddr() {
		if (address != null && name != null && password != null && port != null
				&& !"".equalsIgnoreCase(address) && !"".equalsIgnoreCase(name)
				&& !"".equalsIgnoreCase(password)
				&& !"".equalsIgnoreCase(port)) {
			return "http://" + address + ":" + port + "/";
		}
		return null;
	}

	/**
	 * Maps native tone ids: 0 and 1 stop, 4 rings for odpNum, 10 plays ringback, and 5 and 9 play
	 * busy. Any other id is ignored and leaves the current tone unchanged.
	 */
	public void OnPlayTone(int sessionid, int toneid) {
		System.out.println("ObbefenCallManagerAgent::OnPlayTone with sessionid "
				+ sessionid + " and toneid " + toneid + "........");
		switch (toneid) {
		case 0:
			stopTone();
			break;
		case 1:
			stopTone();
			break;
		case 4:
			playRingtone(odpNum);
			break;
		case 10:
			playRingback();
			break;
		case 5:
			playBusytone();
			break;
		case 9:
			playBusytone();
			break;
		}
	}

	// 设置通话音量
	public static void setCallVolume(int value) {
		// Only values 0 through 5 are written to the speaker-level sysfs file; any other value
		// does nothing. The write goes through Instance() because MySystemCmd is an instance
		// method, so the first call may construct the singleton and its audio buffers.
		String strTemp;
		switch (value) {
		case 0:
			strTemp = "echo 0 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		case 1:
			strTemp = "echo 1 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		case 2:
			strTemp = "echo 2 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		case 3:
			strTemp = "echo 3 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		case 4:
			strTemp = "echo 4 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		case 5:
			strTemp = "echo 5 > /sys/devices/platform/speakerlevel/writelevel";
			ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
			break;
		}
	}

	// 允许音量键
	public static void setVolKeyOn() {
		System.out.println("setVolKeyOn!");
		// Writes 1, the counterpart of the 0 written by setVolKeyOff; both go through MySystemCmd
		// on the singleton.
		String strTemp = "echo 1 > /sys/devices/platform/volkeyonoff/writevalue";
		ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
	}

	// 禁止音量键
	public static void setVolKeyOff() {
		System.out.println("setVolKeyOff!");
		String strTemp = "echo 0 > /sys/devices/platform/volkeyonoff/writevalue";
		ObbefenCallManagerAgent.Instance().MySystemCmd(strTemp, "");
	}

	// 配置ITRI
	public void ConfigITRI() {
		// A fixed, complete media configuration sent with Constant.SMP_TYPE. Every value is a
		// literal, so changing a setting means editing this string. It overlaps the geometry tags
		// of VEDIO_CONFIG but goes through ConfigITRIMW rather than CustomizeVideoParameter.
		String xml = "<ITRI>"
			+ "<Audio_VADENABLE>0</Audio_VADENABLE>"
			+ "<Audio_VADTHRESHOLD>200</Audio_VADTHRESHOLD>"
			+ "<Audio_AECENABLE>1</Audio_AECENABLE>"
			+ "<Audio_AECTAIL>500</Audio_AECTAIL>"
			+ "<Audio_LAG>0</Audio_LAG>"
			+ "<Audio_ADAPTIVE_JITTER_BUF>0</Audio_ADAPTIVE_JITTER_BUF>"
			+ "<Audio_MAXDELAY>300</Audio_MAXDELAY>"
			+ "<Audio_NORMALDELAY>40</Audio_NORMALDELAY>"
			+ "<Audio_UPPER_BOUND_RANGE>30</Audio_UPPER_BOUND_RANGE>"
			+ "<Audio_LOWER_BOUND_RANGE>30</Audio_LOWER_BOUND_RANGE>"
			+ "<Audio_V_ON_A0_THRESHOLD>100</Audio_V_ON_A0_THRESHOLD>"
			+ "<Audio_V_ON_A1_THRESHOLD>75</Audio_V_ON_A1_THRESHOLD>"
			+ "<Audio_V_ON_A3_THRESHOLD>15</Audio_V_ON_A3_THRESHOLD>"
			+ "<Audio_V_OFF_A0_THRESHOLD>15</Audio_V_OFF_A0_THRESHOLD>"
			+ "<Audio_V_OFF_A1_THRESHOLD>25</Audio_V_OFF_A1_THRESHOLD>"
			+ "<Audio_V_OFF_A3_THRESHOLD>70</Audio_V_OFF_A3_THRESHOLD>"
			+ "<Audio_JB_ALPHA>50</Audio_JB_ALPHA>"
			+ "<Audio_AGCENABLE>0</Audio_AGCENABLE>"
			+ "<Audio_AGCTXLEVEL>50</Audio_AGCTXLEVEL>"
			+ "<Audio_AGCTXMAXGAIN>400</Audio_AGCTXMAXGAIN>"
			+ "<Audio_AGCRXLEVEL>90</Audio_AGCRXLEVEL>"
			+ "<Audio_AGCRXMAXGAIN>400</Audio_AGCRXMAXGAIN>"
			+ "<Audio_AGCCONFERENCETXLEVEL>60</Audio_AGCCONFERENCETXLEVEL>"
			+ "<Audio_AGCCONFERENCETXMAXGAIN>400</Audio_AGCCONFERENCETXMAXGAIN>"
			+ "<Audio_TX_GAIN>3</Audio_TX_GAIN>"
			+ "<Audio_RX_GAIN>0</Audio_RX_GAIN>"
			+ "<Audio_G723_BITRATE>1</Audio_G723_BITRATE>"
			+ "<Audio_AMR_WB_BITRATE>1</Audio_AMR_WB_BITRATE>"
			+ "<Audio_AMR_NB_BITRATE>1</Audio_AMR_NB_BITRATE>"
			+ "<Audio_ILBC_BITRATE>1</Audio_ILBC_BITRATE>"
			+ "<Audio_COUNTRY_TONE>USA</Audio_COUNTRY_TONE>"
			+ "<Audio_INPUTVOL>8</Audio_INPUTVOL>"
			+ "<Audio_OUTPUTVOL>9</Audio_OUTPUTVOL>"
			+ "<Audio_SPEAKERENABLE>1</Audio_SPEAKERENABLE>"
			+ "<Audio_MINDELAY>40</Audio_MINDELAY>"
			+ "<Audio_DROP_THRESHOLD>3</Audio_DROP_THRESHOLD>"
			+ "<Audio_V_ON_A0_LOW_THRESHOLD>1</Audio_V_ON_A0_LOW_THRESHOLD>"
			+ "<Audio_V_ON_A1_LOW_THRESHOLD>1</Audio_V_ON_A1_LOW_THRESHOLD>"
			+ "<Audio_V_ON_A3_LOW_THRESHOLD>1</Audio_V_ON_A3_LOW_THRESHOLD>"
			+ "<Audio_V_OFF_A0_LOW_THRESHOLD>1</Audio_V_OFF_A0_LOW_THRESHOLD>"
			+ "<Audio_V_OFF_A1_LOW_THRESHOLD>1</Audio_V_OFF_A1_LOW_THRESHOLD>"
			+ "<Audio_V_OFF_A3_LOW_THRESHOLD>1</Audio_V_OFF_A3_LOW_THRESHOLD>"
			+ "<Video_FRAMERATE>10</Video_FRAMERATE>"
			+ "<Video_BITRATE>1024</Video_BITRATE>"
			+ "<Video_CAPTURECROPLEFT>0</Video_CAPTURECROPLEFT>"
			+ "<Video_CAPTURECROPTOP>0</Video_CAPTURECROPTOP>"
			+ "<Video_CAPTURECROPWIDTH>720</Video_CAPTURECROPWIDTH>"
			+ "<Video_CAPTURECROPHEIGHT>480</Video_CAPTURECROPHEIGHT>"
			+ "<Video_DISPLAYCROPLEFT>0</Video_DISPLAYCROPLEFT>"
			+ "<Video_DISPLAYCROPTOP>0</Video_DISPLAYCROPTOP>"
			+ "<Video_DISPLAYCROPWIDTH>720</Video_DISPLAYCROPWIDTH>"
			+ "<Video_DISPLAYCROPHEIGHT>480</Video_DISPLAYCROPHEIGHT>"
			+ "<Video_H264_WIDTH>720</Video_H264_WIDTH>"
			+ "<Video_H264_HEIGHT>480</Video_H264_HEIGHT>"
			+ "<Video_H264_ENCODER_SLICEMODE>1</Video_H264_ENCODER_SLICEMODE>"
			+ "<Video_ENCODER_SLICESIZE>9600</Video_ENCODER_SLICESIZE>"
			+ "<Video_ENCODER_ENABLE_AUTOSKIP>0</Video_ENCODER_ENABLE_AUTOSKIP>"
			+ "<Video_ENCODER_GOPSIZE>15</Video_ENCODER_GOPSIZE>"
			+ "<Video_DISPLAY_IMGOVERLAY>0</Video_DISPLAY_IMGOVERLAY>"
			+ "<Video_DISPLAY_IMGFLIP>-1</Video_DISPLAY_IMGFLIP>"
			+ "<Video_DISPLAY_IMGROTATION>0</Video_DISPLAY_IMGROTATION>"
			+ "<Video_CAPTURE_IMGOVERLAY>1</Video_CAPTURE_IMGOVERLAY>"
			+ "<Video_CAPTURE_IMGFLIP>-1</Video_CAPTURE_IMGFLIP>"
			+ "<Video_CAPTURE_IMGROTATION>0</Video_CAPTURE_IMGROTATION>"
			+ "<Video_AVSYNC_FLAG>0</Video_AVSYNC_FLAG>"
			+ "<Video_PACKET_LOSS_CHECK_FLAG>1</Video_PACKET_LOSS_CHECK_FLAG>"
			+ "<Video_AUDIO_VIDEO_OFFSET>0</Video_AUDIO_VIDEO_OFFSET>"
			+ "<Video_MIN_VOICE_JB_NUM>0</Video_MIN_VOICE_JB_NUM>"
			+ "<Video_MIN_VJB_FRAME>2</Video_MIN_VJB_FRAME>"
			+ "<Video_MAX_VJB_FRAME>10</Video_MAX_VJB_FRAME>" + "</ITRI>";

		// The type argument selects which configuration slot the native side applies this XML to.
		// This method always passes Constant.SMP_TYPE.
		ConfigITRIMW(xml, Constant.SMP_TYPE);
	}

	/**
	 * Trims the log, then writes one row from the number's CallInfo and drops the entry. A number
	 * with no entry writes nothing, and a null or empty number only logs an error. An incoming
	 * call that setStartTime never stamped is logged as missed.
	 */
	private void addCallLog(String number) {
		Log.d(TAG, "add call log " + number);

		// The trim runs before the insert. Once the log reaches 500 rows it is cut to the newest
		// 100, and this insert makes 101.
		removeCallLogByCondition(100, 500);// 允许Call Log中最多有500条记录

		if (number != null && !"".equals(number)) {
			if (calls.containsKey(number)) {
				CallInfo call = calls.get(number);
				if (call.type == Calls.INCOMING_TYPE
						&& call.start_time == 0) {
					call.type = Calls.MISSED_TYPE;
				}

				// Example: a call stamped at elapsedRealtime 10,000 ms and logged at 75,500 ms
				// gives 65,500 / 1000 = 65 seconds, with integer division dropping the half
				// second.
				ContentValues cv = new ContentValues(6);
				cv.put("number", number);
				cv.put("type", call.type);
				cv.put(Calls.DATE, System.currentTimeMillis());
				// Both values come from elapsedRealtime, in milliseconds; the column takes seconds,
				// and a call that never connected (start_time 0) lasted none.
				cv.put(Calls.DURATION, call.start_time == 0 ? 0 : (SystemClock.elapsedRealtime()
						- call.start_time) / 1000);
				cv.put("new", 1);
				Constant.ehomeContext
						.getContentResolver()
						.insert(android.provider.CallLog.Calls.CONTENT_URI, cv);

				calls.remove(number);
			}
		} else {
			Log.e(TAG, "number error,number is " + number);
		}
	}

	/**
	 * Counts all call log rows. When the count reaches max, it deletes every row after the newest
	 * counts rows by date, using SQLite's LIMIT -1 (no limit) with OFFSET. Example with (100,
	 * 500): at 520 rows the 420 oldest go and 100 remain; at 499 rows nothing is deleted.
	 */
	private void removeCallLogByCondition(int counts, int max) {
		Cursor c = Constant.ehomeContext.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { "count(_id) as count" }, null, null, null);
		c.moveToFirst();

		int count = c.getInt(0);
		c.close();

		if (count >= max) {
			Constant.ehomeContext
					.getContentResolver()
					.delete(
							android.provider.CallLog.Calls.CONTENT_URI,
							"_id IN (SELECT _id FROM calls ORDER BY date DESC LIMIT -1 OFFSET "
									+ counts + ")", null);
		}
	}

	/**
	 * Touches only an existing entry, so a number without an earlier put is silently ignored;
	 * setStartTime behaves the same way.
	 */
	private void setCallType(String number, int type) {
		if (calls.containsKey(number)) {
			calls.get(number).type = type;
		}
	}

	/**
	 * Uses elapsedRealtime, the clock addCallLog subtracts from, so durations do not shift when
	 * the wall clock changes.
	 */
	private void setStartTime(String number) {
		if (calls.containsKey(number)) {
			calls.get(number).start_time = SystemClock.elapsedRealtime();
		}
	}
	
	// 设置摄像头参数
	public void setCameraLayoutConfig(int type, boolean isODP){
		// Builds video geometry XML from VEDIO_CONFIG and sends it through
		// CustomizeVideoParameter. Each step cuts from VEDIO_CONFIG the text from an opening tag
		// up to its closing tag and replaces it in the working copy with the tag and a new value.
		// Only the first replace in a branch starts from VEDIO_CONFIG, so each branch rebuilds
		// from the defaults. Branches that only log leave the working string empty, and that empty
		// string is what gets sent.
		String tempVIDEO_CONFIG = "";
		if(isODP){
			if(RegisterActivity.getDeviceType() == 2){		// 10" ODP<--> IDP~10"
				Log.i(TAG, "ODP'<==>10'");
				// Example: the cut text is "<Video_CAPTURECROPTOP>0", which becomes
				// "<Video_CAPTURECROPTOP>60</Video_CAPTURECROPTOP>" in the result. The search text
				// always carries the default value, so each tag can be matched only once per
				// branch, while the working copy still holds that default.
				tempVIDEO_CONFIG = VEDIO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPTOP>"), 
						 VEDIO_CONFIG.indexOf("</Video_CAPTURECROPTOP>")), "<Video_CAPTURECROPTOP>60");	// 需要Crop掉的上部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPLEFT>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPLEFT>")), "<Video_CAPTURECROPLEFT>0");	// 需要Crop掉的左部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPWIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPWIDTH>")), "<Video_CAPTURECROPWIDTH>720");	// 截取之后图片的宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPHEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPHEIGHT>")), "<Video_CAPTURECROPHEIGHT>480");	// 截取之后图片的高
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPTOP>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPTOP>")), "<Video_DISPLAYCROPTOP>80");	// 显示Crop掉的上部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPLEFT>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPLEFT>")), "<Video_DISPLAYCROPLEFT>96");	// 显示Crop掉的左部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPWIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPWIDTH>")), "<Video_DISPLAYCROPWIDTH>720");	// 显示截取之后图片的宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPHEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPHEIGHT>")), "<Video_DISPLAYCROPHEIGHT>480");	// 显示截取之后图片的高

				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_WIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_H264_WIDTH>")), "<Video_H264_WIDTH>720");	// 解码宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_HEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_H264_HEIGHT>")), "<Video_H264_HEIGHT>480");	// 解码高
			}
			
			// Same ten tags as the branch above, with zero offsets and full 720x480 capture,
			// display and decode, so the output equals the defaults.
			if(RegisterActivity.getDeviceType() == 1){		// ODP<-->7"
				Log.i(TAG, "ODP'<==>7'");
				tempVIDEO_CONFIG = VEDIO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPTOP>"), 
						 VEDIO_CONFIG.indexOf("</Video_CAPTURECROPTOP>")), "<Video_CAPTURECROPTOP>0");	// 需要Crop掉的上部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPLEFT>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPLEFT>")), "<Video_CAPTURECROPLEFT>0");	// 需要Crop掉的左部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPWIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPWIDTH>")), "<Video_CAPTURECROPWIDTH>720");	// 截取之后图片的宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPHEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_CAPTURECROPHEIGHT>")), "<Video_CAPTURECROPHEIGHT>480");	// 截取之后图片的高
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPTOP>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPTOP>")), "<Video_DISPLAYCROPTOP>0");	// 显示Crop掉的上部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPLEFT>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPLEFT>")), "<Video_DISPLAYCROPLEFT>0");	// 显示Crop掉的左部分
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPWIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPWIDTH>")), "<Video_DISPLAYCROPWIDTH>720");	// 显示截取之后图片的宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPHEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPHEIGHT>")), "<Video_DISPLAYCROPHEIGHT>480");	// 显示截取之后图片的高
				
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_WIDTH>"), 
						VEDIO_CONFIG.indexOf("</Video_H264_WIDTH>")), "<Video_H264_WIDTH>720");	// 解码宽
				tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_HEIGHT>"), 
						VEDIO_CONFIG.indexOf("</Video_H264_HEIGHT>")), "<Video_H264_HEIGHT>480");	// 解码高
			}
			
			if(RegisterActivity.getDeviceType() == 3){		// ODP<-->SMP
				Log.i(TAG, "ODP'<==>smp");
			}	
		}else{
			// Not an ODP call: type picks the outer case and getDeviceType() the inner branch.
			// Type 3, the logging-only branches and any other type send the empty string.
			switch (type) {
			case 1:
				
				if(RegisterActivity.getDeviceType() == 2){		// IDP~7"<-->IDP~10"
					Log.i(TAG, "7'<==>10'");
					tempVIDEO_CONFIG = VEDIO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPTOP>"), 
							 VEDIO_CONFIG.indexOf("</Video_CAPTURECROPTOP>")), "<Video_CAPTURECROPTOP>20");	// 需要Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPLEFT>")), "<Video_CAPTURECROPLEFT>192");	// 需要Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPWIDTH>")), "<Video_CAPTURECROPWIDTH>640");	// 截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPHEIGHT>")), "<Video_CAPTURECROPHEIGHT>480");	// 截取之后图片的高
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPTOP>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPTOP>")), "<Video_DISPLAYCROPTOP>30");	// 显示Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPLEFT>")), "<Video_DISPLAYCROPLEFT>192");	// 显示Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPWIDTH>")), "<Video_DISPLAYCROPWIDTH>640");	// 显示截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPHEIGHT>")), "<Video_DISPLAYCROPHEIGHT>480");	// 显示截取之后图片的高

					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_WIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_WIDTH>")), "<Video_H264_WIDTH>640");	// 解码宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_HEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_HEIGHT>")), "<Video_H264_HEIGHT>480");	// 解码高
					
				}
				
				if(RegisterActivity.getDeviceType() == 1){		// IDP~7"<-->ODP~7"
					Log.i(TAG, "7'<==>7'");
					// Capture keeps a 352x288 region starting 60 from the top at the left edge.
					// The display places it 380 from the left and 60 from the top, and the decoder
					// is set to the same 352x288.
					tempVIDEO_CONFIG = VEDIO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPTOP>"), 
							 VEDIO_CONFIG.indexOf("</Video_CAPTURECROPTOP>")), "<Video_CAPTURECROPTOP>60");	// 需要Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPLEFT>")), "<Video_CAPTURECROPLEFT>0");	// 需要Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPWIDTH>")), "<Video_CAPTURECROPWIDTH>352");	// 截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPHEIGHT>")), "<Video_CAPTURECROPHEIGHT>288");	// 截取之后图片的高
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPTOP>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPTOP>")), "<Video_DISPLAYCROPTOP>60");	// 显示Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPLEFT>")), "<Video_DISPLAYCROPLEFT>380");	// 显示Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPWIDTH>")), "<Video_DISPLAYCROPWIDTH>352");	// 显示截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPHEIGHT>")), "<Video_DISPLAYCROPHEIGHT>288");	// 显示截取之后图片的高
					
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_WIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_WIDTH>")), "<Video_H264_WIDTH>352");	// 解码宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_HEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_HEIGHT>")), "<Video_H264_HEIGHT>288");	// 解码高
				}
				if(RegisterActivity.getDeviceType() == 3){		// IDP~7"<-->SMP
					Log.i(TAG, "7'<==>smp");
				}
				
				break;
			case 2:
				if(RegisterActivity.getDeviceType() == 2){		// 10" IDP~10"<-->IDP~10"
					Log.i(TAG, "10'<==>10'");
				}	
				if(RegisterActivity.getDeviceType() == 1){		// IDP~10"<-->ODP~7"
					Log.i(TAG, "10'<==>7'");
					// Capture keeps a 640x480 region starting 35 from the left. The display places
					// it 76 from the left, and the decoder is set to 640x480.
					tempVIDEO_CONFIG = VEDIO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPTOP>"), 
							 VEDIO_CONFIG.indexOf("</Video_CAPTURECROPTOP>")), "<Video_CAPTURECROPTOP>0");	// 需要Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPLEFT>")), "<Video_CAPTURECROPLEFT>35");	// 需要Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPWIDTH>")), "<Video_CAPTURECROPWIDTH>640");	// 截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_CAPTURECROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_CAPTURECROPHEIGHT>")), "<Video_CAPTURECROPHEIGHT>480");	// 截取之后图片的高
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPTOP>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPTOP>")), "<Video_DISPLAYCROPTOP>0");	// 显示Crop掉的上部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPLEFT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPLEFT>")), "<Video_DISPLAYCROPLEFT>76");	// 显示Crop掉的左部分
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPWIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPWIDTH>")), "<Video_DISPLAYCROPWIDTH>640");	// 显示截取之后图片的宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_DISPLAYCROPHEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_DISPLAYCROPHEIGHT>")), "<Video_DISPLAYCROPHEIGHT>480");	// 显示截取之后图片的高
					
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_WIDTH>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_WIDTH>")), "<Video_H264_WIDTH>640");	// 解码宽
					tempVIDEO_CONFIG = tempVIDEO_CONFIG.replace(VEDIO_CONFIG.substring(VEDIO_CONFIG.indexOf("<Video_H264_HEIGHT>"), 
							VEDIO_CONFIG.indexOf("</Video_H264_HEIGHT>")), "<Video_H264_HEIGHT>480");	// 解码高
				}	
				if(RegisterActivity.getDeviceType() == 3){		// IDP~10"<-->SMP
					Log.i(TAG, "10'<==>smp");
				}
				break;
			case 3:
				if(RegisterActivity.getDeviceType() == 2){		// smp<-->IDP~10"
					Log.i(TAG, "smp<==>10'");
				}
				if(RegisterActivity.getDeviceType() == 1){		// smp<-->ODP~7"
					Log.i(TAG, "smp<==>7'");
				}
				if(RegisterActivity.getDeviceType() == 3){		// smp<-->SMP
					Log.i(TAG, "smp<==>smp");
				}
				break;
			default:
				break;
			}
		}
		CustomizeVideoParameter(tempVIDEO_CONFIG);
	}

	/**
	 * captureOpened tracks whether m_in_rec exists. audioCaptureBufferSize must be set by
	 * doAllocateBufferForCapture before doCaptureInit uses it as the recorder's buffer size.
	 */
	static int audioCaptureBufferSize = 0;
	static short[] audioCaptureBuffer = null;
	static int capturesampleRate = 8000;
	static int nShortsInBuffer = 0;
	static boolean captureOpened = false;
	/**
	 * playThreadOpened tracks whether playbackThread exists; only doStartAudioPlayback and
	 * doStopAudioPlayback change it.
	 */
	static boolean playThreadOpened = false;
	static int audioPlaybackBufferSize = 0;
	static short[] audioPlayBackBuffer = null;
	static int playbackSampleRate = 8000;
	static AudioRecord m_in_rec;
	static AudioTrack m_out_trk;
	static Handler handlerCapture = null;
	static AudioPlaybackThread playbackThread = null;

	/**
	 * Creates the recorder if needed, then sets the audio mode and starts recording. The raw mode
	 * value 4 is used when Build.BRAND is exactly "Samsung" at any API level, or "samsung" at API
	 * level 8. Every other device gets MODE_NORMAL.
	 */
	public static void doStartAudioCapture() {
		doCaptureInit();
		if (true == captureOpened) {
			int apiLevel = Integer.parseInt(Build.VERSION.SDK);
			if (Build.BRAND.equals("Samsung") || ((Build.BRAND.equals("samsung")) && (8 == apiLevel))) {
				Log.d(TAG, "Samsung---setMode(4)");
				audioManager.setMode(4);
			} else {
				Log.d(TAG, "setMode(MODE_NORMAL)");
				audioManager.setMode(AudioManager.MODE_NORMAL);	
			}

			Log.d(TAG, "doStartAudioCapture()---> startRecording");
			m_in_rec.startRecording();
		} else {
			Log.d(TAG, "doStartAudioCapture()---> XXXX,capture not Opened");
		}
	}

	/**
	 * Stops recording and releases the recorder through doCaptureQuit, so the next start builds a
	 * new one. It then returns the audio mode to normal.
	 */
	public static void doStopAudioCapture() {
		if (true == captureOpened) {
			Log.d(TAG, "doStopAudioCapture()---> stop");
			m_in_rec.stop();
			Log.d(TAG, "doStopAudioCapture()---> aftre stop()");
			doCaptureQuit();
			if(audioManager!=null)
			   audioManager.setMode(AudioManager.MODE_NORMAL);	
		} else {
			Log.d(TAG, "doStopAudioCapture()---> XXXX,capture not Opened");
		}
	}

	/**
	 * Sizes the capture buffer from AudioRecord.getMinBufferSize for 8000 Hz mono 16-bit audio and
	 * passes that size and rate to native code.
	 */
	public static void doAllocateBufferForCapture() {
		audioCaptureBufferSize = AudioRecord.getMinBufferSize(capturesampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		audioCaptureBuffer = new short[audioCaptureBufferSize];
		initCaptureJNI(audioCaptureBufferSize, (capturesampleRate));
	}

	/**
	 * Native code is told to prepare to quit before the Java buffer is dropped. After this, doRead
	 * returns 0 because the buffer is null.
	 */
	public static void doFreeBufferForCapture() {

		prepareQuitCapture();
		audioCaptureBuffer = null;
		audioCaptureBufferSize = 0;

	}

	/**
	 * Releases the recorder and clears the handle and flag. A second call does nothing because
	 * captureOpened is then false.
	 */
	public static void doCaptureQuit() {
		Log.i(TAG, "doCaptureQuit()");
		if (true == captureOpened) {
			m_in_rec.stop();
			// released, so the next open cycle's recorder can have the microphone
			m_in_rec.release();
			m_in_rec = null;
			handlerCapture =null;
			captureOpened = false;
		}
	}

	/**
	 * Builds the microphone AudioRecord with the size from doAllocateBufferForCapture. Its
	 * getState() result is only logged, and captureOpened is set in either case.
	 */
	public static void doCaptureInit() {
		Log.i(TAG, "doCaptureInit()");

		if (false == captureOpened) {
			Log.d("AudioCapture", "before new AudioRecord()");
			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, capturesampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, audioCaptureBufferSize);
			Log.d("AudioCapture", Integer.toString(m_in_rec.getState()));
			Log.d("AudioCapture", "after new AudioRecord()");
			captureOpened = true;
		}
	}

	/**
	 * Reads up to bufsize shorts into the shared capture buffer and returns the count. It returns
	 * 0 when capture is not open or the buffer has been freed. A negative AudioRecord result is
	 * logged and passed through. bufsize must not exceed the buffer's length.
	 */
	static int doRead(int bufsize) {
		int shortsread = 0;

		if (captureOpened) {
			if (null == audioCaptureBuffer) {
				Log.d(TAG, "audioCaptureBuffer = null, Cancel read..");
			} else {

					shortsread = m_in_rec.read(audioCaptureBuffer, 0, (bufsize));
				

				if (shortsread < 0) {
					Log.d(TAG, "read shorts < 0"
							+ (null == audioCaptureBuffer ? "buffer=null"
									: "buffer != null") + Integer.toString(bufsize));
				}
			
			}
		}
		return shortsread;
	}

	/**
	 * Starts one playback thread at playbackSampleRate; a second call while one is open does
	 * nothing.
	 */
	public static void doStartAudioPlayback() {

		if (false == playThreadOpened) {
			Log.d(TAG, "doStartAudioPlayback(), new()");
			playbackThread = new AudioPlaybackThread();
			playbackThread.doInit(playbackSampleRate);
			playbackThread.start();
			playThreadOpened = true;
		} else {
			Log.d(TAG, "doStartAudioPlayback(), do nothing");
		}
	}

	/**
	 * Interrupts the thread if it is still running, lets it quit, then drops it so that
	 * doStartAudioPlayback can create a fresh one.
	 */
	public static void doStopAudioPlayback() {
		if (true == playThreadOpened) {
			Log.i(TAG,
					(playbackThread.isAlive() ? "doStopAudioPlayback(), thrd alive."
							: "doStopAudioPlayback(), thrd not alive"));
			if (playbackThread.isAlive()) {
				playbackThread.interrupt();
			}
			playbackThread.doQuit();
			playbackThread = null;
			playThreadOpened = false;
		} else {
			Log.d(TAG, "doStopAudioPlayback(), do nothing");
		}
	}

	/**
	 * Computes the size and the array only while the buffer is null; after doFreeBuffer, the next
	 * call recomputes both. The constructor relies on this running before initPlaybackJNI.
	 */
	static void doAllocateBuffer() {

		Log.i(TAG, "doAllocateBuffer()");
		if (null == audioPlayBackBuffer) {
			audioPlaybackBufferSize = AudioTrack.getMinBufferSize(playbackSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			Log.d(TAG, "doAllocateBuffer() audioPlaybackBufferSize="+ Integer.toString(audioPlaybackBufferSize));
			audioPlayBackBuffer = new short[audioPlaybackBufferSize];
		}

	}

	public static void doFreeBuffer() {
		Log.i(TAG, "doFreeBuffer()");
		if (null != audioPlayBackBuffer) {

			audioPlayBackBuffer = null;
			audioPlaybackBufferSize = 0;
		}
	}

	/**
	 * Passes the shared playback array and length to the thread. playbackThread must exist, so
	 * doStartAudioPlayback has to come before any write.
	 */
	static void doWrite(int datalen) {
		if (null != audioPlayBackBuffer) {// write data to thrd
			playbackThread.doWrite(audioPlayBackBuffer, datalen);
		}

	}

    /**
     * initCaptureJNI is called from doAllocateBufferForCapture and initPlaybackJNI from the
     * constructor, each with a buffer size and sample rate. prepareQuitCapture is called from
     * doFreeBufferForCapture.
     */
    static native void initCaptureJNI(int buffersize, int samplerate); 
	public static native void initPlaybackJNI(int buffersize, int samplerate);
	static native void prepareQuitCapture(); 
	public static native void prepareQuitPlayback();
	
	static int validLength = 0;

	public static void setValidLength(int playbackValidLength) {
		validLength = playbackValidLength;

	}

//	for crop screen.
	static String VEDIO_CONFIG = "<ITRI><Video_H264_WIDTH>720</Video_H264_WIDTH><Video_H264_HEIGHT>480</Video_H264_HEIGHT>"+
			"<Video_CAPTURECROPLEFT>0</Video_CAPTURECROPLEFT><Video_CAPTURECROPTOP>0</Video_CAPTURECROPTOP>"+
			"<Video_CAPTURECROPWIDTH>720</Video_CAPTURECROPWIDTH><Video_CAPTURECROPHEIGHT>480</Video_CAPTURECROPHEIGHT>"+
			"<Video_DISPLAYCROPLEFT>0</Video_DISPLAYCROPLEFT><Video_DISPLAYCROPTOP>0</Video_DISPLAYCROPTOP>"+
			"<Video_DISPLAYCROPWIDTH>720</Video_DISPLAYCROPWIDTH><Video_DISPLAYCROPHEIGHT>480</Video_DISPLAYCROPHEIGHT>"+
			"</ITRI>";
	

}
