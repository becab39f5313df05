/*
 * Shows a settings list backed by DoSettingAdaptor, which is attached once in the constructor.
 * registerReceiver and unregisterReceiver wrap the SubContent versions and add a receiver for the
 * "SIP has Register" action, so they must be called as a pair, in that order.
 */
package com.evroro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.adapter.DoSettingAdaptor;

public class DoSetting extends SubContent implements View.OnClickListener {
	private ListView mCardList;
	private DoSettingAdaptor mAdapter;

	private BroadcastReceiver broadcastReceiver;

	public DoSetting(Context context, View mView) {
		super(context, mView);
		mCardList = (ListView) mView.findViewById(R.id.lv_do_setting_list);
		// The adapter is set in the constructor, so the list is filled before bind() runs.
		mAdapter = new DoSettingAdaptor(mContext);
		mCardList.setAdapter(mAdapter);
	}

	@Override
	public void bind() {
		boolean isdemo = RegisterActivity.isdemo;
	}

	public void onClick(View v) {
	}

	public void registerReceiver() {
		broadcastReceiver = new receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SIP has Register");
		mContext.registerReceiver(broadcastReceiver, filter);
		// Its own receiver is registered before the base class registers its receivers.
		super.registerReceiver();
	}

	public void unregisterReceiver() {
		// Needs a prior registerReceiver, because broadcastReceiver is created only there.
		mContext.unregisterReceiver(broadcastReceiver);
		super.unregisterReceiver();
	}

	private class receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("SIP has Register".equals(action)) {
			}
		}
	}

}
