/*
 * Displays the whatsnew layout; chat_back closes it.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.privelor.wekings.R;

/**
 * Shows what this version brings.
 */
public class Whatsnew extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew);
	}

	/**
	 * Takes a View so that it can serve as a layout onClick handler.
	 */
	public void chat_back(View v) {
		finish();
	}
}
