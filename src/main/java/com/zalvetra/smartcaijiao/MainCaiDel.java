/*
 * Lists the stored caijiao entries obtained from the bound MainService and lets the user pick one
 * and delete it. A delete goes through the CaijiaoDelete screen and then removes the local rows,
 * or first unregisters the device through the bound HttpService and deletes locally only when that
 * service answers. SMS sending arms a 300-second timeout whose handler counts failures per entry,
 * and sent and delivered broadcasts report progress. The service calls share the static
 * CaijiaoTags.caiProp record, which is filled by one call and read straight after. n_act counts
 * deletions and is handed back to the calling activity on exit.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainCaiDel extends Activity {
	private static final String Tag					= null;
	/**
	 * Result code from MainService's callback that is forwarded to hCheckCaijiao as the timeout
	 * message.
	 */
	private static final byte	idCallTimeout			= (byte)99;
	/**
	 * Failure threshold: once an entry's stored failure count reaches this value, the timeout
	 * dialog asks the user to re-register instead of listing checks.
	 */
	private static final int	COUNT					= 10;
    public static MainCaiDel instance = null;

	private ListView							mListView;
    private List<ChatMsgEntity>		 			mDataArrays = new ArrayList<ChatMsgEntity>();
    private ChatMsgViewAdapter 					mAdapter;
    private int 								n_caijiao = -1;
    private int									statemachine = 0;
    private int									n_act = 0;
    private int 								n_cai_sel = -1;
    private String  							phone_caijiao = "";
    private String  							phone_local = "";
	private SharedPreferences m_Preference = null;
    
    /**
     * Eleven icons: index 10 marks a disabled entry, and the others are chosen by caiImg%10, so
     * caiImg 23 gives index 3.
     */
    private int[] headArray = new int[] { 
    		R.drawable.caijiao100, R.drawable.caijiao100f, R.drawable.caijiao100b, R.drawable.caijiao100c, R.drawable.caijiao100d,
    		R.drawable.caijiao100e, R.drawable.caijiao100g, R.drawable.caijiao100h, R.drawable.caijiao100i, R.drawable.caijiao100j,
    		R.drawable.caijiao100u };
    private int[] tailArray = new int[] {
    		R.drawable.cai_unsel, R.drawable.cai_sel };
   
    /**
     * Posted with a delay by sendSms2Caijiao; if no service callback removes it first, it sends
     * hCheckCaijiao the timeout message.
     */
    private Runnable runnable = new Runnable(){
        @Override
        public void run(){
        	Log.d(Tag, "hCheckCaijiao is runnable");
        	Message  msg = hCheckCaijiao.obtainMessage();
        	// 4660 marks the communication timeout message
		    msg.arg1 = 4660;
		    hCheckCaijiao.sendMessage(msg);
        }
    };
    private Handler hCheckCaijiao = new Handler() {
    	@Override
		public void handleMessage(Message msg) {	
			if (msg.arg1 == 4660)
			{
				long times_fail = 0;
				try { 
					// Property 4 of entry n_caijiao holds the running failure count, read before
					// it is incremented.
					times_fail = mService.dbGetCaiProp2(n_caijiao, 4);
					mService.dbUpdateCaiProp2(n_caijiao, 4, times_fail+1);
				}
				catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				// Compares the count from before the increment: with 9 stored failures the plain
				// dialog shows and 10 is stored, and the next timeout shows the re-register
				// dialog.
				if (times_fail < COUNT) {
					new AlertDialog.Builder(MainCaiDel.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")
					.setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足")
					.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dlgi,
			                            int whichButton) {
			                	}
					}).create().show();
				}
				else {
					new AlertDialog.Builder(MainCaiDel.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")
					.setMessage("与智能菜窖通信失败次数太多。\n请重新注册您的菜窖。\n退出此界面，进入智能菜窖详情，\n点击重发短信注册。")
					.setPositiveButton("去重新注册",
							new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dlgi,
			                            int whichButton) {
			                	}
					}).create().show();
				}
				// Closes any explanation popup left open while waiting for the answer.
				showExplain(null);
			}
    	}
    };
	// 创建BroadcastReceiver
    private BroadcastReceiver sendMessage = new BroadcastReceiver()
    {
        	@Override
        public void onReceive(Context context, Intent intent)
        {
			switch(getResultCode())
			{
			// Any result code other than RESULT_OK counts as a local send failure.
			default:
				new AlertDialog.Builder(context)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("通信失败")
				.setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足")
				.setPositiveButton("我知道了",
						new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dlgi,
		                            int whichButton) {
		                	}
				}).create().show();
				break;
			case Activity.RESULT_OK:
				Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();
			}
        }
    };     
     
     /**
      * Registered for DELIVERED_SMS_ACTION; each delivery report only shows the next progress
      * toast.
      */
     private BroadcastReceiver receiver = new BroadcastReceiver()
     {
             @Override
         public void onReceive(Context context, Intent intent)
         {
          Toast.makeText(context, "与智能菜窖通信中，已完成75%",Toast.LENGTH_LONG).show();
         }
     };
     
     /**
      * Set by registerSMS and cleared by unregisterSMS, so the two receivers are unregistered at
      * most once.
      */
     boolean isregiset = false;
	private IService		mService 		= null;
	private ExplainPopWnd	explainPopWnd	= null;
	/**
	 * Callback given to MainService; every result closes the popup and cancels the pending timeout
	 * runnable, whichever case matched.
	 */
	private ICallback.Stub	mCallback 		= new ICallback.Stub() {
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for MainCaiDel");	
			switch(result[0])
			{
			case 24:
				// The entry id comes from the second byte; bVerified true refreshes the list
				// without deleting rows itself.
				n_caijiao = result[1];
				delCaiDataFromDb(n_caijiao, true);
				break;
			case idCallTimeout:
				Message  msg = hCheckCaijiao.obtainMessage();
			    msg.arg1 = 4660;
			    hCheckCaijiao.sendMessage(msg);
			}
			showExplain(null);
			hCheckCaijiao.removeCallbacks(runnable);
		}

		@Override
		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}
	};
	/**
	 * Connection to MainService; setup runs only while statemachine is 3000.
	 */
	private ServiceConnection    mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// onCreate sets 3000 before binding and this handler moves it to 4000, so a later
			// reconnect does not register the callback or rebuild the list again.
			if (statemachine == 3000) {
				mService = IService.Stub.asInterface(service);
				try { 
					mService.registerCallback(mCallback);
					initData(true);
				}
				catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				statemachine = 4000;
			}
		}
	};
	private IComService		mSvrCom 		= null;
	/**
	 * Callback given to HttpService; result 42 completes the deletion started by askServeToDel by
	 * removing the local rows.
	 */
	private ICallback.Stub	mCkCom 			= new ICallback.Stub() {
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call HttpService for MainMonitor");	
			switch(result[0])
			{
			case 42:	
				delCaiDataFromDb(n_caijiao, false);
				break;
			default:
			}
		}
		@Override
		public void showResultName(String result) {
			// Text from the HTTP side is shown in the bottom popup.
			showExplain(result);
			Log.d(Tag, " result : after call showResultName");
		}
		@Override
		public void showResultDetailed(String result) {
			showExplain(result);
			Log.d(Tag, " result : after call showResultDetailed");
		}
	};
	private ServiceConnection    mConCom = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mSvrCom = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			mSvrCom = IComService.Stub.asInterface(service);
			try {
				mSvrCom.registerCallback(mCkCom);
			}
			catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
	};
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_cai_del);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
        // Static handle to the current instance, overwritten by each new one.
        instance = this;
        
        initView();
        m_Preference = this.getSharedPreferences("caijiao_cfg",
				MODE_PRIVATE);
        // Local phone number used by isDisableCaijiao to decide whether an entry belongs to this
        // user.
        phone_local  = m_Preference.getString("userphoneno", "");
        // Must precede OpenService so the connection handler sees 3000 and builds the list.
        statemachine = 3000;
        OpenService();   
        OpenHttpService();
        registerSMS();
    }
    public void initView() {
    	mListView = (ListView) findViewById(R.id.listview);
    }
    /**
     * Rebuilds mDataArrays from the service; the first call must pass true, because only that path
     * creates mAdapter, which false then notifies.
     */
    public void initData(boolean bCreate) {
    	mDataArrays.clear();
        try { 
        	int n_count = mService.dbGetCaiCount();
			for (int i = 0; i < n_count; i++) {
				// Loads entry i into CaijiaoTags.caiProp, whose fields are read on the following
				// lines before the next iteration replaces them.
				mService.dbGetCaiNext(i);
				ChatMsgEntity entity = new ChatMsgEntity();				
				entity.setId(CaijiaoTags.caiProp.caiID);
				if (isDisableCaijiao())
				{
					entity.setIdHead(headArray[10]);
				}
				else
				{
					entity.setIdHead(headArray[CaijiaoTags.caiProp.caiImg%10]);
				}
				// The selected marker is matched on entry id, not list position.
				if (n_cai_sel == CaijiaoTags.caiProp.caiID) {
					entity.setIdTail(tailArray[1]);
				}
				else {
					entity.setIdTail(tailArray[0]);
				}
				entity.setName(CaijiaoTags.caiProp.caiName);
				entity.setMsgType(5);
				entity.setText(CaijiaoTags.caiProp.caiDetail);
				mDataArrays.add(entity);
			}
		}
		catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		if (bCreate == false)
		{
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
			mListView.setAdapter(mAdapter);
			// Clicking stores the entry id as the selection and rebuilds the list so the marker
			// moves to that row.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {
					n_cai_sel = mDataArrays.get(arg2).getId();
					initData(false);
				}
			});
		}
    }

    /**
     * Returns the number of deletions done here to the caller.
     */
    public void chat_back(View v)
    {
    	Intent i = new Intent();  
    	Bundle  b = new Bundle(); 
    	b.putInt("n_action", n_act);  
    	i.putExtras(b); 
		this.setResult(Activity.RESULT_OK, i);  
		finish();		
    }
    public void chat_del_btn(View v)
    {
    	// n_cai_sel is -1 when nothing is selected, so the button does nothing.
    	if (n_cai_sel >= 0)
    	{
    		chat_delete(n_cai_sel);
    	}
    }
	public void chat_delete(int idCai) {
		// The confirmation result comes back under request code 2003 and is handled in
		// onActivityResult.
		Intent intent = new Intent(this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 4);
		intent.putExtras(b);
		this.startActivityForResult(intent, 2003);
	}
    @Override
    public void onBackPressed() {
    	chat_back(null);
	}
    /**
     * An entry counts as enabled unless caiUpdate is at most 10000, the local number is empty, or
     * the local number differs from caiUser; the value "----" skips the user check.
     */
    private boolean isDisableCaijiao() {
    	boolean  bEnable = true;
    	  if (CaijiaoTags.caiProp.caiUpdate <= 10000)
    	    bEnable = false;
    	  else if ("".equals(phone_local))
    	    bEnable = false;
    	  else if (!phone_local.equals("----"))
    	  {
    	    if (!CaijiaoTags.caiProp.caiUser.equals(phone_local))
    	      bEnable = false;
    	  }
    	  return (!bEnable);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Local-only delete: loads the selected entry's properties, deletes the file named by
        // caiPhone, then deletes its rows.
        case 2003:   
            if (resultCode == Activity.RESULT_OK)
            {
            	int cmd_caijiao = data.getExtras().getInt("cmd_caijiao");
            	if (cmd_caijiao == 44)
            	{
            		n_caijiao = n_cai_sel;
            		// c) delete caiImage
            		try { 
    					mService.dbGetCaiProperty(n_caijiao);
    				}
    				catch (RemoteException e) {
    					Log.e(Tag, "", e);
    				}
            	    File file;
            	    try {
            	      // caiPhone is used as a file path here; a missing file is skipped, and a
            	      // failed delete is only printed, so row deletion still runs.
            	      file = new File(CaijiaoTags.caiProp.caiPhone);
            	      if (file.exists())
            	        if (!file.delete())
            	          throw new IOException("can't mkdir");
            	    } catch (IOException e) {
            	      e.printStackTrace();
            	    }
                	
            		delCaiDataFromDb(n_caijiao, false);
            	}
            }
            break;
        // Server-side delete: local rows are removed later, when mCkCom receives result 42.
        case 2103:   
            if (resultCode == Activity.RESULT_OK)
            {
            	int cmd_caijiao = data.getExtras().getInt("cmd_caijiao");
            	if (cmd_caijiao == 44) //delete from both local cjdb and serve cj
            	{
            		n_caijiao = n_cai_sel;
            		askServeToDel(n_caijiao);
            	}
            }
            break;
        }
    }
	/**
	 * Fills caiProp for the entry, then passes its caiSN and caiPhone to the HTTP service for
	 * unregistration.
	 */
	public void askServeToDel(int id_caijiao) {
		try { 
			mService.dbGetCaiProperty(id_caijiao);
		}
		catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		try  { 
			mSvrCom.smSvrDevUnreg(CaijiaoTags.caiProp.caiSN, CaijiaoTags.caiProp.caiPhone);
		}
		catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
	}
	/**
	 * bVerified true skips the table delete; in both cases the deletion counter rises, the
	 * selection is cleared and the list is rebuilt.
	 */
	public void delCaiDataFromDb(int id_caijiao, boolean bVerified) {
		try { 
			if (bVerified == false) {
				// a) delete properties of caijiao
				mService.dbDeleteTableCai(id_caijiao);
			}
		}
		catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		n_act++;
		n_cai_sel = -1;
		initData(false);
	}
	/**
	 * Returns -1 to -5 for unusable SIM states and -6 for an empty target number, each with a
	 * toast; 0 means the SMS was handed to SmsManager.
	 */
	public int sendSms2Caijiao(String sms_content) {
    	TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    	int simState = telMgr.getSimState();
    	switch (simState) {
    	case TelephonyManager.SIM_STATE_ABSENT:
    		Toast.makeText(MainCaiDel.this, "失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
    		return -1;
    	case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
    		Toast.makeText(MainCaiDel.this, "失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
    		return -2;
    	case TelephonyManager.SIM_STATE_PIN_REQUIRED:
    		Toast.makeText(MainCaiDel.this, "失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
    		return -3;
    	case TelephonyManager.SIM_STATE_PUK_REQUIRED:
    		Toast.makeText(MainCaiDel.this, "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
    		return -4;
    	case TelephonyManager.SIM_STATE_READY:
    		break;
    	case TelephonyManager.SIM_STATE_UNKNOWN:
    		Toast.makeText(MainCaiDel.this, "失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
    		return -5;
    	}
		if ("".equals(phone_caijiao)) {
			Toast.makeText(MainCaiDel.this, "失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();
			return -6;
		}

        SmsManager smsManager = SmsManager.getDefault();
        // Both PendingIntents use request code 0 but differ in action, so they stay distinct and
        // each reaches its own receiver.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
		// Text over 70 characters is split and each part is sent with the same PendingIntents.
		if (sms_content.length() > 70) { //SMS size is > 70byte?
			List<String> contents = smsManager.divideMessage(sms_content);
			for (String sms : contents) {
	    		smsManager.sendTextMessage(phone_caijiao, null, sms, sentPI, deliverPI);
			}
		}
		else {
    		smsManager.sendTextMessage(phone_caijiao, null, sms_content, sentPI, deliverPI);
		}    		
		Toast.makeText(MainCaiDel.this, "与智能菜窖通信中，已完成25%", Toast.LENGTH_SHORT).show();
		hCheckCaijiao.removeCallbacks(runnable);
		// Restarts the timeout at 300 000 ms, five minutes, replacing any pending one.
		hCheckCaijiao.postDelayed(runnable, 300*1000);
		// Increments the stored count of SMS sent, kept under usersmsnn.
		int nn_sms = m_Preference.getInt("usersmsnn", 0);
		SharedPreferences.Editor mPreferenceEditor = m_Preference.edit();
		mPreferenceEditor.putInt("usersmsnn", nn_sms+1);
		mPreferenceEditor.commit();		

		return 0;
	}
    /**
     * Registers the receivers for the two actions used by the PendingIntents in sendSms2Caijiao.
     */
    private void registerSMS()
    {
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
        //register the sendMSS receiver;
        registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
        //register the backMSS receiver;
        registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
        
        isregiset = true;
    }

     private void unregisterSMS()
     {
         if(receiver != null && isregiset)
         {
          unregisterReceiver(sendMessage);
          unregisterReceiver(receiver);
          isregiset = false;
         }
     }

	/**
	 * Binding triggers mConnection, which registers mCallback and builds the list.
	 */
	public void OpenService() {
		Intent i = new Intent(this, MainService.class);
		bindService(i, mConnection, BIND_AUTO_CREATE);		
	}
	/**
	 * A null argument closes and drops the popup; text creates it on demand and shows it at the
	 * bottom of the list view.
	 */
	private void showExplain(String s) {
		if (s == null) {
			if (explainPopWnd != null)
				explainPopWnd.close();
			explainPopWnd = null;
		}
		else {
			if (explainPopWnd == null)
				explainPopWnd = new ExplainPopWnd(this);
			explainPopWnd.setText(s);
			explainPopWnd.showAtPos(findViewById(R.id.listview), Gravity.BOTTOM, 0, 0);	
		}
	}
	/**
	 * Callbacks are unregistered only if their service is connected; both bindings are released,
	 * receivers unregistered, the timeout cancelled and the popup closed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "MainCaiDel onDestroy");
		if (mService != null)
		try {
			mService.unregisterCallback(mCallback);
		}
		catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		unbindService(mConnection);
		if (mSvrCom != null)
			try {
				mSvrCom.unregisterCallback(mCkCom);
			}
			catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		unbindService(mConCom);
        unregisterSMS();		
		hCheckCaijiao.removeCallbacks(runnable);
		showExplain(null);
	}
	/**
	 * Binding triggers mConCom, which registers mCkCom for unregistration results and messages.
	 */
	public void OpenHttpService() {
		Intent ii = new Intent(this, HttpService.class);
		bindService(ii, mConCom, BIND_AUTO_CREATE);		
	}
}
