/*
 * Offers login and signup from the welcome layout. Login is started for a result, and a RESULT_OK
 * answer closes this screen. Signup is started without a result, so Welcome stays underneath it.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privelor.wekings.R;

/**
 * First screen for a user who is not logged in: log in (Login) or sign up (Signup).
 */
public class Welcome extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}

	public void welcome_login(View v) {
		Intent intent = new Intent();
		intent.setClass(Welcome.this, Login.class);
		// Request code 1000 must match the check in onActivityResult.
		startActivityForResult(intent, 1000);
	}

	public void welcome_signup(View v) {
		Intent intent = new Intent();
		intent.setClass(Welcome.this, Signup.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login answers RESULT_OK after a successful login; it has started LoadingActivity.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			// After a successful login Welcome leaves the back stack; a cancelled or failed login
			// leaves it open.
			finish();
		}
	}
}
