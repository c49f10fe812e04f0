/*
 * A splash screen that reads the SIM line number and stores it, writes default settings on first
 * run, then opens the next screen after a 2-second delay. readConfigFile saves the number (cut to
 * its last 11 characters) under "userphoneno" in the "caijiao_cfg" preferences and in
 * CaijiaoTags.caiPhoneLocal. It then picks the main menu or the welcome screen from the stored
 * login state. Each delayed path finishes this activity, so Back never returns to the splash.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;

public class Appstart extends Activity {

	
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstart);
		// readConfigFile also schedules the screen change, so nothing else has to follow it here.
		readConfigFile();


	}
	
	private void startWelcome(){
		// The Handler is created on the UI thread, so the Runnable runs there 2000 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// execute the task
				Intent mainIntent = new Intent(Appstart.this, Welcome.class);
				Appstart.this.startActivity(mainIntent);
				Appstart.this.finish();
			}
		}, 2000);
	
	}
	
	private void startMainMenu(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// execute the task
				Intent mainIntent = new Intent(Appstart.this, MainMenu.class);
				Appstart.this.startActivity(mainIntent);
				Appstart.this.finish();
			}
		}, 2000);
	
	}
	
	private void readConfigFile() {
		SharedPreferences mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);  
		SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
		String s_phone = getLocalPhoneNumber();
		if(s_phone != null){
			// Keeps only the trailing 11 characters; a 14-character value keeps the characters
			// from index 3 onward.
			if(s_phone.length()>11)
				s_phone = s_phone.substring(s_phone.length()-11);
			mPreferenceEditor.putString("userphoneno", s_phone);
		}else{
			mPreferenceEditor.putString("userphoneno", "");
		}
		mPreferenceEditor.commit(); 
		// Unlike the preference, which gets "" in that case, the static field holds null when the
		// SIM is not ready.
		CaijiaoTags.caiPhoneLocal = s_phone;
		
		int sgfFileInsted = mPreference.getInt("sgfFileInsted", 0);
		// The flag is 0 only before the first run, so the defaults below are written once.
		if(sgfFileInsted < 1){
			// first run: write the default configuration
			mPreferenceEditor.putInt("sgfFileInsted", 1);
			mPreferenceEditor.putInt("userregister", 0);
			mPreferenceEditor.putInt("userlogin", 0);
			mPreferenceEditor.putInt("caijiao_num", 0);
			mPreferenceEditor.putString("CaijiaoSN", "");
			mPreferenceEditor.putString("CaijiaoPhone", "");
			mPreferenceEditor.putInt("caijiaophbkdisable", 0);
			mPreferenceEditor.putInt("caifanswitchtime", 60);
			mPreferenceEditor.commit(); 
		}
		int state_login = mPreference.getInt("userlogin", 0); 
		CaijiaoTags.sm_server_com = 60000;
		
		// Only login states 11 to 19 go to the main menu and refresh userlogintime. Any other
		// value, such as the default 0 or the 5 written on logout, opens Welcome.
		if(state_login>10&&state_login<20){
			mPreferenceEditor.putLong("userlogintime", System.currentTimeMillis());
			mPreferenceEditor.commit();
			startMainMenu();
		}
		else{
			startWelcome();
		}
	}
	
	/**
	 * Returns null unless the SIM is ready. If the SIM is ready but reports no number, it returns
	 * "----". Otherwise it returns the reported number.
	 */
	public String getLocalPhoneNumber(){
		String s_phone = null;
		 TelephonyManager telMgr = (TelephonyManager) this
                 .getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
        case TelephonyManager.SIM_STATE_READY:
                s_phone = telMgr.getLine1Number();
                s_phone = (s_phone == null || "".equals(s_phone)) ? "----" : s_phone;
        break;

		default:
			
		}
		return s_phone;
	}
	

	
}
