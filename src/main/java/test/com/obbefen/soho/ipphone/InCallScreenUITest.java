/*
 * Displays only the in-call screen layout, with no call logic or extras read.
 */
package test.com.obbefen.soho.ipphone;

import android.app.Activity;
import android.os.Bundle;

import com.evroro.R;

public class InCallScreenUITest extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incall_screen);
	}
}
