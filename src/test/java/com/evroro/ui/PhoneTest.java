/*
 * Tests the phone menu and its pages against a GatewayStandIn gateway and the call agent, with
 * this panel as 101. setUp clears the static sync results in TcpProcessAcceptedData, the broadcast
 * switch and the agent's remote address, because static fields keep values from the previous test.
 * Tests that need synced data call link(), which registers the panel and starts RingService. A
 * call is placed by starting the captured activity intent by hand, waiting for the agent to reach
 * STATE_CONNECT, and hanging up. Pages are opened by tapping the menu and starting the
 * EhomeUIActivity intent the tap produced.
 */
package com.evroro.ui;

import static com.evroro.Start.click;
import static com.evroro.Start.next;
import static com.evroro.Start.start;
import static com.evroro.Start.tap;
import static com.evroro.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.Start;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.RingService;
import com.evroro.service.TcpAcceptData;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.InCallScreen;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;
import com.obbefen.ui.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J27 phone menu, J12 Monitor / Monitor_call / Monitor_webcam, J14 community call, J15 inner
 * broadcast and J7's extension page, against the gateway stand-in (indoor phones 101 and 102, door
 * stations 8001 front and 8002 back, guard phone 9001, broadcast number 8000) and the call library
 * stand-in. This panel is 101.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private Application app;
	private GatewayStandIn gateway;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// 101 is this panel's own number, which the extensions page leaves out.
		FileUtils.setIniKey("phonenum", "101");
		FileUtils.setIniKey("register", "0");
		TcpAcceptData.isRegistered = false;
		// nothing synced yet (statics outlive a test)
		TcpProcessAcceptedData.IDPNum = TcpProcessAcceptedData.ODPNum = TcpProcessAcceptedData.SMPNum = 0;
		// innerBroadcastStartsAndStopsTheBroadcastCall waits for this array to become non-empty.
		TcpProcessAcceptedData.broadcastNum = new byte[0];
		TcpProcessAcceptedData.IpCameraNumber = 0;
		InnerBroadcast.iSwitch = InnerBroadcast.iStop;
		// remoteAddress is static on the agent and is emptied between tests.
		ObbefenCallManagerAgent.remoteAddress = "";
	}

	@After
	public void tearDown() {
		Start.destroyActivities();
		if (gateway != null) {
			gateway.stop();
		}
		GatewayStandIn.stopServices();
		TcpClient.closeTcpSocket();
	}

	/** The gateway stand-in, and the link to it registered; RingService runs, as ControlService starts it. */
	private void link() throws Exception {
		gateway = GatewayStandIn.link("101", false, RingService.class);
	}

	/** Places the outgoing call the intent opens, which rings back, connects and is hung up. */
	private <T extends Activity> void call(Class<T> cls, Intent intent) throws Exception {
		ObbefenCallManagerAgent agent = ObbefenCallManagerAgent.Instance();
		// Robolectric only records the start, so the screen is built here; the callee answers by
		// itself, and the hangup button must return the agent to IDLE within 10 s.
		T screen = start(cls, intent);
		assertTrue(Start.waitIdle(() -> agent.getState() == ObbefenCallManagerAgent.STATE_CONNECT, 10));
		click(screen, R.id.hangup);
		assertTrue(Start.waitIdle(() -> agent.getState() == ObbefenCallManagerAgent.STATE_IDLE, 10));
	}

	/** Opens a phone-menu page (0 community call, 1 extensions, 2 broadcast) as the menu does. */
	private Activity page(int position) {
		PhoneActivity phone = start(PhoneActivity.class, new Intent());
		tap((GridView) phone.findViewById(R.id.gv_phone), position);
		// next() takes the intent the tap started and start() builds it, so the returned activity
		// hosts the page.
		return start(EhomeUIActivity.class, next(phone, EhomeUIActivity.class));
	}

	@Test
	public void phoneMenuOpensEachItem() {
		PhoneActivity phone = start(PhoneActivity.class, new Intent());
		GridView grid = phone.findViewById(R.id.gv_phone);
		// Positions 0 to 2 open hosted pages, 3 opens Monitor_call and 4 opens CallActivity.
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals(app.getString(R.string.community_call), ((TextView) grid.getAdapter()
				.getView(0, null, grid).findViewById(R.id.itemText)).getText().toString());
		Class<?>[] pages = { CommunityCall.class, DisplayExtPhone.class, InnerBroadcast.class };
		int[] layouts = { R.layout.community_call, R.layout.display_ext_phone, R.layout.inner_broadcast };
		for (int i = 0; i < 3; i++) {
			tap(grid, i);
			Intent page = next(phone, EhomeUIActivity.class);
			// A hosted page is named by the className and layoutId extras of the EhomeUIActivity
			// intent.
			assertEquals(pages[i].getName(), page.getStringExtra("className"));
			assertEquals(layouts[i], page.getIntExtra("layoutId", 0));
		}
		tap(grid, 3);
		next(phone, Monitor_call.class);
		tap(grid, 4);
		next(phone, CallActivity.class);
		// The home button starts EhomeActivity and finishes the menu.
		click(phone, R.id.btn_phone_gohome);
		next(phone, EhomeActivity.class);
		assertTrue(phone.isFinishing());
	}

	@Test
	public void monitorCallsTheDoorStationsAndBuildingAndOpensACamera() throws Exception {
		link();
		// Adding one camera and waiting for IpCameraNumber 1 ensures Monitor finds it when it
		// loads.
		TcpSendData.sendAddCameraCmd((byte) 1, "Porch", "127.0.0.1", "8080", "admin", "secret");
		assertTrue(Start.waitIdle(() -> TcpProcessAcceptedData.IpCameraNumber == 1, 10));
		Monitor monitor = start(Monitor.class, new Intent());
		LinearLayout cameras = monitor.findViewById(R.id.netcamlayout);
		// The second door button and the camera button appear only once the monitor's data arrive,
		// so both are awaited together.
		assertTrue(Start.waitIdle(() -> monitor.findViewById(R.id.monitor_homegate2).getVisibility() == View.VISIBLE
				&& cameras.getChildCount() == 1, 10));
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.monitor_homegate).getVisibility());

		assertTrue(Start.waitIdle(() -> monitor.findViewById(R.id.monitor_building).getVisibility() == View.VISIBLE, 10));

		// Numbers pair with buttons by index: front 8001, back 8002, and the building button dials
		// B8003.
		String[] doors = { "8001", "8002", "B8003" };
		int[] buttons = { R.id.monitor_homegate, R.id.monitor_homegate2, R.id.monitor_building };
		for (int i = 0; i < 3; i++) {
			click(monitor, buttons[i]);
			Intent call = next(monitor, Monitor_homegate.class);
			assertEquals(doors[i], call.getStringExtra(InCallScreen.NUMBER));
			assertEquals(InCallScreen.OUTGOINGCALL, call.getStringExtra(InCallScreen.CALL_TYPE));
			// Each call is hung up before the next button, so the agent is idle again.
			call(Monitor_homegate.class, call);
		}

		assertEquals("Porch", ((Button) cameras.getChildAt(0)).getText().toString());
		cameras.getChildAt(0).performClick();
		Intent camera = next(monitor, Monitor_webcam.class);
		assertEquals("127.0.0.1:8080", camera.getStringExtra("src"));
		assertEquals("admin", camera.getStringExtra("adminname"));
		assertEquals("secret", camera.getStringExtra("adminpwd"));
		Monitor_webcam webcam = start(Monitor_webcam.class, camera);
		assertEquals("http://127.0.0.1:8080",
				shadowOf((WebView) webcam.findViewById(R.id.monitor_webcam)).getLastLoadedUrl());
		click(webcam, R.id.webcam_goback);
		assertTrue(webcam.isFinishing());
	}

	@Test
	public void webcamShowsAnAlarmCamerasWholeUrlAndGoesHome() {
		// A src that already has a scheme is loaded as given, minus its trailing NUL characters.
		Intent intent = new Intent().putExtra("src", "http://127.0.0.1:8080/video.cgi\0\0")
				.putExtra("adminname", "admin").putExtra("adminpwd", "secret");
		Monitor_webcam webcam = start(Monitor_webcam.class, intent);
		assertEquals("http://127.0.0.1:8080/video.cgi",
				shadowOf((WebView) webcam.findViewById(R.id.monitor_webcam)).getLastLoadedUrl());
		click(webcam, R.id.webcam_gohome);
		next(webcam, EhomeActivity.class);
		assertTrue(webcam.isFinishing());
	}

	@Test
	public void monitorCallDialsTheTypedNumber() {
		Monitor_call pad = start(Monitor_call.class, new Intent());
		// Digits append in order; calling starts Monitor_homegate with the typed number and
		// finishes the pad.
		click(pad, R.id.btn_eight, R.id.btn_zero, R.id.btn_zero, R.id.btn_two);
		assertEquals("8002", text(pad, R.id.edit_call_number));
		click(pad, R.id.btn_call_extension);
		Intent call = next(pad, Monitor_homegate.class);
		assertEquals("8002", call.getStringExtra(InCallScreen.NUMBER));
		assertEquals(InCallScreen.OUTGOINGCALL, call.getStringExtra(InCallScreen.CALL_TYPE));
		assertTrue(pad.isFinishing());
	}

	@Test
	public void monitorCallPoundDeletesStarClearsAndAnEmptyNumberIsRefused() {
		Monitor_call pad = start(Monitor_call.class, new Intent());
		// # deletes the last digit and does nothing on an empty field: #, 1, 2, # leaves "1".
		click(pad, R.id.btn_pound, R.id.btn_one, R.id.btn_two, R.id.btn_pound);
		assertEquals("1", text(pad, R.id.edit_call_number));
		// * clears the field; calling with an empty number only toasts and keeps the pad open.
		click(pad, R.id.btn_star, R.id.btn_call_extension);
		assertEquals("", text(pad, R.id.edit_call_number));
		assertEquals("Please Fix Number", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pad).getNextStartedActivity());
		assertFalse(pad.isFinishing());
		click(pad, R.id.btn_end_call);
		assertTrue(pad.isFinishing());
	}

	@Test
	public void communityCallDialsTheTypedDigitsByTheGatewaysPlan() throws Exception {
		link();
		Activity host = page(0);
		// the stand-in's plan: building 1-12, house 1-20, floor 1-30, room 1-20
		assertTrue(Start.waitIdle(() -> "_ _ 栋_ _ 号_ _ 楼_ _ 室".equals(text(host, R.id.et_community_call_number)), 10));
		// Eight digits fill the four two-digit slots in order: 12, 05, 07, 09.
		click(host, R.id.one, R.id.two, R.id.zero, R.id.five, R.id.zero, R.id.seven, R.id.zero, R.id.nine);
		assertEquals("12栋05号07楼09室", text(host, R.id.et_community_call_number));
		click(host, R.id.btn_call);
		Intent call = next(host, InCallScreen.class);
		// The dialed number is H followed by fixed zero-padded fields; building 12 appears as 012
		// right after the H.
		assertEquals("H01200005000007000009", call.getStringExtra(InCallScreen.NUMBER));
		assertEquals(InCallScreen.OUTGOINGCALL, call.getStringExtra(InCallScreen.CALL_TYPE));
		call(InCallScreen.class, call);
		// calling again without retyping dials the same number
		assertEquals("12栋05号07楼09室", text(host, R.id.et_community_call_number));
		click(host, R.id.btn_call);
		assertEquals("H01200005000007000009", next(host, InCallScreen.class).getStringExtra(InCallScreen.NUMBER));
	}

	@Test
	public void communityCallPadsTheFieldsAPlanHides() {
		Activity host = page(0);
		// shown: building, house and room (1-20 each); floor (1-30) and room; floor, its 1-9 and room
		byte[][] shown = { { 1, 1, 0, 0, 0, 1 }, { 0, 0, 0, 1, 0, 1 }, { 0, 0, 0, 1, 1, 1 } };
		int[][] keys = { { R.id.one, R.id.two, R.id.zero, R.id.five, R.id.zero, R.id.nine },
				{ R.id.zero, R.id.seven, R.id.zero, R.id.nine }, { R.id.zero, R.id.seven, R.id.three, R.id.zero, R.id.nine } };
		String[] numbers = { "H01200005000000000009", "H00000000000007000009", "H00000000000007003009" };
		// No gateway is used here; the plan is written straight into the static fields with upper
		// bounds of 20, 20, 30 and 9, and the louzhi slot takes a single key press.
		TcpProcessAcceptedData.current_phone_num_type = 1;
		TcpProcessAcceptedData.buildingnum_to = TcpProcessAcceptedData.roomnum_to = 20;
		TcpProcessAcceptedData.housenum_to = 20;
		TcpProcessAcceptedData.floornum_to = 30;
		TcpProcessAcceptedData.louzhi_to = 9;
		for (int p = 0; p < shown.length; p++) {
			TcpProcessAcceptedData.dial_plan_content_buildingnumIsneed = shown[p][0];
			TcpProcessAcceptedData.dial_plan_content_housenumIsneed = shown[p][1];
			TcpProcessAcceptedData.dial_plan_content_haozhiIsneed = shown[p][2];
			TcpProcessAcceptedData.dial_plan_content_floornumIsneed = shown[p][3];
			TcpProcessAcceptedData.dial_plan_content_louzhiIsneed = shown[p][4];
			TcpProcessAcceptedData.dial_plan_content_roomnumIsneed = shown[p][5];
			// Action 28677 with result true makes the page reread the plan just written before
			// keys are typed.
			app.sendBroadcast(new Intent("28677").putExtra("result", true));
			Start.idle();
			click(host, keys[p]);
			click(host, R.id.btn_call);
			// Hidden fields are sent as zeros, so in the second plan only floor 07 and room 09 are
			// nonzero.
			assertEquals(numbers[p], next(host, InCallScreen.class).getStringExtra(InCallScreen.NUMBER));
		}
	}

	@Test
	public void communityCallRefusesAPartNumberAndPadsASkippedSlot() throws Exception {
		link();
		Activity host = page(0);
		assertTrue(Start.waitIdle(() -> text(host, R.id.et_community_call_number).contains("_"), 10));
		// A single digit followed by call is a part number: only a toast, and nothing started.
		click(host, R.id.one, R.id.btn_call);
		assertEquals(app.getString(R.string.community_call_null_content_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
		// # skips the building's second digit; * clears what was typed
		click(host, R.id.pound, R.id.two, R.id.star);
		assertEquals("_ _ 栋_ _ 号_ _ 楼_ _ 室", text(host, R.id.et_community_call_number));
		// # after 1 skips the building's second digit, and building 1 is sent padded as 001.
		click(host, R.id.one, R.id.pound, R.id.zero, R.id.five, R.id.zero, R.id.seven, R.id.zero, R.id.nine,
				R.id.btn_call);
		assertEquals("H00100005000007000009", next(host, InCallScreen.class).getStringExtra(InCallScreen.NUMBER));
	}

	@Test
	public void communityCallWithoutTheGatewaysPlanOnlyTellsSo() {
		Activity host = page(0);
		String fail = app.getString(R.string.community_call_get_content_fail_tip);
		// Without a link there is no plan, so a key and the call button each only toast the fail
		// tip and no digit is entered.
		click(host, R.id.one);
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		assertEquals("", text(host, R.id.et_community_call_number));
		click(host, R.id.btn_call);
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void innerBroadcastStartsAndStopsTheBroadcastCall() throws Exception {
		link();
		// The device sync fills broadcastNum, and its length turns nonzero.
		TcpSendData.sendSynchronizeDeviceCmd();
		assertTrue(Start.waitIdle(() -> TcpProcessAcceptedData.broadcastNum.length > 0, 10));
		Activity host = page(2);
		Button control = host.findViewById(R.id.btn_broadcast_control);
		ObbefenCallManagerAgent agent = ObbefenCallManagerAgent.Instance();
		// Starting shows stop on the button and the starting text; the agent reaches state 4 with
		// odpNum 8000.
		control.performClick();
		assertEquals(app.getString(R.string.btn_broadcast_control_stop), control.getText().toString());
		assertEquals(app.getString(R.string.btn_broadcast_control_starting), text(host, R.id.tv_broadcast_content));
		assertTrue(Start.waitIdle(() -> agent.getState() == 4, 10));
		assertEquals("8000", ObbefenCallManagerAgent.odpNum);
		// A second click ends the call: agent state 0, the button back to start, and the page
		// finishes.
		control.performClick();
		assertTrue(Start.waitIdle(() -> agent.getState() == 0, 10));
		assertEquals(app.getString(R.string.btn_broadcast_control_start), control.getText().toString());
		assertTrue(host.isFinishing());
	}

	@Test
	public void innerBroadcastNeedsAnotherRegisteredPhone() {
		Activity host = page(2);
		Button control = host.findViewById(R.id.btn_broadcast_control);
		// With nothing synced, the button only toasts and the page stays open.
		control.performClick();
		assertEquals(app.getString(R.string.phone_display_extension_phone_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.btn_broadcast_control_start), control.getText().toString());
		assertFalse(host.isFinishing());
		// in demo mode, with two phones registered, it starts
		TcpProcessAcceptedData.IDPNum = 2;
		TcpProcessAcceptedData.IDPRegisterStatus[0] = TcpProcessAcceptedData.IDPRegisterStatus[1] = 1;
		RegisterActivity.isdemo = true;
		try {
			Button demo = page(2).findViewById(R.id.btn_broadcast_control);
			demo.performClick();
			assertEquals(app.getString(R.string.btn_broadcast_control_stop), demo.getText().toString());
		} finally {
			RegisterActivity.isdemo = false;
		}
	}

	@Test
	public void extensionsListTheSyncedPhonesAndRouteTaps() throws Exception {
		link();
		Activity host = page(1);
		GridView grid = host.findViewById(R.id.gv_display_ext_phone);
		// The adapter stays null until the sync answers.
		assertTrue(Start.waitIdle(() -> grid.getAdapter() != null, 10));
		// this panel (101) is left out
		String[] names = { "Bedroom", "Front door", "Back door", "Guard room" };
		assertEquals(names.length, grid.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], grid.getAdapter().getItem(i));
		}
		// Taps route by kind: door station 8001 opens Monitor_homegate, while phone 102 and guard
		// phone 9001 open InCallScreen as outgoing calls.
		tap(grid, 1);
		assertEquals("8001", next(host, Monitor_homegate.class).getStringExtra(InCallScreen.NUMBER));
		tap(grid, 0);
		Intent call = next(host, InCallScreen.class);
		assertEquals("102", call.getStringExtra(InCallScreen.NUMBER));
		assertEquals(InCallScreen.OUTGOINGCALL, call.getStringExtra(InCallScreen.CALL_TYPE));
		tap(grid, 3);
		assertEquals("9001", next(host, InCallScreen.class).getStringExtra(InCallScreen.NUMBER));
		// a panel whose own number is not among the synced phones lists them all
		FileUtils.setIniKey("phonenum", "103");
		GridView all = page(1).findViewById(R.id.gv_display_ext_phone);
		assertTrue(Start.waitIdle(() -> all.getAdapter() != null, 10));
		assertEquals("Living room", all.getAdapter().getItem(0));
		assertEquals(names.length + 1, all.getAdapter().getCount());
	}

	@Test
	public void extensionsPageGivesUpWhenTheSyncNeverAnswers() {
		Activity host = page(1);
		// No link means no sync answer: at 9 s of main-looper time the page is still open, and by
		// 11 s it has toasted get_data and finished, so the timeout lies between 9 and 11 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(host.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.get_data), ShadowToast.getTextOfLatestToast());
		assertTrue(host.isFinishing());
	}
}
