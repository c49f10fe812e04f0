/*
 * A logout confirmation dialog that binds HttpService when it opens and registers a callback on
 * it. exitbutton0 stores login state 5 in the "caijiao_cfg" preferences and, if the service is
 * bound, asks it to log out. The dialog closes itself, and MainMenu.instance, only when the
 * service calls back with a first byte of 38. onDestroy unregisters the callback when the service
 * is bound and always unbinds.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;

public class ExitFromSettings extends Activity {
	
	private static final String Tag = "ExitFromSettings";
	
	private IComService mSvrCom = null;
	private ICallback.Stub mCkCom = new ICallback.Stub() {

		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call HttpService for MainMonitor");
			// Only the first byte of the reply is checked; every code other than 38 is ignored.
			switch (result[0]) {
			case 38:
				finish();
				MainMenu.instance.finish();
				break;
			}
		}

		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}

	};
	private ServiceConnection mConCom = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			// Cleared so that setLogoutAlready and onDestroy skip remote calls after the link
			// drops.
			mSvrCom = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			mSvrCom = IComService.Stub.asInterface(service);
			try {
				// Registered as soon as the link is up, so the logout reply (38) can reach this
				// dialog.
				mSvrCom.registerCallback(mCkCom);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
	};
	
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog_from_settings);
		
		 layout = (LinearLayout) findViewById(R.id.exit_layout2);
		 layout.setOnClickListener(new OnClickListener() {
		 @Override
		 public void onClick(View v) {
			Toast.makeText( getApplicationContext(), "提示：点击窗口外部关闭窗口！",
					 Toast.LENGTH_SHORT).show();
		 }
		 });
		 
		 // Binding is asynchronous, so mSvrCom stays null until onServiceConnected runs.
		 OpenHttpService();
	}

	/**
	 * Touch the screen to close the Activity
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
       // Any touch outside the dialog content closes it without logging out.
       finish();
		return true;
	}
	
	

	/**
	 * Closes the dialog.
	 * 
	 * @param v
	 *            View
	 */
	public void exitbutton1(View v) {
		finish();
	}

	 /**
	 * Logs the user out.
	 * 
	 * @param v
	 *            View
	 */
	 public void exitbutton0(View v) {
		setLogoutAlready();
	 }
	 
	 public void setLogoutAlready(){
		 	SharedPreferences mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);  
		 	Editor mPreferenceEditor = mPreference.edit();
			// State 5 falls outside 11 to 19, so Appstart shows Welcome on the next launch.
			mPreferenceEditor.putInt("userlogin", 5);
			mPreferenceEditor.commit();  
			
			try {
				// If the service is not bound yet, only the preference changes and the dialog
				// stays open, because it closes only on reply 38.
				if (mSvrCom != null) mSvrCom.smSvrSetLogout();
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
	 }
	 
	 @Override
	public void onDestroy() {
		 // Nothing to unregister if the connection never came up.
		 if (mSvrCom != null) {
				// unregister the callback
				try {
					mSvrCom.unregisterCallback(mCkCom);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				
			}
		 // Unbinds on every destroy, because onCreate always binds.
		 unbindService(mConCom);
		 
		 super.onDestroy();
	 }
		 
		 /**bind the Service*/
		 public void OpenHttpService(){
			 Intent ii = new Intent(this, HttpService.class); 
			 // BIND_AUTO_CREATE starts the service if it is not already running.
			 bindService(ii,mConCom,Context.BIND_AUTO_CREATE);
		 }
}
