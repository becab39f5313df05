package com.evroro.ui;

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
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.MainActivity;
import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.RegisterServices;
import com.evroro.SlideSetting;
import com.evroro.SlideShowActivity;
import com.evroro.network.TcpClient;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.ControlService;
import com.evroro.service.NotifyService;
import com.evroro.service.TcpAcceptData;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;
import com.obbefen.soho.ipphone.ObbefenCallManagerAgent;
import com.obbefen.soho.ipphone.RegisterListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Settings, account and screensaver (J3, J4, J5, J21, J22, J23), against the call-library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private final List<ActivityController<?>> built = new ArrayList<>();
	// registration reports of the call library
	private final List<Integer> registrations = new CopyOnWriteArrayList<>();
	private final RegisterListener listener = (line, regid, success) -> registrations.add(success);
	private GatewayStandIn gateway;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FileUtils.context = app;
		FileUtils.reset2default();
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("user", "101")
				.putString("password", "pw").putString("phonenum", "101")
				.putString("ip", "127.0.0.1").putString("ip2", "127.0.0.1").commit();
		ObbefenCallManagerAgent.Instance().registerRAListener(listener);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : built) {
			c.pause().stop().destroy();
		}
		ObbefenCallManagerAgent.Instance().unregisterRAListener(listener);
		GatewayStandIn.stopServices();
		if (gateway != null) {
			gateway.stop();
			TcpClient.closeTcpSocket();
		}
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		built.add(c);
		return c.get();
	}

	private static Intent page(int layout, Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), EhomeUIActivity.class)
				.putExtra("layoutId", layout).putExtra("className", cls.getName());
	}

	private static boolean waitFor(BooleanSupplier condition, double seconds) throws Exception {
		for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	private static Intent clickItem(Activity a, int grid, int position) {
		GridView g = (GridView) a.findViewById(grid);
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String component(Intent i) {
		return i.getComponent().getClassName();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void enterPin(SettingActivity settings, String pin) {
		clickItem(settings, R.id.gv_setting, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0)).setText(pin);
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
	}

	@Test
	public void settingGridOpensBasicSecurityAfterThePinAndVersion() throws Exception {
		gateway = GatewayStandIn.start();
		GatewayStandIn.startService(TcpAcceptData.class);
		assertTrue(waitFor(() -> TcpAcceptData.isRegistered, 20));
		SettingActivity settings = start(SettingActivity.class, null);

		assertEquals(BasicSetting.class.getName(), component(clickItem(settings, R.id.gv_setting, 0)));
		Intent version = clickItem(settings, R.id.gv_setting, 2);
		assertEquals(VersionInformation.class.getName(), version.getStringExtra("className"));
		assertEquals(R.layout.version_information, version.getIntExtra("layoutId", 0));

		enterPin(settings, "0000");
		assertTrue(waitFor(() -> ShadowToast.showedToast(app.getString(R.string.ehome_pwd_invalid)), 10));
		enterPin(settings, "1234");
		assertTrue(waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10));
		assertEquals(SecuritySetting.class.getName(), component(shadowOf(settings).getNextStartedActivity()));
	}

	@Test
	public void basicSettingGridOpensEachPage() throws Exception {
		TcpClient.serverIPAddress = "127.0.0.1";
		BasicSetting basic = start(BasicSetting.class, null);
		Class<?>[] pages = { UpdateRegisterInfo.class, VolumeSetting.class, NetworkCamera.class, ZwaveControl.class };
		int[] views = { R.id.et_register_phone_num, R.id.gv_volume_setting, R.id.tl_network_camera, R.id.zwave_webview };
		List<EhomeUIActivity> opened = new ArrayList<>();
		for (int i = 0; i < pages.length; i++) {
			Intent intent = clickItem(basic, R.id.ba_setting, i);
			assertEquals(pages[i].getName(), intent.getStringExtra("className"));
			EhomeUIActivity host = start(EhomeUIActivity.class, intent);
			assertTrue(host.findViewById(R.id.ll_sub_content).findViewById(views[i]) != null);
			opened.add(host);
		}
		WebView web = (WebView) opened.get(3).findViewById(R.id.zwave_webview);
		assertEquals("http://127.0.0.1:10008/ajax/index.html", shadowOf(web).getLastLoadedUrl());
		// the volume page's second item is the gain screen
		assertEquals(AudioParameter.class.getName(), component(clickItem(opened.get(1), R.id.gv_volume_setting, 1)));
		// go home from a page
		opened.get(0).findViewById(R.id.btn_home_gohome).performClick();
		assertEquals(EhomeActivity.class.getName(), component(shadowOf(opened.get(0)).getNextStartedActivity()));
		assertTrue(opened.get(0).isFinishing());
	}

	@Test
	public void zwavePageSignsInWithTheGatewayCredentials() throws Exception {
		gateway = GatewayStandIn.start();
		GatewayStandIn.startService(TcpAcceptData.class);
		assertTrue(waitFor(() -> TcpAcceptData.isRegistered, 20));
		TcpProcessAcceptedData.zWaveName = new byte[0];
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.zwave_control, ZwaveControl.class));
		assertTrue(waitFor(() -> TcpProcessAcceptedData.zWaveName.length > 0, 10));

		WebView web = (WebView) host.findViewById(R.id.zwave_webview);
		final String[] used = new String[2];
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			public void proceed(String user, String password) {
				used[0] = user;
				used[1] = password;
			}
		}, "127.0.0.1", "gateway");
		assertEquals("admin", used[0]);
		assertEquals("admin", used[1]);
	}

	@Test
	public void preferenceChangeReRegistersThroughTheLibrary() throws Exception {
		GatewayStandIn.startService(RegisterServices.class);
		assertTrue(waitFor(() -> registrations.contains(1), 10));
		NewSetting settings = start(NewSetting.class, null);

		// an account without a password is not offered, and an unchanged one is not sent again
		registrations.clear();
		((EditTextPreference) settings.findPreference("password")).setText("");
		((EditTextPreference) settings.findPreference("user")).setText("101");
		assertFalse(waitFor(() -> !registrations.isEmpty(), 1));

		((EditTextPreference) settings.findPreference("password")).setText("pw2");
		assertTrue(waitFor(() -> registrations.contains(1), 10));
	}

	@Test
	public void codecChoiceReachesTheLibrary() throws Exception {
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.volume_setting, VolumeSetting.class));
		clickItem(host, R.id.gv_volume_setting, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sp1)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.findViewById(R.id.btn_dialog_ok).performClick();

		assertEquals("0", FileUtils.getIniKey("codec"));
		assertEquals("0,1,3", System.getProperty("tccallmanager.codecs"));
	}

	@Test
	public void audioParameterSavesTheGainsThatTheLibraryApplies() throws Exception {
		GatewayStandIn.startService(RegisterServices.class);
		AudioParameter audio = start(AudioParameter.class, null);
		((Spinner) audio.findViewById(R.id.audiospinner01)).setSelection(4);
		((Spinner) audio.findViewById(R.id.audiospinner02)).setSelection(2);
		audio.findViewById(R.id.audiobtn01).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("mic_setting", ""));
		assertEquals(4, ObbefenCallManagerAgent.Instance().GetITRITXGain(Constant.SMP_TYPE));
		assertEquals(2, ObbefenCallManagerAgent.Instance().GetITRIRXGain(Constant.SMP_TYPE));
		assertTrue(audio.isFinishing());
	}

	@Test
	public void factoryResetRestoresTheDefaultIni() throws Exception {
		FileUtils.setIniKey("phonenum", "101");
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.version_information, VersionInformation.class));
		assertEquals("101", text(host, R.id.tv_version_phone_number));

		host.findViewById(R.id.iv_version_information_retrieve).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.reset_default_prompt), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("", FileUtils.getIniKey("phonenum"));
		assertEquals("", text(host, R.id.tv_version_phone_number));
	}

	@Test
	public void resetPromptTellsTheResetTypeAndAccountResetOpensTheForm() {
		Intent intent = new Intent(app, PromptResetDefaultActivity.class);
		PromptResetDefaultActivity none = start(PromptResetDefaultActivity.class, intent);
		assertEquals(app.getString(R.string.sip_register_fail), text(none, R.id.tv_btn_reset_default_prompt));
		PromptResetDefaultActivity defaults = start(PromptResetDefaultActivity.class,
				new Intent(intent).putExtra("reset_type", (byte) 2));
		assertEquals(app.getString(R.string.reset_default_prompt2), text(defaults, R.id.tv_btn_reset_default_prompt));
		defaults.findViewById(R.id.btn_reset_default_prompt).performClick();
		assertTrue(defaults.isFinishing());
		assertNull(shadowOf(defaults).getNextStartedActivity());

		PromptResetDefaultActivity account = start(PromptResetDefaultActivity.class,
				new Intent(intent).putExtra("reset_type", (byte) 3));
		account.findViewById(R.id.btn_reset_default_prompt).performClick();
		assertEquals(RegisterActivity.class.getName(), component(shadowOf(account).getNextStartedActivity()));
	}

	@Test
	public void accountFormRegistersSavesAndOpensHome() throws Exception {
		RegisterActivity form = start(RegisterActivity.class, null);
		form.findViewById(R.id.iv_register_confirm).performClick();
		assertFalse(waitFor(() -> !registrations.isEmpty(), 1));
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) form.findViewById(R.id.et_register_phone_num)).setText("102");
		((EditText) form.findViewById(R.id.et_register_password)).setText("pw");
		((EditText) form.findViewById(R.id.et_register_ipaddress)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.et_register_ipaddress2)).setText("127.0.0.1");
		form.findViewById(R.id.iv_register_confirm).performClick();
		assertTrue(waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 10));

		assertEquals(EhomeActivity.class.getName(), component(shadowOf(form).getNextStartedActivity()));
		assertEquals(ControlService.class.getName(), component(shadowOf(form).getNextStartedService()));
		assertEquals("1", FileUtils.getIniKey("register"));
		assertEquals("102", FileUtils.getIniKey("phonenum"));
		assertEquals("127.0.0.1", FileUtils.getIniKey("serveraddress"));
	}

	@Test
	public void waitingScreenHandsOverOnRegistration() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		GatewayStandIn.startService(RegisterServices.class);
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10));
		assertEquals(EhomeActivity.class.getName(), component(shadowOf(main).getNextStartedActivity()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateAccountPageKeepsTheMacAddress() throws Exception {
		FileUtils.setIniKey("localmac", "02:00:00:00:00:01");
		FileUtils.setIniKey("serveraddress", "127.0.0.1");
		FileUtils.setIniKey("registerpassword", "pw");
		EhomeUIActivity host = start(EhomeUIActivity.class, page(R.layout.register, UpdateRegisterInfo.class));
		assertEquals("127.0.0.1", text(host, R.id.et_register_ipaddress));

		// no phone number: refused, nothing sent
		host.findViewById(R.id.iv_register_confirm).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.register_fail_1)));

		((EditText) host.findViewById(R.id.et_register_phone_num)).setText("103");
		host.findViewById(R.id.iv_register_confirm).performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast(app.getString(R.string.register_success)), 10));
		assertEquals("1", FileUtils.getIniKey("register"));
		assertEquals("103", FileUtils.getIniKey("phonenum"));
		assertEquals("02:00:00:00:00:01", FileUtils.getIniKey("localmac"));
	}

	@Test
	public void screenOffShowsTheVisitorPhotosUntilTouched() throws Exception {
		File album = new File(Constant.VISITORABLUMDIRECTORY);
		album.mkdirs();
		for (File f : album.listFiles()) {
			f.delete();
		}
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(album, "1.png"));
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(album, "2.png"));
		SlideSetting slide = start(SlideSetting.class, null);
		((CheckBoxPreference) slide.findPreference(NotifyService.PREF_SWITCH_SLIDESHOW)).setChecked(true);
		GatewayStandIn.startService(NotifyService.class);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent show = shadowOf(app).getNextStartedActivity();
		assertEquals(SlideShowActivity.class.getName(), component(show));
		SlideShowActivity slides = start(SlideShowActivity.class, show);
		ImageView first = (ImageView) slides.findViewById(R.id.image1_slideshow);
		ImageView second = (ImageView) slides.findViewById(R.id.image2_slideshow);
		assertEquals(10, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		// the default interval is 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(20, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
		assertFalse(first.isShown());

		slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(slides.isFinishing());
	}
}
