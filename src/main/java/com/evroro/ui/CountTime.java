/*
 * Runs a countdown screen. onCreate turns the "second" extra into rows of labels, attaches them to
 * a disabled list, and starts the countdown thread unless one is already running. The thread and
 * the main-thread handler share mPos and mSecond: the handler advances them on each message 0, and
 * the thread reads them to pick the beep and to decide when to stop. The static isBusy and player
 * are visible across instances, so pausePlay and resumePlay can act on the current beep without a
 * reference to the activity.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.service.AlarmService;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen countdown. A background thread posts a tick every second, plays a looping long beep
 * and then a looping short beep for the last five seconds (unless AlarmService's BeepService
 * sounds the delay), and finishes the activity.
 */
public class CountTime extends Activity{
	MyAdapter adapter;
	List<String> listSecond = new ArrayList<String>();
	ListView mTimeList;
	int mChildViewHeight;
	int mSecond;
	int mPos = 0;
	int mChildViewNum;
	/**
	 * Set while a countdown thread runs. A CountTime created in that time shows its list but
	 * starts no thread.
	 */
	static boolean isBusy;
	private static MediaPlayer player;
	static boolean isPause = false;
	
	
	/**
	 * Created with the activity on the main thread, so the list updates here run on the UI thread.
	 * Each message selects row mPos, then counts mSecond down and mPos up.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				mTimeList.setSelection(mPos);
				adapter.setSelectItem(mPos);
				adapter.notifyDataSetInvalidated();
				--mSecond;
				++mPos;	
			
			}
		};
	};

	



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
		setContentView(R.layout.count_time);
		mTimeList = (ListView) findViewById(R.id.time_list);
		// The exit delay's seconds come with the intent that starts this screen.
		setTime(getIntent().getIntExtra("second", 0));
		adapter = new MyAdapter(this,listSecond);
		mTimeList.setAdapter(adapter);
		mTimeList.setDivider(null);
		// Disabled so the user cannot scroll; only the handler moves the selection.
		mTimeList.setEnabled(false);
		if(!isBusy){
		countAndPlayBeep();
		}
		
	}

	/**
	 * Writes labels from the given second down to 0, padded to two digits, then one blank row. For
	 * example, 3 gives "03", "02", "01", "00", " ", which is five rows.
	 */
	private void setTime(int second) {
		mSecond = second;
		for (int i = second; i >= 0; --i) {
			if (i < 10)
				listSecond.add("0" + String.valueOf(i));
			else
				listSecond.add(String.valueOf(i));
		}
		listSecond.add(" ");
	}

	public class MyAdapter extends BaseAdapter {
		Context mContext;
		List<String> mValues = new ArrayList<String>();
		private int selectItem = -1;

		public MyAdapter(Context context, List<String> asValues) {
			mContext = context;
			mValues = asValues;
		}

		public int getCount() {
			return mValues.size();
		}

		public Object getItem(int postion) {
			return mValues.get(postion);
		}

		public long getItemId(int postion) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Views content = null;

			// Inflates a row only when no recycled view is given, and caches its TextView in the
			// tag for reuse.
			if (convertView == null) {
				content = new Views();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.sharp_list_view, null);

				content.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(content);
			} else {
				content = (Views) convertView.getTag();
			}

			content.time.setText(mValues.get(position));

			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}

	class Views {
		TextView time;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)) {
			Toast.makeText(CountTime.this, "Waiting ...", Toast.LENGTH_SHORT)
					.show();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	public void countAndPlayBeep(){
		isBusy = true;	
		// The row count equals the starting second plus 2. For a start of 3 that is 5 rows, so the
		// loop runs while mPos is below 3: three ticks about one second apart.
		mChildViewNum = adapter.getCount();		
		// The exit delay shown: AlarmService's sounds through BeepService, so no beep here then.
		final CountDownTimer delay = AlarmService.countDownTimer;
		Thread thread = new Thread(){
			// Both flags start true when a delay timer exists, so neither beep is played by this
			// thread.
			boolean startPlayedLong = delay != null,startPlayedShort = delay != null;
			@Override
			public void run(){
				// Loops while mPos is below the row count minus 2 (the "00" row and the blank
				// row), which equals the starting second, until AlarmService cancels the delay.
				while(mPos < mChildViewNum-2 && delay == AlarmService.countDownTimer){
					handler.sendEmptyMessage(0);
					// With more than 5 seconds left, the first pass starts the looping long beep.
					// Once mSecond is at or below 5, the long beep is released before the short
					// beep is created in its place.
					if(!startPlayedLong && mSecond>5){
					playLongBeep();
					startPlayedLong = true;
					}
					else if(!startPlayedShort && mSecond<=5 && player!=null){
						player.setLooping(false);//取消循环播放	
						player.release();
						player = null;//防止长铃声触发了两次
					}
				
					if(!startPlayedShort && mSecond<=5){
						playShortBeep();
						startPlayedShort = true;
					}
					
					try {
						Thread.sleep(1000);//sleep 1 second
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				
				// Releases whichever beep is still looping, whether the loop ended by running out
				// or because the delay timer changed.
				if(player!=null){
					player.setLooping(false);//取消循环播放	
					player.release();
					player = null;//防止定时结束后还有在播放
				}
				// Cleared before finishing so the next CountTime can start its own thread.
				isBusy = false;
				CountTime.this.finish();
			}
		};
		thread.start();
	}
	
	private void playLongBeep(){
		player = MediaPlayer.create(this, R.raw.long_beep);
		player.setLooping(true);
		player.start();
	}
	private void playShortBeep(){		
		player = MediaPlayer.create(this, R.raw.short_beep);
		player.setLooping(true);//设置循环播放
		player.start();
	}
	static public void pausePlay(){
		if(player==null)
			return;
		// isPause is set only when a beep was actually playing, so resumePlay never restarts a
		// player that was not paused.
		if(player.isPlaying()){
			player.pause();
			isPause = true;
		}
	}
	static public void resumePlay(){
		if(player!=null && isPause){
			player.start();
			isPause  = false;
		}
	}

	

}
