/*
 * Browses the visitor photos one at a time with previous, next, delete and home buttons.
 * listPhotos reads the album directory and sorts the files in reverse order, which puts the newest
 * first because each name begins with its timestamp. Each button changes only index or the file
 * list. show then clamps index into range and fills in the date, time, position and image, or an
 * empty state when no photos remain.
 */
package com.evroro.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroro.R;
import com.evroro.utils.Constant;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * 访客照片: the snapshots that Monitor_homegate / Monitor_homegate1 store in
 * Constant.VISITORABLUMDIRECTORY, shown one at a time, newest first. Their names are
 * "yyyy-MM-dd-kk_mm_ss[_millis].jpg", so the name gives the date and time and sorts them.
 */
public class GuestPhoto extends Activity implements View.OnClickListener {

	private ImageView photo;
	private TextView year, time, mount;
	private File[] photos;
	private int index;

	/** The album's photos, newest first. */
	public static File[] listPhotos() {
		// listFiles returns null when the directory is missing or unreadable; an empty array
		// spares callers a null check.
		File[] files = new File(Constant.VISITORABLUMDIRECTORY).listFiles();
		if (files == null) {
			return new File[0];
		}
		// File compares by path, so reversing same-directory names puts a later timestamp before
		// an earlier one.
		Arrays.sort(files, Collections.reverseOrder());
		return files;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_photo);
		photo = (ImageView) findViewById(R.id.photo);
		year = (TextView) findViewById(R.id.year);
		time = (TextView) findViewById(R.id.time);
		mount = (TextView) findViewById(R.id.mount);
		findViewById(R.id.pre).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.home).setOnClickListener(this);
		photos = listPhotos();
		show();
	}

	private void show() {
		if (photos.length == 0) {
			photo.setImageBitmap(null);
			year.setText("");
			time.setText("");
			mount.setText(R.string.sdcard_no_pictures);
			return;
		}
		// Clamping stops navigation at the ends: next on the last of 5 photos gives index 5,
		// clamped back to 4; after deleting the last photo the index falls to the new last one.
		index = Math.max(0, Math.min(index, photos.length - 1));
		String name = photos[index].getName();
		mount.setText((index + 1) + "/" + photos.length);
		// Characters 0 to 9 hold yyyy-MM-dd and 11 to 18 hold kk_mm_ss, which is shown with
		// colons, e.g. 08_30_15 becomes 08:30:15.
		year.setText(name.substring(0, 10));
		time.setText(name.substring(11, 19).replace('_', ':'));
		photo.setImageBitmap(BitmapFactory.decodeFile(photos[index].getPath()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre:
			index--;
			break;
		case R.id.next:
			index++;
			break;
		case R.id.delete:
			if (photos.length > 0) {
				photos[index].delete();
				// The list is reread from disk rather than edited, so it matches the directory.
				photos = listPhotos();
			}
			break;
		case R.id.home:
			finish();
			return;
		}
		show();
	}
}
