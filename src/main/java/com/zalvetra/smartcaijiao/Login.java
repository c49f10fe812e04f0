/*
 * Signs a user in through HttpService. The activity starts and binds the service, sends the
 * entered name and password, and reacts to the one-byte result that comes back through mCkCom. The
 * shared static CaijiaoTags.sm_server_com holds the request state: -500 on start, 61010 while a
 * login is pending and 60100 after success. On success the name and password are saved in the
 * caijiao_cfg preferences, which Login2 reads, and LoadingActivity is opened. A popup anchored
 * under the user field shows progress and server messages until onDestroy closes it.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;

public class Login extends Activity {
	private final static String Tag = "Login";
	
	SharedPreferences mPreference = null;
    private EditText mUser, mPassword;
    private String user;
    private String psd;
    /**
     * Counts failed replies during this activity's life and is never reset; it selects which
     * failure dialog appears.
     */
    private int login_times = 0;
    private ExplainPopWnd explainPopWnd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        mUser = (EditText) findViewById(R.id.login_user_edit);
        mPassword = (EditText) findViewById(R.id.login_passwd_edit);
        
        mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
        // The saved user name is prefilled only when userlogin is above 0, and this class never
        // writes that key.
        int ilogin = mPreference.getInt("userlogin", 0);
        if(ilogin > 0) {
	        mUser.setText(mPreference.getString("username", ""));
        }
                
        //Open http service
        CaijiaoTags.sm_server_com = -500;
        OpenHttpService();       
    }
    
    public void login_mainweixin(View v) {
        psd = mPassword.getText().toString();
        user = mUser.getText().toString();
        int ilogin = mPreference.getInt("userlogin", 0);
        // If either field is empty, a dialog whose button only closes it is shown and nothing is
        // sent.
        if(("".equals(user))||("".equals(psd))) {
			new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
			.setTitle("登录错误")
			.setMessage("登录帐号或者密码不能为空，\n请输入后再登录！")
			.setPositiveButton("去输入",
				new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialoginterface, int i) {
			}
			}).create().show();
        }else {
        	// Sends only when no login is already pending and the service is bound, so repeated
        	// taps while waiting are ignored. Only the success branch of mCkCom moves the state
        	// away from 61010.
        	if(CaijiaoTags.sm_server_com != 61010 && mSvrCom != null) {
        		CaijiaoTags.sm_server_com = 61010;
        		showExplain("登录中...");
        		//Send login request
        		try {
        			// The reply arrives later through mCkCom.showResult, not as a return value of
        			// this call.
        			mSvrCom.smSvrSetLogin(user, psd);
        		} catch (RemoteException e) {
        			Log.e(Tag, "", e);
        		}
        	}
		}

    }
    /**
     * Handles the server verdict. Success opens LoadingActivity, hands RESULT_OK to the caller and
     * finishes. Each failure raises login_times: failures 1 to 4 show the retry dialog, and the
     * fifth and later show the too-many-failures dialog, whose button only closes it.
     */
    public void login_begin(boolean bLoginOk) {
    	if(bLoginOk) {
	        Toast toast = Toast.makeText(getApplicationContext(),"登录成功",Toast.LENGTH_SHORT);
	        toast.show();

	        Intent intent = new Intent(); 
	        intent.setClass(Login.this, LoadingActivity.class);
	        startActivity(intent);
	        
	        // Notify to login from
	        Intent i = new Intent();
	        setResult(RESULT_OK, i);
	        finish();
	        
    	}else {
    		login_times++;
    		if(login_times < 5) {
    			new AlertDialog.Builder(this)
    				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
    				.setTitle("登录失败")
    				.setMessage("登录帐号或者密码不正确，\n请检查后重新输入！")
    				.setPositiveButton("重新输入",
    					new DialogInterface.OnClickListener() {		
    				public void onClick(DialogInterface dialoginterface, int i) {
    				}
    			}).create().show();
    		}else {
    			new AlertDialog.Builder(this)
    				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
    				.setTitle("登录失败次数太多")
    				.setMessage("您可以重新注册一个新的用户名，重新注册后，原用户的\n历史数据记录将被删除！")
    				.setPositiveButton("放弃登录",
    					new DialogInterface.OnClickListener() {		
    				public void onClick(DialogInterface dialoginterface, int i) {
    				}
    			}).create().show();
    			
    		}
    	}
    }
    public void login_back(View v) {
    	this.finish();
    }
    /**
     * Opens the password recovery screen, which reads the credentials saved after a successful
     * login.
     */
    public void login_pw(View v) {
        Intent intent = new Intent(); 
        intent.setClass(Login.this, Login2.class); 
        startActivity(intent);
    }
    
	//Callback function for the Service
	private IComService mSvrCom = null;
	private ICallback.Stub mCkCom = new ICallback.Stub() {
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call HttpService for MainMonitor");
			// Only the first byte is checked: 44 means accepted, 46 means rejected, and any other
			// value is ignored.
			switch(result[0]) {
			case 44:
		        // user and psd still hold the values from the last send, so the saved pair is the
		        // one the server accepted.
		        SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
		        mPreferenceEditor.putString("username", user);
		        mPreferenceEditor.putString("userpsd", psd);
		        mPreferenceEditor.commit();
		        login_begin(true);
		        CaijiaoTags.sm_server_com = 60100;
		        break;
		        
			case 46:
				login_begin(false);
				break;
			}
		}
		public void showResultName(String result) {
			//Show the error information
			showExplain(result);
			
			Log.d(Tag, " result : after call showResultName");
		}
		public void showResultDetailed(String result) {
			//Show the error information
			showExplain(result);
			
			Log.d(Tag, " result : after call showResultDetailed");
		}
    };
    
	//Connection implement with the Service
	private ServiceConnection mConCom = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mSvrCom = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
            // Every connection, including a reconnect, stores the interface and registers the
            // callback again.
            mSvrCom = IComService.Stub.asInterface(service);
            try {
            	mSvrCom.registerCallback(mCkCom);
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }
		}
	};
	/**
	 * Null closes and drops the popup. Any other text reuses a single popup, created on first
	 * need, and shows it under the user field.
	 */
	private void showExplain(String s) {
		if(s == null) {
			if(explainPopWnd != null) {
				explainPopWnd.close();
			}
			explainPopWnd = null;
		}else {
			if(null == explainPopWnd) {
				explainPopWnd = new ExplainPopWnd(this);
			}
			explainPopWnd.setText(s);
			explainPopWnd.showAtPos(findViewById(R.id.login_user_edit), Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, Tag + " onDestroy");
        if(mSvrCom != null) {
        	try {
	            mSvrCom.unregisterCallback(mCkCom);
        	} catch (RemoteException e) {
        		Log.e(Tag, "", e);
    		}
        }
        // The service was also started with startService, so unbinding alone would leave it
        // running; it is stopped explicitly.
        unbindService(mConCom);
        stopService(new Intent(this, HttpService.class));	   
		// Closes the progress popup so it does not outlive the activity.
		showExplain(null); 
	}
	public void OpenHttpService() {
        Intent ii = new Intent(this, HttpService.class);
        // Starting before binding keeps the service alive independently of the bind.
        startService(ii);
        bindService(ii, mConCom, Context.BIND_AUTO_CREATE);
	}
}
