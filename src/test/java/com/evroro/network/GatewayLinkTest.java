/*
 * Tests the panel's TCP link to a GatewayStandIn gateway. Each test starts a fresh gateway and
 * sets the ini file so the panel is 1001 with register "0". It records four broadcast actions as
 * "<action> <result>" strings. Tests drive the link either through the services (ControlService,
 * then TcpAcceptData) or by feeding frames built with frame() straight into
 * TcpProcessAcceptedData.processData. They then wait on the recorded broadcasts or on static
 * flags. Those flags and the socket are static and outlive a test, so setUp resets isRegistered
 * and tearDown stops the gateway, the services and the socket.
 */
package com.evroro.network;

import com.evroro.Start;
import static com.evroro.GatewayStandIn.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.RegisterActivity;
import com.evroro.service.AlarmService;
import com.evroro.service.ControlService;
import com.evroro.service.TcpAcceptData;
import com.evroro.ui.TcpSendData;
import com.evroro.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The gateway link (J6-J8) against the gateway stand-in, and the frame parser's rules. */
@RunWith(RobolectricTestRunner.class)
public class GatewayLinkTest {
	private Application app;
	private GatewayStandIn gateway;
	/**
	 * Each entry is the action plus the result extra, with false when the extra is absent, for
	 * example "20480 true"; every assertion compares against these exact strings.
	 */
	private List<String> broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gateway = GatewayStandIn.start();
		FileUtils.setIniKey("phonenum", "1001");
		FileUtils.setIniKey("register", "0");
		// The flag is static and may still be true from the previous test; without the reset,
		// startLink's final check could pass before any register answer arrives.
		TcpAcceptData.isRegistered = false;
		// The recorder is given only these four actions; the exact-list assertion at the end of
		// the parser test relies on nothing else being recorded.
		broadcasts = Start.broadcasts(i -> i.getAction() + " " + i.getBooleanExtra("result", false),
				"20480", "20503", "20506", "-28669");
	}

	@After
	public void tearDown() {
		gateway.stop();
		GatewayStandIn.stopServices();
		TcpClient.closeTcpSocket();
	}

	/** ControlService asks for the link's services; TcpAcceptData then connects and registers. */
	private void startLink() throws Exception {
		// Starting ControlService only asks for TcpAcceptData and AlarmService, as the asserts
		// check; the link itself comes up only when the test starts TcpAcceptData next.
		GatewayStandIn.startService(ControlService.class);
		List<String> asked = Start.startedServices();
		assertTrue(asked.contains(TcpAcceptData.class.getName()));
		assertTrue(asked.contains(AlarmService.class.getName()));
		GatewayStandIn.startService(TcpAcceptData.class);
		// Registration is judged by the "20480 true" broadcast within 20 seconds and then
		// cross-checked against the static flag.
		assertTrue(Start.waitIdle(() -> broadcasts.contains("20480 true"), 20));
		assertTrue(TcpAcceptData.isRegistered);
	}

	@Test
	public void connectsRegistersKeepsAliveAndReconnects() throws Exception {
		startLink();

		// Seeding the counter at 4 lets the test tell an answered keep-alive, which brings it to 0
		// inside the 3-second wait, from the offline path described below.
		TcpAcceptData.keepAliveCount = 4;
		TcpSendData.sendKeepAliveCmd();
		// the keep-alive thread would only clear it by going offline, 4 s after its next beat
		assertTrue(Start.waitIdle(() -> TcpAcceptData.keepAliveCount == 0, 3));
		assertTrue(TcpAcceptData.isRegistered);
		// a refused token answer goes back to the home screen
		TcpProcessAcceptedData.processData(frame(1, 0x5010, 1, 1), app);
		Start.nextStarted(EhomeActivity.class, 5);

		// Stopping the gateway must clear isRegistered within 10 s; a gateway started afterwards
		// must be found again by the link's own reconnect within 20 s, with no service restarted
		// by the test.
		gateway.stop();
		assertTrue(Start.waitIdle(() -> !TcpAcceptData.isRegistered, 10));
		gateway = GatewayStandIn.start();
		assertTrue(Start.waitIdle(() -> TcpAcceptData.isRegistered, 20));
	}

	@Test
	public void refusedRegisterOpensTheAccountForm() throws Exception {
		// An empty phone number with register "1" is the case this test expects the gateway to
		// refuse with reason 2.
		FileUtils.setIniKey("phonenum", "");
		FileUtils.setIniKey("register", "1");
		GatewayStandIn.startService(TcpAcceptData.class);
		assertTrue(Start.waitIdle(() -> broadcasts.contains("20480 false"), 20));
		assertEquals(2, TcpProcessAcceptedData.registerFailReason);
		assertFalse(TcpAcceptData.isRegistered);
		// After the refusal the panel writes register back to "0".
		assertEquals("0", FileUtils.getIniKey("register"));
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// not asked again while unregistered; the account the form saves registers on the open link
		assertFalse(Start.waitIdle(() -> Collections.frequency(broadcasts, "20480 false") > 1, 5));
		// No service is restarted here, so the running link must notice the ini change on its own
		// and register with 4412.
		FileUtils.setIniKey("phonenum", "4412");
		FileUtils.setIniKey("register", "1");
		assertTrue(Start.waitIdle(() -> broadcasts.contains("20480 true"), 10));
	}

	@Test
	public void aFrameSplitAcrossTwoReadsIsRead() throws Exception {
		// Port 0 picks a free port and the socket binds to loopback only; serverport then points
		// the panel at this socket instead of the GatewayStandIn started in setUp.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FileUtils.setIniKey("serverport", String.valueOf(server.getLocalPort()));
			GatewayStandIn.startService(TcpAcceptData.class);
			try (Socket link = server.accept()) {
				// The register ack is sent as its first 10 bytes, a 500 ms pause, then the rest.
				// Registration after the second write shows the reader keeps the partial frame and
				// waits for the remainder instead of dropping it.
				byte[] ack = frame(1, 0x5000, 1, 0);
				link.getOutputStream().write(ack, 0, 10);
				Thread.sleep(500);
				link.getOutputStream().write(ack, 10, ack.length - 10);
				assertTrue(Start.waitIdle(() -> broadcasts.contains("20480 true"), 5));
			}
		}
	}

	@Test
	public void deviceSyncFillsTheHomeLists() throws Exception {
		startLink();
		// These lists are static and may hold an earlier test's devices; clearing them is what
		// lets the exact ODPList equality hold.
		EhomeActivity.ODPList.clear();
		EhomeActivity.IDPList.clear();
		EhomeActivity.SMPList.clear();

		TcpSendData.sendSynchronizeDeviceCmd();
		// Only SMPList is awaited; the other lists are read without further waiting, so they must
		// be filled no later than SMPList.
		assertTrue(Start.waitIdle(() -> EhomeActivity.SMPList.contains("9001"), 10));
		// List equality is order sensitive, so the door stations must arrive as 8001 then 8002;
		// IDPList uses containsAll, so its order and extra entries do not matter.
		assertEquals(List.of("8001", "8002"), EhomeActivity.ODPList);
		assertTrue(EhomeActivity.IDPList.containsAll(List.of("101", "102", "1001")));
		assertEquals("Back door", EhomeActivity.numberNames.get("8002"));
		// SMP types follow the IDP types
		assertEquals(Byte.valueOf((byte) 3), EhomeActivity.deviceType.get("9001"));
		assertEquals(Byte.valueOf((byte) 1), EhomeActivity.deviceType.get("101"));
	}

	@Test
	public void timeSyncEventSetsTheClock() throws Exception {
		startLink();
		Calendar c = Calendar.getInstance();
		c.set(2031, Calendar.FEBRUARY, 3, 4, 5, 6);
		// Calendar.getInstance() keeps the current milliseconds after set(); dividing and
		// multiplying by 1000 drops them (for example 123 ms becomes 0), since the typed time has
		// whole seconds only.
		long expected = c.getTimeInMillis() / 1000 * 1000;

		gateway.type("time 2031-02-03 04:05:06");
		assertTrue(Start.waitIdle(() -> broadcasts.contains("-28669 true"), 10));
		long now = SystemClock.uptimeMillis();
		// The accepted range is [expected, expected + 60000) ms, which leaves room for time
		// passing after the event is handled.
		assertTrue("clock " + now, now >= expected && now < expected + 60000);
	}

	@Test
	public void parserIgnoresBadFramesAndReportsFailures() throws Exception {
		// resetType is static; zeroing it makes the later value 3 attributable to this test's
		// frame.
		TcpProcessAcceptedData.resetType = 0;
		// a frame of another version, and one shorter than its header says: ignored
		TcpProcessAcceptedData.processData(frame(2, 0x9006, 2, 0, 3), app);
		TcpProcessAcceptedData.processData(frame(1, 0x9006, 9, 0, 3), app);
		// device counts with no devices behind them: ignored, the lists keep their size
		byte odps = TcpProcessAcceptedData.ODPNum;
		TcpProcessAcceptedData.processData(frame(1, 0x5017, 2, 0, 5), app);
		// The condition never holds, so this call only gives asynchronous work 0.2 s to run; its
		// result is ignored.
		Start.waitIdle(() -> false, 0.2);
		assertEquals(0, TcpProcessAcceptedData.resetType);
		assertEquals(odps, TcpProcessAcceptedData.ODPNum);
		// An empty list proves none of the ignored frames reached any of the recorded broadcasts.
		assertTrue(broadcasts.isEmpty());

		// a whole frame is read; a nonzero result byte is a failure, and register keeps it
		TcpProcessAcceptedData.processData(frame(1, 0x9006, 2, 0, 3), app);
		TcpProcessAcceptedData.processData(frame(1, 0x501A, 1, 1), app);
		TcpProcessAcceptedData.processData(frame(1, 0x5000, 1, 2), app);
		Start.waitIdle(() -> false, 0.2);
		assertEquals(3, TcpProcessAcceptedData.resetType);
		// Exact list and order: 0x501A with result 1 gives "20506 false", then 0x5000 with result
		// 2 gives "20480 false", and the 0x9006 frame adds no broadcast.
		assertEquals(List.of("20506 false", "20480 false"), broadcasts);
		assertEquals(2, TcpProcessAcceptedData.registerFailReason);
		assertFalse(TcpAcceptData.isRegistered);
	}
}
