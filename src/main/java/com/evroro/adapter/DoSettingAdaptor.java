/*
 * Lists one row per entry of DO_NAMES. The row count, the item text and the label all come from
 * that array, so adding a string id there adds a row.
 */
package com.evroro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroro.R;

/**
 * Rows of the DO setting page (layout do_setting_item), one per digital output.
 */
public class DoSettingAdaptor extends BaseAdapter {
	private static final int[] DO_NAMES = { R.string.deviceout1, R.string.deviceout2, R.string.deviceout3,
			R.string.deviceout4 };
	private Context mContext;

	public DoSettingAdaptor(Context context) {
		mContext = context;
	}

	public int getCount() {
		return DO_NAMES.length;
	}

	public Object getItem(int position) {
		return mContext.getString(DO_NAMES[position]);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list passes one and only replaces its label text, which
		// keeps scrolling from inflating new rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.do_setting_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_do_setting_info)).setText(DO_NAMES[position]);
		return convertView;
	}
}
