/*
 * Inflates the item layout into this frame and lets callers set its label text and size, the
 * button's background image and one click listener that is shared by the button and the frame.
 */
package com.evroro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evroro.R;

public class ItemView extends FrameLayout {
	private TextView mTextView;
	private Button mImageView;
	int resTextId, resImageId;

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.item, this, true);
	}
	
	/**
	 * The framework calls this after the view is inflated from XML, which is after the constructor
	 * has attached the layout, so both lookups find their children. The setters need these fields.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTextView = (TextView)findViewById(R.id.itemText);
		mImageView = (Button)findViewById(R.id.itemImage);
	}

	public void setImage(int id) {
		mImageView.setBackgroundResource(id);
	}

	public void setText(int id) {
		mTextView.setText(id);
	}
	
	/**
	 * A tap on either the inner button or the surrounding frame reaches the same listener.
	 */
	public void setOnClickListener(OnClickListener l) {
		mImageView.setOnClickListener(l);
		super.setOnClickListener(l);
	}

	public void setTextSize(float size) {
		mTextView.setTextSize(size);
	}
}
