/*
 * Lists the users registered to one caijiao, lets the person pick one, and removes it by text
 * message. The caijiao index comes in as an intent extra. Once the bound service connects, the
 * caijiao's properties and users are loaded into arrays that feed the list adapter. Tapping a row
 * marks it, and the delete button opens a confirmation activity; when that activity confirms, an
 * SMS command goes to the caijiao's phone and a five-minute timeout is armed. The service callback
 * then either reloads the list, or (like the timeout) shows a failure dialog and counts failures
 * in caijiao property 4.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class MainCaiUserDel extends Activity {
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

	/**
	 * Index of the caijiao, read from the intent in onCreate and passed to every service query and
	 * property update.
	 */
	private int n_caijiao = -1;
	/**
	 * Set to 3000 just before binding. onServiceConnected acts only at 3000 and then moves to
	 * 4000, so a later reconnect does not register the callback again or rebuild the adapter.
	 */
	private int statemachine = 0;
	/**
	 * Number of deletions confirmed by the service, handed back to the caller as "n_action" by
	 * chat_back.
	 */
	private int n_act = 0;
	/**
	 * Id of the selected row, or -1 for none. Because ids equal list positions, it also indexes
	 * dataArray directly.
	 */
	private int n_user = -1;
	/**
	 * Read from the "caijiaophbkdisable" preference; any value above 0 skips the contacts lookup,
	 * so every name shows as "??".
	 */
	private int modeSetting = 0;
	
	private int nn_users = 0;
	private String phone_caijiao = "";
	private String phone_sn = "";
	/* 本地手机号 */
	private String phone_local = "";
	/**
	 * Parallel arrays indexed by user position, filled by initData; they are reallocated only when
	 * the user count is above 0.
	 */
	private String[] dataArray;
	private String[] nameArray;
	private int[] idArray;
	/**
	 * Avatars are picked by position modulo COUNT, so COUNT must match this array's length of 12;
	 * for example, the 13th user (i = 12) gets the first avatar again.
	 */
	private int[] headArray = {
			R.drawable.cai_user100a,
			R.drawable.cai_user100b,
			R.drawable.cai_user100c,
			R.drawable.cai_user100d,
			R.drawable.cai_user100e,
			R.drawable.cai_user100f,
			R.drawable.cai_user100g,
			R.drawable.cai_user100h,
			R.drawable.cai_user100i,
			R.drawable.cai_user100j,
			R.drawable.cai_user100k,
			R.drawable.cai_user100l
	};
	/**
	 * Index 0 marks an unselected row and index 1 marks the selected one.
	 */
	private int[] tailArray = {
			R.drawable.cai_unsel,
			R.drawable.cai_sel
	};
	private static final int COUNT = 12;	
	/**
	 * Result code from the service for a dial timeout, compared against result[0], which is a
	 * byte.
	 */
	private static final byte idCallTimeout = 99;

	/**
	 * Posted 300000 ms after each SMS send. Unless a service reply removes it first, it sends the
	 * 0x1234 message that makes the handler report a timeout.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Log.d(Tag, "hCheckCaijiao is runnable");
			Message msg = hCheckCaijiao.obtainMessage();
			msg.arg1 = 0x1234;
			hCheckCaijiao.sendMessage(msg);
		}
	};
	
	/**
	 * Reads the failure count in property 4 and stores that count plus one. Fewer than 10 earlier
	 * failures gives the device-check dialog, and 10 or more suggests registering again. For
	 * example, a stored 9 shows the first dialog and saves 10, and the next timeout then shows the
	 * second dialog. If the remote read fails, times_fail stays 0.
	 */
	private Handler hCheckCaijiao = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == 0x1234) {
				long times_fail = 0;
				try {
					times_fail = mService.dbGetCaiProp2(n_caijiao, 4);
					mService.dbUpdateCaiProp2(n_caijiao, 4, times_fail+1);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				
				if(times_fail < 10) {
					new AlertDialog.Builder(MainCaiUserDel.this)  
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")  
					.setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足")  
					.setPositiveButton("我知道了", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show(); 
				} else {
					new AlertDialog.Builder(MainCaiUserDel.this)  
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")  
					.setMessage("与智能菜窖通信失败次数太多。\n请重新注册您的菜窖。\n退出此界面，进入智能菜窖详情，\n点击重发短信注册。")  
					.setPositiveButton("去重新注册", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show(); 
				}
				showExplain(null);
			}
		}
	};	
	
	/**
	 * Receives the SENT_SMS_ACTION broadcast from the send PendingIntent; getResultCode() is
	 * RESULT_OK only when the radio reports the message as sent.
	 */
	private BroadcastReceiver  sendMessage=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			switch (getResultCode()){        
			case Activity.RESULT_OK:   
				Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();
				break;        
			default:
				new AlertDialog.Builder(context)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("通信失败")  
				.setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足")  
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show(); 
				break;
			}
		}
	};
	
	/**
	 * Receives the delivery broadcast and shows the 75% progress toast without checking the result
	 * code.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){        
			Toast.makeText(context, "与智能菜窖通信中，已完成75%", Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * Makes unregisterSMS unregister the receivers only while they are registered.
	 */
	boolean  isregiset = false;
	
	/**
	 * Points at the most recently created instance of this activity; nothing in this class clears
	 * it.
	 */
	public static MainCaiUserDel 	instance = null;
	SharedPreferences 				mPreference = null;
	
	private IService mService=null;
	private ExplainPopWnd explainPopWnd = null;
	private static final String		Tag = null;
	
	/**
	 * result[0] 25 confirms the deletion and 99 is a dial timeout. Any reply, even an unrecognised
	 * code, hides the popup and cancels the pending timeout; all but a timeout reset the failure
	 * count to 0.
	 */
	private ICallback.Stub mCallback = new ICallback.Stub() {

		@Override
		public void showResult(byte[] result) throws RemoteException {
			Log.d(Tag, " result : after call readSms4Caijiao for MainCaiUserDel");
			switch (result[0]) {
			case 25:
				delCaiUserFromDb("OK", true);
				break;
			case idCallTimeout:
				// 拨号超时
				Message msg = hCheckCaijiao.obtainMessage();
				msg.arg1 = 0x1234;
				hCheckCaijiao.sendMessage(msg);
				break;
			}
			
			showExplain(null);
			hCheckCaijiao.removeCallbacks(runnable);
			try {
				if (result[0] != idCallTimeout)
					mService.dbUpdateCaiProp2(n_caijiao, 4, 0);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}

		@Override
		public void showResultName(String result) throws RemoteException {
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) throws RemoteException {
			Log.d(Tag, " result : after call showResultDetailed");
		}
		
	};

	/**
	 * On the first connection it wraps the binder, registers mCallback and runs the initial load
	 * that builds the adapter.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			if (statemachine == 3000) {
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
					initData(true, true);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				statemachine = 4000;
			}
		}
	};	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_cai_user_del);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        
        instance = this;

        initView();
        
        // get caijiao ID
        n_caijiao = getIntent().getExtras().getInt("n_caijiao");
        mPreference = this.getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
        modeSetting = mPreference.getInt("caijiaophbkdisable", 0);
        
        // Must be set before binding so that onServiceConnected performs the initial load.
        statemachine = 3000;
		OpenService();
		registerSMS();     
    }
	
    public void initView() {
        mListView = (ListView) findViewById(R.id.listview);
    }

	/**
	 * With bUpUsers true it reloads from the service; with bCreate true it builds the adapter and
	 * click listener, otherwise it refreshes the existing adapter and scrolls to the selected row.
	 * Service reads return their data through CaijiaoTags static fields, so each field must be
	 * read right after the dbGet call that fills it.
	 */
	public void initData(boolean bCreate, boolean bUpUsers)
	{
		if(bUpUsers)
		{
			try
			{
				mService.dbGetCaiProperty(n_caijiao);
				phone_caijiao = CaijiaoTags.caiProp.caiPhone;

				//得到本地手机号
				phone_local = CaijiaoTags.caiProp.caiUser;
				
				phone_sn = CaijiaoTags.caiProp.caiSN;
				nn_users = mService.dbGetUserCount(n_caijiao);
				// With 0 users the arrays keep their old contents, but every loop below is bounded
				// by nn_users, so none of them is read.
				if(nn_users > 0)
				{
					dataArray = new String[nn_users];
					nameArray = new String[nn_users];
					idArray = new int[nn_users];
				}
				for(int nn=0; nn < nn_users; nn++) {
					// Fills CaijiaoTags.caiUser with user nn, which the next lines copy out.
					mService.dbGetUserNext(nn);
					dataArray[nn] = CaijiaoTags.caiUser.userPhone;
					nameArray[nn] = getContactDisplayNameByNumber(CaijiaoTags.caiUser.userPhone);
					idArray[nn] = nn;
				}
			}
			catch(RemoteException e)
			{
				Log.e(Tag, "", e);
			}
		}
		
		// Stays 0 when nothing is selected, so the list scrolls to the top.
		int n_sel = 0;
		mDataArrays.clear();
		for(int i=0; i<nn_users; i++) {
			ChatMsgEntity entity = new ChatMsgEntity();
			
			entity.setId(idArray[i]);
			entity.setName(nameArray[i]);
			entity.setMsgType(5);
			
			entity.setIdHead(headArray[i % COUNT]);
			
			if(n_user == idArray[i]) {
				entity.setIdTail(tailArray[1]);	// 选择标志。
				n_sel = i;
			} else
				entity.setIdTail(tailArray[0]);	// 选择标志。
			
			entity.setText(dataArray[i]);
			mDataArrays.add(entity);
		}
		
		// This path needs the adapter built by an earlier call with bCreate true.
		if(!bCreate) {
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(n_sel);
			return;
		}

		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped row and redraws from the cached arrays without asking the
				// service again.
				n_user = mDataArrays.get(position).getId();
				initData(false, false);
			}
		});
	}

	public void chat_back(View v) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("n_action", n_act);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Refuses when no row is selected, or when the selected number equals the local phone number
	 * stored as the caijiao's user.
	 */
	public void chat_del_btn(View v) {
		if(n_user < 0) {
			Toast.makeText(this, "请选择要删除的用户。", Toast.LENGTH_SHORT).show();
			return;
		} else if(phone_local.equals(dataArray[n_user])) {
			Toast.makeText(this, "不能删除自己，请重新选择。", Toast.LENGTH_SHORT).show();
			return;
		}
		chat_delete(n_user);
	}

	/**
	 * Opens the confirmation activity with command 204 under request 2003; the row to delete is
	 * taken from n_user again in onActivityResult.
	 */
	public void chat_delete(int idCai) {
		Intent intent = new Intent(this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 204);
		intent.putExtras(b);
		startActivityForResult(intent, 2003);
	}

	@Override
	public void onBackPressed() {
		chat_back(null);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
            // Goes on only for request 2003 with RESULT_OK and "cmd_caijiao" 44. In debug mode 11
            // it sends a fixed "@DEL=OK" without the waiting popup; otherwise it sends
            // "@DEL=<serial>,<user phone>" and shows the popup only if sending returned 0.
            switch (requestCode) {  
                    case 2003: { 
                		if(resultCode != RESULT_OK)
                			break;
                		Bundle b = data.getExtras();
                		int n_cmd = b.getInt("cmd_caijiao");
                		if (n_cmd != 44)
                			break;
                		if (CaijiaoTags.debugMode == 11) {
                			sendSms2Caijiao("@DEL=OK");
                			break;
                		}
                		if(sendSms2Caijiao("@DEL=" + phone_sn + "," + dataArray[n_user]) >= 0)
                			showExplain("删除用户中，请等待");
                    	break;
                    }

         }  
    } 

	/**
	 * Runs on the confirming reply: it counts the deletion, clears the selection and reloads the
	 * users into the existing adapter.
	 */
	public void delCaiUserFromDb(String content_rcv, boolean bVerified) {
		
		n_act++;
		n_user = -1;
		
		initData(false, true);
	}

	/**
	 * Returns "??" when lookup is disabled, "xx" for a number CaijiaoTags rejects, " " when no
	 * contact matches, and otherwise the display name of the first matching contact.
	 */
	public String getContactDisplayNameByNumber(String number) {
		String name = "??";
		
        if(modeSetting > 0)
        	return name;
		if(!CaijiaoTags.isValidPhoneNumber(number))
			return "xx";

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));  
        name = " ";   
        ContentResolver contentResolver = getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,ContactsContract.PhoneLookup.DISPLAY_NAME},null, null, null);
		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {   		
				contactLookup.moveToNext();		
				name= contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {	
				contactLookup.close();
			}	
		}	
		
		return name;
	}	
	
	/**
	 * Each blocking SIM state gives a toast and a distinct code from -1 to -5, and an empty
	 * caijiao number gives -6. Any other SIM state goes on to send. After sending it arms a single
	 * five-minute timeout, adds one to the "usersmsnn" counter and returns 0.
	 */
	public int sendSms2Caijiao(String sms_content) {
    	String phone_number = phone_caijiao;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
	    switch(telMgr.getSimState())
	    {
	        case TelephonyManager.SIM_STATE_ABSENT:
				Toast.makeText(MainCaiUserDel.this, "失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
	        	return -1;
	 
	        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				Toast.makeText(MainCaiUserDel.this, "失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
	        	return -2;
	 
	        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				Toast.makeText(MainCaiUserDel.this, "失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
	        	return -3;
	 
	        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				Toast.makeText(MainCaiUserDel.this, "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
	        	return -4;
	 
	        case TelephonyManager.SIM_STATE_UNKNOWN:
				Toast.makeText(MainCaiUserDel.this, "失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
	        	return -5;
	 
	        case TelephonyManager.SIM_STATE_READY:
	    		break;
	    }
	    
    	if("".equals(phone_caijiao)) {
    		Toast.makeText(MainCaiUserDel.this, "失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();    		
    		return -6;
    	}
        SmsManager smsManager = SmsManager.getDefault();
        // Same action and request code 0 on every call, so each send targets the receivers
        // registered in registerSMS.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
        // Texts longer than 70 characters are split with divideMessage, and each part is sent with
        // the same pending intents, so the progress toasts can appear once per part.
        if (sms_content.length() > 70) {  
        	List<String> contents = smsManager.divideMessage(sms_content);  
            for (String sms : contents) {  
            	smsManager.sendTextMessage(phone_number, null, sms, sentPI, deliverPI);  
            }  
        } else {  
        	smsManager.sendTextMessage(phone_number, null, sms_content, sentPI, deliverPI);  
        }

        Toast.makeText(MainCaiUserDel.this, "与智能菜窖通信中，已完成25%", Toast.LENGTH_SHORT).show();
        // Removing the runnable before posting keeps only one timeout pending, counted from the
        // latest send.
        hCheckCaijiao.removeCallbacks(runnable);
        hCheckCaijiao.postDelayed(runnable, 300000L);	// 5分钟后检查是否超时

		SharedPreferences mPreference = this.getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
		int nn_sms = mPreference.getInt("usersmsnn", 0);	/* 用户短信数 */
    	SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
		mPreferenceEditor.putInt("usersmsnn", nn_sms+1);
		mPreferenceEditor.commit();
		
		return 0;
	}
	
	/**
	 * Called from onCreate and undone by unregisterSMS in onDestroy.
	 */
	private void registerSMS() {     
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";     
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";       
        registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));    
        registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));  
        isregiset = true;
    }  

	private void unregisterSMS() {     
      if(receiver != null && isregiset) {
    	  unregisterReceiver(sendMessage);   
          unregisterReceiver(receiver);  
          isregiset = false;
      }
    }  	
	
	
	/**
	 * BIND_AUTO_CREATE starts the service if needed; loading waits for onServiceConnected.
	 */
	public void OpenService()
	{
		Intent i = new Intent(this,MainService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A null argument closes and drops the popup. Text creates the popup on first use, updates its
	 * message and anchors it at the bottom of the list.
	 */
	private void showExplain(final String s)
	{
		if(s == null)
		{
			if(explainPopWnd != null)
				explainPopWnd.close();
			explainPopWnd = null;
			return;
		}
		if(explainPopWnd == null)
			explainPopWnd = new ExplainPopWnd(this);
		explainPopWnd.setText(s);
		explainPopWnd.showAtPos(findViewById(R.id.listview), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Releases the callback, binding, receivers, pending timeout and popup so that none of them
	 * outlive the activity.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(Tag, "MainCaiUserDel onDestroy");
		if(mService != null)
		{
			try
			{
				mService.unregisterCallback(mCallback);
			}
			catch(RemoteException e)
			{
				Log.e(Tag, "", e);
			}
		}
		unbindService(mConnection);
		unregisterSMS();

		// 离开页面时取消超时检查
		hCheckCaijiao.removeCallbacks(runnable);
		
		showExplain(null);
	}
}
