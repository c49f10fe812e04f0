/*
 * Shows a small exit dialog with two button handlers. One just closes the dialog; the other also
 * closes MainMenu through its static instance. A tap on the dialog's own layout is consumed there
 * and only shows a hint toast. Touches that no view consumes reach onTouchEvent and close the
 * dialog.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;

/**
 * Dialog asking whether to leave the app; confirming closes MainMenu and itself.
 */
public class Exit extends Activity {

	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);

		layout = (LinearLayout) findViewById(R.id.exit_layout);
		// This listener consumes taps inside the layout, so those taps never reach onTouchEvent
		// and do not close the dialog.
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Touches no view consumed, i.e. outside the dialog, close it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * Stays in the app.
	 */
	public void exitbutton1(View v) {
		finish();
	}

	/**
	 * Leaves the app: closes MainMenu, which opened this dialog.
	 */
	public void exitbutton0(View v) {
		finish();
		// Relies on MainMenu having set its static instance field; both activities finish, this
		// dialog first.
		MainMenu.instance.finish();
	}
}
