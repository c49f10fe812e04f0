/*
 * Small menu activity whose buttons end it with RESULT_OK and a "cmd_caijiao" code (707 edit, 606
 * send SMS, 4 delete). The back button ends it without setting a result, and tapping the dialog
 * layout shows a hint.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privelor.wekings.R;

public class MainTopRightDialog extends Activity {
	private LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_top_right_dialog);
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Any touch not consumed by a child view ends the activity without setting a result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void caijiao_edit(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 707);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	public void caijiao_sendsms(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 606);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	public void caijiao_delete(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 4);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	public void caijiao_back(View v) {
		finish();
	}
}
