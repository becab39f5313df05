/*
 * Shows the current call's state: a title, an elapsed-time chronometer, a contact photo and the
 * phone number. The owner calls proceeding, offering, connected, holdCall or terminated as the
 * call moves on. Each of these sets the title text and the photo. The timer is hidden in every
 * state except connected, where it is shown and started, and terminated, where it is stopped but
 * its visibility is left unchanged. The three colors are read once at inflation.
 */
package com.obbefen.soho.ipphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroro.R;

/**
 * "Call card" UI element showing the state of the current call (proceeding,
 * offering, connected, on hold or terminated).
 * 
 * @see InCallScreen
 */
public class CallCard extends FrameLayout {
	private TextView mUpperTitle;
	private Chronometer mElapsedTime; // Shown for ongoing calls.
	private int mTextColorDefaultPrimary;
	private int mTextColorConnected;
	private int mTextColorEnded;

	private ImageView mPhoto;
	private TextView mName;
	private TextView mPhoneNumber;
	private TextView mLabel;

	public CallCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_card, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Title and status indicator
		mUpperTitle = (TextView) findViewById(R.id.upperTitle);
		mElapsedTime = (Chronometer) findViewById(R.id.elapsedTime);

		mTextColorDefaultPrimary = getResources().getColor(
				android.R.color.primary_text_dark);
		mTextColorConnected = getResources().getColor(
				R.color.incall_textConnected);
		mTextColorEnded = getResources()
				.getColor(R.color.incall_textEnded);
		// Name and photo
		mPhoto = (ImageView) findViewById(R.id.photo);
		mName = (TextView) findViewById(R.id.name);
		mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
		mLabel = (TextView) findViewById(R.id.label);
		mPhoto.setImageResource(R.drawable.picture_unknown);
	}

	public void setNumber(String number) {
		mPhoneNumber.setText(number);
	}

	/**
	 * The timer counts from the static InCallScreen.base on the SystemClock.elapsedRealtime clock.
	 * Only the timer takes the connected color, so the title keeps the color set by the previous
	 * state.
	 */
	public void connected(long base) {
		mUpperTitle.setText(R.string.call_connected);
		mElapsedTime.setVisibility(View.VISIBLE);
		mElapsedTime.setTextColor(mTextColorConnected);
		mElapsedTime.setBase(InCallScreen.base);
		mElapsedTime.start();
		mPhoto.setImageResource(R.drawable.picture_unknown);
	}

	/**
	 * Stopping the timer freezes the last duration shown. A timer made visible by connected stays
	 * on screen, and one hidden by an earlier state stays hidden.
	 */
	public void terminated() {
		mUpperTitle.setText(R.string.call_terminated);
		mUpperTitle.setTextColor(mTextColorEnded);
		mElapsedTime.stop();
		mPhoto.setImageResource(R.drawable.picture_unknown);
	}

	/**
	 * This is the only state that shows the dialing picture. Every other state shows the
	 * unknown-contact picture.
	 */
	public void proceeding() {
		mUpperTitle.setText(R.string.call_proceeding);
		mUpperTitle.setTextColor(mTextColorDefaultPrimary);
		mPhoto.setImageResource(R.drawable.picture_dialing);
		mElapsedTime.setVisibility(View.GONE);
	}
	
	public void offering() {
		mUpperTitle.setText(R.string.call_offering);
		mUpperTitle.setTextColor(mTextColorDefaultPrimary);
		mElapsedTime.setVisibility(View.GONE);
		mPhoto.setImageResource(R.drawable.picture_unknown);
	}
	public void holdCall(){
        mUpperTitle.setText(R.string.call_hold);
        mUpperTitle.setTextColor(mTextColorDefaultPrimary);
        mElapsedTime.setVisibility(View.GONE);
        mPhoto.setImageResource(R.drawable.picture_unknown);
	}
}
