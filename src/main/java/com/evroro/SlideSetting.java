/*
 * Shows a preference screen built solely from the slideshow_preference XML resource.
 */
package com.evroro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SlideSetting extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.slideshow_preference);
	}
}
