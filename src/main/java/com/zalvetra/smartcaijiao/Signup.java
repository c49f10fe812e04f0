/*
 * Runs account registration through a bound HttpService. onCreate prefills the user name from
 * "username" in "caijiao_cfg" and binds; once connected, mConCom registers mCkCom so the service
 * can report back. signup_now checks the input locally and only then calls smSvrSignup. A result
 * whose first byte is 40 opens Signup3 with the name and password, and text results appear in a
 * popup under the second password field. onDestroy unregisters the callback and then unbinds.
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

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;

public class Signup extends Activity {

	private static final String Tag = "Signup";

	private EditText mUser;
	private EditText mPassword;
	private EditText mPsdAgain;
	SharedPreferences 	mPreference = null;
    private ExplainPopWnd 	explainPopWnd = null;
    /**
     * user and psd1 keep the values from the last signup_now call, because the later callback
     * result passes them on to RegisterOk.
     */
    private String 		user;
    private String 		psd1;
    private String 		psd2;
	/**
	 * Null until onServiceConnected and again after a disconnect. While it is null, signup_now
	 * does nothing once its checks pass.
	 */
	private IComService mSvrCom = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mPsdAgain = (EditText) findViewById(R.id.login_passwd_edit_again);
		mPreference = getSharedPreferences("caijiao_cfg",
					Context.MODE_PRIVATE);
		mUser.setText(mPreference.getString("username", ""));
		OpenHttpService();
	}
    public void signup_now(View v)
    {
    	psd1 = mPassword.getText().toString();
    	psd2 = mPsdAgain.getText().toString();
    	user = mUser.getText().toString();
    	// Checks run in order, and only the first failure is shown: an empty name or first
    	// password, then a mismatch (which also catches an empty second password), then the
    	// length. Each dialog button only closes its dialog.
    	if("".equals(user) || "".equals(psd1) ){
    		new AlertDialog.Builder(this).setIcon(
    				getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("注册帐号或者密码不能为空，\n请输入后再注册！").setPositiveButton(
    						"去输入", new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    							}
    						}).create().show();
    	} else if(!psd1.equals(psd2)){
    		new AlertDialog.Builder(this).setIcon(
    				getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("2次输入的密码不一样，\n请重新输入密码并牢记！").setPositiveButton(
    						"重新输入", new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    							}
    						}).create().show();

    	} else if(psd1.length() < 6 || psd1.length() > 9){
    		// The password must be 6 to 9 characters inclusive. "abcde" (5 characters) and any
    		// 10-character password land here, while "abcdef" passes.
    		new AlertDialog.Builder(this).setIcon(
    				getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("输入的密码太长或者太短，\n请重新输入密码并牢记！").setPositiveButton(
    						"修改密码", new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    							}
    						}).create().show();
    	} else if (mSvrCom != null) {
			try {
				// The outcome is not a return value; it arrives later through the mCkCom methods.
				mSvrCom.smSvrSignup(user, psd1, psd2);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
    }
    private ICallback.Stub mCkCom = new ICallback.Stub() {
		public void showResult(byte[] result) {
			Log.d(Tag," result : after call HttpService for MainMonitor");
			// Only the first byte is examined, and only 40 leads on to RegisterOk; every other
			// value is ignored here.
			switch (result[0]) {
			case 40:
				RegisterOk(user,psd1);
				break;
			default:
				break;
			}
		}
		public void showResultName(String result) {
			showExplain(result);
			Log.d(Tag," result : after call showResultName");
		}
		public void showResultDetailed(String result) {
			showExplain(result);
			Log.d(Tag," result : after call showResultDetailed");
		}
    };
    private ServiceConnection mConCom = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mSvrCom = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// The callback is registered as soon as the interface exists, so it is already in
			// place when signup_now first reaches the service.
			mSvrCom = IComService.Stub.asInterface(service);
    		try {
    			mSvrCom.registerCallback(mCkCom);
    		} catch (RemoteException e) {
    			Log.e(Tag, "", e);
    		}
		}
    };

    private void RegisterOk(String user,String psd1)
    {
    	Intent intent = new Intent();
    	intent.setClass(Signup.this, Signup3.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("username2", user);
    	bundle.putString("userpsd2", psd1);
    	intent.putExtras(bundle);
	    // Passes the name and password under "username2" and "userpsd2" with request code 2001,
	    // then finishes this screen.
	    startActivityForResult(intent,2001);
    	finish();
    }
    
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
    }
    public void login_back(View v)
	{
		finish();
	}
	private void showExplain(String text) {
        // A null text closes and drops the popup. Otherwise one popup is created on first use,
        // reused for later texts and anchored below login_passwd_edit_again.
        if (text == null)
        {
        	if(explainPopWnd != null){
        		explainPopWnd.close();
        	}
            explainPopWnd = null;
        }
        else
        {
            if (explainPopWnd == null)
            {
                explainPopWnd = new ExplainPopWnd(this);
            }
            explainPopWnd.setText(text);
            explainPopWnd.showAtPos(findViewById(R.id.login_passwd_edit_again), Gravity.BOTTOM, 0, 0);
        }
    }
	@Override
    public void onDestroy() {
    	// Unregistering comes before unbinding; it is skipped when mSvrCom is null, which
    	// happens before connect or after a disconnect.
    	if (mSvrCom != null) {
        	try {
        		mSvrCom.unregisterCallback(mCkCom);
        	} catch (RemoteException e) {
        		Log.e(Tag, "", e);
        	}
    	}
    	// Pairs with the bindService call made from onCreate through OpenHttpService.
    	unbindService(mConCom);
    	super.onDestroy();
    }
    public void OpenHttpService() {
    	Intent serviceIntent = new Intent(this, HttpService.class);
    	// BIND_AUTO_CREATE creates the service if needed; the connection is delivered
    	// asynchronously to mConCom.onServiceConnected.
    	bindService(serviceIntent, mConCom, Context.BIND_AUTO_CREATE);
    }
}
