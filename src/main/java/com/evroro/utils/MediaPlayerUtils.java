/*
 * Plays short sounds through one static MediaPlayer that every instance shares, so starting a
 * sound stops any sound already playing, and releasePlayer can be called without an instance.
 */
package com.evroro.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放提示音; one player at a time for the whole app
 */
public class MediaPlayerUtils {
	private static MediaPlayer player;
	private Context context;

	public MediaPlayerUtils(Context context) {
		this.context = context;
	}

	public void startPlayer(int rawId) {
		// Frees the previous player first, so only one exists at a time; create returns null when
		// the sound cannot be loaded, and then nothing plays.
		releasePlayer();
		player = MediaPlayer.create(context, rawId);
		if (player != null) {
			player.start();
		}
	}

	public static void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
