/*
 * Backs a grid with buttons stored in the static Security.dp array instead of recycled views. Each
 * position therefore always gets the same Button object, and other code can reach it by index.
 */
package com.evroro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.evroro.R;
import com.evroro.ui.Security;

/**
 * One light button per detect point for Security's grid. Each button is made once and kept in
 * Security.dp[position], where Security sets its name and light.
 */
public class ButtonAdapter extends BaseAdapter {
	private Context mContext;
	private int mCount;

	public ButtonAdapter(Context context, int count) {
		mContext = context;
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	public Object getItem(int position) {
		return Security.dp[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. A button is inflated only the first time its position is drawn,
		// so mCount must not exceed the length of Security.dp.
		if (Security.dp[position] == null) {
			Security.dp[position] = (Button) LayoutInflater.from(mContext).inflate(R.layout.itembutton, parent, false);
		}
		return Security.dp[position];
	}
}
