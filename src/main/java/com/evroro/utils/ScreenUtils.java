/*
 * Wakes the screen and turns off the keyguard, then undoes both. A wake lock and a keyguard lock
 * are made once in the constructor and reused by every later call.
 */
package com.evroro.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * 屏幕点亮/关闭
 */
public class ScreenUtils {
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;

	public ScreenUtils(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ehome:screen");
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("ehome");
	}

	public void lightAndUnlockScreen() {
		// Wake locks are reference counted by default, so the isHeld checks keep a repeated light
		// or off from stacking acquires or releasing one that is not held.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		keyguardLock.disableKeyguard();
	}

	public void lightOffScreen() {
		// Re-enables the keyguard before releasing the wake lock, the reverse of
		// lightAndUnlockScreen.
		keyguardLock.reenableKeyguard();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
