/*
 * Preference screen loaded from the new_setting XML resource. Each time it is created, it also
 * copies a native library file from the app's lib directory into its cfg directory.
 */
package com.evroro.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evroro.R;
import com.evroro.utils.FileUtils;

public class NewSetting extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.new_setting);
		FileUtils.copyFile("/data/data/com.evroro/lib/libITRI.so", "/data/data/com.evroro/cfg/libITRI.so");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
