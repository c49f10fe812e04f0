/*
 * Lists the users registered to one caijiao, chosen by the "idcaijiao" extra, and refreshes that
 * list by SMS. onCreate binds MainService and registers receivers for the SMS sent and delivered
 * broadcasts. Once the service connects, the activity registers a callback and builds the list
 * from the service's database. chat_send texts a query to the caijiao's phone and arms a
 * five-minute timer. The service's answer, through showResult, reloads the list or reports
 * removal; a timeout, like the timer, raises a failure dialog through hCheckCaijiao.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends Activity {
	private static final String Tag = null;
	/**
	 * Points to the live activity from onCreate until onDestroy.
	 */
	public static UsersActivity instance = null;
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private TextView mTitle;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    SharedPreferences  mPreference = null;
    private int n_caijiao = 0;
    /**
     * 3000 is set in onCreate just before binding, and onServiceConnected moves it to 4000.
     * chat_send sends the real query only from 4000 on.
     */
    private int statemachine = 0;
    private int modeSetting = 0; // pbkdisable 1: hidden contact name
    
	/**
	 * Both phones are filled by initData from the service; an empty phone_caijiao makes
	 * sendSms2Caijiao fail with -6.
	 */
	private String phone_caijiao = "";
	private String phone_local = "";
	private static final byte idCallTimeout = 108;
    
	/**
	 * Labels put in each row's text: index 1 for the row whose phone equals phone_local, index 0
	 * for all others.
	 */
	private String[] msgArray = {"朋友", "我",};	
	private String[] dataArray;
	private String[] nameArray;
	private String[] groupArray;
	private int[]  idArray;
	/**
	 * Matches the 12 icons in headArray; rows wrap round them by index modulo COUNT.
	 */
	private static final int COUNT = 12;
	private int[] headArray = {
	  R.drawable.cai_user100a, R.drawable.cai_user100b,
	  R.drawable.cai_user100c, R.drawable.cai_user100d,
	  R.drawable.cai_user100e, R.drawable.cai_user100f,
	  R.drawable.cai_user100g, R.drawable.cai_user100h,
	  R.drawable.cai_user100i, R.drawable.cai_user100j,
	  R.drawable.cai_user100k, R.drawable.cai_user100l,
	  };
	
	/**
	 * Posted with a five-minute delay after each sent request and removed when any reply arrives.
	 * If it does run, it reports no answer with the same message a service timeout uses.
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
	 * Created without a looper argument, so it runs on the thread that built the activity; dialogs
	 * are shown from here rather than from callers such as the binder callback. arg1 0x1234 means
	 * no answer, 0x5634 means this user was removed.
	 */
	private Handler hCheckCaijiao = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long times_fail;
			AlertDialog alertDlg = null;
			switch(msg.arg1) {
			case 0x1234:
				times_fail = 0;
				try {
					// Property 4 counts unanswered sends for this caijiao; any reply but a timeout
					// resets it to 0 in showResult. If reading fails, times_fail stays 0 and the
					// first dialog is shown.
					times_fail = mService.dbGetCaiProp2(n_caijiao, 4);	
					mService.dbUpdateCaiProp2(n_caijiao, 4, times_fail+1);	
				} catch (RemoteException e) {
					Log.e(Tag, "", e); 
				}
				
				// Trace: a first failure reads 0, stores 1 and shows the check-list dialog. After
				// ten failures are stored, the eleventh reads 10 and asks for re-registration
				// instead.
				if (times_fail < 10) {
					alertDlg = new AlertDialog.Builder(UsersActivity.this)
		              .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
		              .setTitle("通信失败")
		              .setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足")
		              .setPositiveButton("我知道了", 
		            		   new DialogInterface.OnClickListener() {
		            	  public void onClick(DialogInterface dialog, int which) {
		            	  }
		                })
		              .create();
		              alertDlg.show();
				} else {
					alertDlg = new AlertDialog.Builder(UsersActivity.this)
		              .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
		              .setTitle("通信失败")
		              .setMessage("与智能菜窖通信失败次数太多。\n请重新注册您的菜窖。\n退出此界面，进入智能菜窖详情，\n点击重发短信注册。")
		              .setPositiveButton("去重新注册", 
		            		   new DialogInterface.OnClickListener() {
		            	  public void onClick(DialogInterface dialog, int which) {
		            	  }
		                })
		              .create();
		              alertDlg.show();				
				}
                // Closes the waiting popup opened by chat_send.
                showExplain(null);	                  	
				break;	
			case 0x5634:
				alertDlg = new AlertDialog.Builder(UsersActivity.this)
	              .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
	              .setTitle("用户被删除")
	              .setMessage("您被其他用户从当前菜窖中删除了。\n如果您想恢复，请在智能菜窖详情中\n重发短信注册。")
	              .setPositiveButton("我知道了", 
	            		   new DialogInterface.OnClickListener() {
	            	  public void onClick(DialogInterface dialog, int which) {
	            		// Acknowledging the removal also closes this screen.
	            		chat_back(null);
	            	  }
	                })
	              .create();
	              alertDlg.show();	   				
				break;
			default:
				break;
			}
		}
	};
	
    private BroadcastReceiver sendMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getResultCode carries the SmsManager send result; any code but RESULT_OK shows the
			// failure dialog.
			switch (this.getResultCode()) {
				case Activity.RESULT_OK:
				    Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();
					break;
				default:
				    AlertDialog alertDlg;
					alertDlg = new AlertDialog.Builder(context)
		              .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
		              .setTitle("通信失败")
		              .setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足")
		              .setPositiveButton("我知道了", 
		            		   new DialogInterface.OnClickListener() {
		            	  public void onClick(DialogInterface dialog, int which) {
		            	  }
		                })
		              .create();
		              alertDlg.show();				
					break;
			}
		}
	};

	/**
	 * Fires on the delivery report; it shows progress only and does not inspect the result.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "与智能菜窖通信中，已完成75%", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Set by registerSMS so that unregisterSMS unregisters at most once; unregisterReceiver throws
	 * for a receiver that is not registered.
	 */
	boolean isregiset = false;
	
	private IService mService = null;
	private ExplainPopWnd explainPopWnd = null;
	/**
	 * The service calls showResult with a byte array whose first byte names the reply; only types
	 * 108, 0x1C and 0x16 are acted on.
	 */
	private ICallback.Stub mCallback = new ICallback.Stub() {
		@Override		
		public void showResult(byte[] result) {			
			Log.d(Tag, " result : after call readSms4Caijiao for UsersActivity");

			switch(result[0]) {
			case idCallTimeout:  // 通讯失败
                 Message timeoutMsg = hCheckCaijiao.obtainMessage();
                 timeoutMsg.arg1 = 0x1234;
                 hCheckCaijiao.sendMessage(timeoutMsg);				
				 break;
			case 0x1C:  // 删除某人
				// The byte is sign-extended, so it can only equal n_caijiao values from -128 to
				// 127. A removal reported for another caijiao is ignored.
				int idcaijiao = result[1];
				if (idcaijiao == n_caijiao) {
					Message removedMsg = hCheckCaijiao.obtainMessage();
					removedMsg.arg1 = 0x5634;
					hCheckCaijiao.sendMessage(removedMsg);
				}
				break;
			case 0x16:   // 更新好友列表
                 // Rebuilds the rows from the database and refreshes the existing adapter.
                 initData(false);     			 
                 break;
			default:
				 break;
			}
			
            // Any reply, even of an unknown type, counts as an answer: the popup closes, the
            // timeout is cancelled and, but for a timeout, the failure counter is reset.
            showExplain(null);			
            hCheckCaijiao.removeCallbacks(runnable);
		    try {
		    	// A timeout is counted by the handler, so only real answers reset the counter to
		    	// 0.
		    	if (result[0] != idCallTimeout)
		    		mService.dbUpdateCaiProp2(n_caijiao, 4, 0);	
			} catch (RemoteException e) {
				Log.e(Tag, "", e); 
			}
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
	
	private ServiceConnection mConnection = new ServiceConnection() {		
		@Override
		public void onServiceDisconnected(ComponentName name) {			
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// Only the first connection after onCreate is used. It stores the binder, registers
			// mCallback, builds the list with a new adapter and moves to 4000, so any later
			// onServiceConnected does nothing.
			if (statemachine == 3000) {
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
					initData(true);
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
        setContentView(R.layout.chat_users);

 		//自动隐藏键盘
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   
		instance = this;
		initView();
		
		Intent i = getIntent();
		Bundle b = i.getExtras();    		 
		// The caijiao id selects which rows the service returns; the intent must carry this extra.
		n_caijiao = b.getInt("idcaijiao");
	    
	    // 建立偏好设置的数据库
		mPreference = getSharedPreferences("caijiao_cfg", MODE_PRIVATE);
		// Read once here; a change made elsewhere takes effect only when this screen is opened
		// again.
		modeSetting = mPreference.getInt("caijiaophbkdisable", 0);
		
		// Must be set before binding, since onServiceConnected acts only in state 3000.
		statemachine = 3000;
		OpenService();
		registerSMS();
    }
    
    public void initView()
     {
    	mListView = (ListView)findViewById(R.id.listview);
        mTitle = (TextView) findViewById(R.id.title);
     }
  
    /**
     * dbGetCaiProperty and dbGetUserNext fill the shared static CaijiaoTags.caiProp and
     * CaijiaoTags.caiUser, read right after each call, so each call must stay before its reads.
     * Pass true once, to create the adapter; false reuses it and needs it to exist.
     */
    public void initData(boolean bCreate)
    {
 	  mDataArrays.clear();
 	  int nn_users = 0;
 	  try {
 		  mService.dbGetCaiProperty(n_caijiao);
 		  phone_caijiao = CaijiaoTags.caiProp.caiPhone;
 		  phone_local = CaijiaoTags.caiProp.caiUser;
 		  mTitle.setText(CaijiaoTags.caiProp.caiName+ getResources().getString(R.string.menu_user));
		  nn_users = mService.dbGetUserCount(n_caijiao);	
	      // With zero users the arrays from a previous load are kept, but both loops skip them, so
	      // the list ends up empty.
	      if ( nn_users > 0) { 				  
		     dataArray = new String[nn_users];	
		     nameArray = new String[nn_users];	
		     groupArray = new String[nn_users];	
		     idArray = new int[nn_users];
          }		  
 	      for(int nn=0; nn<nn_users;nn++) {
	  	      mService.dbGetUserNext(nn);	
	    	  dataArray[nn] = CaijiaoTags.caiUser.userPhone;
	    	  nameArray[nn] = getContactDisplayNameByNumber(CaijiaoTags.caiUser.userPhone);
	    	  idArray[nn] = CaijiaoTags.caiUser.userId;
	    	  // Exact string comparison: the same number written in another format counts as a
	    	  // different user.
	    	  if (phone_local.equals(CaijiaoTags.caiUser.userPhone)) {
	    		  groupArray[nn] = msgArray[1];
	    	  } else {
	    		  groupArray[nn] = msgArray[0];
	    	  }
 	    }
	  } catch (RemoteException e) {
			Log.e(Tag, "", e); 
	  }
  	
	  for (int i = 0; i < nn_users; i++) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setId(idArray[i]);
		entity.setDate(dataArray[i]);
		entity.setName(nameArray[i]);
		entity.setMsgType(3);
		// Example: the thirteenth user, i = 12, gets headArray[0] again.
		entity.setIdHead(headArray[i % COUNT]);
		entity.setText(groupArray[i]);
		mDataArrays.add(entity);
	  }
    	
	  // The adapter holds mDataArrays itself, so after clearing and refilling the list only a
	  // change notice is needed.
	  if (bCreate == false) {
	  	  mAdapter.notifyDataSetChanged();	
	      mListView.setSelection(0); 	   
	  } else {
	  	mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
	  	mListView.setAdapter(mAdapter);
	  }
   }
  
    public void chat_back(View v) { 
        finish();
}
    /**
     * With debugMode 11, a fixed reply text is sent at once through sendSms2Caijiao, whatever the
     * state, and no popup or property is set.
     */
    public void chat_send(View v) {
       // 发送实际的短信
    	String sms_contend;
    	if (CaijiaoTags.debugMode == 11) {
    	    // 调试，立刻返回USER响应
    	    sms_contend = "0,5,15600000001,15800000002,01000000003,1380000000,13912345678";
    	    sendSms2Caijiao(sms_contend);    		
    	} else {
    	    // 正常运行，发送查找USER请求
    	    sms_contend = "@USER=?";
    	    // Before the service connects the tap is ignored without a message. Only a send
    	    // returning 0 opens the popup and writes 0x4040 to property 3.
    	    if (statemachine >= 4000) {
    	        int sms_rc = sendSms2Caijiao(sms_contend);
    	        if (sms_rc >= 0) {
                     showExplain("更新用户列表中，请等待");
                     try {
                     mService.dbUpdateCaiProp2(n_caijiao, 3, 0x4040);
                     } catch (RemoteException e) {
                     Log.e(Tag, "", e); 
                     }    	            
    	        }	
    	    }
        }
    	
    }
    
    public void btn_delete(View v)
    {
		Intent intent = new Intent(this, MainCaiUserDel.class);
		Bundle b = new Bundle();
		b.putInt("n_caijiao", n_caijiao);		
		intent.putExtras(b);
		// The child gets this caijiao's id; its result comes back in onActivityResult under
		// request code 2005.
		startActivityForResult(intent, this.REQUEST_CAIJIAO_INTENT_DLGUD);
    }       
	private static final int REQUEST_CAIJIAO_INTENT_DLGUD = 2005;
	
	//接收activity结果
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch(requestCode) {
        case REQUEST_CAIJIAO_INTENT_DLGUD:           				
		    if(resultCode == RESULT_OK) {   
			   // Any n_action above 0 reloads the list; 0 or less leaves it as it is.
			   int n_action = data.getExtras().getInt("n_action");
			   if (n_action > 0) {
				   initData(false);
			   }
		    }					
			break;
		default:
			break;				
		}
    }    
	public void delCaiUserFromDb(String content_rcv) {
		initData(false); 
	}
	/**
	 * Returns " " when names are hidden by modeSetting or no contact matches, and "xx" for a
	 * number CaijiaoTags rejects. Otherwise it returns the DISPLAY_NAME of the first PhoneLookup
	 * row.
	 */
	public String getContactDisplayNameByNumber(String number) {			
		String name = " ";
		if (modeSetting > 0) {
			name = " ";
		} else if (CaijiaoTags.isValidPhoneNumber(number) == false) {
			name = "xx";
		} else {
		    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		    ContentResolver contentResolver = getContentResolver();
		    Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

       // The finally block closes the cursor on every path, including when getString throws.
       try {
           if (contactLookup != null && contactLookup.getCount() > 0) 
           {
             contactLookup.moveToNext();
             name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
           } 
      } finally 
          {
           if (contactLookup != null) {
           contactLookup.close();
          }
      }
		}
      return name;
    }
	
    /**
     * Returns 0 after handing the text to SmsManager, or a negative code: -1 to -5 for SIM states
     * that block sending, -6 for an empty caijiao phone. Any SIM state not listed, such as ready,
     * proceeds.
     */
    public int sendSms2Caijiao (String sms_content) {
    	int result=0;
	
	    //检索SIM卡状态
	    TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
     	int simState = telMgr.getSimState();
     	switch(simState){
     	case TelephonyManager.SIM_STATE_UNKNOWN:
     		Toast.makeText(UsersActivity.this,
     			"失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
     		result = -5;
     		break;
     	case TelephonyManager.SIM_STATE_ABSENT:
     		Toast.makeText(UsersActivity.this,
     			"失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
     		result = -1;
     		break;
     	case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
     		Toast.makeText(UsersActivity.this,
     			"失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
     		result = -2;
     		break;
     	case TelephonyManager.SIM_STATE_PIN_REQUIRED:
     		Toast.makeText(UsersActivity.this,
     			"失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
     		result = -3;
     		break;
     	case TelephonyManager.SIM_STATE_PUK_REQUIRED:
     		Toast.makeText(UsersActivity.this,
     			"失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
     		result = -4;
     		break;
     	default:
     		break;
     	}
     	if (result < 0) {
    	   return result;
    	}
		if("".equals(phone_caijiao)) {
        	Toast.makeText(UsersActivity.this, 
        		"失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();	
	        result = -6;
		}else{
			SmsManager smsManager = SmsManager.getDefault();
			// The sent and delivered results go to the receivers of registerSMS.
			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
			PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
	
			// Over 70 characters the text is split with divideMessage. Each part is sent with the
			// same pending intents, so both receivers can fire once per part.
			if(sms_content.length() > 70) {
				List<String> contents = smsManager.divideMessage(sms_content) ;
				for(String sms : contents) {
					smsManager.sendTextMessage(phone_caijiao, null, sms, sentPI, deliverPI);
			}
		}else {
			smsManager.sendTextMessage(phone_caijiao, null, sms_content, sentPI, deliverPI);
		}
		//等待5分钟，检查短信应答情况。
        Toast.makeText(this, "与智能菜窖通信中，已完成25%", Toast.LENGTH_SHORT).show();		
        // Removing first keeps a single pending timer: each send restarts the 5*60*1000 = 300000
        // ms wait instead of adding another.
        hCheckCaijiao.removeCallbacks(runnable);
        hCheckCaijiao.postDelayed(runnable, 5*60*1000);
		// usersmsnn counts calls that reach sending, once per call even when the text is split.
		int nn_sms = mPreference.getInt("usersmsnn", 0);
		SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
		mPreferenceEditor.putInt("usersmsnn", nn_sms+1);
		mPreferenceEditor.commit();
	}
		return result;
}
 
	private void registerSMS(){
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	//发送信号
		registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
	//接收信号
		registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
		isregiset = true;
}
	/**
	 * A second call does nothing, because the first clears isregiset.
	 */
	private void unregisterSMS() {
	if(receiver != null) {
		if(isregiset) {
			unregisterReceiver(sendMessage);
			unregisterReceiver(receiver);
			isregiset = false;
		}
	}
}
	public void OpenService() {
		Intent i = new Intent(UsersActivity.this, MainService.class);
		bindService(i, mConnection, BIND_AUTO_CREATE); 
    }
	
	/**
	 * null closes and drops the popup; any text reuses the open popup or creates one and shows it
	 * at the bottom of the list view.
	 */
	private void showExplain(String text) {
	   if (text == null) {
		  if (explainPopWnd != null) {
		    explainPopWnd.close();	
		  }
		  explainPopWnd = null;
	   } else {
		  if (explainPopWnd == null) {
		     explainPopWnd = new ExplainPopWnd(this);
		  }
		  explainPopWnd.setText(text);
		  explainPopWnd.showAtPos(findViewById(R.id.listview), Gravity.BOTTOM, 0, 0);
	   }
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "UsersActivity onDestroy");
		// Unregisters only while connected; after onServiceDisconnected, mService is null and this
		// is skipped. The binding is released in any case.
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(Tag, "", e); 
			}
		}
		// Unbinding and unregistering run on every destroy, and the timer is removed so it cannot
		// fire for a finished activity.
		unbindService(mConnection);
		unregisterSMS();
		hCheckCaijiao.removeCallbacks(runnable);	
		showExplain(null);
		// Cleared only if no newer UsersActivity has replaced it.
		if (instance == this)
			instance = null;
	}
}
