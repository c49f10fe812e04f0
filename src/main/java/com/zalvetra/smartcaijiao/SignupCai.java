/*
 * Registers a new device for the user by talking to two bound services and then texting the
 * device. onCreate binds MainService and HttpService, registers the SMS sent and delivered
 * receivers, and sets statemachine to 3000. The sign-up button sends the serial and number through
 * the HTTP service. Its callback parses the reply code, saves the device in preferences and the
 * database, and texts "@NEW=" plus the serial. A five-minute timer or the MainService callback
 * then ends the flow, and the latter can return RESULT_OK to the caller.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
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
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.List;

public class SignupCai extends Activity 
{
	protected static final String Tag = null;

	SharedPreferences mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	private EditText mCaiSn = null;
	private EditText mCaiPhoneNo = null;
	private EditText mLocalPhoneNo = null;
	/**
	 * Progress marker. 3000 is set in onCreate and lets onServiceConnected register the callback.
	 * It becomes 4000 once MainService is bound, and 5000 after a registration reply has been
	 * acted on. login_back treats any value of 4000 or more as connected.
	 */
	private int statemachine = 0;
	private int cai_code = 0;
	/**
	 * Serial and number are kept from signup_now so the asynchronous HTTP callback can pass them
	 * on to signup_result.
	 */
	private String cai_sn = null;
	private String cai_no = null;
	private String retMsg = null;

    /**
     * Runs when the five-minute timer posted by sendSms2Caijiao expires without being cancelled.
     * It posts the same 0x1234 marker that the MainService timeout path uses, so both cases end in
     * one dialog.
     */
    private Runnable runnable= new Runnable(){
        @Override
        public void run() {
            Log.d(Tag , "hCheckCaijiao is runnable" );
            Message cMsg = hCheckCaijiao.obtainMessage();
            cMsg.arg1 = 0x1234;
            hCheckCaijiao.sendMessage(cMsg);
        }
    };
    
	/**
	 * Value compared with result[0] in mCallback to detect a timeout reported by MainService.
	 */
	private static final byte idCallTimeout    = 0x69;
    /**
     * Created on the main thread, so the dialog and popup work run on the UI thread even when the
     * trigger came from a binder callback. Messages without the 0x1234 marker are ignored.
     */
    private Handler hCheckCaijiao = new Handler() {
 	    @Override
 		public void handleMessage(Message m) {
 		    if (m.arg1 == 0x1234) {
 		        new AlertDialog.Builder(SignupCai.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("通信失败").setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足")
 		            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
 		    			public void onClick(DialogInterface dialog, int which) {
 		    			}
 		    		}).create().show();
 		        showExplain(null);
 		    }
 		}
 	};
    
	/**
	 * Receives the "SENT_SMS_ACTION" broadcast for each sent part. RESULT_OK means the message
	 * left this phone, shown as the 50% step; any other result code brings up a dialog about this
	 * phone's own service or credit.
	 */
	private BroadcastReceiver sendMessage = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:			
				Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();
				break;			
			default:
 		        new AlertDialog.Builder(context).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("通信失败").setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足")
 		            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
 		    			public void onClick(DialogInterface dialog, int which) {
 		    			}
 		    		}).create().show();
				break;
			}
		}
	};

	/**
	 * Fires on the "DELIVERED_SMS_ACTION" broadcast. It does not check the result code, so any
	 * delivery report is shown as the 75% step.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {					
			Toast.makeText(context, "与智能菜窖通信中，已完成75%", Toast.LENGTH_LONG).show();			
		}
	};
	
	/**
	 * Guards unregisterSMS so the receivers are unregistered at most once after registerSMS.
	 */
	boolean isregiset = false;
	private IService mService = null;
	private ExplainPopWnd explainPopWnd = null;

	private ICallback.Stub mCallback = new ICallback.Stub() {
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for SignupCai");
			// Only the first byte selects the case, and codes other than the two handled here are
			// ignored. Every path, matched or not, still closes the explanation popup at the end.
			switch (result[0]) {
			case idCallTimeout:
				Message cMsg = hCheckCaijiao.obtainMessage();
				cMsg.arg1 = 0x1234;
				hCheckCaijiao.sendMessage(cMsg);
				break;	
            // For code 20, a second byte of 123 means the device refused because its user list is
            // full, and the activity stays open. Any other value counts as success and finishes
            // the activity through addCaiPropChecked.
            case 20:
                if (result[1] == 123) {
                    Toast.makeText(getApplicationContext(), "菜窖用户已满。请删除一个不再使用的注册用户。", Toast.LENGTH_SHORT).show();                    
                } else {
                    addCaiPropChecked("OK");
                }
                break;
			} // end of case
			showExplain(null);
		}// end of showResult

		@Override
		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}
	};
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// The service reference and callback are set up only while statemachine is 3000. A
			// connection arriving in any other state leaves mService null, and the state stays
			// unchanged.
			if (statemachine == 3000)
			{
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				statemachine = 4000;				
			}
		}
	};
	
	private IComService mSvrCom = null;
	/**
	 * Callback registered with HttpService. Result code 42 carries the server's registration
	 * reply. Name and detail strings are shown in the explanation popup.
	 */
	private ICallback.Stub mCkCom = new ICallback.Stub() {
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call HttpService for MainMonitor");
			switch (result[0]) {
			case 42:
	            try {
	                // Fetches the reply text. If the remote call fails, the case is abandoned and
	                // no result is acted on.
	                retMsg = mSvrCom.getReMsg(0);
	            } catch (RemoteException e) {
	                Log.e(Tag, "", e);
	                break;
	            }	
	            try {
	                // The reply must be a plain integer such as "0" or "260". Text that does not
	                // parse is silently dropped, so no dialog appears and nothing is saved.
	                cai_code = Integer.parseInt(retMsg);	                
	            } catch (NumberFormatException e) {
	                break;
	            }
	            // cai_sn and cai_no still hold the values typed when signup_now was last called.
	            signup_result(cai_code, cai_sn, cai_no);
	            showExplain("Success!");
				break;
			} // end of case
		}// end of showResult

		@Override
		public void showResultName(String result) {
			showExplain(result);
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) {
			showExplain(result);
			Log.d(Tag, " result : after call showResultDetailed");
		}

	}; 	
	
    private ServiceConnection mConCom = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(Tag, "onServiceDisconnected");
            mSvrCom = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(Tag, "onServiceConnected");
            mSvrCom = IComService.Stub.asInterface(service);
            try {
                mSvrCom.registerCallback(mCkCom);
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }
        }
    };
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
	  super.onCreate(savedInstanceState); 
	  setContentView(R.layout.signup_cai);
	  
	  mCaiSn = (EditText)findViewById(R.id.login_caijiao_sn_edit); 
	  mCaiPhoneNo = (EditText)findViewById(R.id.login_caijiao_no_edit);
	  mLocalPhoneNo = (EditText)findViewById(R.id.login_local_no_edit);

	  mPreference = this.getSharedPreferences("caijiao_cfg", 
			  Context.MODE_PRIVATE);

	  mCaiSn.setText(mPreference.getString("CaijiaoSN", ""));
	  mCaiPhoneNo.setText(mPreference.getString("CaijiaoPhone", ""));
	  mLocalPhoneNo.setText(mPreference.getString("userphoneno", ""));
	  // Set before either bind, so a MainService connection that arrives later is accepted.
	  statemachine = 3000;
	  OpenService();
	  OpenHttpService();
	  registerSMS();
	}

	/**
	 * Button handler. It needs an 8-character serial and a number of at least 4 characters. For
	 * example, "1234567" with "5678" fails, while "12345678" with "5678" is sent to the HTTP
	 * service.
	 */
	public void signup_now(View v) {
	    cai_sn = mCaiSn.getText().toString();
	    cai_no = mCaiPhoneNo.getText().toString();
	    if ((cai_sn.length() == 8) && (cai_no.length() >= 4))
	    {
	        try {
                // Uses the HttpService binding, which has no state check of its own. The reply
                // arrives later in mCkCom.
                mSvrCom.smSvrDevReg(cai_sn, cai_no);
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }	        
	    }
	    else
	    {
            new AlertDialog.Builder(SignupCai.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("设备注册号不是8位数字或者密码输入太短，\n请重新输入后继续注册！")
            .setPositiveButton("去输入", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();	        
	    }
	}
	
	/**
	 * Acts on the server code. Codes 260, 270 and 0 save the device and text it, 230 only shows an
	 * error dialog, and any other code does nothing.
	 */
	public void signup_result(int ret_code, String cai_sn, String cai_no){
	    switch(ret_code) {
            case 260:
                new AlertDialog.Builder(SignupCai.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("您输入的设备号码已经被注册过，不能重复注册，\n请重新输入后继续注册！")
                .setPositiveButton("修改号码", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                // falls through: the device is still saved
            case 270:
            case 0:
                // Preferences are committed before addCaiPropToDb because that method reads the
                // serial and phone back from them. The commit must also come before
                // sendSms2Caijiao, which takes the destination number from "CaijiaoPhone".
                mPreferenceEditor = mPreference.edit();
                mPreferenceEditor.putString("CaijiaoSN", cai_sn);
                mPreferenceEditor.putString("CaijiaoPhone", cai_no);                    
                mPreferenceEditor.commit();
                addCaiPropToDb();
                // Texts the device with the serial just saved, then marks the flow as 5000. The
                // device's answer comes back through mCallback.
                sendSms2Caijiao("@NEW="+cai_sn);
                statemachine = 5000;
                break;
            case 230:
                new AlertDialog.Builder(SignupCai.this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("注册错误").setMessage("注册密码不合法，\n请重新输入后继续注册！")
                .setPositiveButton("修改号码", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                break;
        }
	}
	
    /**
     * Fills the shared static CaijiaoTags.caiProp with a new record, then asks MainService to
     * create its table and add the property. dbAddCaiProperty takes no arguments, so the fields
     * are filled beforehand. Name and detail come from preference keys that this class never
     * writes, so they default to empty.
     */
    public void addCaiPropToDb() {
        try {
            // A single fresh id is reused for the record id, image and both table references. A
            // RemoteException here skips the whole insert and is only logged.
            int idCai = mService.dbGetCaiNextNewId();
            CaijiaoTags.caiProp.caiID       = idCai;
            CaijiaoTags.caiProp.caiImg      = idCai;
            CaijiaoTags.caiProp.caiName     = mPreference.getString("CaijiaoName", "");
            CaijiaoTags.caiProp.caiDetail   = mPreference.getString("CaijiaoDetail", "");
            CaijiaoTags.caiProp.caiSN       = mPreference.getString("CaijiaoSN", ""); 
            CaijiaoTags.caiProp.caiPhone    = mPreference.getString("CaijiaoPhone", "");
            CaijiaoTags.caiProp.caiUser     = mLocalPhoneNo.getText().toString();
            CaijiaoTags.caiProp.caiTabFan   = idCai;
            CaijiaoTags.caiProp.caiTabTs    = idCai;
            CaijiaoTags.caiProp.caiUpdate   = System.currentTimeMillis(); 
            
            mService.dbAddTableCai(idCai);
            mService.dbAddCaiProperty();    
        } catch (RemoteException e) {
            Log.e(Tag, "", e);
        }
    }    
    
    /**
     * Inserts 33 fixed entries with ids counted up from 1, each with its own serial and phone
     * number.
     */
    public void addCaiPropToDbNky1() {
        
        int nn = 1;
        add33CaiPropToDb(nn++, "355917042379947", "12300000001");      
        add33CaiPropToDb(nn++, "353990034250014", "12300000002");
        add33CaiPropToDb(nn++, "355917042379327", "12300000003");
        add33CaiPropToDb(nn++, "353990034249974", "12300000004");
        add33CaiPropToDb(nn++, "353990034250204", "12300000005");
        add33CaiPropToDb(nn++, "353990034250253", "12300000006");
        add33CaiPropToDb(nn++, "353990034250246", "12300000007");
        add33CaiPropToDb(nn++, "355917042381851", "12300000008");
        add33CaiPropToDb(nn++, "353990037208662", "12300000009");
        add33CaiPropToDb(nn++, "355917042381810", "12300000010");
        add33CaiPropToDb(nn++, "355917042379608", "12300000011");
        add33CaiPropToDb(nn++, "355917042379475", "12300000012");
        add33CaiPropToDb(nn++, "355917042381760", "12300000013");
        add33CaiPropToDb(nn++, "353990032656667", "12300000014");
        add33CaiPropToDb(nn++, "355917042382289", "12300000015");
        add33CaiPropToDb(nn++, "355917042380812", "12300000016");
        add33CaiPropToDb(nn++, "355917042382222", "12300000017");
        add33CaiPropToDb(nn++, "353990035033583", "12300000018");
        add33CaiPropToDb(nn++, "355917042379848", "12300000019");
        add33CaiPropToDb(nn++, "355917042380820", "12300000020");
        add33CaiPropToDb(nn++, "353990032659810", "12300000021");
        add33CaiPropToDb(nn++, "355917042382073", "12300000022");
        add33CaiPropToDb(nn++, "355917042382305", "12300000023");
        add33CaiPropToDb(nn++, "355917042379244", "12300000024");
        add33CaiPropToDb(nn++, "355917042379921", "12300000025");
        add33CaiPropToDb(nn++, "353990034250170", "12300000026");
        add33CaiPropToDb(nn++, "355917042382065", "12300000027");
        add33CaiPropToDb(nn++, "353990032657772", "12300000028");
        add33CaiPropToDb(nn++, "353990031804110", "12300000029");
        add33CaiPropToDb(nn++, "355917042382115", "12300000030");
        add33CaiPropToDb(nn++, "355917042381919", "12300000031");
        add33CaiPropToDb(nn++, "353990034250147", "12300000032");
        add33CaiPropToDb(nn++, "355917042379665", "12300000033");        
        
    }

    
    /**
     * Same field-filling order as addCaiPropToDb, but the caller supplies the id, serial and
     * phone. It takes the user number from the on-screen field rather than from preferences.
     */
    public void add33CaiPropToDb(int idCai, String snCai, String caiPhone) {
        try {
            CaijiaoTags.caiProp.caiID       = idCai;
            CaijiaoTags.caiProp.caiImg      = idCai;
            // The name uses the id modulo 100, so id 7 and id 107 both end in 7.
            CaijiaoTags.caiProp.caiName     = String.format("菜窖%d", idCai % 100);
            CaijiaoTags.caiProp.caiDetail   = "创建于" + CaijiaoTags.getCurrentTimeStr();
            CaijiaoTags.caiProp.caiSN       = snCai; 
            CaijiaoTags.caiProp.caiPhone    = caiPhone;
            CaijiaoTags.caiProp.caiUser     = mLocalPhoneNo.getText().toString();
            CaijiaoTags.caiProp.caiTabFan   = idCai;
            CaijiaoTags.caiProp.caiTabTs    = idCai;
            CaijiaoTags.caiProp.caiUpdate   = System.currentTimeMillis(); 
            
            mService.dbAddTableCai(idCai);
            mService.dbAddCaiProperty();    
        } catch (RemoteException e) {
            Log.e(Tag, "", e);
        }
    }
    
	/**
	 * The rcv argument is not read. It always returns RESULT_OK with n_caijiao 0 and closes the
	 * activity.
	 */
	public void addCaiPropChecked(String rcv){
        Toast.makeText(getApplicationContext(), "恭喜！新建菜窖成功。", Toast.LENGTH_SHORT).show();
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("n_caijiao", 0);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
	}
	
	/**
	 * Also used by onBackPressed. The caller receives n_caijiao 0 once MainService has connected
	 * (statemachine of 4000 or more), otherwise -1. In both cases the result code is RESULT_OK.
	 */
	public void login_back(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		if (statemachine >= 4000)
			b.putInt("n_caijiao", 0);
		else
			b.putInt("n_caijiao", -1);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}
	/**
	 * Opens a fixed web page in the default browser.
	 */
	public void login_pw(View v) {
		Uri uri = Uri.parse("http://www.tsinghua.edu.cn");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	@Override
	public void onBackPressed()
	{
		login_back(null);
	}

	/**
	 * Returns 0 once sending has been started. It returns -1 to -5 for a SIM state that blocks
	 * sending, and -6 when no device number is stored. Other SIM states, including ready, fall
	 * through to sending.
	 */
	public int sendSms2Caijiao(String sms_content)
	{
		String phone_caijiao = null;
		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Toast.makeText(this, "失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
			return -1;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			Toast.makeText(this, "失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
			return -2;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			Toast.makeText(this, "失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
			return -3;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Toast.makeText(this, "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
			return -4;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Toast.makeText(this, "失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
			return -5;
		}
		// The destination comes from preferences, not the on-screen field, so a number must have
		// been saved first.
		phone_caijiao = mPreference.getString("CaijiaoPhone", "");
		if ("".equals(phone_caijiao)){
			Toast.makeText(this, "失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();
			return -6;
		}
		SmsManager smsManager = SmsManager.getDefault();
		// Both intents use request code 0 but different actions, so they stay separate and match
		// the two receivers registered in registerSMS.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
		// Texts over 70 characters are split with divideMessage, and each part reuses the same
		// pending intents. The sent and delivered toasts can therefore appear once per part.
		if (sms_content.length()>70){
			List<String> contents = smsManager.divideMessage(sms_content);
			for (String sms : contents){
				smsManager.sendTextMessage(phone_caijiao, null, sms, sentPI, deliverPI);  
			}
		} else {
			smsManager.sendTextMessage(phone_caijiao, null, sms_content, sentPI, deliverPI);
		}
        Toast.makeText(this, "与智能菜窖通信中，已完成25%", Toast.LENGTH_SHORT).show();
        // Removing the old timer first keeps at most one pending. A repeat send restarts the full
        // 300000 ms (five-minute) window.
        hCheckCaijiao.removeCallbacks(runnable);
        hCheckCaijiao.postDelayed(runnable, 300000);		
		
		/// to record the numbers of sms which is send by user.
		int nn_sms = mPreference.getInt("usersmsnn", 0);
        // The counter goes up by one per call, even when the text was split into several parts.
        mPreferenceEditor = mPreference.edit();
        mPreferenceEditor.putInt("usersmsnn", nn_sms + 1);                    
        mPreferenceEditor.commit();
        
		return 0;
	}
	
	/**
	 * The actions here must match the intents built in sendSms2Caijiao, or the progress receivers
	 * never fire.
	 */
	private void registerSMS() {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		
		registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
		registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
		isregiset = true;
	}
	
	/**
	 * Checks the flag so a call without registerSMS, or a second call, does not unregister
	 * receivers that are not registered.
	 */
	private void unregisterSMS() {
		if (null != receiver && isregiset) {
			unregisterReceiver(sendMessage);
			unregisterReceiver(receiver);
			isregiset = false;
		}
	}
	
	public void OpenService() {
		Intent i = new Intent(this, MainService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * A null argument closes and drops the popup. Any text reuses the popup, creating it if
	 * needed, and shows it below the login button.
	 */
	private void showExplain(String s) {
        if (s == null)
        {
            if (explainPopWnd != null)
            {
                explainPopWnd.close();               
            }
            explainPopWnd = null;
        }
        else
        {
          if (explainPopWnd == null) {
              explainPopWnd = new ExplainPopWnd(this);
          }
          explainPopWnd.setText(s);
          explainPopWnd.showAtPos( findViewById(R.id.login_login_btn), Gravity.BOTTOM, 0, 0);
        }
	}
	
	/**
	 * Cleanup releases everything onCreate set up. Callbacks are unregistered only for services
	 * that actually connected, but both bindings are always unbound.
	 */
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(Tag, "SignupCai onDestroy");
        if (mService != null) {
            try {
                mService.unregisterCallback(mCallback);                
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }
        }
        // if bindService is called in onCreate, then call unBindService in onDestroy
        unbindService(mConnection);

        if (mSvrCom != null) {
            try {
                mSvrCom.unregisterCallback(mCkCom);
            } catch (RemoteException e) {
                Log.e(Tag, "", e);
            }
        }
        // if bindService is called in onCreate, then call unBindService in onDestroy
        unbindService(mConCom);
        
        unregisterSMS();
        // Cancels a pending five-minute timer so its dialog cannot be built after the activity is
        // gone.
        hCheckCaijiao.removeCallbacks(runnable);
        showExplain(null); 
    }	
	
	
	/**
	 * Binds the HTTP service that signup_now sends through. mSvrCom is set only when mConCom's
	 * onServiceConnected runs.
	 */
	public void OpenHttpService() {
	    Intent ii = new Intent(this, HttpService.class);
	    bindService(ii, mConCom, Context.BIND_AUTO_CREATE);
	}    

}
