/*
 * Lets the user pick microphone and speaker gain from two spinners and saves the chosen values on
 * OK. Each spinner shows a choices array, but the stored value comes from the matching values
 * array at the same position, so each pair of arrays must stay in step. On open, the saved value
 * is looked up in the values array to preselect its position. On the button press, both positions
 * are mapped back to values, committed together, and the activity closes.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evroro.R;

import java.util.Arrays;

/**
 * Microphone and speaker gain. The chosen values are saved as the preferences mic_setting and
 * speaker_setting, which RegisterServices applies to the call library.
 */
public class AudioParameter extends Activity {
	private Spinner mMic;
	private Spinner mSpeaker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audiocontrols);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String[] micValues = getResources().getStringArray(R.array.mic_values);
		final String[] speakerValues = getResources().getStringArray(R.array.speaker_values);
		// With no preference saved yet, "0" is looked up, so the preselected position is wherever
		// "0" sits in mic_values; the speaker spinner works the same way.
		mMic = spinner(R.id.audiospinner01, R.array.mic_choices,
				Arrays.asList(micValues).indexOf(prefs.getString("mic_setting", "0")));
		mSpeaker = spinner(R.id.audiospinner02, R.array.speaker_choices,
				Arrays.asList(speakerValues).indexOf(prefs.getString("speaker_setting", "0")));
		findViewById(R.id.audiobtn01).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit() writes synchronously, so both values are stored before finish() closes
				// the screen.
				prefs.edit().putString("mic_setting", micValues[mMic.getSelectedItemPosition()])
						.putString("speaker_setting", speakerValues[mSpeaker.getSelectedItemPosition()])
						.commit();
				finish();
			}
		});
	}

	/**
	 * Fills the spinner from a string-array resource using the platform's stock item and drop-down
	 * layouts, then selects the given position.
	 */
	private Spinner spinner(int id, int choices, int selected) {
		Spinner sp = (Spinner) findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, choices,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setSelection(selected);
		return sp;
	}
}
