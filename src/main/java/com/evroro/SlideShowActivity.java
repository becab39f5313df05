/*
 * Loops over the visitor album files in name order by switching between two stacked ImageViews.
 * onCreate reads the interval and the transition from the default preferences and posts mNext only
 * when the folder has files. Each run decodes the next file into one view, hides the other,
 * animates both and posts itself again, until onDestroy removes the pending run.
 */
package com.evroro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evroro.utils.Constant;

import java.io.File;
import java.util.Arrays;

/**
 * Screensaver started by NotifyService when the screen goes off: the visitor photos in turn, at
 * the interval and with the transition chosen in SlideSetting. A touch ends it.
 */
public class SlideShowActivity extends Activity {
	/**
	 * Photo k goes into mViews[k % 2]; the other view holds the photo that is moving out.
	 */
	private ImageView[] mViews = new ImageView[2];
	private File[] mPhotos;
	/**
	 * Counts the photos shown so far. The file is chosen by mIndex % mPhotos.length, so with 3
	 * photos the fourth run shows photo 0 again.
	 */
	private int mIndex = 0;
	private int mInterval;
	// in and out animation of each transition value (0 fade, 1 slide, 2 slide up)
	private static final int[][] ANIMS = { { R.anim.transition_in, R.anim.transition_out },
			{ R.anim.slide_in, R.anim.slide_out }, { R.anim.slide_in_vertical, R.anim.slide_out_vertical } };
	/**
	 * Row of ANIMS chosen by the transition preference: [0] runs on the incoming view, [1] on the
	 * outgoing one.
	 */
	private int[] mAnims;
	private Handler mHandler = new Handler();

	private Runnable mNext = new Runnable() {
		public void run() {
			ImageView in = mViews[mIndex % 2];
			ImageView out = mViews[(mIndex + 1) % 2];
			in.setImageBitmap(BitmapFactory.decodeFile(mPhotos[mIndex % mPhotos.length].getPath()));
			in.setVisibility(View.VISIBLE);
			out.setVisibility(View.GONE);
			// The first photo appears without animation, as no earlier photo is moving out.
			if (mIndex > 0) {
				in.startAnimation(AnimationUtils.loadAnimation(SlideShowActivity.this, mAnims[0]));
				out.startAnimation(AnimationUtils.loadAnimation(SlideShowActivity.this, mAnims[1]));
			}
			mIndex++;
			mHandler.postDelayed(this, mInterval);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slideshow);
		mViews[0] = (ImageView) findViewById(R.id.image1_slideshow);
		mViews[1] = (ImageView) findViewById(R.id.image2_slideshow);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mInterval = Integer.parseInt(prefs.getString("pref_gallery_slideshow_interval_key",
				getString(R.string.default_value_pref_gallery_slideshow_interval)));
		mAnims = ANIMS[Integer.parseInt(prefs.getString("pref_gallery_slideshow_transition_key",
				getString(R.string.default_value_pref_gallery_slideshow_transition)))];
		// listFiles gives null for a missing or unreadable folder; then nothing is posted and the
		// screen stays blank until touched.
		mPhotos = new File(Constant.VISITORABLUMDIRECTORY).listFiles();
		if (mPhotos != null && mPhotos.length > 0) {
			Arrays.sort(mPhotos);
			mHandler.post(mNext);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mNext);
		super.onDestroy();
	}
}
