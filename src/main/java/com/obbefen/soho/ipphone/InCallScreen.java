package com.obbefen.soho.ipphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.service.NotifyService;
import com.evroro.utils.Constant;
import com.evroro.utils.DataConversion;
import com.evroro.utils.FileUtils;
import com.obbefen.ui.CallActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InCallScreen extends Activity implements TcCallManagerListener {
	
	/**
	 * Intent extra keys and values: CALL_TYPE holds OUTGOINGCALL or INCOMINGCALL, and NUMBER holds
	 * the number shown on the call card and, for an outgoing call, dialled.
	 */
	public static String CALL_TYPE = "call_type";
	public static String INCOMINGCALL = "incomingcall";
	public static String OUTGOINGCALL = "outgoingcall";
	public static String NUMBER = "number";
	public static String BROADCAST_CALL = "broadcastcall";
	/**
	 * Elapsed-realtime start of the connected call, given to mCallCard.connected; onCallConnect
	 * sets it only when options is not 1.
	 */
	public static long base = 0;
	

	private Toast mToast;

	private final static String TAG = "InCallScreen";
	
	private Button mHangup;
	private Button mAccept;
	private Button mMute;
	private Button mHandFree;
	private Button mVolumeIncrease;
	private Button mVolumeDecrease;
	private ViewGroup mMainFrame;
	private SlidingDrawer mDialerContainer;
	private CallCard mCallCard;

	private AudioManager am;

	/**
	 * Tracks whether MuteOnCall was the last mute request sent, so each press of the mute button
	 * sends the opposite one.
	 */
	private boolean isMute = false;
	/**
	 * Set true in onCreate for an incoming call; isConnected turns true in onCallConnect.
	 */
	private boolean isICMCall;
	private boolean isConnected = false;
    private ImageView proVideo;	
    /**
     * Read by the receive thread after each pass and before posting a frame; set true by onStart
     * and by each valid address report, false by onStop.
     */
    private volatile boolean  enableThread;	
    // the picture thread now receiving and its socket, closed when the screen stops or a new address comes
    private volatile Thread photoThread;
    /**
     * Socket of the most recent receive thread, published so closePhotoSocket on the UI thread can
     * close it and unblock that thread.
     */
    private volatile Socket photoSocket;
    /**
     * Wall-clock time in milliseconds of the latest valid address report.
     */
    private long startStoreTime;
	public static long start_connect_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("InCallScreen onCreate");
		// Registered before the views exist; the matching delUAListener call is in onDestroy.
		ObbefenCallManagerAgent.Instance().addUAListener(this);
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// Shows the call over the lock screen, dismisses the keyguard and keeps the display on
		// while this window is visible.
		flags = flags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(flags);
		// requestWindowFeature must run before setContentView, or Android throws an exception.
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.incall_screen);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// One Toast reused by showToast, which only swaps its text before showing it again.
		mToast = Toast.makeText(InCallScreen.this, "", Toast.LENGTH_SHORT);
		mMainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		mCallCard = (CallCard) findViewById(R.id.callCard);
		
		mHangup = (Button) findViewById(R.id.hangup);
		mAccept = (Button) findViewById(R.id.accept);
		mMute = (Button) findViewById(R.id.mute);
		// Mute stays hidden until onCallConnect makes it visible.
		mMute.setVisibility(View.INVISIBLE);
		mHandFree = (Button) findViewById(R.id.handFree);
		mHandFree.setVisibility(View.VISIBLE);
		proVideo = (ImageView) findViewById(R.id.proBar_video);
		proVideo.setVisibility(View.VISIBLE);
		mHandFree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "am.isSpeakerphoneOn() is " + am.isSpeakerphoneOn());
				// Flips the current speakerphone state; onStop turns it back off.
				am.setSpeakerphoneOn(!am.isSpeakerphoneOn());
				
			}
		});

		mVolumeIncrease = (Button) findViewById(R.id.volume_increase);
		// Before connection the volume keys adjust STREAM_MUSIC; onCallConnect rebinds both to
		// STREAM_VOICE_CALL.
		mVolumeIncrease.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
				
			}
		});
		
		mVolumeDecrease = (Button) findViewById(R.id.volume_decrease);
		mVolumeDecrease.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
				
			}
		});
		

		
		mAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ObbefenCallManagerAgent.Instance().AnswerCall(0);
				mAccept.setVisibility(View.GONE);
				
			}
		});
		
		// Default hang-up for an outgoing call. finish() only schedules the activity's end, so
		// EndCall on the next line still runs.
		mHangup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_ended);
				mCallCard.terminated();
				System.out.println("ObbefenCallManagerAgent.Instance().EndCall(0)");
				finish();
				ObbefenCallManagerAgent.Instance().EndCall(0);
				
			}
		});
		
		mMute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isMute is flipped before the agent call, so the icon and toast match the request
				// just sent.
				if (!isMute) {
					isMute = !isMute;
					ObbefenCallManagerAgent.Instance().MuteOnCall(0);
					mMute.setBackgroundResource(R.drawable.mute_2);
					showToast(R.string.mute_open);
				} else {
					isMute = !isMute;
					ObbefenCallManagerAgent.Instance().MuteOffCall(0);
					mMute.setBackgroundResource(R.drawable.mute_1);
					showToast(R.string.mute_clear);
				}
			}
		});
		isICMCall = false;
		isConnected = false;
		String number = null;
		number = getIntent().getStringExtra(NUMBER);
		// With any other CALL_TYPE, or none, no call is started and the accept button keeps its
		// layout visibility.
		if (OUTGOINGCALL.equals(getIntent().getStringExtra(CALL_TYPE))) {
			mAccept.setVisibility(View.GONE);
			// Dials at once with the NUMBER extra, which is null if the intent lacks it.
			ObbefenCallManagerAgent.Instance().MakeCall(0, number);
		} else if (INCOMINGCALL.equals(getIntent().getStringExtra(CALL_TYPE))) {
			// For an incoming call, accept goes through NotifyService.acceptCall and hang-up
			// rejects with code 603 instead of ending; NotifyService.autoAnswer is then invoked.
			// Later callbacks can rebind both buttons again.
			isICMCall = true;
			mAccept.setVisibility(View.VISIBLE);
			mAccept.setVisibility(View.VISIBLE);
			mAccept.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "send notify *59");
					NotifyService.acceptCall();
					mAccept.setVisibility(View.GONE);
				}
			});
			
		    mHangup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_ended);
					mCallCard.terminated();
					System.out.println("ObbefenCallManagerAgent.Instance().RejectCall(0, 603)");
					ObbefenCallManagerAgent.Instance().RejectCall(0, 603);
					finish();
					
				}
			});
			NotifyService.autoAnswer();
			
		}
		// The card keeps its default text when the intent carries no number.
		if (number != null) {
			mCallCard.setNumber(number);
		}
		setupDialpad();
	}
	
	/**
	 * Binds the twelve keypad buttons, each sending its own character through PlayDTMF with the
	 * same other arguments, and keeps mDialerContainer so onCallConnect can show it when
	 * CallActivity.isOutline is set.
	 */
	private void setupDialpad() {
		
		mDialerContainer = (SlidingDrawer) findViewById(R.id.dialer_container);
		ImageButton imgBtnOne = (ImageButton) findViewById(R.id.one);
		ImageButton imgBtnTwo = (ImageButton) findViewById(R.id.two);
		ImageButton imgBtnThree = (ImageButton) findViewById(R.id.three);
		ImageButton imgBtnFour = (ImageButton) findViewById(R.id.four);
		ImageButton imgBtnFive = (ImageButton) findViewById(R.id.five);
		ImageButton imgBtnSix = (ImageButton) findViewById(R.id.six);
		ImageButton imgBtnSeven = (ImageButton) findViewById(R.id.seven);
		ImageButton imgBtnEight = (ImageButton) findViewById(R.id.eight);
		ImageButton imgBtnNine = (ImageButton) findViewById(R.id.nine);
		ImageButton imgBtnStar= (ImageButton) findViewById(R.id.star);
		ImageButton imgBtnZero = (ImageButton) findViewById(R.id.zero);
		ImageButton imgBtnPound= (ImageButton) findViewById(R.id.pound);
		
		imgBtnOne.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click one");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '1', 101, -1);
			}
		});
		
		imgBtnTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click two");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '2', 101, -1);
			}
		});
		
		imgBtnThree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click three");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '3', 101, -1);
			}
		});
		imgBtnFour.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click four");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '4', 101, -1);
			}
		});
		
		imgBtnFive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click five");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '5', 101, -1);
			}
		});
		
		imgBtnSix.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click six");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '6', 101, -1);
			}
		});
		
		imgBtnSeven.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click seven");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '7', 101, -1);
			}
		});
		
		imgBtnEight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click eight");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '8', 101, -1);
			}
		});
		
		imgBtnNine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click nine");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '9', 101, -1);
			}
		});
		imgBtnStar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click star");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '*', 101, -1);
			}
		});
		
		imgBtnZero.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click zero");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '0', 101, -1);
			}
		});
		
		imgBtnPound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "click pound");
				ObbefenCallManagerAgent.Instance().PlayDTMF(1, 1, '#', 101, -1);
			}
		});
	}
	
	/**
	 * Hides the speaker button when FileUtils.isMobile() is true and shows it otherwise.
	 */
	private void setHandFreeVisibility() {
		if (FileUtils.isMobile()) {
			mHandFree.setVisibility(View.INVISIBLE);
		} else {
			mHandFree.setVisibility(View.VISIBLE);
		}
	}
	
	private void showToast(int resId) {
		mToast.setText(resId);
		mToast.show();
	}
	
	@Override
	protected void onStart() {
		// Allows frames to be shown again but starts no receive thread; only onReportJPEGInfo does
		// that.
		enableThread = true;
		// NOTIFYSTATUS goes down here and up in onStop, so the two stay paired over each visible
		// period; the broadcast tells receivers of "notification show action" that the count
		// changed.
		Constant.NOTIFYSTATUS--;
		Intent mIntent = new Intent("notification show action");
        sendBroadcast(mIntent);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Clearing the flag ends the receive loop after its current pass, and closing the socket
		// makes a blocked connect or read throw so that pass ends now.
		enableThread = false;	
		closePhotoSocket();
		// Records this class in Constant.ACTIVITYCLASS whenever the screen leaves view.
		Constant.ACTIVITYCLASS = getClass();
		Constant.NOTIFYSTATUS ++;
		Intent intent = new Intent("notification show action");
        sendBroadcast(intent);
		am.setSpeakerphoneOn(false);
		// Any stop, including moving this screen to the background, hangs up through the agent.
		ObbefenCallManagerAgent.Instance().hangup();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters so the agent stops calling back into a destroyed activity.
		ObbefenCallManagerAgent.Instance().delUAListener(this);
		super.onDestroy();
	}

	/**
	 * Conference, dialing, state-change and wait-on-hook events are ignored by this screen.
	 */
	@Override
	public void onCallConference(int call, int state, int substate, int options,
			String Number, String Name) {
		

	}

	/**
	 * With options 1 the accept button returns and, when pressed, answers and sends the "*59"
	 * notify; otherwise the call timer starts from now. Either way the hang-up button now ends the
	 * call and the volume keys move to the voice-call stream.
	 */
	@Override
	public void onCallConnect(int call, int state, int substate, int options,
			String number, String name) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
                
                
				Log.i(TAG, "onCallConnect... number is number options is " + options);
				// The dialpad drawer is only shown when CallActivity.isOutline is set.
				if (CallActivity.isOutline)
					mDialerContainer.setVisibility(View.VISIBLE);
				mMute.setVisibility(View.VISIBLE);
				isConnected = true;
				
				if (1 == options) {
					
					mAccept.setVisibility(View.VISIBLE);
					mAccept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i(TAG, "send notify *59");
							ObbefenCallManagerAgent.Instance().AnswerCall(0);
							ObbefenCallManagerAgent.Instance().SendIGNotify(0, "*59");
							mAccept.setVisibility(View.GONE);
						}
					});
					
		
				} else {
					
					// Stored in the static base so the call card's timer counts from this connect.
					InCallScreen.base = SystemClock.elapsedRealtime();
					mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_connected);
					mCallCard.connected(InCallScreen.base);
				}
				
				// Once connected, hang-up ends the call with EndCall rather than rejecting or
				// cancelling it, and calls the agent before finishing.
				mHangup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_ended);
						mCallCard.terminated();
						System.out.println("ObbefenCallManagerAgent.Instance().EndCall(0)");
						ObbefenCallManagerAgent.Instance().EndCall(0);
						
						finish();
					}
				});
				
				mVolumeIncrease.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Adjusts the in-call stream; FLAG_ALLOW_RINGER_MODES is not passed here.
						am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
								AudioManager.ADJUST_RAISE, 
								AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
						
					}
				});
				
				mVolumeDecrease.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
								AudioManager.ADJUST_LOWER, 
								AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
						
					}
				});
				
			}
			
		});
	}

	@Override
	public void onCallDialing(int call, int state, int substate, int options,
			String Number, String Name) {
		

	}

	/**
	 * The screen closes when the call goes idle; onStop then still calls hangup on the agent.
	 */
	@Override
	public void onCallIdle(int call, int state, int substate, int options,
			String number, String name) {
	
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				
				Log.d(TAG, "onCallIdle");
				InCallScreen.this.finish();
			}
			
		});

	}

	@Override
	public void onCallStateChanged(int call, int state, int substate,
			int options, String Number, String Name) {
		

	}

	/**
	 * While ringing, the card shows the offering state and hang-up rejects with code 603 and
	 * closes the screen.
	 */
	@Override
	public void onCallIncomingAndRinging(int call, int state, int substate,
			int options, String number, String name) {
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {


				// Show call information
				mCallCard.offering();
				
				mHangup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_ended);
						mCallCard.terminated();
						System.out.println("ObbefenCallManagerAgent.Instance().RejectCall(0, 603)");
						ObbefenCallManagerAgent.Instance().RejectCall(0, 603);
						
						finish();
					}
				});
			}
		
		});

	}

	/**
	 * Local, remote and two-sided hold all show the same hold state on the card.
	 */
	@Override
	public void onCallLocalHold(int call, int state, int substate, int options,
			String number, String name) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallCard.holdCall();
			}
		});
	}

	@Override
	public void onCallLocalRemoteHold(int call, int state, int substate,
			int options, String number, String name) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallCard.holdCall();
			}
		});

	}

	@Override
	public void onCallRemoteHold(int call, int state, int substate, int options,
			String number, String name) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallCard.holdCall();
			}
		});
		
	}

	/**
	 * While waiting for an answer, the card shows the proceeding state and hang-up cancels the
	 * call through CancelCall.
	 */
	@Override
	public void onCallWaitAnswer(int call, int state, int substate, int options,
			String number, String name) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallCard.proceeding();
				
				mHangup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mMainFrame.setBackgroundResource(R.drawable.bg_in_call_gradient_ended);
						mCallCard.terminated();
						System.out.println("ObbefenCallManagerAgent.Instance().CancelCall(0)");
						ObbefenCallManagerAgent.Instance().CancelCall(0);
						
						finish();
					}
				});
			
			}
		});

	}

	@Override
	public void onCallWaitOnHook(int call, int state, int substate, int options,
			String number, String name) {
		

	}

	/**
	 * Session, trunk, tone, camera, DTMF and video reports are not used by this screen.
	 */
	@Override
	public void onNewSessionCreated(int line, int state, int options) {
		

	}

	@Override
	public void onReportTrunkInfo(int line, int sessionid, String sz_direction,
			String sz_tgn, String sz_substate) {
		

	}

	@Override
	public void onReportJPEGInfo(String remoteaddress, int port) {
		System.out.println("ODP address:"+remoteaddress+" port"+port);
				// A null or empty address is ignored. Each valid report starts a new receive
				// thread in place of the one before. enableThread is set first so the loop does
				// not exit at once.
				if((remoteaddress!=null)&&(!remoteaddress.equals(""))){
					enableThread = true;	
		            startStoreTime = System.currentTimeMillis();
			        final String odpaddress=remoteaddress;
					final int odpport = port;
					// The new thread is stored in photoThread before the old socket is closed, so
					// when the old thread's blocked read fails its loop sees it is no longer
					// current and exits instead of reconnecting.
					photoThread = new Thread() {
						@Override
						public void run() {
							initReceivePhotoSocket(odpaddress, odpport);
						}
					};
					// The new thread has not started yet, so photoSocket still names the old
					// thread's socket and only that one is closed.
					closePhotoSocket();
					photoThread.start();	
				}
				

	}
	
	/**
	 * Receives length-prefixed frames from the given address and shows each one on proVideo. Runs
	 * on its own thread and ends when enableThread is false at the end of a pass, or when a newer
	 * thread has taken over.
	 */
	private void initReceivePhotoSocket(String photoIp, int photoPort) {

		// picSocket null means the next pass must connect again; each failure resets it to null.
		Socket picSocket = null;
        InputStream in = null;
        final  byte[] photoPictureHead = new byte[4];
		// Largest accepted frame: 100*1000 = 100000 bytes, reused for every frame.
		final  byte[] imageBuffer = new byte[100*1000];
		
		// Each frame is a 4-byte length header followed by the image bytes;
		// on any error the socket is closed and reconnected while enabled.
		do {
			try {
				if (picSocket == null) {
					picSocket = new Socket();
					// Published before connect, so closePhotoSocket can also abort a connect still
					// pending.
					photoSocket = picSocket;
					 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						System.out.println(sdf.format(new Date(System.currentTimeMillis()))+"Picture socket connecting server.."+photoIp+ ":" + photoPort);
					// A timeout of 0 waits for the connection without limit.
					picSocket.connect(new InetSocketAddress(photoIp, photoPort), 0);
					in = picSocket.getInputStream();
				}

				if (in != null) {
					// The header is read whole. A stream that ends throws EOFException, so the catch
					// below closes the socket and the next pass connects again.
					new DataInputStream(in).readFully(photoPictureHead);
					int realcount = photoPictureHead.length;
					if (realcount == 4) {
						int length = DataConversion.hBytesToInt(photoPictureHead);
						// A negative length, or one larger than the buffer such as 150000 against
						// 100000, is treated as a stream error, so the catch drops the connection
						// and the next pass starts afresh on a new one.
						if (length < 0 || length > imageBuffer.length) {
							throw new IOException("Invalid frame length: " + length);
						}
						int photolength = 0;
						// read may return fewer bytes than asked; for length 5000 a first read of
						// 3000 leaves 2000, which the next pass reads at offset 3000.
						do {
							realcount = in.read(imageBuffer, photolength, length - photolength);
							if (realcount != -1) {
								photolength = photolength + realcount;
							}
						} while ((length- photolength > 0) && (realcount != -1));

						// If the stream ended mid-frame the partial frame is dropped; the next
						// readFully then throws and the socket is reconnected.
						if (realcount != -1) {
							// Zero-length frames are skipped, and frames arriving after onStop are
							// not posted.
							if (length > 0 && enableThread) {
								// Copied because imageBuffer is overwritten by the next frame
								// while the UI thread may still be decoding this one.
								final byte[] photobytes = new byte[length];
								System.arraycopy(imageBuffer, 0 , photobytes, 0, length);
								proVideo.post(new Runnable() {
									
									@Override
									public void run() {
										BitmapFactory.Options opts = new BitmapFactory.Options();
										// inSampleSize 2 decodes at half width and height, a
										// quarter of the pixels.
										opts.inSampleSize = 2;
										System.out.println("before display decode photo starting...");
										Bitmap bmap = BitmapFactory.decodeByteArray(photobytes, 0, photobytes.length, opts);  
										System.out.println("before display decode photo finish...");
										// decodeByteArray returns null for bytes it cannot decode;
										// the previous image then stays shown.
										if (bmap != null) {
											proVideo.setImageBitmap(bmap);
											System.out.println("guestimg.setImageBitmap.........");
										}
									}
								});
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure, including the one caused by closePhotoSocket, closes this socket so
				// the next pass reconnects if the loop continues.
				e.printStackTrace();
				Log.d(TAG, System.currentTimeMillis() + "closeReceivePhotoSocket");
					if (picSocket != null) {
						try {
							picSocket.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						Log.d(TAG, System.currentTimeMillis() + "Socket closed");
						picSocket = null;
					}				
			}
		} while (enableThread && photoThread == Thread.currentThread());
		Log.d(TAG, System.currentTimeMillis() + "closeReceivePhotoSocket");
			// Closes the socket still open when the loop ends without an error.
			if (picSocket != null) {
				try {
					picSocket.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				Log.d(TAG, System.currentTimeMillis() + "Socket closed");	
			}
	}
	/** Closes the picture socket, so a thread blocked in its connect or read returns. */
	private void closePhotoSocket() {
		// The volatile field is read once, so the null check and close act on the same socket even
		// if another thread changes the field.
		Socket s = photoSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPlayTone(int line, int tonetype) {
		

	}

	@Override
	public void onReportIPCameraInfo(String macAddress, String ip, String port, String Password) {
		

	}

	/**
	 * Only logs the reported partner.
	 */
	@Override
	public void onReportBusyCallPartnerInfo(String PartnerInfo) {
	    System.out.println("InCallScreen-------onReportBusyCallPartnerInfo**********************partner="+PartnerInfo);
	}

	@Override
    public void onAttachedToWindow() {    
        // The window is attached by now, and since Android 4.0 its type can no longer change then;
        // FLAG_SHOW_WHEN_LOCKED (onCreate) shows the screen over the lock screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);  
        super.onAttachedToWindow();  
    }

	@Override
	public void onReportInbandDTMFInfo(int type) {

		
	}

	@Override
	public void onReportOutbandDTMFInfo(int digit) {

		
	}

	@Override
	public void onReportVideoStatus(int i) {

		
	}

	
	
}
