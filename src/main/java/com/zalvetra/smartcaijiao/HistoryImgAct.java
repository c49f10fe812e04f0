/*
 * Shows one record set as a time diagram. The activity binds MainService, and once connected it
 * can fill a TileView with fan states and temperatures, which it reads one record at a time
 * through the service. TileView drives the filling by calling back through infoListener, so data
 * appears only when the view asks and the service is already bound. statemachine lets only the
 * first connection after onCreate store the service and register the callback. mService is then
 * shared by initData and onDestroy.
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

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

public class HistoryImgAct extends Activity {
	private final static String Tag = "HistoryImgAct";
	/**
	 * Static reference to the most recently created instance, set in onCreate and never cleared
	 * here.
	 */
	public static HistoryImgAct instance = null;
	private TileView mTileView = null;
	private int n_caijiao = 0;
	/**
	 * 3000 means waiting for the first bind and 4000 means the service was taken. A reconnect
	 * after a disconnect sees 4000 and leaves mService null.
	 */
	private int statemachine = 0;
	/**
	 * Height of one diagram row: five minutes in milliseconds, so record times and fan durations
	 * become row counts by dividing by it.
	 */
	private static final long D_UNIT_MIN = 5*60*1000;
	
	//History Image listener
	private Function infoListener = new Function() {
		// The command value is unpacked, but updateInfo ignores it, so every call reloads the
		// whole diagram.
		public Object apply(Object... obj) {
			int cmd = (Integer)obj[0];
			updateInfo(cmd);
			return null;
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_img);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        instance = this;
        
        initView();
        Bundle bundle = getIntent().getExtras();
        // Chooses the record set that is passed to the service count calls in initData.
        n_caijiao = bundle.getInt("n_caijiao");
        
        // Must be set before binding so that onServiceConnected accepts the connection.
        statemachine = 3000;
        OpenService();
    }
    
    public void initView() {
    	mTileView = (TileView) findViewById(R.id.tileView);
    	// initData fills the upright diagram (time down Y_LENGTH); TileView starts rotated.
    	mTileView.bModeH = false;
    	mTileView.setListener(infoListener);
    }
    /**
     * Reads every fan and temperature record through the service, writes each into a TileView row
     * counted back from the newest time, then asks the view to redraw. Does nothing while the
     * service is unbound, and bCreate is unused.
     */
    public void initData(boolean bCreate) {
    	int nn_fans;
    	int nn_tsensor;
    	long maxTimeMs = 0;
    	if(mService != null) {
    		try {
        		nn_fans = mService.dbGetFanCount(n_caijiao);
        		if(nn_fans > 0) {
        			// Each dbGet...Next call loads one record into the shared CaijiaoTags fields,
        			// which are read right after it. Record 0 is loaded here only to learn its
        			// time.
        			mService.dbGetFanNext(0);
        			maxTimeMs = CaijiaoTags.caiFan.fanTime;
        		}

        		nn_tsensor = mService.dbGetTsCount(n_caijiao);
        		if(nn_tsensor > 0) {
        			mService.dbGetTsNext(0);
        			// maxTimeMs becomes the later of the first fan and first temperature record
        			// times, and it anchors the bottom row.
        			if(maxTimeMs < CaijiaoTags.caiTs.tsTime) {
        				maxTimeMs = CaijiaoTags.caiTs.tsTime;
        			}
        		}
        		
				for(int nn = 0; nn < nn_fans; nn++) {
					mService.dbGetFanNext(nn);
					// The first fan record always takes the last row and sets the view's shown
					// time, even when the temperature time is later.
					if(nn == 0) {
						mTileView.maxShowTime = CaijiaoTags.caiFan.fanTime;
						// Fan state is stored offset by 100, and fanRsv is converted to whole
						// five-minute units.
						mTileView.fanState[mTileView.Y_LENGTH-1][0] = CaijiaoTags.caiFan.fanState + 100;
						mTileView.fanState[mTileView.Y_LENGTH-1][1] = (int) (CaijiaoTags.caiFan.fanRsv/D_UNIT_MIN);
					}else {
						// Rows counted back from maxTimeMs, rounded down. A record 12 minutes
						// older gives 720000/300000 = 2, so yy = Y_LENGTH-2 and it is written at
						// index Y_LENGTH-3.
						int yy = (int) (mTileView.Y_LENGTH-(maxTimeMs-CaijiaoTags.caiFan.fanTime)/D_UNIT_MIN);
						// When a record would fall above the first row the loop stops, so no later
						// records are read.
						if(yy < 1) {
							break;
						}
						mTileView.fanState[yy-1][0] = CaijiaoTags.caiFan.fanState + 100;
						mTileView.fanState[yy-1][1] = (int) (CaijiaoTags.caiFan.fanRsv/D_UNIT_MIN);
					}
				}
				for(int mm = 0; mm < nn_tsensor; mm++) {
					mService.dbGetTsNext(mm);
					int yy = (int) (mTileView.Y_LENGTH-(maxTimeMs-CaijiaoTags.caiTs.tsTime)/D_UNIT_MIN);
					if(yy < 1) {
						break;
					}
					// Maps -10..40 degrees onto 0..X_LENGTH; 15 degrees gives (15+10)*X_LENGTH/50
					// = X_LENGTH/2. tsVal[0] fills tempOut and tsAvg fills tempIns.
					mTileView.tempOut[yy-1] = (int) ((CaijiaoTags.caiTs.tsVal[0] + 10.0F)*mTileView.X_LENGTH/50.0F);
					mTileView.tempIns[yy-1] = (int) ((CaijiaoTags.caiTs.tsAvg + 10.0F)*mTileView.X_LENGTH/50.0F);
				}    			

    		} catch (RemoteException e) {
                // A failing call ends reading early, but the rows already filled are still drawn
                // below.
                Log.e(Tag, "", e);
            }
	        
	        
			mTileView.updateFillData();
    	}
    }

    /**
     * Both buttons only close the screen.
     */
    public void chat_back(View v) {
    	this.finish();
    }
    
    public void chat_send(View v) {
    	this.finish();
    }
    
	//Update the History Data
	private void updateInfo(int cmd) {
		initData(true);
	}	

	//Callback function for the Service
	private IService mService = null;
	/**
	 * Registered with the service, but it only logs, so results from it never change the diagram.
	 */
	private ICallback.Stub mCallback = new ICallback.Stub() {
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for HistoryImgAct");
		}
		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}
		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}
    };

	//Connection implement with the Service
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			
			if(statemachine == 3000) {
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
	
	//Open History Image service
	public void OpenService() {
        // BIND_AUTO_CREATE starts MainService when needed, and the binder arrives later in
        // mConnection.
        Intent i = new Intent(this, MainService.class);
        //Bind service
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, Tag + " onDestroy");
        // The callback is unregistered while mService is still usable, before unbinding. When the
        // bind never completed, only the unbind runs.
        if(mService != null) {
        	try {
	            mService.unregisterCallback(mCallback);
        	} catch (RemoteException e) {
        		Log.e(Tag, "", e);
    		}
        }	    
        unbindService(mConnection);
	}
}
