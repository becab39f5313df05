/*
 * Shows the stored community messages as a numbered list with a delete-all button. Incoming texts
 * wait in the queue TcpProcessAcceptedData.communityMessages. takeMessage drains that queue into a
 * JSON array kept in private preferences, and load rereads that array and rebuilds the list
 * adapter. Opening the page and every matching broadcast both run this drain-then-load pair, so
 * the list shows stored and newly arrived texts together.
 */
package com.evroro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evroro.R;
import com.evroro.network.TcpProcessAcceptedData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 社区信息: the texts of the gateway's community-message events (0xB000, broadcast "-20480"),
 * kept in the preferences file "community_msg" so that they stay after the page closes.
 * The page takes the events' texts from TcpProcessAcceptedData.communityMessages when it opens
 * and on each event while it is open.
 */
public class CommunityMsg extends SubContent implements View.OnClickListener {

	private ListView mList;
	private JSONArray mMessages;
	/**
	 * The intent's contents are ignored; the texts are always read from the shared queue.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			takeMessage(mContext);
			load();
		}
	};

	public CommunityMsg(Context context, View view) {
		super(context, view);
	}

	/** Moves the events' texts not yet taken, in the order they came, to the end of the stored messages. */
	public static synchronized void takeMessage(Context context) {
		// Returning early avoids rewriting the preferences when nothing is waiting.
		if (TcpProcessAcceptedData.communityMessages.isEmpty()) {
			return;
		}
		// The read-append-commit runs under the class lock, so two callers can't both read the old
		// array and overwrite each other's additions.
		JSONArray messages = read(context);
		// poll removes the head until the queue is empty; e.g. queued [a, b] with stored ["x"]
		// leaves ["x","a","b"] and an empty queue.
		for (String m; (m = TcpProcessAcceptedData.communityMessages.poll()) != null; ) {
			messages.put(m);
		}
		prefs(context).edit().putString("messages", messages.toString()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("community_msg", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as "[]", an empty array; stored text that isn't a JSON array also yields
	 * an empty array instead of an error.
	 */
	private static JSONArray read(Context context) {
		try {
			return new JSONArray(prefs(context).getString("messages", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	@Override
	public void bind() {
		mList = (ListView) mView.findViewById(R.id.lv_community_msg__list);
		mView.findViewById(R.id.btn_community_msg_list_delete_all).setOnClickListener(this);
		takeMessage(mContext);
		load();
	}

	/**
	 * A fresh adapter is set on every load, so the list always reflects the array just read.
	 */
	private void load() {
		mMessages = read(mContext);
		mList.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mMessages.length();
			}

			public Object getItem(int position) {
				return mMessages.optString(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reused rows are refilled; each shows its 1-based number and the message text.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.community_msg_list_info, parent, false);
				}
				((TextView) convertView.findViewById(R.id.tv_community_msg_info_id)).setText(String.valueOf(position + 1));
				((TextView) convertView.findViewById(R.id.tv_community_msg_info_msgtitle)).setText(mMessages.optString(position));
				return convertView;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the stored array is removed; texts still queued are added by the next takeMessage.
		prefs(mContext).edit().remove("messages").commit();
		load();
	}

	@Override
	public void registerReceiver() {
		mContext.registerReceiver(mReceiver, new IntentFilter("-20480"));
	}

	@Override
	public void unregisterReceiver() {
		mContext.unregisterReceiver(mReceiver);
	}
}
