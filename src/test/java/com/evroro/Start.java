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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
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
