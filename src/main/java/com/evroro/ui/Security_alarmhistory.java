/*
 * Keeps an append-only text log of alarm events in the app's private files and shows it as a list
 * that can be searched by date. record is static and synchronized, so any component can add a
 * timestamped line without this screen being open. On each search the activity reads the whole
 * file and keeps the lines whose first ten characters, the day, fall between the entered bounds by
 * string comparison. It puts each match at the front, so the list shows the newest first, and
 * onCreate runs an open search so the screen opens on the full history.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.EhomeActivity;
import com.evroro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The alarms this panel received (AlarmService records each alarm event), newest first, one line
 * each in the file alarmhistory: "yyyy-MM-dd HH:mm:ss" and what alarmed. The search keeps a
 * date range; an empty start or end date leaves that side open.
 */
public class Security_alarmhistory extends Activity {
	/**
	 * A name under getFilesDir(), shared by record and search.
	 */
	private static final String FILE = "alarmhistory";
	private EditText startDate, endDate;
	private TextView tag;
	private ListView list;

	/**
	 * Keeps an alarm event as it came: what it raised (its broadcast's "raised", see
	 * TcpProcessAcceptedData). An event that raised nothing (a point back to normal) is not kept.
	 */
	public static synchronized void record(Context context, String what) {
		if (what == null || what.length() == 0) {
			return;
		}
		// The zero-padded day comes first, so the first ten characters of each line are the
		// yyyy-MM-dd day that search compares as text.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Append mode (true) keeps the earlier records; a failed write is only printed, and the
		// caller is not told.
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), FILE), true)) {
			out.write(time + "  " + what + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmhistory);
		startDate = (EditText) findViewById(R.id.alarmhistory_startdate);
		endDate = (EditText) findViewById(R.id.alarmhistory_enddate);
		tag = (TextView) findViewById(R.id.alarmhistory_tag);
		list = (ListView) findViewById(R.id.alarmhistory_list);
		((Button) findViewById(R.id.alarmhistory_search)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(startDate.getText().toString().trim(), endDate.getText().toString().trim());
			}
		});
		((Button) findViewById(R.id.alarmhistory_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.alarmhistory_home)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Security_alarmhistory.this, EhomeActivity.class));
				finish();
			}
		});
		// Empty bounds pass isDate and leave both sides of the range open.
		search("", "");
	}

	/** Lists the records whose day lies from start to end, both "yyyy-MM-dd" or empty. */
	private void search(String start, String end) {
		// An invalid bound shows a toast and leaves the list as it was.
		if (!isDate(start) || !isDate(end)) {
			Toast.makeText(this, R.string.alarmhistory_dateformat_error, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> found = new ArrayList<String>();
		File f = new File(getFilesDir(), FILE);
		if (f.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(f))) {
				String line;
				while ((line = in.readLine()) != null) {
					// Relies on every line starting with the ten-character day that record writes.
					String day = line.substring(0, 10);
					// Text comparison orders correctly because both sides have the same
					// fixed-width yyyy-MM-dd form; both bounds are inclusive, so equal start and
					// end list that single day.
					if ((start.length() == 0 || day.compareTo(start) >= 0) && (end.length() == 0 || day.compareTo(end) <= 0)) {
						// Inserting each match at index 0 turns file order (oldest first) into
						// newest first.
						found.add(0, line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, found));
		tag.setText(found.isEmpty() ? getString(R.string.alarmhistory_hint_fail) : getString(R.string.alarmhistory_hint, found.size()));
	}

	/**
	 * Empty means an open bound. The regex forces exact digit widths, which the parse alone does
	 * not, and the strict parse rejects impossible values that match the regex, such as month 13,
	 * by throwing.
	 */
	private static boolean isDate(String s) {
		if (s.length() == 0) {
			return true;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			return s.matches("\\d{4}-\\d{2}-\\d{2}") && format.parse(s) != null;
		} catch (ParseException e) {
			return false;
		}
	}
}
