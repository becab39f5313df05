/*
 * Shows one prompt chosen by the reset_type byte and waits for OK. The byte indexes PROMPTS
 * directly, so position 0 is the default used when the extra is absent, and positions 1 to 4
 * follow the type numbers. OK closes the screen, first opening RegisterActivity when the type is
 * 3.
 */
package com.evroro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evroro.R;
import com.evroro.RegisterActivity;

/**
 * Tells the user what happened to the settings. The byte extra "reset_type" comes from the
 * gateway's reset event (2 defaults, 3 account, 4 factory) or from RegisterServices (1 the local
 * address changed, none the SIP registration failed). After an account reset OK opens the
 * account form.
 */
public class PromptResetDefaultActivity extends Activity {
	/**
	 * Index equals reset_type: 0 is the registration failure, and 1 to 4 are the numbered prompts.
	 */
	private static final int[] PROMPTS = { R.string.sip_register_fail, R.string.reset_default_prompt1,
			R.string.reset_default_prompt2, R.string.reset_default_prompt3, R.string.reset_default_prompt4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_default_prompt);
		// Final so the click listener can read it.
		final byte type = getIntent().getByteExtra("reset_type", (byte) 0);
		((TextView) findViewById(R.id.tv_btn_reset_default_prompt)).setText(PROMPTS[type]);
		findViewById(R.id.btn_reset_default_prompt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (type == 3) {
					startActivity(new Intent(PromptResetDefaultActivity.this, RegisterActivity.class));
				}
				finish();
			}
		});
	}
}
