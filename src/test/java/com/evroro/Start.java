package com.evroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evroro.ui.EhomeUIActivity;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The start: Robolectric plays the device. The application is created from the manifest, the
 * launcher activity is started, every service the app asks for is started as the device would,
 * beside the gateway stand-in, and what the screen shows is printed, offline and then online
 * once the call library registers.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Controllers from start(cls, intent), held until destroyActivities ends them.
	 */
	private static final List<ActivityController<?>> activities = new ArrayList<>();

	/**
	 * What a device has and Robolectric leaves empty: the Wi-Fi's DHCP lease, the /data folder, and
	 * a media player that plays any sound it is given (the raw sounds, the ring6 file, recorded
	 * messages), each for 300 ms, as long as the raw WAVs last.
	 */
	public static void setUpDevice() {
		new File("/data").mkdirs();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
		// Every media source reports a 300 ms duration, so sounds finish instead of staying
		// unplayable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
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
		// Checks about 20 times a second: 20 seconds gives up to 401 checks. The condition is
		// tested before each step, so one that already holds returns at once.
		for (int i = 0; i <= seconds * 20; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			if (clock) {
				// Runs the tasks that fall due while the clock moves 50 ms.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			} else {
				// Runs only the tasks already due, without moving the clock.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Real time passes so that background threads, such as network readers, can move on.
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs what is due on the main looper; its clock stands still. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and sets up an activity as the device starts it; destroyActivities() ends it. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		return c.get();
	}

	/** Pauses, stops and destroys the activities set up by start(cls, intent). */
	public static void destroyActivities() {
		try {
			for (ActivityController<?> c : activities) {
				// Each activity goes through pause, stop and destroy in turn; finally clears the
				// list even if one of them throws.
				c.pause().stop().destroy();
			}
		} finally {
			activities.clear();
		}
	}

	/** The intent that opens a page of EhomeUIActivity: its layout and the class that runs it. */
	public static Intent page(int layout, Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), EhomeUIActivity.class)
				.putExtra("layoutId", layout).putExtra("className", cls.getName());
	}

	/** Clicks the views with the given ids, in turn. */
	public static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a grid item as a finger does, with the item's view. */
	public static void tap(GridView grid, int position) {
		// The position is passed as the item id as well.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Types the text into the latest dialog, the app's one-field input dialog, and confirms it. */
	public static void answer(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0)).setText(text);
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
	}

	/** The intent, which must open a cls. */
	public static Intent assertOpened(Class<?> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The next activity the activity started, which must be a cls. */
	public static Intent next(Activity a, Class<?> cls) {
		return assertOpened(cls, shadowOf(a).getNextStartedActivity());
	}

	/** Waits (as waitFor) for the next activity the app starts that is a cls; others are passed over. */
	public static Intent nextStarted(Class<?> cls, double seconds) throws Exception {
		Intent[] next = new Intent[1];
		// Each poll takes one intent off the queue, so activities of other classes are used up and
		// lost; the one-element array carries the match out of the lambda.
		assertTrue(cls.getName(), waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null && cls.getName().equals(next[0].getComponent().getClassName()), seconds));
		return next[0];
	}

	/** The class names of the services the app has asked to start since the last look. */
	public static List<String> startedServices() {
		List<String> asked = new ArrayList<>();
		// Reading takes each intent off the queue, so a second call returns only services asked
		// for since then.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			asked.add(i.getComponent().getClassName());
		}
		return asked;
	}

	/** Records each broadcast of the given actions the app receives from now on, as entry gives it. */
	public static List<String> broadcasts(Function<Intent, String> entry, String... actions) {
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The receiver is never unregistered, so the list goes on growing for the rest of the run.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(entry.apply(intent));
			}
		}, filter);
		return received;
	}

	/** The media players the app creates from now on. */
	public static List<MediaPlayer> players() {
		List<MediaPlayer> players = new ArrayList<>();
		// Replaces any earlier create listener, so only the latest list returned here gets new
		// players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/**
	 * Prints the visible views as an indented tree; an invisible view is skipped with its
	 * children, and a view without an id prints no name.
	 */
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
		// Runs the startup tasks already posted, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== home screen at start");
		print(home.getWindow().getDecorView(), "");
		// The door monitor stays disabled until registration.
		assertFalse(home.findViewById(R.id.monitor_door).isEnabled());

		// the account's registrar and outbound proxy: this machine
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putString("ip", "127.0.0.1").putString("ip2", "127.0.0.1").commit();
		GatewayStandIn gateway = GatewayStandIn.start();
		GatewayStandIn.startServices();
		// Gives registration up to 20 s, with the main looper's clock running.
		assertTrue(waitFor(() -> home.findViewById(R.id.monitor_door).isEnabled(), 20));
		System.out.println("== home screen after registration");
		print(home.getWindow().getDecorView(), "");
		GatewayStandIn.stopServices();
		gateway.stop();
	}
}
