/*
 * Tests the community page and the screens it opens: voice messages, the visitor-photo album
 * picker and viewer, the community message list fed by 0xB000 gateway frames, and the demo page.
 * Each test points Constant.VISITORABLUMDIRECTORY at ehome/visitor on the emulated external
 * storage and marks that storage mounted. snapshot() writes real 8x8 JPEG files there, under names
 * the viewer parses. Hosted pages are opened either through the home menu with menuPage() or from
 * an intent built by Start.page. Message frames go straight into
 * TcpProcessAcceptedData.processData with no gateway.
 */
package com.evroro.ui;

import static com.evroro.Start.idle;
import static com.evroro.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroro.EhomeActivity;
import com.evroro.GatewayStandIn;
import com.evroro.R;
import com.evroro.Start;
import com.evroro.network.TcpProcessAcceptedData;
import com.evroro.service.NotifyService;
import com.evroro.utils.Constant;
import com.evroro.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** J24 community page, messages and album picker; J25 visitor photos; J26 smart-home demo. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private Context app;
	private File album;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		album = new File(Environment.getExternalStorageDirectory(), "ehome/visitor");
		// The directory constant is static, so every test sets it again.
		Constant.VISITORABLUMDIRECTORY = album.getPath() + "/";
		// Mounted is the state most tests need; communityPageAlbumNeedsMountedStorage switches it
		// to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A snapshot as Monitor_homegate names it: date-time[_millis].jpg. */
	private File snapshot(String name) throws Exception {
		// mkdirs is needed because the album folder does not exist on fresh storage; a real JPEG
		// is written so the viewer can decode it into a non-null drawable.
		album.mkdirs();
		File f = new File(album, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f;
	}

	/** Opens a page of the home menu as EhomeActivity does, and returns its host. */
	private Activity menuPage(int item) {
		// The menu item id picks the page (5 community, 6 demo in these tests); the
		// EhomeUIActivity intent the click started is then built and set up by hand, since
		// Robolectric does not launch it.
		EhomeActivity home = Robolectric.buildActivity(EhomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(item);
		return Robolectric.buildActivity(EhomeUIActivity.class, Start.next(home, EhomeUIActivity.class)).setup().get();
	}

	private static int resIdOf(android.graphics.drawable.Drawable d) {
		// Returns the resource id the drawable was created from, so assertions compare ids instead
		// of bitmaps.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void guestPhotoShowsASnapshotAndDeletesIt() throws Exception {
		// The viewer shows the name's date part as the year field and the time part with
		// underscores turned to colons, dropping the millisecond suffix.
		File f = snapshot("2024-05-06-13_14_15_1714994055000.jpg");
		Activity a = Robolectric.buildActivity(GuestPhoto.class).setup().get();
		assertEquals("2024-05-06", text(a, R.id.year));
		assertEquals("13:14:15", text(a, R.id.time));
		assertTrue(((ImageView) a.findViewById(R.id.photo)).getDrawable() != null);

		// Deleting the only photo empties the album, so the mount text switches to the no-pictures
		// message.
		a.findViewById(R.id.delete).performClick();
		assertFalse(f.exists());
		assertEquals(a.getString(R.string.sdcard_no_pictures), text(a, R.id.mount));
		a.findViewById(R.id.home).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void guestPhotoGoesFromNewestToOldestAndStopsAtTheEnds() throws Exception {
		// One name without and one with a millisecond suffix; both must parse.
		snapshot("2024-05-06-09_00_01.jpg");
		snapshot("2024-05-07-18_30_00_1715099400000.jpg");
		Activity a = Robolectric.buildActivity(GuestPhoto.class).setup().get();
		// The newest photo is shown first.
		assertEquals("2024-05-07", text(a, R.id.year));
		// pre at the newest photo stays put.
		a.findViewById(R.id.pre).performClick();
		assertEquals("2024-05-07", text(a, R.id.year));
		// With two photos, the first next reaches the oldest and the second stops there instead of
		// wrapping.
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		assertEquals("2024-05-06", text(a, R.id.year));
		assertEquals("09:00:01", text(a, R.id.time));
		a.findViewById(R.id.pre).performClick();
		assertEquals("18:30:00", text(a, R.id.time));
	}

	@Test
	public void guestPhotoWithNoAlbumSaysSo() {
		// With no album folder at all, next and delete must not fail, and the message stays.
		Activity a = Robolectric.buildActivity(GuestPhoto.class).setup().get();
		assertEquals(a.getString(R.string.sdcard_no_pictures), text(a, R.id.mount));
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.delete).performClick();
		assertEquals(a.getString(R.string.sdcard_no_pictures), text(a, R.id.mount));
	}

	@Test
	public void communityPageGridOpensItsItems() {
		// newguest is set to "1" so the test can see it cleared once the album opens.
		FileUtils.setIniKey("newguest", "1");
		Activity host = menuPage(5);
		GridView grid = (GridView) host.findViewById(R.id.gv_communitypage);
		// Position 2's cell is built directly from the adapter to check its icon resource.
		View album = grid.getAdapter().getView(2, null, grid);
		assertEquals(R.drawable.img1059, resIdOf(((ImageView) album.findViewById(R.id.itemImage)).getDrawable()));

		// Item 0 only shows a toast; items 1 and 2 start AudioMessage and PhotoPicker.
		grid.performItemClick(null, 0, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Ehome4.0"));
		grid.performItemClick(null, 1, 1);
		assertEquals(AudioMessage.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(null, 2, 2);
		assertEquals(PhotoPicker.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", FileUtils.getIniKey("newguest"));
	}

	@Test
	public void communityPageAlbumNeedsMountedStorage() {
		FileUtils.setIniKey("newguest", "1");
		// With storage removed, the album item only toasts, starts nothing, and leaves newguest at
		// "1", so the flag is cleared only when the album really opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity host = Robolectric.buildActivity(EhomeUIActivity.class,
				Start.page(R.layout.communitypage, CommunityPage.class)).setup().get();
		((GridView) host.findViewById(R.id.gv_communitypage)).performItemClick(null, 2, 2);
		assertEquals(host.getString(R.string.sdcard_not_find), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals("1", FileUtils.getIniKey("newguest"));
	}

	@Test
	public void photoPickerDeletesThePickedPhotoThenAll() throws Exception {
		File old = snapshot("2024-05-05-08_00_00.jpg");
		File mid = snapshot("2024-05-06-08_00_00.jpg");
		File last = snapshot("2024-05-07-08_00_00.jpg");
		Activity a = Robolectric.buildActivity(PhotoPicker.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gallery);
		assertEquals(3, grid.getAdapter().getCount());

		// Position 1 picks the middle photo; menu item 1 deletes only the picked photo, and menu
		// item 2 deletes all of them.
		grid.performItemClick(null, 1, 1);
		shadowOf(a).clickMenuItem(1);
		assertFalse(mid.exists());
		assertTrue(old.exists() && last.exists());
		assertEquals(2, grid.getAdapter().getCount());

		shadowOf(a).clickMenuItem(2);
		assertEquals(0, album.list().length);
		assertEquals(0, grid.getAdapter().getCount());
		// Emptying the album shows the not-found toast.
		assertEquals(a.getString(R.string.photoPickerNotFoundText), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioMessageRecordsListsAndPlaysAMessage() {
		Start.setUpDevice();
		final MediaPlayer[] played = new MediaPlayer[1];
		// The create listener keeps the latest MediaPlayer made, which gives the test the player
		// the screen creates internally.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		Activity a = Robolectric.buildActivity(AudioMessage.class).setup().get();
		// While recording, the name field shows the recording text; after stop it shows the file
		// name, saved under files/message.
		a.findViewById(R.id.recording).performClick();
		assertEquals(a.getString(R.string.recording), text(a, R.id.record_name));
		a.findViewById(R.id.stop).performClick();
		String name = text(a, R.id.record_name);
		File message = new File(new File(a.getFilesDir(), "message"), name);
		assertTrue(message.exists());

		((GridView) a.findViewById(R.id.gv_audio)).performItemClick(null, 1, 1);
		ListView list = (ListView) a.findViewById(R.id.audio_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(name, list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertTrue(played[0].isPlaying());
		a.findViewById(R.id.stop_listen).performClick();
		// Stopping playback must release the player to END.
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(played[0])).getState());
	}

	@Test
	public void audioMessageDeletesTheNewMessageOrAll() {
		Activity a = Robolectric.buildActivity(AudioMessage.class).setup().get();
		File dir = new File(a.getFilesDir(), "message");
		a.findViewById(R.id.recording).performClick();
		a.findViewById(R.id.stop).performClick();
		// delete_recording removes the message just recorded; listen with nothing recorded only
		// toasts record_first.
		a.findViewById(R.id.delete_recording).performClick();
		assertEquals(0, dir.list().length);
		a.findViewById(R.id.listen).performClick();
		assertEquals(a.getString(R.string.record_first), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.recording).performClick();
		a.findViewById(R.id.stop).performClick();
		((GridView) a.findViewById(R.id.gv_audio)).performItemClick(null, 1, 1);
		ListView list = (ListView) a.findViewById(R.id.audio_list);
		assertEquals(1, list.getAdapter().getCount());
		// delete_all_message empties both the folder and the open list and toasts no_message.
		a.findViewById(R.id.delete_all_message).performClick();
		assertEquals(0, dir.list().length);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(a.getString(R.string.no_message), ShadowToast.getTextOfLatestToast());
	}

	/** A 0xB000 frame as the gateway sends it: 20-byte header, result 0, one text string. */
	private static byte[] communityFrame(String text) {
		// body[0] stays 0 as the result and body[1] holds the text length; "First" gives a body of
		// 7 slots: 0, 5 and the five text bytes.
		byte[] s = text.getBytes(StandardCharsets.UTF_8);
		int[] body = new int[2 + s.length];
		body[1] = s.length;
		for (int i = 0; i < s.length; i++) {
			body[2 + i] = s[i];
		}
		// The body length is passed as the frame's declared length, so the frame is always whole.
		return GatewayStandIn.frame(1, 0xB000, body.length, body);
	}

	/**
	 * A row reads as its id and title joined by a space, for example "1 Water is off on Friday".
	 */
	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.tv_community_msg_info_id)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tv_community_msg_info_msgtitle)).getText();
	}

	@Test
	public void communityMessageEventIsListedByItsNotification() throws Exception {
		// The service is created but never started.
		Robolectric.buildService(NotifyService.class).create();
		// Three frames give two rows numbered 1 and 2: the empty text is not listed and leaves no
		// gap in the numbering.
		TcpProcessAcceptedData.processData(communityFrame("Water is off on Friday"), app);
		TcpProcessAcceptedData.processData(communityFrame(""), app);
		TcpProcessAcceptedData.processData(communityFrame("Gym closed on Sunday"), app);
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 0 carries the intent that opens the message list, and the test
		// opens the page through it.
		Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		Activity host = Robolectric.buildActivity(EhomeUIActivity.class, open).setup().get();
		ListView list = (ListView) host.findViewById(R.id.lv_community_msg__list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1 Water is off on Friday", row(list, 0));
		assertEquals("2 Gym closed on Sunday", row(list, 1));
	}

	@Test
	public void communityMessagesArriveWhileOpenAndStayUntilDeleted() throws Exception {
		Intent open = Start.page(R.layout.community_msg_list, CommunityMsg.class);
		// The first message arrives before the page opens and the second while it is open; the
		// open list must show both.
		TcpProcessAcceptedData.processData(communityFrame("First"), app);
		Activity host = Robolectric.buildActivity(EhomeUIActivity.class, open).setup().get();
		ListView list = (ListView) host.findViewById(R.id.lv_community_msg__list);
		TcpProcessAcceptedData.processData(communityFrame("Second"), app);
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2 Second", row(list, 1));
		host.finish();

		// A new host after finish still lists First, so messages stay until they are deleted.
		host = Robolectric.buildActivity(EhomeUIActivity.class, open).setup().get();
		list = (ListView) host.findViewById(R.id.lv_community_msg__list);
		assertEquals("1 First", row(list, 0));
		// Delete-all empties the open list, and a freshly opened page stays empty.
		host.findViewById(R.id.btn_community_msg_list_delete_all).performClick();
		assertEquals(0, list.getAdapter().getCount());
		host = Robolectric.buildActivity(EhomeUIActivity.class, open).setup().get();
		assertEquals(0, ((ListView) host.findViewById(R.id.lv_community_msg__list)).getAdapter().getCount());
	}

	@Test
	public void demoTogglesABulbAndRenamesIt() {
		Activity host = menuPage(6);
		Button bulb = (Button) host.findViewById(R.id.btn_demo_out1);
		// Each click swaps the bulb's background between bulb11 and bulb22.
		bulb.performClick();
		assertEquals(R.drawable.bulb11, resIdOf(bulb.getBackground()));
		bulb.performClick();
		assertEquals(R.drawable.bulb22, resIdOf(bulb.getBackground()));

		// A long click opens the rename dialog; OK sets the button text and dismisses the dialog.
		bulb.performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.detect_out_name)).setText("Hall light");
		d.findViewById(R.id.btn_dialog_ok).performClick();
		assertEquals("Hall light", bulb.getText().toString());
		assertFalse(d.isShowing());

		// Cancel leaves the earlier name.
		bulb.performLongClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.detect_out_name)).setText("Porch");
		d.findViewById(R.id.btn_dialog_cancel).performClick();
		assertEquals("Hall light", bulb.getText().toString());
	}
}
