/*
 * Robolectric tests for the app's intercom and door-station flows. Each test pushes far-end events
 * through ObbefenCallManagerAgent's callbacks, through the gateway's typed events or through
 * pictures served on local sockets, then runs the main looper and checks screens, broadcasts,
 * toasts, audio state and ini keys. setUp points the ini at one gateway shared by the class and
 * resets the static device lists, so every test sees the same numbers. tearDown idles, destroys
 * activities, then destroys the services gathered by service(). Conditions met on other threads
 * are polled through waitFor with a bound of 15 passed to Start.
 */
package com.obbefen.soho.ipphone;

import static com.evroro.Start.click;
import static com.evroro.Start.idle;
import static com.evroro.Start.start;
import static com.evroro.Start.text;
import static com.obbefen.soho.ipphone.ObbefenCallManagerAgent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.R;
import com.evroro.Start;
import com.evroro.network.TcpClient;
import com.evroro.service.NotifyService;
import com.evroro.service.RingService;
import com.evroro.service.TcpAcceptData;
import com.evroro.ui.HotKeyOpenDoor;
import com.evroro.ui.Monitor_homegate;
import com.evroro.ui.Monitor_homegate1;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.ui.CallActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Calls and door stations through the call-library stand-in and the gateway stand-in (indoor
 * phones 101, 102; door stations 8001 front, 8002 back; guard phone 9001). The test plays the far
 * end by calling ObbefenCallManagerAgent's callbacks where the library would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * Shared by all tests in the class: null until the first setUp starts it, and set back to null
	 * in stopGateway so a later setUp in the same JVM starts a new one.
	 */
	private static GatewayStandIn gateway;

	/**
	 * Controllers made by service() during one test; tearDown destroys them so no service outlives
	 * its test.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private Application app;
	/**
	 * The agent comes from Instance(), so its static fields (remoteAddress, remotePort, m_in_rec)
	 * carry over between tests unless setUp or a test sets them.
	 */
	private ObbefenCallManagerAgent agent;

	@AfterClass
	public static void stopGateway() {
		// Runs once after every test of the class, so each test shares the gateway's state.
		gateway.stop();
		gateway = null;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		agent = ObbefenCallManagerAgent.Instance();
		if (gateway == null) {
			// one stand-in for the class, started once the app (and its ini) exists
			gateway = GatewayStandIn.start();
		}
		// Written in every test, before any service is created below, so connections opened by
		// those services use the gateway's port.
		FileUtils.setIniKey("serveraddress", "127.0.0.1");
		FileUtils.setIniKey("serverport", String.valueOf(gateway.port));
		// no picture stream named yet, as in a new process (not an earlier class's stopped gateway)
		ObbefenCallManagerAgent.remoteAddress = "";
		// Static lists reset to fresh mutable copies (List.of alone is immutable): 101, 102 and
		// 8001, 8002 and 9001 are what the routing and partner tests rely on.
		EhomeActivity.IDPList = new ArrayList<>(List.of("101", "102"));
		EhomeActivity.ODPList = new ArrayList<>(List.of("8001", "8002"));
		EhomeActivity.SMPList = new ArrayList<>(List.of("9001"));
		Start.setUpDevice();
		// as ControlService starts them
		service(NotifyService.class);
		service(RingService.class);
	}

	@After
	public void tearDown() {
		// Pending main-looper work runs first, so activities are destroyed only after their queued
		// messages are handled.
		idle();
		Start.destroyActivities();
		// Services go last, after the activities that may still be bound to their broadcasts.
		for (ServiceController<?> s : services) {
			s.destroy();
		}
	}

	@Test
	public void intercomCallFromTheDialer() throws Exception {
		CallActivity dialer = start(CallActivity.class, new Intent());
		((EditText) dialer.findViewById(R.id.callee)).setText("102");
		// the library plays the ringback (ringType 5) while the far end rings, and stops it (3) before the answer
		List<String> tones = Start.broadcasts(i -> i.getIntExtra("ringType", 0) == 5 ? "ringback " + agent.getState() : "stop",
				mPlayRingback.getAction());
		click(dialer, R.id.call);
		InCallScreen screen = next(InCallScreen.class);
		ImageView video = screen.findViewById(R.id.proBar_video);
		// The screen counts as connected once the mute button shows and a picture has been drawn
		// into the video view.
		assertTrue(waitFor(() -> screen.findViewById(R.id.mute).getVisibility() == View.VISIBLE
				&& video.getDrawable() != null));
		assertEquals(STATE_CONNECT, agent.getState());
		assertEquals(List.of("ringback " + STATE_WAITANSWER, "stop"), tones);
		assertEquals(app.getString(R.string.call_connected), text(screen, R.id.upperTitle));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dialer_container).getVisibility());
		// No assertion follows; this only checks that a keypad press while connected does not
		// fail.
		click(screen, R.id.pound);
		// Mute toggles: the first click gives the mute_open toast, the second the mute_clear
		// toast.
		click(screen, R.id.mute);
		assertEquals(app.getString(R.string.mute_open), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.mute);
		assertEquals(app.getString(R.string.mute_clear), ShadowToast.getTextOfLatestToast());
		AudioManager am = app.getSystemService(AudioManager.class);
		// A known starting volume of 3 makes one decrease step give exactly 2.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		click(screen, R.id.volume_decrease);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		click(screen, R.id.handFree);
		assertTrue(am.isSpeakerphoneOn());
		click(screen, R.id.hangup);
		assertTrue(waitFor(() -> agent.getState() == STATE_IDLE));
		assertTrue(screen.isFinishing());
		// the library's microphone capture: the recorder is let go when capture stops
		doAllocateBufferForCapture();
		doStartAudioCapture();
		// The recorder is kept between start and stop so its state can still be checked after stop
		// has let it go.
		AudioRecord recorder = m_in_rec;
		doStopAudioCapture();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void callScreenPictureTakesASplitHeaderReconnectsAndEndsWithTheScreen() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 16x16 JPEG is far below 65536 bytes, so the length's high 16 bits are 0, which is what
		// writeShort(0) sends below.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		List<Socket> clients = new CopyOnWriteArrayList<>();
		// Accepts every connection so that clients.size() counts the screen's connects; the loop
		// ends when server.close() in the finally block makes accept throw, and the empty catch
		// swallows that.
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					clients.add(s);
					if (clients.size() == 1) {
						// one frame, its length header in two pieces, then the end of the stream
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						// writeShort(0) then writeShort(size), 200 ms apart, together form one
						// 4-byte big-endian length that reaches the screen in two reads.
						out.writeShort(0);
						out.flush();
						Thread.sleep(200);
						out.writeShort(jpeg.size());
						jpeg.writeTo(out);
						out.flush();
						Thread.sleep(200);
						// Closing after one frame ends the stream; the second connection counted
						// at the wait below is the screen reconnecting.
						s.close();
					}
				}
			} catch (Exception e) {
			}
		}).start();
		try {
			InCallScreen screen = start(InCallScreen.class, new Intent());
			ImageView video = screen.findViewById(R.id.proBar_video);
			agent.OnReportJPEGInfo("127.0.0.1", server.getLocalPort());
			assertTrue(waitFor(() -> video.getDrawable() != null && clients.size() == 2));
			// a new address report takes over from the thread before
			agent.OnReportJPEGInfo("127.0.0.1", server.getLocalPort());
			// Three connections but only one live picture thread shows that the thread from the
			// first report has ended.
			assertTrue(waitFor(() -> clients.size() == 3 && pictureThreads() == 1));
			// stopping the screen ends it, while it waits for a frame
			Start.destroyActivities();
			assertTrue(waitFor(() -> pictureThreads() == 0));
		} finally {
			server.close();
		}
	}

	/** The call screen's picture threads now running. */
	private static long pictureThreads() {
		// Counts live threads whose stack contains InCallScreen.initReceivePhotoSocket, so
		// renaming that method silently makes this count 0.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(
				f -> f.getClassName().equals(InCallScreen.class.getName()) && f.getMethodName().equals("initReceivePhotoSocket"))).count();
	}

	@Test
	public void incomingIntercomCallAcceptedThenOneRejected() throws Exception {
		// A ringing report from 101 opens the call screen; the second call is refused with hangup
		// without accepting, which must still finish the screen.
		report(STATE_RINGING, "101");
		InCallScreen screen = next(InCallScreen.class);
		assertEquals("101", text(screen, R.id.phoneNumber));
		click(screen, R.id.accept);
		assertTrue(waitFor(() -> agent.getState() == STATE_CONNECT
				&& app.getString(R.string.call_connected).equals(text(screen, R.id.upperTitle))));
		click(screen, R.id.hangup);
		assertTrue(waitFor(() -> agent.getState() == STATE_IDLE));

		report(STATE_RINGING, "101");
		InCallScreen second = next(InCallScreen.class);
		click(second, R.id.hangup);
		assertTrue(waitFor(() -> agent.getState() == STATE_IDLE));
		assertTrue(second.isFinishing());
	}

	@Test
	public void doorStationCallAnsweredDoorOpenedSnapshotSaved() throws Exception {
		// The snapshot is written only to mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File album = new File(Constant.VISITORABLUMDIRECTORY);
		// The album is emptied first (an absent folder gives an empty array), so any file found
		// later is this test's snapshot and listFiles()[0] is that file.
		for (File old : album.exists() ? album.listFiles() : new File[0]) {
			old.delete();
		}
		// Cleared so that the "1" awaited below can only come from this test's dooropened event.
		FileUtils.setIniKey("checkOpenDoor", "");
		// Started only in the tests that need frames pushed by the gateway to be handled.
		service(TcpAcceptData.class);
		report(STATE_RINGING, "8001");
		Monitor_homegate door = next(Monitor_homegate.class);
		click(door, R.id.answer);
		ImageView picture = door.findViewById(R.id.photo_callin);
		assertTrue(waitFor(() -> door.findViewById(R.id.freehand).getVisibility() == View.VISIBLE
				&& picture.getDrawable() != null));
		click(door, R.id.camera);
		assertEquals(app.getString(R.string.capture_photo), ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> album.list() != null && album.list().length > 0));
		assertNotNull(BitmapFactory.decodeFile(album.listFiles()[0].getPath()));

		click(door, R.id.open_door);
		// The button is disabled right after the click, before any reply arrives.
		assertFalse(door.findViewById(R.id.open_door).isEnabled());
		gateway.type("dooropened");
		assertTrue(waitFor(() -> "1".equals(FileUtils.getIniKey("checkOpenDoor"))));

		click(door, R.id.freehand);
		assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
		click(door, R.id.hangup);
		assertTrue(waitFor(() -> agent.getState() == STATE_IDLE && door.isFinishing()));
	}

	@Test
	public void doorWatchedFromHome() throws Exception {
		// Set before the home screen starts, so the home screen reads 8001 when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("num", "8001").commit();
		EhomeActivity home = start(EhomeActivity.class, new Intent());
		// A registration report; the wait below shows monitor_door is enabled only after it.
		agent.OnRegistrationStateChanged(0, 0, 1);
		assertTrue(waitFor(() -> home.findViewById(R.id.monitor_door).isEnabled()));
		click(home, R.id.monitor_door);
		Monitor_homegate1 monitor = next(Monitor_homegate1.class);
		ImageView picture = monitor.findViewById(R.id.photo);
		assertTrue(waitFor(() -> picture.getDrawable() != null));
		// The connecting indicator is hidden once a picture has arrived.
		assertEquals(View.GONE, monitor.findViewById(R.id.showconnecting).getVisibility());
		click(monitor, R.id.back_home);
		assertTrue(waitFor(() -> !Monitor_homegate1.isRunning));
		assertEquals(STATE_IDLE, agent.getState());
		// Leaving the monitor starts EhomeActivity again and leaves the agent idle.
		assertEquals(EhomeActivity.class.getName(), Start.nextStarted(EhomeActivity.class, 15).getComponent().getClassName());
		assertTrue(monitor.isFinishing());
	}

	@Test
	public void doorPicturesOfTheShownSizeAndAfterTheStreamEnds() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] frame = jpeg.toByteArray();
		try (ServerSocket pictures = new ServerSocket(0)) {
			// If the screen never connects, accept times out and fails the test instead of
			// hanging.
			pictures.setSoTimeout(15000);
			Monitor_homegate1 monitor = start(Monitor_homegate1.class, new Intent());
			ImageView picture = monitor.findViewById(R.id.photo);
			// The monitor started while remoteAddress was still empty from setUp; the accept below
			// shows it connects only after these statics are set.
			remotePort = pictures.getLocalPort();
			remoteAddress = "127.0.0.1";
			// a frame already 300x200 is shown unscaled; then the stream ends
			try (Socket s = pictures.accept()) {
				new DataOutputStream(s.getOutputStream()).writeInt(frame.length);
				s.getOutputStream().write(frame);
			}
			assertTrue(waitFor(() -> picture.getDrawable() != null));
			Bitmap first = ((BitmapDrawable) picture.getDrawable()).getBitmap();
			// The first bitmap must stay usable after its stream has ended.
			assertFalse(first.isRecycled());
			// the screen connects again, and a length that comes in two parts still gives the frame
			try (Socket s = pictures.accept()) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				// The high 16 bits, then the low 16 through writeShort, make the same 4-byte
				// big-endian length as writeInt; a length of 70000 would be sent as 0x0001, then
				// 0x1170 after 300 ms.
				out.writeShort(frame.length >>> 16);
				out.flush();
				Thread.sleep(300);
				out.writeShort(frame.length);
				out.write(frame);
				// A different bitmap object proves the second frame was decoded, not the first
				// kept.
				assertTrue(waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != first));
			}
			// An idle report for the door station closes the monitor.
			report(STATE_IDLE, "8001");
			idle();
			assertTrue(monitor.isFinishing());
		}
	}

	@Test
	public void busyDoorStationWithoutPartnerReport() {
		// Both door screens are started with empty intents, so neither has a number.
		Monitor_homegate1 monitor = start(Monitor_homegate1.class, new Intent());
		Monitor_homegate door = start(Monitor_homegate.class, new Intent());
		// WAITONHOOK for 8001 is shown as busy on the monitor, with the community_call_user_busy
		// toast.
		report(STATE_WAITONHOOK, "8001");
		idle();
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.showbusy).getVisibility());
		assertEquals(app.getString(R.string.community_call_user_busy), ShadowToast.getTextOfLatestToast());
		// a door status update reaches both screens, started without a number
		app.sendBroadcast(new Intent("-28662").putExtra("result", true));
		idle();
		report(STATE_IDLE, "8001");
		idle();
		assertTrue(monitor.isFinishing() && door.isFinishing());
	}

	@Test
	public void openDoorKeyAckThenTimeout() throws Exception {
		service(TcpAcceptData.class);
		HotKeyOpenDoor dialog = start(HotKeyOpenDoor.class, new Intent());
		// The title becomes hk_both once the dialog has learned of both door stations.
		assertTrue(waitFor(() -> app.getString(R.string.hk_both).equals(text(dialog, R.id.hk_title))));
		click(dialog, R.id.hk_front);
		assertTrue(waitFor(dialog::isFinishing));
		assertEquals(app.getString(R.string.hk_opendoor_suc), ShadowToast.getTextOfLatestToast());

		// The socket is closed right away, so the port stored in the ini has no listener.
		try (ServerSocket nobody = new ServerSocket(0)) {
			FileUtils.setIniKey("serverport", String.valueOf(nobody.getLocalPort()));
		}
		// The open connection is dropped so that the next request must connect to the dead port.
		TcpClient.closeTcpSocket();
		HotKeyOpenDoor again = start(HotKeyOpenDoor.class, new Intent());
		click(again, R.id.hk_back);
		assertEquals(app.getString(R.string.hk_wait), text(again, R.id.hk_title));
		// Six seconds of main-looper time pass with no real waiting, enough for the dialog to give
		// up with the failure toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(again.isFinishing());
		assertEquals(app.getString(R.string.hk_opendoor_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tonesPlayTheirSounds() {
		// Every MediaPlayer the app creates is added to this list; the last one is the newest.
		List<MediaPlayer> players = Start.players();
		// tone ids as the library asks: 10 ringback, 5 busy, 4 ringtone (default, ini ring6 empty), 0 stop
		for (int tone : new int[] { 10, 5, 4 }) {
			agent.OnPlayTone(0, tone);
			idle();
			MediaPlayer p = players.get(players.size() - 1);
			assertTrue(p.isPlaying());
			if (tone == 4) {
				assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(p).getSourceUri());
			} else {
				assertEquals(tone == 10 ? R.raw.standard_2 : R.raw.busytone, shadowOf(p).getSourceResId());
				assertTrue(p.isLooping());
			}
			agent.OnPlayTone(0, 0);
			idle();
			// A stop (tone 0) releases the player, so its shadow reaches END.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		}
		// after a stop (ringType 2) the next tone plays: a device starts no stopped player
		agent.OnPlayTone(0, 10);
		idle();
		// EMULATE makes this shadow reject calls that are invalid in the player's current state,
		// as a device would.
		shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		app.sendBroadcast(new Intent(RingService.RINGSERVICEACTION).putExtra("ringType", RingService.STOP));
		agent.OnPlayTone(0, 10);
		idle();
		// Passes only if a new player was started for the tone rather than the stopped one being
		// restarted.
		assertTrue(players.get(players.size() - 1).isPlaying());
		agent.OnPlayTone(0, 0);
		idle();
	}

	@Test
	public void layoutPreviewShowsTheCallScreen() {
		test.com.obbefen.soho.ipphone.InCallScreenUITest preview =
				start(test.com.obbefen.soho.ipphone.InCallScreenUITest.class, new Intent());
		assertTrue(preview.findViewById(R.id.callCard) instanceof CallCard);
		assertTrue(preview.findViewById(R.id.hangup) instanceof Button);
		assertTrue(preview.findViewById(R.id.pound) instanceof ImageButton);
		SlidingDrawer pad = preview.findViewById(R.id.dialer_container);
		// The dial pad is hidden in the preview, while a connected call shows it.
		assertEquals(View.GONE, pad.getVisibility());
	}

	@Test
	public void incomingCallsAreRoutedByTheDeviceLists() throws Exception {
		// 8001 is in the ODP list and goes to the monitor; B12 is in no list and still goes to the
		// monitor; 102 (IDP) and 9001 (SMP) go to the call screen.
		assertRouted("8001", "start.monitor", "8001");
		assertRouted("B12", "start.monitor", "B12");
		assertRouted("102", "start.callincreen", "102");
		assertRouted("9001", "start.callincreen", "9001");
		// After this trunk report, the unknown number 7777 goes to the monitor showing 5551234;
		// empty strings afterwards clear it for later calls.
		agent.OnReportTrunkInfo(0, 0, "1", "1", "5551234");
		assertRouted("7777", "start.monitor", "5551234");
		agent.OnReportTrunkInfo(0, 0, "", "", "");

		// while the door is watched from home, another call is turned away
		int sent = shadowOf(app).getBroadcastIntents().size();
		// Set by hand and reset in finally, so a failure cannot leave it true for other tests.
		Monitor_homegate1.isRunning = true;
		try {
			report(STATE_RINGING, "102");
			assertTrue(waitFor(() -> agent.getState() == STATE_IDLE));
		} finally {
			Monitor_homegate1.isRunning = false;
		}
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void callPartnerFollowsTheDeviceTables() {
		// With no entries, only the number decides: 8001 and B7 give 4, S12 gives 3, H3 and 101
		// give 1.
		EhomeActivity.deviceType.clear();
		assertEquals(4, getCallPartner("8001"));
		assertEquals(4, getCallPartner("B7"));
		assertEquals(3, getCallPartner("S12"));
		assertEquals(1, getCallPartner("H3"));
		assertEquals(1, getCallPartner("101"));
		// Entries override the number: 101 stored as 2 gives 2, 8001 stored as 1 gives 1, and S12
		// stored as 3 gives 1, not 3.
		EhomeActivity.deviceType.put("101", (byte) 2);
		EhomeActivity.deviceType.put("8001", (byte) 1);
		EhomeActivity.deviceType.put("S12", (byte) 3);
		assertEquals(2, getCallPartner("101"));
		assertEquals(1, getCallPartner("8001"));
		assertEquals(1, getCallPartner("S12"));
		// The map is static, so it is emptied again for the other tests.
		EhomeActivity.deviceType.clear();
	}

	private void assertRouted(String number, String action, String shown) {
		// Reads the most recent broadcast after the ringing report; the number is used as the
		// assertion message to name the failing case, and the idle report ends the call so the
		// next case starts from idle.
		report(STATE_RINGING, number);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(number, action, last.getAction());
		assertEquals(InCallScreen.INCOMINGCALL, last.getStringExtra(InCallScreen.CALL_TYPE));
		assertEquals(shown, last.getStringExtra(InCallScreen.NUMBER));
		report(STATE_IDLE, number);
	}

	/** The library reports a call state; each report carries a string of its own. */
	private void report(int state, String number) {
		agent.OnCallStateChanged(0, state, 0, 0, new String(number), "");
	}

	private void service(Class<? extends Service> cls) {
		// Only create runs, with no start command, as the services need nothing more here.
		services.add(Robolectric.buildService(cls).create());
	}

	/** Starts the next activity the app asked for, which must be a cls. */
	private <T extends Activity> T next(Class<T> cls) throws Exception {
		// Takes the next start intent recorded for cls (with a bound of 15) and launches that
		// activity from it.
		return start(cls, Start.nextStarted(cls, 15));
	}


	private static boolean waitFor(BooleanSupplier condition) throws Exception {
		// Returns the condition's outcome rather than throwing, so every caller wraps it in
		// assertTrue.
		return Start.waitFor(condition, 15);
	}
}
