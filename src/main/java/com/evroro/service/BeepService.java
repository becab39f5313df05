/*
 * Plays one sound through MediaPlayerUtils each time it is started, with the "songID" extra
 * picking the raw resource and long_beep as the default. Stopping the service releases the shared
 * player.
 */
package com.evroro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evroro.R;
import com.evroro.utils.MediaPlayerUtils;

/**
 * Playing beep
 * @field - playerUtils - music player
 *
 */
public class BeepService extends Service {
	
	MediaPlayerUtils playerUtils;
	
	@Override 
	public IBinder onBind(Intent intent) {
	return null; 
	
	}
	
	@Override 
	public void onCreate() {
		playerUtils = new MediaPlayerUtils(this);
		super.onCreate(); 
	} 
	
	@Override 
	public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId);
		// A system restart can deliver a null intent, and then nothing plays.
		if (intent != null) {
			int songID = intent.getIntExtra("songID", R.raw.long_beep);
			playerUtils.startPlayer(songID);
		}
	}
	
	@Override 
	 public void onDestroy() { 
		super.onDestroy(); 
		if (playerUtils != null) {
			MediaPlayerUtils.releasePlayer();
		}
	} 
}
