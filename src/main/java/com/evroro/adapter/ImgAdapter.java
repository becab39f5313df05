/*
 * Adapter for a grid of fixed picture-and-caption cells. Both arrays are kept by reference and
 * read on each getView, and the count comes from images, so texts must be at least as long.
 */
package com.evroro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroro.R;

/**
 * Grid cells of a picture over a caption: cell i shows images[i] and texts[i].
 */
public class ImgAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mImages;
	private String[] mTexts;

	public ImgAdapter(Context context, int[] images, String[] texts) {
		mContext = context;
		mImages = images;
		mTexts = texts;
	}

	public int getCount() {
		return mImages.length;
	}

	public Object getItem(int position) {
		// Returns the caption, not the drawable id.
		return mTexts[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused, and both their picture and their caption are overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_grid_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.itemImage)).setImageResource(mImages[position]);
		((TextView) convertView.findViewById(R.id.itemText)).setText(mTexts[position]);
		return convertView;
	}
}
