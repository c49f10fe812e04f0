/*
 * Shows a fixed layout; chat_send opens a fixed web page in whichever app handles ACTION_VIEW for
 * it, and chat_back closes the screen.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.privelor.wekings.R;

public class User2dCode extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user2dcode);
	}

	public void chat_send(View v) {

		Uri uri = Uri.parse("http://zhushou.360.cn/detail/index/soft_id/1623541");  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(intent); 
		
	}

	public void chat_back(View v) {
		finish();
	}

	
}
