/*
 * A chat-style list of fan and temperature-sensor history for the device index "n_caijiao", which
 * arrives in the intent. onCreate binds MainService, and the first connection registers a callback
 * and loads the first page through initData(true). Each dbGetFanNext or dbGetTsNext call loads one
 * record into the static CaijiaoTags.caiFan or caiTs, which the code reads straight away, so a
 * fetch must come before its reads. Each page adds up to 100 fan rows and then up to 100
 * temperature rows. The footer button loads further pages until every record is shown.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataAct extends Activity {  
	
    private static final String Tag = "HistoryDataAct";
    
    public static HistoryDataAct instance = null;
    
    private ListView mListView;  
    private ChatMsgViewAdapter mAdapter;  
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    private int n_caijiao = 0;
    /**
     * Goes from 0 to 3000 in onCreate and to 4000 after the first connection, so only that
     * connection loads data.
     */
    private int statemachine = 0;
    /**
     * The *_show counters hold how many records have been added so far; nn_fans and nn_tsensor
     * hold the totals the service reports.
     */
    private int nn_fans_show = 0;
    private int nn_tsensor_show = 0;
    private int nn_fans = 0;
    private int nn_tsensor = 0;
	/**
	 * Index 0 is used for fan rows and index 1 for temperature rows.
	 */
	private int[] headArray = { R.drawable.fengji100, R.drawable.wenduji100, R.drawable.wenduji100 };
    
	private IService mService = null;
	private ICallback.Stub mCallback = new ICallback.Stub() {
		
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for HistoryDataAct");
		}

		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}

	};
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			if(statemachine == 3000){
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
					initData(true);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				// Set even if registration or loading threw, so a reconnect does not retry.
				statemachine = 4000;	
			}
		}
	};
	 
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.history_data);  
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
          
        instance = this;
        initView();  
        // The intent must carry extras holding "n_caijiao".
        n_caijiao = this.getIntent().getExtras().getInt("n_caijiao");
        statemachine = 3000;
        OpenService();
    }  
  
    public void initView() {  
        mListView = (ListView) findViewById(R.id.listview);  
        // The footer is added before any adapter is set, which older ListView versions require.
        mListView.addFooterView(getLayoutInflater().inflate(R.layout.history_more, null));
    }  
   
    // loads up to 100 more fan and temperature records from the service
    public void initData(boolean bCreate) {
    	// The count before this page, used afterwards to scroll to the last row that was already
    	// shown.
    	int nn_total_last = nn_fans_show + nn_tsensor_show;
    	try {
    		if( bCreate ){
    			// A first load resets the list and counters and reads the totals fresh from the
    			// service.
    			mDataArrays.clear();
    			nn_fans = mService.dbGetFanCount(n_caijiao);
    			nn_fans_show = 0;
    			nn_tsensor = mService.dbGetTsCount(n_caijiao);
    			nn_tsensor_show = 0;
    		}
			// Stops at the total or after 100 rows. With 250 fan records, three calls add rows 0
			// to 99, 100 to 199 and 200 to 249.
			for(int nn=0;nn_fans_show<nn_fans&&nn<100;nn++){
            	mService.dbGetFanNext(nn_fans_show);
            	ChatMsgEntity entity = new ChatMsgEntity();
            	entity.setId(nn_fans_show);
		       	entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime));
		       	// States 0 and 1 are status readings with no text. States 10 and 11 are switch
		       	// events whose fanRsv, in ms, is shown in whole minutes, so 150000 gives "2分钟".
		       	// Any other state leaves name and text unset.
		       	switch(CaijiaoTags.caiFan.fanState){
		       	case 0:
		       		entity.setName("风机关闭状态");
			       	entity.setText("");
			       	break;
		       	case 1:
		    	   entity.setName("风机打开状态");
			       	entity.setText("");
			       	break;
		       	case 10:
		    	   entity.setName("风机关闭");
		    	   entity.setText(String.format("%d分钟", CaijiaoTags.caiFan.fanRsv/60000L));
		    	   break;
		       	case 11:
		    	   entity.setName("风机打开");
			       entity.setText(String.format("%d分钟", CaijiaoTags.caiFan.fanRsv/60000L));
		    	   break;
		       	}
		       	entity.setMsgType(3);
		    	entity.setIdHead(headArray[0]);
		    	mDataArrays.add(entity);
		    	nn_fans_show++;
	    	}
			for(int mm=0;nn_tsensor_show<nn_tsensor&&mm<100;mm++){
    			mService.dbGetTsNext(nn_tsensor_show);
            	ChatMsgEntity entity = new ChatMsgEntity();
            	entity.setId(nn_tsensor_show);
		       	entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs.tsTime));
		       	entity.setName("室外温度为:" + String.format("%3.1f", CaijiaoTags.caiTs.tsVal[0]));
		       	// Adds 0.05 before "%3.1f" rounds to one decimal, so 21.24 shows as "21.3" instead
		       	// of "21.2".
		       	entity.setText("室內平均温度为:" + String.format("%3.1f", CaijiaoTags.caiTs.tsAvg+0.05f));
		       	entity.setMsgType(3);
		    	entity.setIdHead(headArray[1]);
		 		mDataArrays.add(entity);
		 		nn_tsensor_show++;
	    	}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		if(!bCreate){
			// Later pages append after the rows already shown, so fan and temperature rows from
			// different pages are interleaved. The list scrolls to the last earlier row: after 200
			// shown rows, the selection is 199.
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(nn_total_last-1);
		}else{
	    	// The adapter is created only on the first load; later pages reuse it through
	    	// notifyDataSetChanged.
	    	mAdapter = new ChatMsgViewAdapter(this, mDataArrays);  
			mListView.setAdapter(mAdapter);  
	        mListView.setSelection(0);
	        mListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

				}
			});
		} 
       
    } 
    
  
  
    public void chat_back(View v) {  
       this.finish();
    }  
    
    public void chat_send(View v) {  
    	Intent intent = new Intent(this, HistoryImgAct.class);
    	Bundle b=new Bundle();
		b.putInt("n_caijiao", n_caijiao);
		intent.putExtras(b);
		// Opens HistoryImgAct for the same device index, with request code 2006.
		this.startActivityForResult(intent, 2006);
    }  
    public void btn_show_more(View v) {  
    	// Loads nothing more once the shown counts reach the service totals.
    	if(nn_fans_show+nn_tsensor_show>=nn_fans+nn_tsensor)
    		Toast.makeText(this, "没有更多数据了", Toast.LENGTH_SHORT).show();
    	else
    		initData(false);
    }  
	public void OpenService(){
   	 	Intent i = new Intent(this, MainService.class); 
   	 	bindService(i,mConnection,Context.BIND_AUTO_CREATE);
   }  
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	Log.d(Tag, "HistoryDataAct onDestroy");
    	
    	// mService is null if the binding never came up or went down; the binding is released anyway.
    	if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}	
		}
		// Unbinds on every destroy, because onCreate always binds.
		unbindService(mConnection);
	}
}
