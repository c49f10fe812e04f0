/*
 * A dialog-style activity whose title and text depend on the integer "cmd_caijiao" in the starting
 * intent. It reports back through its result: exitbutton1 returns cmd_caijiao 55 and exitbutton0
 * returns 44, both with RESULT_OK. A touch outside the content just finishes with no result set.
 * For an invitation (203), a 30-second timer calls exitbutton1 on its own, and onDestroy cancels
 * that timer.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privelor.wekings.R;

public class CaijiaoDelete extends Activity {

	private LinearLayout layout;
	private TextView title;
	private TextView content;
    /**
     * Runs runnableHB on the UI thread; only case 203 posts to it.
     */
    private Handler handlerHB = new Handler();   
    // closes an unanswered invitation after the timeout
    private Runnable runnableHB = new Runnable(){  
      
        @Override  
        public void run() {   
        	exitbutton1(null);
       }  
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caijiao_del_dialog);

		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		// The intent must carry extras. A missing "cmd_caijiao" reads as 0, which matches no case
		// and leaves the layout's own texts in place.
		Bundle b = this.getIntent().getExtras();
		int cmd_caijiao = b.getInt("cmd_caijiao");
		switch(cmd_caijiao){
		case 24:
			title.setText(getResources().getString(R.string.caiuser_del));
			content.setText(getResources().getString(R.string.caiuser_del_hint));
			break;
		case 204:
			title.setText(getResources().getString(R.string.caiuser_del));
			content.setText(getResources().getString(R.string.caiusers_del_hint));
			break;
		case 34:
			title.setText(getResources().getString(R.string.caiuserdat_del));
			content.setText(getResources().getString(R.string.caiuserdat_del_hint));
			break;
		case 120:
			title.setText(getResources().getString(R.string.fan_sw_on));
			content.setText(getResources().getString(R.string.fan_sw_on_hint));
			break;
		case 124:
			title.setText(getResources().getString(R.string.fan_sw_off));
			content.setText(getResources().getString(R.string.fan_sw_off_hint));
			break;
		case 203:
			title.setText(getResources().getString(R.string.mnt_invite));
			// Unlike the other cases, the text comes from the caller's "cmd_msg" extra rather than
			// a resource.
			content.setText(b.getString("cmd_msg"));
			// 1000*30 = 30000 ms; if the user has not answered by then, the invitation is closed
			// with result 55.
			handlerHB.postDelayed(runnableHB, 1000*30);
			break;
		case 130:
			title.setText(getResources().getString(R.string.ts_refresh));
			content.setText(getResources().getString(R.string.ts_refresh_hint));
			break;
		}
		layout = (LinearLayout) findViewById(R.id.exit_layout);
		// Taps inside the dialog body only show a hint that tapping outside closes the window.
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText( getApplicationContext(), "提示：点击窗口外部关闭窗口！",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finishes without calling setResult, so the caller receives RESULT_CANCELED.
		finish();
		return true;
	}

	/**
	 * Does not read v, so the timeout can pass null.
	 */
	public void exitbutton1(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 55);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	public void exitbutton0(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 44);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override public void onDestroy() {
		// Removes a pending timeout so it cannot set a result after the activity is gone.
		handlerHB.removeCallbacks(runnableHB);  
		super.onDestroy();
	}
}
