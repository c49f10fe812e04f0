/*
 * Final signup screen: it takes the username and password passed in by the previous screen and
 * prefills any stored password question. On confirmation it writes the question, answer,
 * credentials, a login state and a reset counter into the private "caijiao_cfg" preferences, then
 * closes. At creation it binds to MainService and, once connected, registers a callback and opens
 * the cai database; onDestroy closes that database before unbinding. On the chat_delete path, when
 * an account is already stored, the user is sent to CaijiaoDelete first. Only after that screen
 * returns command 44 are all cai tables deleted through the service and the new account saved.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

public class Signup3 extends Activity {

	private static final String Tag = "Signup3";
	
	private EditText mPsdQuestion;
	private EditText mPsdAnswer;
	SharedPreferences mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	/**
	 * Stays 0 until onCreate sets 3000 just before binding. onServiceConnected acts only at 3000
	 * and then moves it to 4000, so a repeated connect callback never registers the callback or
	 * opens the database a second time.
	 */
	private int statemachine = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup3);

		
		// Precondition: the starting intent must carry extras with "username2" and "userpsd2".
		// With no extras at all, b is null and this line throws.
		Bundle b = getIntent().getExtras();
		user = b.getString("username2");
		psd1 = b.getString("userpsd2");

		mPsdQuestion = (EditText) findViewById(R.id.signup_psd_question);
		mPsdAnswer   = (EditText) findViewById(R.id.signup_psd_answer);
		//restore the previously saved question from SharedPreferences
		mPreference = this.getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
		mPsdQuestion.setText(mPreference.getString("user_q", ""));

		//open the service
		statemachine = 3000;
		// Binding is asynchronous, so mService stays null until onServiceConnected runs.
		OpenService();
	}

	public void signup_now(View v) {
		// Only the answer is checked; an empty question is saved as it is.
		if("".equals(mPsdAnswer.getText().toString()))
		{
				new AlertDialog.Builder(Signup3.this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))			
				.setTitle("注册错误")
				.setMessage("密码提示答案不能为空，\n请输入后继续注册！")
				.setPositiveButton("去输入",
	        	new DialogInterface.OnClickListener(){
					// The button only closes the dialog, leaving the user on this screen to type
					// an answer.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					} }).create().show();	
		} else
		{
		chat_save();
		}
	}
	
	public void chat_save() {	//save user information
		mPreferenceEditor = mPreference.edit();
		
		mPreferenceEditor.putString("user_q", mPsdQuestion.getText().toString());
		mPreferenceEditor.putString("user_a", mPsdAnswer.getText().toString()); 
		mPreferenceEditor.putString("username", user); 
		mPreferenceEditor.putString("userpsd", psd1); 
		mPreferenceEditor.putInt("userlogin", 3);
		// Stamps the current time under usersmstime and resets usersmsnn to 0 for the new account.
		mPreferenceEditor.putString("usersmstime", CaijiaoTags.getCurrentTimeStr());
		mPreferenceEditor.putInt("usersmsnn", 0);
		
		// commit writes synchronously, so the values are stored before finish closes the screen.
		mPreferenceEditor.commit();
		Toast.makeText(getApplicationContext(), 
				 "恭喜！注册成功，请返回登录。", 
				 Toast.LENGTH_SHORT).show(); 
		finish();
	}
	
	public void chat_delete() {
		// With no stored username there is nothing to replace, so the data is saved directly.
		// Otherwise CaijiaoDelete is started with command 24, and the save waits for its reply
		// under request code 3003.
		if("".equals(mPreference.getString("username", "")))
		{
			chat_save();
		}
		else
		{
			Intent intent = new Intent(this, CaijiaoDelete.class);
			Bundle b = new Bundle();
			b.putInt("cmd_caijiao", 24);
			intent.putExtras(b);
			startActivityForResult(intent, 3003);
		}
	}
		
	public void login_back(View v) {
		finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){

            // Only request 3003 is handled. A cancelled result, or any returned command other than
            // 44, saves nothing and leaves this screen open.
            case 3003:

                if( resultCode == RESULT_OK){

                    int intCaiSub = data.getExtras().getInt("cmd_caijiao");

                    if( intCaiSub == 44) 
                    {
                     delCaiUserDataFromDb();
                	 chat_save();
                    }
                    
                    break;
                }
                
        }

    }	
    
	public void delCaiUserDataFromDb()
	{
		//delete all cai tables

		try {

			int n_count = mService.dbGetCaiCount();
			for(int i = 0; i < n_count; i++){
				// Each deleted ID is read from the shared CaijiaoTags.caiProp right after
				// dbGetCaiNext(i), so these two calls must stay paired and in this order.
				mService.dbGetCaiNext(i);
				mService.dbDeleteTableCai(CaijiaoTags.caiProp.caiID);
			}
			
		} catch (RemoteException e) {
			// A RemoteException ends the loop and leaves any remaining tables in place; the caller
			// still runs chat_save afterwards.
			Log.e(Tag, "", e);
		}
	}
       
    	
	private String user; 
	private String psd1;	
	
	
	
	/**
	 * Returns null when the SIM is not ready, "----" when it is ready but reports no number, and
	 * the line number otherwise.
	 */
	public String getLocalPhoneNumber()
	{
		String s_phone = null;

		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		int simState = telMgr.getSimState();
		
		switch (simState) {
		
		case TelephonyManager.SIM_STATE_READY:
			//telMgr.getLine1Number(); the precondition is that the SIM card has 
			//phone number, so we need to enter the phone number into the card
			s_phone = telMgr.getLine1Number();
			if (null == s_phone || "".equals(s_phone)) {
				s_phone = "----";
			}
			break;
		default:
			break;
		}

		return s_phone;
	}
	
	private IService mService = null;
	
	
	private ICallback.Stub mCallback = new ICallback.Stub(){
		
		public void showResult(byte[] result)
		{
			Log.d(Tag, " result : after call readSms4Caijiao for MainCaiDel");
			byte nResult = result[0];
		}
		
		public void showResultName(String result)
		{
			Log.d(Tag, " result : after call showResultName");
		}
		
		public void showResultDetailed(String result)
		{
			Log.d(Tag, " result : after call showResultDetailed");
		}
		
	};
	
	
	private ServiceConnection mConnection = new ServiceConnection()	{
		
		public void onServiceDisconnected(ComponentName name)	{
			Log.d(Tag, "onServiceDisconnected");
			// Clearing mService makes onDestroy skip the remote close and unregister calls.
			mService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service ) {
			
			Log.d(Tag, "onServiceConnected");
			
			if(statemachine == 3000)	{
			
				mService = IService.Stub.asInterface(service);
					
				try {
					mService.registerCallback(mCallback);
					
					mService.OpenDbCai(1);

				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
	
				statemachine = 4000;
			}
		}
	};
	
	
	public void OpenService(){
		
		Intent i = new Intent(this, MainService.class);
		
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "Signup3 onDestroy");

		if(mService != null){
			try{
				mService.CloseDbCai(1);
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
		unbindService(mConnection);
	}
	
}
