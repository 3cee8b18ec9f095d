/*
 * Forwards the launch intent to MainActivity. The copy keeps its action, data, extras and flags
 * and changes only the target class, and finish takes this activity off the back stack.
 */
package net.ralrenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. Hands its own intent (action, data, extras) on to MainActivity and closes.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getIntent());
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
