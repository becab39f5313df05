/*
 * Tests how the panel's services react to events typed into a GatewayStandIn gateway after
 * registration (reset, device health, ring, auto-test), to alarm broadcasts, and to hard keys read
 * from the /data/key.log file. Each test links or starts only the services it needs. tearDown ends
 * activities and services, stops the gateway if one was started, forces the shared call agent back
 * to idle, and restores devicetype and the key file. This ensures the next test starts with no
 * call and no pending key.
 */
package com.evroro.service;

import static com.obbefen.soho.ipphone.ObbefenCallManagerAgent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.R;
import com.evroro.Start;
import com.evroro.ui.HotKeyOpenDoor;
import com.evroro.ui.Monitor_homegate;
import com.evroro.ui.PhoneActivity;
import com.evroro.ui.PromptResetDefaultActivity;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The gateway's events (J8) as the services receive them, and the hard keys (J13). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * The test waits for this file to exist after starting NotifyService; a first line of "00"
	 * means no key is pending, which is what press() waits for.
	 */
	private static final Path KEY = Paths.get("/data/key.log");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The agent is a singleton shared by all tests, so its call state has to be reset in tearDown.
	 */
	private final ObbefenCallManagerAgent agent = ObbefenCallManagerAgent.Instance();
	private GatewayStandIn gateway;

	@After
	public void tearDown() throws Exception {
		Start.destroyActivities();
		GatewayStandIn.stopServices();
		if (gateway != null) {
			gateway.stop();
		}
		// A test that stops mid-call would leave the agent ringing or connected; the state change
		// is sent only when the agent is not already idle.
		if (agent.getState() != STATE_IDLE) {
			agent.OnCallStateChanged(0, STATE_IDLE, 0, 0, "", "");
		}
		// secondTimes is static; the hard-key test also sets it false at its start, so both ends
		// agree on the value.
		Monitor_homegate.secondTimes = false;
		FileUtils.setIniKey("devicetype", "0");
		// Writes back the idle key value that press() waits for.
		Files.write(KEY, "00\n".getBytes());
	}

	/** The gateway stand-in, the given services and the link to it, connected and registered. */
	private void link(Class<?>... services) throws Exception {
		FileUtils.setIniKey("register", "0");
		// The services passed in are started together with the linked gateway for number 1001.
		gateway = GatewayStandIn.link("1001", true, services);
	}

	@Test
	public void resetEventsResetTheSettingsAndSaySo() throws Exception {
		link(NotifyService.class);
		// reset 3 clears register and serveraddress but keeps phonenum; reset 4 also clears
		// phonenum and puts serverport back to 18600, so type 4 resets more.
		gateway.type("reset 3");
		// The reset type reaches the prompt as the byte extra reset_type; the default 0 makes a
		// missing extra fail the equality.
		assertEquals(3, Start.nextStarted(PromptResetDefaultActivity.class, 10).getByteExtra("reset_type", (byte) 0));
		assertEquals("0", FileUtils.getIniKey("register"));
		assertEquals("", FileUtils.getIniKey("serveraddress"));
		assertEquals("1001", FileUtils.getIniKey("phonenum"));

		gateway.type("reset 4");
		assertEquals(4, Start.nextStarted(PromptResetDefaultActivity.class, 10).getByteExtra("reset_type", (byte) 0));
		assertEquals("", FileUtils.getIniKey("phonenum"));
		assertEquals("18600", FileUtils.getIniKey("serverport"));
	}

	@Test
	public void doorStationFaultIsNotifiedUntilItWorks() throws Exception {
		link(NotifyService.class);
		gateway.type("health 0 fault");
		// The one-element array lets the lambda hand out the notification it found, since a lambda
		// may only capture effectively final locals.
		Notification[] shown = new Notification[1];
		// The drawable resource id doubles as the notification id; a fault on station 0 posts
		// under activate_bg with the front door name as ticker.
		assertTrue(Start.waitFor(() -> (shown[0] = shadowOf(Constant.mNotificationManager)
				.getNotification(R.drawable.activate_bg)) != null, 10));
		assertEquals(app.getString(R.string.odp_front), shown[0].tickerText.toString());
		// No notification may be posted under activate_on for a fault.
		assertNull(shadowOf(Constant.mNotificationManager).getNotification(R.drawable.activate_on));

		// "health 0 ok" must cancel the activate_bg notification.
		gateway.type("health 0 ok");
		assertTrue(Start.waitFor(() -> shadowOf(Constant.mNotificationManager)
				.getNotification(R.drawable.activate_bg) == null, 10));
	}

	@Test
	public void environmentRingPlaysItsSound() throws Exception {
		List<MediaPlayer> players = Start.players();
		// release() is called before and after the test so no player from another test is left in
		// RingService's static state.
		RingService.release();
		link(RingService.class);
		gateway.type("ring");
		// The first player created must be playing; it is also checked for the envring resource
		// and for looping until the service ends.
		assertTrue(Start.waitFor(() -> !players.isEmpty() && players.get(0).isPlaying(), 10));
		assertEquals(R.raw.envring, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isLooping());
		// the service's end ends the ring
		GatewayStandIn.stopServices();
		// The state is read right after stopServices with no wait, so the service's end must
		// release the player synchronously.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		RingService.release();
	}

	@Test
	public void callsDuringAnAlarmAreNotifiedWithTheLatestCaller() throws Exception {
		// No gateway is linked here; the alarm state comes from the security.alarming broadcast
		// alone.
		GatewayStandIn.startService(NotifyService.class);
		for (String number : new String[] { "101", "102" }) {
			app.sendBroadcast(new Intent("security.alarming").putExtra(InCallScreen.NUMBER, number));
			// Each broadcast is idled before the next, so the first is handled first; the
			// notification under id 98765 must then carry the later number, 102.
			Start.idle();
		}
		Notification shown = shadowOf(Constant.mNotificationManager).getNotification(98765);
		assertEquals("102", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(InCallScreen.NUMBER));
	}

	@Test
	public void autoTestMakesTimedCallsUntilStopped() throws Exception {
		// IDPList is static, so this replaces whatever an earlier test's sync left in it.
		EhomeActivity.IDPList = new ArrayList<>(List.of("101", "102"));
		link(NotifyService.class);
		// this panel (1001) calls 102 and hangs up after 2 s; the next call 1 s later
		gateway.type("autotest 1001 102 2 1 1");
		Intent call = Start.nextStarted(InCallScreen.class, 10);
		assertEquals(InCallScreen.OUTGOINGCALL, call.getStringExtra(InCallScreen.CALL_TYPE));
		assertEquals("102", call.getStringExtra(InCallScreen.NUMBER));
		// Robolectric only records started activities, so the test builds the call screen itself
		// from the captured intent.
		Start.start(InCallScreen.class, call);
		assertTrue(Start.waitFor(() -> agent.getState() == STATE_CONNECT, 10));
		// Reaching IDLE without the test hanging up shows the timed hang-up after 2 s.
		assertTrue(Start.waitFor(() -> agent.getState() == STATE_IDLE, 10));
		// A second InCallScreen start for 102 is the next call of the cycle.
		assertEquals("102", Start.nextStarted(InCallScreen.class, 10).getStringExtra(InCallScreen.NUMBER));

		gateway.type("autotest stop");
		// autoTest is a static flag on NotifyService that the stop event clears.
		assertTrue(Start.waitFor(() -> !NotifyService.autoTest, 10));
	}

	/** Presses a hard key as the device does (the key file holds it) and waits until it is taken. */
	private static void press(String key) throws Exception {
		// Writing a temporary file and moving it with ATOMIC_MOVE means the reader never sees a
		// half-written key file.
		Path tmp = Paths.get("/data/key.log.new");
		Files.write(tmp, (key + "\n").getBytes());
		Files.move(tmp, KEY, StandardCopyOption.ATOMIC_MOVE);
		assertTrue(Start.waitFor(() -> {
			try {
				// The key counts as taken once the file's first line reads "00" again; a read
				// failure while the file is being replaced counts as not yet.
				return "00".equals(Files.readAllLines(KEY).get(0));
			} catch (Exception e) {
				return false;
			}
		}, 10));
	}

	@Test
	public void hardKeysOpenTheDoorDialogAndWorkTheCall() throws Exception {
		// tearDown puts devicetype back to "0" after this test.
		FileUtils.setIniKey("devicetype", "2");
		Monitor_homegate.secondTimes = false;
		FileUtils.setIniKey("register", "0");
		// The gateway runs but TcpAcceptData is not started yet, so the door-open request is made
		// with no link up.
		gateway = GatewayStandIn.start();
		GatewayStandIn.startService(NotifyService.class);
		assertTrue(Start.waitFor(() -> Files.exists(KEY), 10));

		// Key "10" starts HotKeyOpenDoor; its front button sends the open request.
		press("10");
		Start.start(HotKeyOpenDoor.class, Start.nextStarted(HotKeyOpenDoor.class, 10)).findViewById(R.id.hk_front).performClick();
		// the gateway answers at once, but the link reads its answer only 3 s later: the dialog still waits for it
		Thread.sleep(3000);
		// The link starts only after the 3-second wait; the success toast must still follow, and
		// the failure toast must not have appeared during the wait.
		GatewayStandIn.startService(TcpAcceptData.class);
		assertTrue(Start.waitIdle(() -> ShadowToast.showedToast(app.getString(R.string.hk_opendoor_suc)), 10));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.hk_opendoor_fail)));
		// Key "01" with no call opens PhoneActivity; the same key answers a ringing call and hangs
		// up a connected one.
		press("01");
		Start.nextStarted(PhoneActivity.class, 10);

		agent.OnCallStateChanged(0, STATE_RINGING, 0, 0, "102", "");
		press("01");
		assertTrue(Start.waitFor(() -> agent.getState() == STATE_CONNECT, 10));
		press("01");
		assertTrue(Start.waitFor(() -> agent.getState() == STATE_IDLE, 10));
	}
}
