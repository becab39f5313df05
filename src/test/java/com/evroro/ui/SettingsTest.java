/*
 * Exercises the settings, account, reset and screensaver screens under Robolectric. setUp restores
 * the default ini, prepares the device, seeds the default preferences with an account, and
 * registers a listener that records each registration report's success value; tearDown undoes all
 * of it. Tests open activities with Start.start and click grid items through clickItem, which
 * taps, idles and returns the next started activity. They then check the intent's class or
 * className extra, ini keys written through FileUtils, preferences, or the reports list. Only some
 * tests link the gateway, so tearDown stops it and closes the socket only when one was started.
 */
package com.evroro.ui;

import static com.evroro.Start.answer;
import static com.evroro.Start.assertOpened;
import static com.evroro.Start.click;
import static com.evroro.Start.idle;
import static com.evroro.Start.page;
import static com.evroro.Start.start;
import static com.evroro.Start.tap;
import static com.evroro.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.MainActivity;
import com.evroro.R;
import com.evroro.Start;
import com.evroro.RegisterActivity;
import com.evroro.RegisterServices;
import com.evroro.SlideSetting;
import com.evroro.SlideShowActivity;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.ControlService;
import com.evroro.service.NotifyService;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;
import com.obbefen.soho.ipphone.RegisterListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Settings, account and screensaver (J3-J5, J21-J23), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	/**
	 * One success value per registration report, and tests treat 1 as success. Copy-on-write so
	 * the listener can add while a test polls with contains.
	 */
	private final List<Integer> reports = new CopyOnWriteArrayList<>();
	private final RegisterListener listener = (line, regid, success) -> reports.add(success);
	private GatewayStandIn gateway;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The context is set first, because the calls after it go through FileUtils.
		FileUtils.context = app;
		FileUtils.reset2default();
		Start.setUpDevice();
		// clear() drops anything an earlier test left before the account is seeded; commit writes
		// synchronously, so services started later read these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("user", "101")
				.putString("password", "pw").putString("phonenum", "101")
				.putString("ip", "127.0.0.1").putString("ip2", "127.0.0.1").commit();
		ObbefenCallManagerAgent.Instance().registerRAListener(listener);
	}

	@After
	public void tearDown() {
		Start.destroyActivities();
		// Unregistered so this test's listener records nothing for the next test.
		ObbefenCallManagerAgent.Instance().unregisterRAListener(listener);
		GatewayStandIn.stopServices();
		// Only tests that called startGateway have a link and a socket to close.
		if (gateway != null) {
			gateway.stop();
			TcpClient.closeTcpSocket();
		}
	}

	/** The gateway stand-in, and the link to it registered as panel 1001. */
	private void startGateway() throws Exception {
		gateway = GatewayStandIn.link("1001", false);
	}

	private static Intent clickItem(Activity a, int grid, int position) {
		tap((GridView) a.findViewById(grid), position);
		// Idling runs the click's posted work before the intent is read; the result is null if the
		// item started nothing.
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void enterPin(SettingActivity settings, String pin) {
		// Grid item 1 asks for the security PIN before SecuritySetting can open.
		clickItem(settings, R.id.gv_setting, 1);
		answer(pin);
	}

	@Test
	public void settingGridOpensBasicSecurityAfterThePinAndVersion() throws Exception {
		startGateway();
		SettingActivity settings = start(SettingActivity.class, null);

		assertOpened(BasicSetting.class, clickItem(settings, R.id.gv_setting, 0));
		// Pages shown inside a host arrive with their class in the className extra, not as the
		// component.
		Intent version = clickItem(settings, R.id.gv_setting, 2);
		assertEquals(VersionInformation.class.getName(), version.getStringExtra("className"));

		enterPin(settings, "0000");
		// A wrong PIN gives the invalid toast; the accepted one starts SecuritySetting once the
		// gateway answers.
		assertTrue(Start.waitIdle(() -> ShadowToast.showedToast(app.getString(R.string.ehome_pwd_invalid)), 10));
		enterPin(settings, "1234");
		assertTrue(Start.waitIdle(() -> shadowOf(settings).peekNextStartedActivity() != null, 10));
		assertOpened(SecuritySetting.class, shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void basicSettingGridOpensEachPage() throws Exception {
		startGateway();
		GatewayStandIn.startService(RegisterServices.class);
		// Emptied so the later wait passes only once the gateway has sent the name.
		TcpProcessAcceptedData.zWaveName = new byte[0];
		BasicSetting basic = start(BasicSetting.class, null);
		Class<?>[] pages = { UpdateRegisterInfo.class, VolumeSetting.class, NetworkCamera.class, ZwaveControl.class };
		// One view unique to each page, looked for inside the host's ll_sub_content to prove the
		// page was inflated there.
		int[] views = { R.id.et_register_phone_num, R.id.gv_volume_setting, R.id.tl_network_camera, R.id.zwave_webview };
		List<EhomeUIActivity> opened = new ArrayList<>();
		for (int i = 0; i < pages.length; i++) {
			Intent intent = clickItem(basic, R.id.ba_setting, i);
			assertEquals(pages[i].getName(), intent.getStringExtra("className"));
			EhomeUIActivity host = start(EhomeUIActivity.class, intent);
			assertTrue(host.findViewById(R.id.ll_sub_content).findViewById(views[i]) != null);
			opened.add(host);
		}
		// the Z-Wave page: the gateway's web page, signed in with the gateway's credentials
		WebView web = (WebView) opened.get(3).findViewById(R.id.zwave_webview);
		// The web page must already be loading before the name arrives.
		assertEquals("http://127.0.0.1:10008/ajax/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(Start.waitIdle(() -> TcpProcessAcceptedData.zWaveName.length > 0, 10));
		String[] used = new String[1];
		// Calls the WebViewClient's auth callback directly, with a handler that records what
		// proceed is given.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			public void proceed(String user, String password) {
				used[0] = user + ":" + password;
			}
		}, "127.0.0.1", "gateway");
		assertEquals("admin:admin", used[0]);
		// the volume page's codec dialog: the codec order goes to the library
		EhomeUIActivity volume = opened.get(1);
		clickItem(volume, R.id.gv_volume_setting, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sp1)).setSelection(0);
		idle();
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
		assertEquals("0", FileUtils.getIniKey("codec"));
		assertEquals("0,1,3", System.getProperty("tccallmanager.codecs"));
		// its gain screen: the gains go to the library through RegisterServices, and into the
		// library's audio settings file, whose other settings stay
		File itri = new File("/data/data/com.evroro/cfg/libITRI.so");
		// Seeded before the gain screen opens, with both gains at 0 and an Echo element, to show
		// that only the two gain elements are rewritten.
		itri.getParentFile().mkdirs();
		Files.write(itri.toPath(), "<Audio_TX_GAIN>0</Audio_TX_GAIN><Audio_RX_GAIN>0</Audio_RX_GAIN><Echo>1</Echo>".getBytes());
		Intent gains = clickItem(volume, R.id.gv_volume_setting, 1);
		assertOpened(AudioParameter.class, gains);
		AudioParameter audio = start(AudioParameter.class, gains);
		((Spinner) audio.findViewById(R.id.audiospinner01)).setSelection(4);
		((Spinner) audio.findViewById(R.id.audiospinner02)).setSelection(2);
		click(audio, R.id.audiobtn01);
		idle();
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("mic_setting", ""));
		assertEquals(4, ObbefenCallManagerAgent.Instance().GetITRITXGain(Constant.SMP_TYPE));
		assertEquals(2, ObbefenCallManagerAgent.Instance().GetITRIRXGain(Constant.SMP_TYPE));
		assertEquals("<Audio_TX_GAIN>4</Audio_TX_GAIN><Audio_RX_GAIN>2</Audio_RX_GAIN><Echo>1</Echo>",
				new String(Files.readAllBytes(itri.toPath())));
		// Saving also finishes the screen.
		assertTrue(audio.isFinishing());
	}

	@Test
	public void preferenceChangeReRegistersThroughTheLibrary() throws Exception {
		GatewayStandIn.startService(RegisterServices.class);
		// The service's first registration must succeed before the preference screen is tested
		// against a clean reports list.
		assertTrue(Start.waitIdle(() -> reports.contains(1), 10));
		NewSetting settings = start(NewSetting.class, null);

		// without a password nothing is offered; an unchanged account is not sent again
		reports.clear();
		((EditTextPreference) settings.findPreference("password")).setText("");
		((EditTextPreference) settings.findPreference("user")).setText("101");
		// With the password emptied first, neither that change nor re-entering the same user may
		// register.
		assertFalse(Start.waitIdle(() -> !reports.isEmpty(), 1));

		// a codec chosen before is kept when the account registers again
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("codec_setting", "0").commit();
		((EditTextPreference) settings.findPreference("password")).setText("pw2");
		assertTrue(Start.waitIdle(() -> reports.contains(1), 10));
		ObbefenCallManagerAgent.Instance().CodecForceUpdate();
		assertEquals("0,1,3", System.getProperty("tccallmanager.codecs"));

		// the screen-off locks go with the service
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		GatewayStandIn.stopServices();
		assertFalse(lock.isHeld());
	}

	@Test
	public void factoryResetRestoresTheDefaultIni() throws Exception {
		startGateway();
		// Set so the reset has something visible to clear.
		FileUtils.setIniKey("phonenum", "101");
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.version_information, VersionInformation.class));
		assertEquals("101", text(host, R.id.tv_version_phone_number));

		click(host, R.id.iv_version_information_retrieve);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.reset_default_prompt), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// only once the gateway accepts the security password
		assertEquals("101", FileUtils.getIniKey("phonenum"));
		// Only after the accepted PIN does the ini go back to defaults, where phonenum is empty;
		// the page's label follows.
		answer("1234");
		assertTrue(Start.waitIdle(() -> "".equals(FileUtils.getIniKey("phonenum")), 10));
		assertEquals("", text(host, R.id.tv_version_phone_number));
	}

	private PromptResetDefaultActivity prompt(int type, int text) {
		Intent intent = new Intent(app, PromptResetDefaultActivity.class);
		PromptResetDefaultActivity a = start(PromptResetDefaultActivity.class,
				type < 0 ? intent : intent.putExtra("reset_type", (byte) type));
		assertEquals(app.getString(text), text(a, R.id.tv_btn_reset_default_prompt));
		click(a, R.id.btn_reset_default_prompt);
		// The prompt's button always finishes it; whether a next activity starts depends on the
		// type.
		assertTrue(a.isFinishing());
		return a;
	}

	@Test
	public void resetPromptTellsTheResetTypeAndAccountResetOpensTheForm() {
		// With no type, the prompt shows the registration-failure text and opens nothing; type 3
		// opens the account form.
		assertNull(shadowOf(prompt(-1, R.string.sip_register_fail)).getNextStartedActivity());
		assertOpened(RegisterActivity.class, shadowOf(prompt(3, R.string.reset_default_prompt3)).getNextStartedActivity());
	}

	@Test
	public void accountFormRegistersSavesAndOpensHome() throws Exception {
		RegisterActivity form = start(RegisterActivity.class, null);
		click(form, R.id.iv_register_confirm);
		// An empty form is refused, and no registration is sent.
		assertFalse(Start.waitIdle(() -> !reports.isEmpty(), 1));

		type(form, R.id.et_register_phone_num, "102");
		type(form, R.id.et_register_password, "pw");
		type(form, R.id.et_register_ipaddress, "127.0.0.1");
		type(form, R.id.et_register_ipaddress2, "127.0.0.1");
		click(form, R.id.iv_register_confirm);
		assertTrue(Start.waitIdle(() -> shadowOf(form).peekNextStartedActivity() != null, 10));

		// On success the form opens home, starts ControlService, and saves register 1, the number
		// and the server address to the ini.
		assertOpened(EhomeActivity.class, shadowOf(form).getNextStartedActivity());
		assertOpened(ControlService.class, shadowOf(form).getNextStartedService());
		assertEquals("1", FileUtils.getIniKey("register"));
		assertEquals("102", FileUtils.getIniKey("phonenum"));
		assertEquals("127.0.0.1", FileUtils.getIniKey("serveraddress"));
	}

	@Test
	public void waitingScreenHandsOverOnRegistration() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		GatewayStandIn.startService(RegisterServices.class);
		// MainActivity was opened before the service started, so the handover comes from the
		// registration report.
		assertTrue(Start.waitIdle(() -> shadowOf(main).peekNextStartedActivity() != null, 10));
		assertOpened(EhomeActivity.class, shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateAccountPageKeepsTheMacAddress() throws Exception {
		// Seeded here and checked after the update, which must leave it unchanged.
		FileUtils.setIniKey("localmac", "02:00:00:00:00:01");
		FileUtils.setIniKey("serveraddress", "127.0.0.1");
		FileUtils.setIniKey("registerpassword", "pw");
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.register, UpdateRegisterInfo.class));
		assertEquals("127.0.0.1", text(host, R.id.et_register_ipaddress));

		// no phone number: refused, nothing sent
		click(host, R.id.iv_register_confirm);
		// Checked at once, with no wait: the refusal happens on the click itself.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.register_fail_1)));

		type(host, R.id.et_register_phone_num, "103");
		click(host, R.id.iv_register_confirm);
		assertTrue(Start.waitIdle(() -> ShadowToast.showedToast(app.getString(R.string.register_success)), 10));
		assertEquals("1", FileUtils.getIniKey("register"));
		assertEquals("103", FileUtils.getIniKey("phonenum"));
		assertEquals("02:00:00:00:00:01", FileUtils.getIniKey("localmac"));
	}

	@Test
	public void screenOffShowsTheVisitorPhotosUntilTouched() throws Exception {
		File album = new File(Constant.VISITORABLUMDIRECTORY);
		album.mkdirs();
		// Emptied so only the two images written below, 10 and 20 pixels wide, are shown, and the
		// width identifies each slide.
		for (File f : album.listFiles()) {
			f.delete();
		}
		for (int w : new int[] { 10, 20 }) {
			ImageIO.write(new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB), "png", new File(album, w + ".png"));
		}
		SlideSetting slide = start(SlideSetting.class, null);
		((CheckBoxPreference) slide.findPreference(NotifyService.PREF_SWITCH_SLIDESHOW)).setChecked(true);
		GatewayStandIn.startService(NotifyService.class);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		Intent show = shadowOf(app).getNextStartedActivity();
		assertOpened(SlideShowActivity.class, show);
		SlideShowActivity slides = start(SlideShowActivity.class, show);
		ImageView first = (ImageView) slides.findViewById(R.id.image1_slideshow);
		assertEquals(10, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		// the default interval is 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		ImageView second = (ImageView) slides.findViewById(R.id.image2_slideshow);
		// One interval later the second view holds the 20-pixel image and the first is hidden.
		assertEquals(20, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
		assertFalse(first.isShown());

		slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A single touch ends the slideshow.
		assertTrue(slides.isFinishing());
	}
}
