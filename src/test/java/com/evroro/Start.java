package com.evroro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric plays the device. The application is created from the manifest, the
 * launcher activity is started, every service the app asks for is started as the device would,
 * beside the gateway stand-in, and what the screen shows is printed, offline and then online
 * once the call library registers.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** What a device has and Robolectric leaves empty: the Wi-Fi's DHCP lease. */
	public static void setUpDevice() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
	}

	/** Runs the main looper, its clock too, until the condition holds, for at most the given seconds. */
	public static boolean waitFor(BooleanSupplier condition, double seconds) throws Exception {
		return wait(condition, seconds, true);
	}

	/** Like waitFor, but the main looper's clock stands still. */
	public static boolean waitIdle(BooleanSupplier condition, double seconds) throws Exception {
		return wait(condition, seconds, false);
	}

	private static boolean wait(BooleanSupplier condition, double seconds, boolean clock) throws Exception {
		for (int i = 0; i <= seconds * 20; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			if (clock) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(50);
		}
		return false;
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + id + text + (v.isEnabled() ? "" : " (disabled)"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}

	@Test
	public void start() throws Exception {
		// as in a new process, though other tests in this JVM may have registered already
		ObbefenCallManagerAgent.registerState = 0;
		EhomeActivity home = Robolectric.buildActivity(EhomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== home screen at start");
		print(home.getWindow().getDecorView(), "");
		assertFalse(home.findViewById(R.id.monitor_door).isEnabled());

		// the account's registrar and outbound proxy: this machine
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putString("ip", "127.0.0.1").putString("ip2", "127.0.0.1").commit();
		GatewayStandIn gateway = GatewayStandIn.start();
		GatewayStandIn.startServices();
		assertTrue(waitFor(() -> home.findViewById(R.id.monitor_door).isEnabled(), 20));
		System.out.println("== home screen after registration");
		print(home.getWindow().getDecorView(), "");
		GatewayStandIn.stopServices();
		gateway.stop();
	}
}
