package com.evroro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evroro.GatewayStandIn;
import com.evroro.R;
import com.evroro.Start;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.AlarmService;
import com.evroro.service.BeepService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J17 Security, J18 alarms (AlarmService, CountTime), J19 SecuritySetting, J20 network cameras. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private Application app;
	private GatewayStandIn gateway;
	/**
	 * Actions recorded by Start.broadcasts for the four actions named in setUp; tests wait on it,
	 * and clear it to tell later events from earlier ones.
	 */
	private List<String> broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These are statics shared across the app, so each flag, the player and both timers are
		// cleared first; otherwise a value left by an earlier test would be seen here.
		Security.isRunning = Security.isAlarming = Security.alarmState = false;
		Security.player = null;
		TcpProcessAcceptedData.isUrgentAlarm = false;
		Security.mTimeLeft = 0;
		AlarmService.delayTimerLeft = 0;
		gateway = GatewayStandIn.link("1001", true);
		TcpProcessAcceptedData.currentSecurityMode = TcpProcessAcceptedData.lastSecurityMode = 0;
		// Only these four actions are recorded: the first after setDelay, the second after a
		// camera is added, the third after a mode line and the fourth after an alarm or urgent
		// line.
		broadcasts = Start.broadcasts(Intent::getAction, "20490", "20497", "-28670", "-28671");
	}

	@After
	public void tearDown() {
		gateway.stop();
		GatewayStandIn.stopServices();
		TcpClient.closeTcpSocket();
	}

	/** The next activity the app starts of the given class, waiting for it. */
	private Intent started(Class<?> cls) throws Exception {
		// A one-slot array, because the lambda may only capture effectively final locals.
		Intent[] found = new Intent[1];
		Start.waitFor(() -> {
			// Every queued start is drained on each poll, and the last one of the wanted class is
			// kept, so an unrelated start queued ahead of it can't hide it.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, 10);
		// The result of waitFor is ignored; this null check is what fails, and it names the class
		// that never started.
		assertNotNull(cls.getSimpleName() + " not started", found[0]);
		return found[0];
	}

	private static Dialog dialog() {
		// Assumes the most recent dialog is the one the last click opened.
		return ShadowDialog.getLatestDialog();
	}

	private static void ok(Dialog d) {
		// Only fits dialogs built on the app's layout with btn_dialog_ok; plain AlertDialogs are
		// read through ShadowAlertDialog instead.
		d.findViewById(R.id.btn_dialog_ok).performClick();
	}

	/** Security opened and showing the stand-in's detect points. */
	private Security security() throws Exception {
		Security s = Robolectric.buildActivity(Security.class).setup().get();
		// Waits until Security.dp[0] exists and shows text, so callers never check a screen that
		// is still empty.
		assertTrue(Start.waitFor(() -> Security.dp[0] != null && Security.dp[0].getText().length() > 0, 10));
		return s;
	}

	private void disarm(Security s, String pin) {
		// Clicking the history view brings up the PIN prompt that Start.answer then fills in; the
		// tests below rely on this to disarm.
		s.findViewById(R.id.security_alarmhistory).performClick();
		Start.answer(pin);
	}

	/** Types an event line and waits for the app to receive it. */
	private void type(String line, String action) throws Exception {
		gateway.type(line);
		// Waits for the app's own broadcast rather than just the send, so assertions run after the
		// event was handled.
		assertTrue(Start.waitFor(() -> broadcasts.contains(action), 10));
	}

	private void setDelay(int mode, int seconds) throws Exception {
		// Sends the delay command from the app side, with 0 as its second argument, then waits for
		// the 20490 broadcast.
		TcpSendData.sendSetDPDelayTimeCmd((byte) mode, (byte) 0, (short) seconds);
		assertTrue(Start.waitFor(() -> broadcasts.contains("20490"), 10));
	}

	@Test
	public void armingWithAnExitDelayBeepsAndCountsDown() throws Exception {
		// A three-second delay for mode 1, the mode the home button arms, as the assertion below
		// confirms.
		setDelay(1, 3);
		Security s = security();
		s.findViewById(R.id.security_homemodel).performClick();
		s.findViewById(R.id.home_model_confirm).performClick();
		// The confirm dialog has to be accepted before the mode is sent.
		ok(dialog());
		TextView left = s.findViewById(R.id.security_leftTime);
		assertTrue(Start.waitFor(() -> left.getVisibility() == View.VISIBLE, 10));
		assertEquals(1, TcpProcessAcceptedData.currentSecurityMode);
		assertTrue(Start.startedServices().contains(BeepService.class.getName()));
		// The wait of 6 is twice the delay. Once the label hides, BeepService must be the next
		// service stopped.
		assertTrue(Start.waitFor(() -> left.getVisibility() != View.VISIBLE, 6));
		assertEquals(BeepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void disarmingNeedsTheRightPin() throws Exception {
		// Armed from the gateway side, so the screen opens already in mode 1.
		type("mode 1", "-28670");
		Security s = security();
		// A wrong PIN gives the failure toast and leaves mode 1 set; only the accepted PIN below
		// resets the title and the mode to 0.
		disarm(s, "0000");
		assertTrue(Start.waitFor(() -> ShadowToast.showedToast(s.getString(R.string.security_fail)), 10));
		assertEquals(1, TcpProcessAcceptedData.currentSecurityMode);
		disarm(s, "1234");
		TextView title = s.findViewById(R.id.home_outsecurity);
		assertTrue(Start.waitFor(() -> title.getText().equals(s.getString(R.string.close_model_start)), 10));
		assertEquals(0, TcpProcessAcceptedData.currentSecurityMode);
	}

	@Test
	public void armingIsRefusedWithoutAModeOrWithAPointInAlarm() throws Exception {
		type("alarm 2", "-28671");
		// Cleared so the final check sees only what arming tries to send.
		broadcasts.clear();
		Security s = security();
		s.findViewById(R.id.home_model_confirm).performClick();
		// Confirm with no mode chosen is refused by toast before anything is sent.
		assertEquals(s.getString(R.string.security_modelchoose), ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.security_outmodel).performClick();
		s.findViewById(R.id.home_model_confirm).performClick();
		assertEquals(s.getString(R.string.detect_point_exception),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No mode broadcast within the short wait shows that arming was never sent.
		assertFalse(Start.waitFor(() -> broadcasts.contains("-28670"), 1));
	}

	@Test
	public void anAlarmWhileArmedLightsThePointRingsAndHoldsTheScreen() throws Exception {
		GatewayStandIn.startService(AlarmService.class);
		type("mode 1", "-28670");
		Security s = security();
		gateway.type("alarm 1");
		// A player being set shows the ring started; the point's light_alarm background may follow
		// later, so it gets its own wait.
		assertTrue(Start.waitFor(() -> Security.player != null, 10));
		assertTrue(Start.waitFor(() -> shadowOf(Security.dp[0].getBackground()).getCreatedFromResId() == R.drawable.light_alarm, 5));
		assertTrue(Security.isAlarming);
		// Back is swallowed while alarming: the activity must stay until a PIN is given.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(s.isFinishing());
		disarm(s, "1234");
		// The accepted PIN both clears the player and disarms.
		assertTrue(Start.waitFor(() -> Security.player == null && TcpProcessAcceptedData.currentSecurityMode == 0, 10));
	}

	@Test
	public void anUrgentAlarmRingsWithOnePlayerThatThePinStops() throws Exception {
		// Start.players collects every MediaPlayer the app creates, so its size shows whether a
		// repeat event or a screen restart made another.
		List<MediaPlayer> players = Start.players();
		ActivityController<Security> c = Robolectric.buildActivity(Security.class).setup();
		type("urgent", "-28671");
		// Cleared so the second type call waits for the second urgent event itself, which must not
		// add a player.
		broadcasts.clear();
		type("urgent", "-28671");
		assertEquals(1, players.size());
		// A full leave-and-return cycle of the screen must reuse the one player.
		c.pause().stop().start().resume();
		assertEquals(1, players.size());
		disarm(c.get(), "1234");
		assertTrue(Start.waitFor(() -> Security.player == null, 10));
	}

	@Test
	public void modeSetAtTheGatewayCountsDownAndAnAlarmOpensSecurity() throws Exception {
		GatewayStandIn.startService(AlarmService.class);
		// Mode 2 with an 8-second delay, which should reach CountTime as its second extra.
		setDelay(2, 8);
		List<MediaPlayer> players = Start.players();
		gateway.type("mode 2");
		Intent count = started(CountTime.class);
		assertEquals(8, count.getIntExtra("second", 0));
		assertTrue(Start.startedServices().contains(BeepService.class.getName()));
		CountTime screen = Robolectric.buildActivity(CountTime.class, count).setup().get();
		ListView list = screen.findViewById(R.id.time_list);
		// The first item is the delay padded to two digits, so 8 becomes "08"; for this delay the
		// adapter holds 10 items.
		assertEquals("08", list.getAdapter().getItem(0));
		assertEquals(10, list.getAdapter().getCount());
		// the delay beeps from BeepService alone, and the screen ends when an alarm cancels it
		Start.waitFor(() -> false, 1);
		assertTrue(players.isEmpty());

		gateway.type("alarm 1");
		started(Security.class);
		// An alarm during the delay zeroes the remaining delay and finishes the countdown screen.
		assertEquals(0, AlarmService.delayTimerLeft);
		assertTrue(Start.waitFor(screen::isFinishing, 2));
	}

	@Test
	public void anAlarmCameraEventOpensItsCamera() throws Exception {
		GatewayStandIn.startService(AlarmService.class);
		// The 20497 broadcast confirms camera 1 was stored before the alarm event refers to it.
		TcpSendData.sendAddCameraCmd((byte) 1, "Gate", "127.0.0.1", "8080", "admin", "secret");
		assertTrue(Start.waitFor(() -> broadcasts.contains("20497"), 10));
		gateway.type("alarmcamera 1");
		Intent webcam = started(Monitor_webcam.class);
		// The webcam gets the camera's address and port joined by a colon, plus its login, as
		// extras.
		assertEquals("127.0.0.1:8080", webcam.getStringExtra("src"));
		assertEquals("admin", webcam.getStringExtra("adminname"));
		assertEquals("secret", webcam.getStringExtra("adminpwd"));
	}

	@Test
	public void alarmHistoryListsAReceivedAlarmAndSearchesByDate() throws Exception {
		// Zeroed so the wait below passes only after AlarmService has fetched the points.
		TcpProcessAcceptedData.DPNumber = 0;
		// started twice, as when the app asks for it again
		GatewayStandIn.startService(AlarmService.class).onStartCommand(new Intent(), 0, 2);
		assertTrue(Start.waitFor(() -> TcpProcessAcceptedData.DPNumber > 0, 10));
		// each alarm once, as it came, however quickly the events follow; back to normal adds none
		gateway.type("alarm 2");
		gateway.type("alarm 4");
		gateway.type("restore 4");
		started(Security.class);
		// Three broadcasts cover the two alarms and the restore, yet the history below must hold
		// only the two alarms.
		assertTrue(Start.waitFor(() -> Collections.frequency(broadcasts, "-28671") == 3, 10));
		Security_alarmhistory h = Robolectric.buildActivity(Security_alarmhistory.class).setup().get();
		ListView list = h.findViewById(R.id.alarmhistory_list);
		assertEquals(2, list.getAdapter().getCount());
		// Each entry ends with two spaces and a point's name.
		assertTrue(((String) list.getAdapter().getItem(0)).endsWith("  Bedroom window"));
		assertTrue(((String) list.getAdapter().getItem(1)).endsWith("  Back door"));

		((EditText) h.findViewById(R.id.alarmhistory_enddate)).setText("2000-01-01");
		h.findViewById(R.id.alarmhistory_search).performClick();
		assertEquals(0, list.getAdapter().getCount());
		((EditText) h.findViewById(R.id.alarmhistory_enddate)).setText("2000-13-01");
		h.findViewById(R.id.alarmhistory_search).performClick();
		// A month out of range is refused with the format toast instead of being searched.
		assertEquals(h.getString(R.string.alarmhistory_dateformat_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void securitySettingChangesThePasswordAndTheExitDelay() throws Exception {
		SecuritySetting s = Robolectric.buildActivity(SecuritySetting.class).setup().get();
		GridView grid = s.findViewById(R.id.sec_setting);
		// Each row is old, new and confirm: first a confirm that differs, then a wrong old
		// password, then a valid change; toasts gives the expected result for each row.
		String[][] tries = { { "1234", "4321", "4329" }, { "9999", "4321", "4321" }, { "1234", "4321", "4321" } };
		int[] toasts = { R.string.setting_new_wrong, R.string.setting_old_wrong, R.string.setting_update_pwd };
		for (int i = 0; i < tries.length; i++) {
			// Item 0 opens a new password dialog on each pass, so dialog() returns the fresh one.
			grid.performItemClick(null, 0, 0);
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.security_password_old)).setText(tries[i][0]);
			((EditText) d.findViewById(R.id.security_password_new)).setText(tries[i][1]);
			((EditText) d.findViewById(R.id.security_password_confirm)).setText(tries[i][2]);
			ok(d);
			String toast = s.getString(toasts[i]);
			assertTrue(toast, Start.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10));
		}

		// Item 1 asks for the delay; the answer 9 must come back into DPDelayTime.
		grid.performItemClick(null, 1, 1);
		Start.answer("9");
		assertTrue(Start.waitFor(() -> TcpProcessAcceptedData.DPDelayTime == 9, 10));
		assertEquals(s.getString(R.string.setting_update_delay), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void networkCamerasAreAddedRenamedAndDeleted() throws Exception {
		// Hosts NetworkCamera inside EhomeUIActivity with the intent from Start.page. The hdpi
		// qualifier makes the text-size check below depend on density.
		EhomeUIActivity page = Robolectric.buildActivity(EhomeUIActivity.class, Start.page(R.layout.network_camera,
				NetworkCamera.class)).setup().get();
		TableLayout table = page.findViewById(R.id.tl_network_camera);
		page.findViewById(R.id.btn_network_camera_add).performClick();
		Dialog d = dialog();
		// The first try leaves the password empty to get the empty-input toast; the next uses this
		// three-part IP to get the address toast.
		String[] fields = { "Gate", "127.0.0", "554", "admin", "pw" };
		int[] ids = { R.id.et_camera_name, R.id.et_camera_ip, R.id.et_camera_port, R.id.et_camera_username,
				R.id.et_camera_password };
		for (int i = 0; i < ids.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(i == 4 ? "" : fields[i]);
		}
		ok(d);
		assertEquals(page.getString(R.string.networkcamera_empty_input), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_camera_password)).setText("pw");
		ok(d);
		assertEquals(page.getString(R.string.networkcamera_invalid_address), ShadowToast.getTextOfLatestToast());
		// a port too long for a number is refused the same way
		((EditText) d.findViewById(R.id.et_camera_ip)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.et_camera_port)).setText("99999999999");
		// Reset so the assertion can't pass on the earlier, identical toast.
		ShadowToast.reset();
		ok(d);
		assertEquals(page.getString(R.string.networkcamera_invalid_address), ShadowToast.getTextOfLatestToast());
		// A fresh dialog for the valid entry, so nothing from the refused tries carries over.
		page.findViewById(R.id.btn_network_camera_add).performClick();
		d = dialog();
		fields[1] = "127.0.0.1";
		for (int i = 0; i < ids.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(fields[i]);
		}
		ok(d);
		assertTrue(Start.waitFor(() -> table.getChildCount() == 1, 10));
		// The first child of each table row is the camera's name label.
		TextView camera = (TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		assertEquals("Gate", camera.getText().toString());
		// the name is half the title's height in pixels, whatever the screen density
		assertEquals(page.findViewById(R.id.tv_network_camera_title).getHeight() / 2, camera.getTextSize(), 0);

		camera.performClick();
		// Clicking a name opens a menu whose list is the first child of dialog_content; item 1
		// renames and item 0 deletes.
		ListView menu = (ListView) ((ViewGroup) dialog().findViewById(R.id.dialog_content)).getChildAt(0);
		menu.performItemClick(null, 1, 1);
		Start.answer("Garden");
		assertTrue(Start.waitFor(() -> table.getChildCount() == 1
				&& ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString().equals("Garden"), 10));

		((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
		menu = (ListView) ((ViewGroup) dialog().findViewById(R.id.dialog_content)).getChildAt(0);
		menu.performItemClick(null, 0, 0);
		assertTrue(Start.waitFor(() -> table.getChildCount() == 0, 10));
		// Deleting the last camera leaves the page open.
		assertFalse(page.isFinishing());

		// a page left while its query waits for the reply waits no more: no failure toast later
		gateway.stop();
		Robolectric.buildActivity(EhomeUIActivity.class, Start.page(R.layout.network_camera, NetworkCamera.class))
				.setup().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(page.getString(R.string.get_data).equals(ShadowToast.getTextOfLatestToast()));
	}
}
