/*
 * Shows a three-cell grid of community functions. The constructor reads the labels from string
 * resources. bind() must run next, because it picks the photo icon, sets the adapter and attaches
 * the click handling. A tap shows a toast, opens AudioMessage, or opens PhotoPicker when external
 * storage is mounted.
 */
package com.evroro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.adapter.ImgAdapter;
import com.evroro.utils.FileUtils;

/**
 * Description 社区页面
 */
public class CommunityPage extends SubContent implements View.OnClickListener {

	private GridView mGridView;
	/**
	 * Filled in the constructor in the same order as mItemImgIds, because ImgAdapter pairs icons
	 * and labels by index.
	 */
	private String[] mItemTexts = new String[3];
	private int[] mItemImgIds = {R.drawable.community_msg_ic,R.drawable.call_record,R.drawable.img1058};

	/**
	 * One Intent is reused for every launch, and setClass replaces its target each time.
	 */
	Intent mIntent = new Intent();

	@SuppressWarnings("static-access")
	public CommunityPage(Context context, View mView) {
		super(context, mView);
		mItemTexts[0] = context.getString(R.string.community_message);
		mItemTexts[1] = context.getString(R.string.home_message);
		mItemTexts[2] = context.getString(R.string.ehome_photos);
		mGridView = (GridView) mView.findViewById(R.id.gv_communitypage);

	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void bind() {
		// A "newguest" value of "1" selects the alternate photo icon. Any other value selects the
		// default one. Opening the album clears the key, so the next bind() shows the default.
		if (FileUtils.getIniKey("newguest").equals("1")) {
			mItemImgIds[2] = R.drawable.img1059;
		} else {
			mItemImgIds[2] = R.drawable.img1058;
		}
		mGridView.setNumColumns(3);
		mGridView.setAdapter(new ImgAdapter(mContext, mItemImgIds, mItemTexts));

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("position" + position);
				switch (position) {
				case 0:
					//社区信息
					showToast("此功能为 Ehome4.0 社区型功能，单户型不能使用!");
					break;
				case 1:
					//家居消息
					mIntent.setClass(mContext, AudioMessage.class);
					mContext.startActivity(mIntent);
					break;
				case 2:// 电子相册
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// The key is cleared only when the album can actually open, so the marker
						// survives a missing card.
						FileUtils.setIniKey("newguest", "");
						mIntent.setClass(mContext, PhotoPicker.class);
						mContext.startActivity(mIntent);
					} else {
						Toast.makeText(mContext, R.string.sdcard_not_find, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

}
