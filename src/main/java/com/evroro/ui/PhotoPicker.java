/*
 * Shows the visitor album as a thumbnail grid above a large image switcher. load refreshes the
 * shared photos array from GuestPhoto.listPhotos and notifies the grid. It then re-picks the
 * remembered position, clamped to the new length, or clears the switcher and shows a toast when
 * the album is empty. The grid adapter reads the same array, so the array must be replaced before
 * notifyDataSetChanged. Menu item 1 deletes the picked file and item 2 deletes every listed file;
 * each is followed by load.
 */
package com.evroro.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evroro.R;

import java.io.File;

/**
 * 电子相册: the visitor album (see GuestPhoto) as a grid of thumbnails; a picked photo shows
 * large in the switcher. The options menu deletes the picked photo or the whole album.
 */
public class PhotoPicker extends Activity implements ViewSwitcher.ViewFactory {

	private ImageSwitcher mSwitcher;
	private GridView mGrid;
	/**
	 * Starts empty so the adapter can be attached and counted before load runs.
	 */
	private File[] photos = new File[0];
	/**
	 * The position shown in the switcher, kept across loads so the view stays near the same place
	 * after a delete.
	 */
	private int picked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photopick);
		mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		mSwitcher.setFactory(this);
		mGrid = (GridView) findViewById(R.id.gallery);
		mGrid.setAdapter(new PhotoAdapter());
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(position);
			}
		});
		load();
	}

	/**
	 * The switcher calls this for each of its child views, so each one fills it and scales the
	 * photo to fit while keeping its aspect ratio.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return i;
	}

	private void load() {
		photos = GuestPhoto.listPhotos();
		((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
		if (photos.length == 0) {
			mSwitcher.setImageDrawable(null);
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_SHORT).show();
		} else {
			// Example: with picked at 4, deleting one of 5 photos leaves 4 files, so position 3,
			// the new last, is shown.
			pick(Math.min(picked, photos.length - 1));
		}
	}

	private void pick(int position) {
		picked = position;
		// Decoded at full size, unlike the grid's thumbnails.
		mSwitcher.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(photos[position].getPath())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 1, R.string.delete_one_photo);
		menu.add(Menu.NONE, 2, 2, R.string.delete_all_photo);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Nothing is deleted when the album is empty, so picked never indexes an empty array.
		if (photos.length > 0) {
			if (item.getItemId() == 1) {
				photos[picked].delete();
			} else {
				// Any id other than 1 deletes every photo listed at the last load.
				for (File f : photos) {
					f.delete();
				}
			}
			load();
		}
		return true;
	}

	private class PhotoAdapter extends BaseAdapter {

		public int getCount() {
			return photos.length;
		}

		public Object getItem(int position) {
			return photos[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, so every call resets size, scaling and image.
			ImageView i = convertView == null ? new ImageView(PhotoPicker.this) : (ImageView) convertView;
			i.setLayoutParams(new GridView.LayoutParams(120, 90));
			i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 8 decodes at one eighth of each dimension, e.g. 1280x720 becomes
			// 160x90, near the 120x90 cell.
			opts.inSampleSize = 8;
			i.setImageBitmap(BitmapFactory.decodeFile(photos[position].getPath(), opts));
			return i;
		}
	}
}
