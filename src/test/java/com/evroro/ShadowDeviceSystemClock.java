/*
 * Replaces Robolectric's SystemClock.sleep so it is decided per thread. On the main thread the
 * paused clock advances as before, and any other thread really sleeps the given milliseconds.
 */
package com.evroro;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's SystemClock.sleep waits; Robolectric's returns at once and moves the main looper's
 * clock on. Here the app's own background threads (the hard-key poller, ...) wait for real time,
 * as on the device; on the main thread the sleep moves the clock as before.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		// Advancing the clock on the main thread keeps looper-timed main-thread tasks in step with
		// the test.
		if (Looper.getMainLooper().isCurrentThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
