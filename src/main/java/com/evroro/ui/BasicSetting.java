/*
 * Shows a four-item grid of settings pages and opens the tapped one inside EhomeUIActivity. The
 * arrays are indexed by grid position, so image, layout, page class and the texts built in
 * onCreate must all keep the same order. A tap passes the layout id and the class name as extras,
 * and the host inflates that layout and constructs the page by reflection. The back button only
 * closes this screen; the home button starts EhomeActivity first.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evroro.EhomeActivity;
import com.evroro.R;
import com.evroro.adapter.ImgAdapter;

/**
 * Basic settings: account, volume and codec, network cameras and the Z-Wave gateway page, each
 * a page shown by EhomeUIActivity.
 */
public class BasicSetting extends Activity {
	private int[] mItemImgIds = new int[] { R.drawable.updateregisterversion,
			R.drawable.audioequipment, R.drawable.ipcam, R.drawable.main_icon_zware };
	// layout and page class of each grid position
	private int[] mLayouts = new int[] { R.layout.register, R.layout.volume_setting,
			R.layout.network_camera, R.layout.zwave_control };
	/**
	 * Each class must extend SubContent and have a (Context, View) constructor, since
	 * EhomeUIActivity builds it by reflection from its name.
	 */
	private Class<?>[] mPages = new Class<?>[] { UpdateRegisterInfo.class, VolumeSetting.class,
			NetworkCamera.class, ZwaveControl.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.basic_setting);
		// Same order as mItemImgIds; ImgAdapter pairs images and texts by position.
		String[] mItemTexts = new String[] { getString(R.string.setting_item0),
				getString(R.string.setting_item1), getString(R.string.setting_item2),
				getString(R.string.setting_item3) };
		GridView mGridView = (GridView) findViewById(R.id.ba_setting);
		mGridView.setAdapter(new ImgAdapter(this, mItemImgIds, mItemTexts));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tapping position 2 sends R.layout.network_camera and the full class
				// name of NetworkCamera.
				startActivity(new Intent(BasicSetting.this, EhomeUIActivity.class)
						.putExtra("layoutId", mLayouts[position])
						.putExtra("className", mPages[position].getName()));
			}
		});
		findViewById(R.id.bs_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.bs_setting_gohome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BasicSetting.this, EhomeActivity.class));
				finish();
			}
		});
	}
}
