/*
 * Displays the loading layout for 1000 ms, then starts MainMenu and finishes itself, so Back from
 * MainMenu does not return to this screen.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;

/**
 * Shown after a successful login; opens MainMenu after 1 second and closes.
 */
public class LoadingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		// The Handler is created in onCreate on the main thread, so run() also executes on the
		// main thread once the delay ends.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(LoadingActivity.this, MainMenu.class);
				LoadingActivity.this.startActivity(mainIntent);
				LoadingActivity.this.finish();
			}
		}, 1000);
	}
}
