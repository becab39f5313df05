/*
 * Plays call tones through one static MediaPlayer shared by all the static methods. A receiver
 * registered in onCreate drives it: action "-20479" plays the environment ring, which is cut off
 * after 60 s, and RINGSERVICEACTION uses an int "ringType" to choose file playback, stop, release,
 * ringtone, ringback, busy tone or custom URI. The start methods create a player only when none
 * exists, so a live player keeps its own sound, and release or stop must come first to switch
 * tones. The static context is cleared in onDestroy.
 */
package com.evroro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.evroro.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Class name：RingService
 * @Description：Ring service, used for ringing calls
 */
public class RingService extends Service {

	private BroadcastReceiver receiver;

	private static MediaPlayer mMediaPlayer = null;
	private static Context mContext = null;
	
	static long lockPlayRingtone = 0;
	static long lockPlayRingback = 0;
	static long lockRelease = 0;

	public static final String RINGSERVICEACTION = "ring.service.action";

	/**
	 * Values of the "ringType" extra, matched in the receiver's switch.
	 */
	public static final int PLAY = 1;
	public static final int STOP = 2;
	public static final int RELEASE = 3;
	public static final int PLAYRINGTONE = 4;
	public static final int PLAYRINGBACK = 5;
	public static final int PLAYBUSYTONE = 6;
	public static final int PLAYCUSTOMTONE = 7;
	
	// 自定义铃声uri
	public static final String CUSTOMTONEURI = "customtoneuri";
	/**
	 * Set by a PLAY broadcast and read by play(); static because play() is static.
	 */
	private static String path;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("RingService onCreate...");
		// The static methods need this context to create players; it is null after onDestroy.
		mContext = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(RINGSERVICEACTION);
		
		filter.addAction("-20479");
		receiver = new Receiver();

		// Only senders holding the app's RING permission reach this receiver.
		registerReceiver(receiver, filter, "com.evroro.permission.RING", null);

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		System.out.println("RingService onDestroy...");
		// Unregistering before release keeps a late broadcast from starting a player that would
		// then outlive the service.
		unregisterReceiver(receiver);
		release();
		mContext = null;
		super.onDestroy();
	}
	
	/**
	 * Releases any current player before creating a new one from path. MediaPlayer.create returns
	 * null on failure, and then start is skipped.
	 */
	public static void play() {
		Uri uri = Uri.fromFile(new File(path));
		release();
		try {
			mMediaPlayer = MediaPlayer.create(mContext , uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
		
	}

	public static synchronized void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		release();
	}

	public static synchronized void release() {
		System.out.println("release()");
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// The field ends up null on every path, so the next start method creates a fresh player.
		mMediaPlayer = null;
	}

	/**
	 * 播放默认的来电铃声
	 */
	public static synchronized void startRingtone() {
		System.out.println("play ringtone");
		
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.ringtone_60seconds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
		
	}

	/**
	 * 播放默认的回铃音
	 */
	public static synchronized void startRingback() {
		System.out.println("play ringback");
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.standard_2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ringback and busy tone loop until stopped, while the ringtone plays once.
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mMediaPlayer.setLooping(true);
		}
	}
	
	/**
	 * 播放忙音
	 */
	public static synchronized void startBusytone() {
		System.out.println("play busytone");
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.busytone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mMediaPlayer.setLooping(true);
		}
	}
	
	/**
	 * 播放环境铃声
	 */
	private static synchronized void playEnvironmentRing() {
		System.out.println("play EnvironmentRing");
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, R.raw.envring);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mMediaPlayer.setLooping(true);
		}
		// Each call schedules its own 60000 ms timeout, and the task captures the player current
		// at this moment.
		Timer timer = new Timer();
		timer.schedule(new EnvironmentRingTimeOut(), 60000L);
	}
	
	/**
	 * 播放自定义音
	 * @param uri
	 */
	private static synchronized void playCustomTone(Uri uri) {
		System.out.println("play CustomTone");
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(mContext, uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the default ringtone when the URI gives no player.
		if (mMediaPlayer == null) {
			//播放默认铃声
			startRingtone();
		} else if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mMediaPlayer.setLooping(true);
		}
	}

	/**
	 * @Class name：Receiver
	 * @Description：RingService receiver
	 * 
	 */
	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This action ignores ringType.
			if (intent.getAction().equalsIgnoreCase("-20479")) {
				playEnvironmentRing();
				return;
			}else{
				// A missing ringType reads 0, which matches no case, so the broadcast is ignored.
				switch (intent.getIntExtra("ringType", 0)) {
				case PLAY:
					// 播放自定义铃声
					System.out.println("BroadcastReceiver......1");
					path = intent.getStringExtra("ringPath");
					if (null != path) {
						// The name is taken as relative to a fixed ring directory on external
						// storage.
						path = "/sdcard/ring" + File.separator + path;
						release();
						play();
					}
					break;
				case STOP:
					stop();
					break;
				case RELEASE:
					// 释放播放资源
					System.out.println("BroadcastReceiver......release()");
					release();
					break;
				case PLAYRINGTONE:
					// 播放默认来电铃声
					System.out.println("BroadcastReceiver......startRingtone()");
					startRingtone();
					break;
				case PLAYRINGBACK:
					// 播放默认回铃音
					System.out.println("BroadcastReceiver......startRingback()");
					startRingback();
					break;
				case PLAYBUSYTONE:
					// 播放忙音
					System.out.println("BroadcastReceiver......startBusytone()");
					startBusytone();
					break;
				case PLAYCUSTOMTONE:
					//播放自定义铃声
					Uri mUri = Uri.parse(intent.getStringExtra(CUSTOMTONEURI));
					System.out.println("Uri is " + mUri);
					playCustomTone(mUri);
					break;
				}
			}
		}
	}
	
	static class EnvironmentRingTimeOut extends TimerTask {
		// the environment ring's player; a tone started since then has its own
		private final MediaPlayer player = mMediaPlayer;

		public void run() {
			synchronized (RingService.class) {
				// Releases only if the current player is still the captured one, so a tone started
				// after a release is left alone. It holds the same lock as the static synchronized
				// methods so that it cannot interleave with them.
				if (mMediaPlayer != null && mMediaPlayer == player) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	} 
}
