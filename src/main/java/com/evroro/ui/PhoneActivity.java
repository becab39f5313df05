/*
 * Phone menu: a five-item grid whose positions map to actions in onItemClick, plus a home button.
 * Positions 0 to 2 open SubContent pages through EhomeUIActivity with a layout and class name; 3
 * and 4 start their own activities directly. The image ids and the texts built in onCreate must
 * keep the same order as the switch cases. The root layout's background is reapplied each time the
 * screen resumes.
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
import com.evroro.utils.FileUtils;
import com.obbefen.ui.CallActivity;

/**
 * Phone menu: community call, extensions and inner broadcast pages, the door-station dial pad and
 * the intercom dialer.
 */
public class PhoneActivity extends Activity {

	/**
	 * Order must match mItemTexts and the switch in onItemClick.
	 */
	private int[] mItemImgIds = new int[] { R.drawable.call_neighbor, R.drawable.call_ext,
			R.drawable.voice_icon, R.drawable.monitor_normal, R.drawable.dial };

	private View mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone);
		String[] mItemTexts = new String[] { getString(R.string.community_call),
				getString(R.string.call_ext), getString(R.string.inner_broadcast),
				getString(R.string.monitor), getString(R.string.phonecall) };
		mLayout = findViewById(R.id.rl_phone);
		GridView mGridView = (GridView) findViewById(R.id.gv_phone);
		mGridView.setAdapter(new ImgAdapter(this, mItemImgIds, mItemTexts));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: position 1 opens DisplayExtPhone in EhomeUIActivity with
				// R.layout.display_ext_phone.
				switch (position) {
				case 0:
					startPage(R.layout.community_call, CommunityCall.class);
					break;
				case 1:
					startPage(R.layout.display_ext_phone, DisplayExtPhone.class);
					break;
				case 2:
					startPage(R.layout.inner_broadcast, InnerBroadcast.class);
					break;
				case 3:
					startActivity(new Intent(PhoneActivity.this, Monitor_call.class));
					break;
				case 4:
					startActivity(new Intent(PhoneActivity.this, CallActivity.class));
					break;
				default:
					break;
				}
			}
		});
		findViewById(R.id.btn_phone_gohome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PhoneActivity.this, EhomeActivity.class));
				finish();
			}
		});
	}

	/** Opens a page in EhomeUIActivity, as SettingActivity does for VersionInformation. */
	private void startPage(int layoutId, Class<? extends SubContent> page) {
		// The bounded type lets the compiler reject classes that EhomeUIActivity couldn't cast to
		// SubContent; the class still needs a (Context, View) constructor.
		startActivity(new Intent(this, EhomeUIActivity.class).putExtra("layoutId", layoutId)
				.putExtra("className", page.getName()));
	}

	@Override
	protected void onResume() {
		// Called on every resume, not only on creation, so the root layout takes whatever
		// background is current at that time.
		FileUtils.setBackground(mLayout);
		super.onResume();
	}
}
