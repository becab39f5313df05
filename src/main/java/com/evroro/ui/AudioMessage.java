/*
 * Runs one MediaRecorder, one MediaPlayer and the output stream of the file being recorded, all
 * released together by stopAll. Every action, page switch and onStop calls stopAll first, so at
 * most one recording or playback exists at a time. current is the latest recording made here and
 * is what listen and delete act on. The list page reads the folder afresh each time and keeps the
 * sorted array in messages, so a tapped row index maps to its file.
 */
package com.evroro.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.adapter.ImgAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * 家居消息: voice messages recorded on this panel, kept as files in the app's "message" folder.
 * The grid switches the content area between the record panel (record, stop, play, delete the
 * new message) and the message list (tap to play, stop, delete all).
 */
public class AudioMessage extends Activity implements View.OnClickListener {

	/**
	 * Its children are replaced by showRecord or showList, so views found inside it are valid only
	 * until the next switch.
	 */
	private LinearLayout content;
	private File dir;
	/**
	 * Null until a recording starts, and again after a failed start or a delete.
	 */
	private File current;
	private MediaRecorder recorder;
	/**
	 * The recorder writes through this stream's file descriptor, so the stream stays open until
	 * stopAll has stopped the recorder.
	 */
	private FileOutputStream recordOut;
	private MediaPlayer player;
	private TextView recordName;
	private ListView list;
	/**
	 * Same order as the list rows, so a row position indexes it.
	 */
	private File[] messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_message);
		dir = new File(getFilesDir(), "message");
		// Creates the folder on first run, so recording and listing find it.
		dir.mkdirs();
		content = (LinearLayout) findViewById(R.id.aud_message);
		GridView grid = (GridView) findViewById(R.id.gv_audio);
		grid.setAdapter(new ImgAdapter(this, new int[] { R.drawable.record_message,
				R.drawable.listen_message }, new String[] { getString(R.string.record_message),
				getString(R.string.listen_message) }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					showRecord();
				} else {
					showList();
				}
			}
		});
		findViewById(R.id.btn_message_gohome).setOnClickListener(this);
		showRecord();
	}

	private void showRecord() {
		stopAll();
		content.removeAllViews();
		getLayoutInflater().inflate(R.layout.record_message, content);
		recordName = (TextView) content.findViewById(R.id.record_name);
		content.findViewById(R.id.recording).setOnClickListener(this);
		content.findViewById(R.id.stop).setOnClickListener(this);
		content.findViewById(R.id.listen).setOnClickListener(this);
		content.findViewById(R.id.delete_recording).setOnClickListener(this);
	}

	private void showList() {
		stopAll();
		content.removeAllViews();
		getLayoutInflater().inflate(R.layout.listen_message, content);
		list = (ListView) content.findViewById(R.id.audio_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(messages[position]);
			}
		});
		content.findViewById(R.id.stop_listen).setOnClickListener(this);
		content.findViewById(R.id.delete_all_message).setOnClickListener(this);
		loadList();
	}

	private void loadList() {
		messages = dir.listFiles();
		// Names begin with the recording time, so sorting by name puts the oldest first.
		Arrays.sort(messages);
		String[] names = new String[messages.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = messages[i].getName();
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		if (names.length == 0) {
			Toast.makeText(this, R.string.no_message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recording:
			stopAll();
			// Names start with year, month, day and time, which makes name order the same as
			// recording order.
			current = new File(dir, DateFormat.format("yyyy-MM-dd-kk_mm_ss", System.currentTimeMillis()) + ".3gp");
			try {
				recordOut = new FileOutputStream(current);
				recorder = new MediaRecorder();
				// Source, format and encoder are set in this order before prepare, as
				// MediaRecorder requires.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(recordOut.getFD());
				recorder.prepare();
				recorder.start();
				recordName.setText(R.string.recording);
			} catch (Exception e) {
				e.printStackTrace();
				stopAll();
				current.delete();
				current = null;
			}
			break;
		case R.id.stop:
			stopAll();
			// The file name appears only once recording ends; pressing stop with nothing recorded
			// only ends any playback.
			if (current != null) {
				recordName.setText(current.getName());
			}
			break;
		case R.id.listen:
			stopAll();
			if (current == null) {
				Toast.makeText(this, R.string.record_first, Toast.LENGTH_SHORT).show();
			} else {
				play(current);
			}
			break;
		case R.id.delete_recording:
			stopAll();
			if (current != null) {
				current.delete();
				current = null;
				recordName.setText("");
			}
			break;
		case R.id.stop_listen:
			stopAll();
			break;
		case R.id.delete_all_message:
			stopAll();
			// Deletes the files of the latest listing, then lists the folder again to show what
			// remains.
			for (File f : messages) {
				f.delete();
			}
			loadList();
			break;
		case R.id.btn_message_gohome:
			finish();
			break;
		}
	}

	private void play(File f) {
		// Ends any earlier playback first, so tapping another row replaces it; a failed prepare
		// releases the new player.
		stopAll();
		try {
			player = new MediaPlayer();
			player.setDataSource(f.getPath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopAll();
		}
	}

	/** Ends a recording (closing its file) and a playback, if any runs. */
	private void stopAll() {
		if (recorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when nothing has been recorded yet.
				// It is caught here so that release still runs.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		if (recordOut != null) {
			try {
				// The stream is closed only after the recorder has stopped writing to it.
				recordOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recordOut = null;
		}
		if (player != null) {
			// release works in any player state, so no stop is needed first.
			player.release();
			player = null;
		}
	}

	@Override
	protected void onStop() {
		// Frees the microphone, the file and the player as soon as the activity is no longer
		// visible.
		stopAll();
		super.onStop();
	}
}
