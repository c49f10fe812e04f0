/*
 * Shows when SMS counting started and how many have been counted, read from "usersmstime" and
 * "usersmsnn" in "caijiao_cfg". Both fields are disabled, so the screen only displays these
 * values. On the first visit with no start time, it takes one from CaijiaoTags.getCurrentTimeStr()
 * and stores it at once. btn_set_sms_reset restarts the period by storing a fresh time and a count
 * of 0.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;

@SuppressWarnings("deprecation")
public class SetCaiSms extends Activity {

	EditText 	sms_start;
	EditText 	sms_nn;
	
	SharedPreferences 	mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_cai_sms);
		
		sms_start = (EditText)findViewById(R.id.sms_start_tim_edit);
		sms_nn = (EditText)findViewById(R.id.sms_send_nn_edit);
		
		mPreference = getSharedPreferences("caijiao_cfg",
				Context.MODE_PRIVATE);

		String start_tim = mPreference.getString("usersmstime", "");
		int start_nn = mPreference.getInt("usersmsnn", 0);
		// An empty or missing start time is replaced and committed immediately, so later visits
		// show the same start even if the user never resets.
		if(start_tim.length() < 1){
			mPreferenceEditor = mPreference.edit();
			start_tim = CaijiaoTags.getCurrentTimeStr();
	    	mPreferenceEditor.putString("usersmstime", start_tim);
	        mPreferenceEditor.commit();
		}
		sms_start.setText(start_tim);
		sms_nn.setText(String.format("%d", start_nn));
		
		sms_start.setEnabled(false);
		sms_nn.setEnabled(false);

	}

    public void btn_set_back(View v)
	{
		finish();
	}

    public void btn_set_sms_reset(View v)
	{
		// Both keys go through one editor and one commit, so the new start time and the zeroed
		// count are stored together before the fields are refreshed to match.
		mPreferenceEditor = mPreference.edit();
		String start_tim = CaijiaoTags.getCurrentTimeStr();
    	mPreferenceEditor.putString("usersmstime", start_tim);
        mPreferenceEditor.putInt("usersmsnn", 0);
        mPreferenceEditor.commit();
		sms_start.setText(start_tim);
		sms_nn.setText(String.format("%d", 0));
        Toast.makeText(getApplicationContext(), "恭喜！复位数据已成功。", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
}
