/*
 * Shows one cellar, chosen by the "idcaijiao" intent extra, on four swipeable pages: a five-row
 * status list, a paged fan history, a paged temperature history and a TileView diagram. The lists
 * can only be built once MainService is bound, because every builder returns early while mService
 * is null. Each dbGet…Next call on IService is followed at once by reads of the static
 * CaijiaoTags.caiFan, caiTs or caiProp fields, so no other such call may come between a call and
 * its reads. Commands to the cellar go out as SMS through sendSms2Caijiao, which arms a 5-minute
 * timeout. Replies arrive through mCallback, which rebuilds the lists, restarts the diagram
 * thread, plays a sound and cancels the timeout.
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.privelor.video.VideoPlayer;
import com.privelor.video.VideoRecorder;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class MainCaijiao extends Activity {
	protected static final String Tag = "MainCaijiao";
	/**
	 * Set in onCreate before initSound runs, because initSound passes it as the Context for
	 * loading the sounds.
	 */
	public static MainCaijiao instance = null;
	private ViewPager mTabPager;
	private LayoutInflater inflater;
	private View layout;
	private ImageView mTab1,mTab2,mTab3,mTab4;
	private ImageView mTabImg;
	private ImageView mFanAutoImg,mFanManImg;
	private LinearLayout mCloseBtn,mFanAutoBtn,mFanManBtn;
	private PopupWindow menuWindow;
	/**
	 * Pixel x offsets of the four tab slots, each a quarter of the display width, used as start
	 * and end points of the indicator animation; a 720 px wide screen gives one=180, two=360,
	 * three=540.
	 */
	private int zero = 0;
	private int one;
	private int two;
	private int three;
	/**
	 * Page shown before the latest selection; onPageSelected reads it to pick the animation's
	 * start offset and then overwrites it.
	 */
	private int currIndex = 0;
	/**
	 * True while menuWindow is showing; the Back and Menu keys and chat_back check it so that they
	 * close the popup before doing anything else.
	 */
	private boolean menu_display = false;
	SharedPreferences mPreference = null;
	
	/**
	 * onCreate sets 3000 before binding, and onServiceConnected runs its one-time setup only in
	 * that state, then moves it to 4000, so a second connection does not register the callback
	 * again or rebuild the lists with bCreate true.
	 */
	private int statemachine = 0;
	/**
	 * SMS destination, copied from caiProp in initDataNow; while it is still empty,
	 * sendSms2Caijiao refuses to send and returns -6.
	 */
	private String phone_caijiao = "";

    /**
     * Stored as cellar property 2 and appended to every SWITCH command; onServiceConnected forces
     * it to 60 or 65000, and the menu shows 60 as the auto button selected and any other value as
     * manual.
     */
    private long fanswitchtime = 0;
    /**
     * Pending choice inside the popup menu; only the close button copies it into fanswitchtime, so
     * dismissing the popup with Back or Menu discards the choice.
     */
    private long fantimesel = 0;
    
    /**
     * Cellar id from the launching intent; every service query and update is keyed by it.
     */
    private int n_caijiao = 0;
    /**
     * Read once from preferences in onCreate; any value above 0 mutes the reply sounds.
     */
    private int audioOff = 0;
    
	/**
	 * Up to two streams of music audio; released in onDestroy, after which play calls have no pool
	 * to use.
	 */
	private final SoundPool sndPool = new SoundPool(2,AudioManager.STREAM_MUSIC,0);
	/**
	 * Sound ids returned by load: index 0 plays for a data reply, index 1 for a switch-state
	 * reply.
	 */
	private int [] sndOut;
	
	/**
	 * Runs on the thread that created the activity; the diagram worker posts arg1 0x5678 here so
	 * that updateFillData touches the TileView on the UI thread, and runnableRefresh is also
	 * posted to it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.arg1 == 0x5678)
			{
				mTileView.updateFillData();
			}
			
		}
	};
	
	/**
	 * Posted 1 s after connecting when the last request is more than 10 minutes old;
	 * chat_send(null) either sends the debug sample or opens the confirmation screen.
	 */
	private Runnable runnableRefresh = new Runnable() 
	{ 
		public void run() 
		{
			Log.d(Tag, "handler is runnableRefresh in MainCaijiao");
			chat_send(null);
		};
	};
	
	/**
	 * Handed to the TileView in initView; the first argument must be an Integer or the cast
	 * throws, and updateInfo does not use the value.
	 */
	private Function infoListener = new Function()
	{
		public Object apply(Object ... obj)
		{
			int cmd = (Integer)obj[0];
			updateInfo(cmd);
			return null;
		}
	};

	/**
	 * Titles of the status rows, index i for row i; only the first COUNT entries are shown.
	 */
	private String []nameArray = {"", "菜窖", "风机", "室外温度", "菜窖温度", "状态", "状态"};
	/**
	 * Row text (msgArray) and detail (dataArray) for the status list, rewritten by initDataNow;
	 * they keep their contents between refreshes, so rows not reached before a RemoteException
	 * show the older text.
	 */
	private String []msgArray = {"", "", "", "", "", "", "", ""};
	private String []dataArray = {"", "", "", "", "", "", "", ""};
	/**
	 * Row icons: entry 1 is replaced with the cellar's own icon, entry 2 is also used by the fan
	 * list and entry 3 by the temperature list.
	 */
	private int[]headArray = {R.drawable.caijiao100x, R.drawable.caijiao100, R.drawable.fengji100,
							R.drawable.wenduji100, R.drawable.wenduji100, R.drawable.caijiao100};
	/**
	 * 1 when the record at index 0 is in state 1 or 11, otherwise 0; chat_fan_sw_resent repeats
	 * the matching SWITCH command.
	 */
	private int fan_state_now = 0;
	
	private ChatMsgViewAdapter mAdapter, mAdapterFan, mAdapterTs;
	private ListView mListViewNow, mListViewFan, mListViewTs;
	private TileView mTileView; 
	/**
	 * Picked by caiImg % ICON_COUNT, so caiImg 13 selects index 3.
	 */
	private int[]iconArray = {R.drawable.caijiao100, R.drawable.caijiao100f,
			R.drawable.caijiao100b, R.drawable.caijiao100c, R.drawable.caijiao100d,
			R.drawable.caijiao100e, R.drawable.caijiao100g, R.drawable.caijiao100h,
			R.drawable.caijiao100i, R.drawable.caijiao100j, R.drawable.caijiao100u};
	/**
	 * Backing lists of the three adapters; they are changed in place and the adapter is then told
	 * with notifyDataSetChanged.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private List<ChatMsgEntity> mDataArraysFan = new ArrayList<ChatMsgEntity>();
	private List<ChatMsgEntity> mDataArraysTs = new ArrayList<ChatMsgEntity>();

    /**
     * nn_fans is the record count read at the last clear; nn_fans_show is how many of those are
     * already in the list, growing by at most 50 per load.
     */
    private int nn_fans, nn_fans_show;
    /**
     * Same paging pair for temperature records; initDataNow also refreshes nn_ts, which the click
     * handlers and the diagram builders read.
     */
    private int nn_ts, nn_ts_show;
	
    private static final int COUNT = 5;
	/**
	 * One diagram cell spans 300000 ms, that is 5 minutes.
	 */
	private static final long D_UNIT_MIN = 300000L;
	/**
	 * Readings at or above MAX_TEMP_FLAG-10 (989.9) are treated as unknown everywhere in this
	 * class.
	 */
	private static final float MAX_TEMP_FLAG = 999.9f;
	private static final int ICON_COUNT = 10;
	/**
	 * Non-null while a diagram build thread is running; updateInfo starts a new one only when this
	 * is null.
	 */
	private Thread mThreadDiagram = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_caijiao);
        this.getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Must be set before initSound, which loads the sounds through this reference.
        instance = this;
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab2 = (ImageView) findViewById(R.id.img_address);
		mTab3 = (ImageView) findViewById(R.id.img_friends);
		mTab4 = (ImageView) findViewById(R.id.img_settings);
		mTabImg = (ImageView) findViewById(R.id.img_tab_now);
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));
		mTab4.setOnClickListener(new MyOnClickListener(3));
		Display currDisplay = getWindowManager().getDefaultDisplay();
		int displayWidth = currDisplay.getWidth();
		one = displayWidth/4;
		two = one * 2; 
		three = one * 3;

		// Page order here must match the indexes given to MyOnClickListener and handled in
		// onPageSelected: status, fan history, temperature history, diagram.
		LayoutInflater mLi = LayoutInflater.from(this); 
		View view1 = mLi.inflate(R.layout.chat_xiaohei, null); 
		View view2 = mLi.inflate(R.layout.history_fan, null); 
		View view3 = mLi.inflate(R.layout.history_data, null); 
		View view4 = mLi.inflate(R.layout.history_img, null); 
		final ArrayList<View> views = new ArrayList<View>(); 
		views.add(view1); 
		views.add(view2); 
		views.add(view3);
		views.add(view4);
		// Pages are built once and reused: instantiateItem adds the prebuilt view and returns it
		// as its own key, which isViewFromObject compares by identity, so list scroll state
		// survives page changes.
		PagerAdapter mPagerAdapter = new PagerAdapter() 
		{ 
			@Override 
			public boolean isViewFromObject(View arg0, Object arg1) { 
				return arg0 == arg1; 
			} 
			@Override 
			public int getCount() { 
				return views.size(); 
			} 
			@Override 
			public void destroyItem(View container, int position, Object object) { 
				((ViewPager)container).removeView(views.get(position)); 
			} 
			@Override 
			public Object instantiateItem(View container, int position) { 
				((ViewPager)container).addView(views.get(position)); 
				return views.get(position); 
			} 
		}; 
		mTabPager.setAdapter(mPagerAdapter); 
		
		// Needs the launching intent to carry extras; getExtras() returns null without them and
		// the next line would then throw.
		Bundle bData = getIntent().getExtras();
		n_caijiao = bData.getInt("idcaijiao");
		// The same preference file also holds the "usersmsnn" send counter updated in
		// sendSms2Caijiao.
		mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
		audioOff = mPreference.getInt("caijiaoaudiooff", 0);
		
		// Each of the first three page layouts uses the same listview id, so the lookup is made on
		// each inflated page rather than on the activity.
		mListViewNow = (ListView)view1.findViewById(R.id.listview); 
		mListViewFan = (ListView)view2.findViewById(R.id.listview); 		
		mListViewTs = (ListView)view3.findViewById(R.id.listview);
		mTileView = (TileView)view4.findViewById(R.id.tileView); 

		// Hooks the diagram listener before binding, so the TileView can request data as soon as
		// it is shown.
		initView();

		// statemachine must be 3000 before bindService, because onServiceConnected checks it;
		// receivers are registered before any SMS can be sent, so the sent and delivered
		// broadcasts have a listener.
		statemachine = 3000;
		OpenService();
		registerSMS();
		initSound();
	}
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the popup menu if it is open and finishes the activity only when no
		// popup is showing; Menu toggles the popup.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	    {
			if(menu_display){
				menuWindow.dismiss();
				menu_display = false;
			} else {
	    	    finish();
	    	}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) 
	    {
			if(!menu_display) {
			inflater = (LayoutInflater) this
			.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The popup views are inflated again each time Menu opens it, so the button fields
			// always refer to the popup currently shown.
			layout = inflater.inflate(R.layout.main_menu_cai,null);
			menuWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
			menuWindow.showAtLocation((View)MainCaijiao.this.findViewById(R.id.mainweixin), 
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			mCloseBtn = (LinearLayout)layout.findViewById(R.id.menu_close_btn);
			mFanAutoBtn = (LinearLayout)layout.findViewById(R.id.menu_fan_auto_btn);
			mFanManBtn = (LinearLayout)layout.findViewById(R.id.menu_fan_man_btn);
			mFanAutoImg = (ImageView)mFanAutoBtn.findViewById(R.id.menu_fan_auto_img);
			mFanManImg = (ImageView)mFanManBtn.findViewById(R.id.menu_fan_man_img);
		    // Marks the button that matches the stored value: 60 selects the auto button and
		    // anything else the manual one.
		    if(fanswitchtime == 60L)
		    {
		    	mFanAutoImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_sel));
		    	mFanManImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_unsel));
		    } else {
		    	mFanAutoImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_unsel));
		    	mFanManImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_sel));
		    }
			// Starts the pending choice from the stored value, so pressing close without choosing
			// writes back the same value.
			fantimesel = fanswitchtime;
		    
		    mCloseBtn.setOnClickListener(new LinearLayout.OnClickListener (){
				@Override
				public void onClick(View arg0)
				{
				    // Only this button commits the choice, storing it as property 2, which
				    // onServiceConnected reads back on the next launch.
				    fanswitchtime = fantimesel;
				    try {
						mService.dbUpdateCaiProp2(n_caijiao, 2, fanswitchtime);
					} catch (RemoteException e) {
						Log.e(Tag, "", e);
					}
					menuWindow.dismiss();
					menu_display = false;
				}
			});
		    mFanAutoBtn.setOnClickListener(new LinearLayout.OnClickListener (){
				@Override
				public void onClick(View arg0)
				{
					// 60 and 65000 are the only two values onServiceConnected accepts for property
					// 2; any other stored value is reset to 65000.
					fantimesel = 60L;
					mFanAutoImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_sel));
					mFanManImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_unsel));
				}
			});
		    mFanManBtn.setOnClickListener(new LinearLayout.OnClickListener (){
				@Override
				public void onClick(View arg0)
				{
					fantimesel = 65000L;
					mFanAutoImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_unsel));
					mFanManImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_sel));
				}
			});
	      	menu_display = true;
			} else {
		        menuWindow.dismiss();
		        menu_display = false;
		        }
	    }
	    
	    return false;
    }

	public void initView()
	{
		mTileView.setListener(infoListener);
	}
	
	
	/**
	 * Rebuilds the five status rows: row 0 holds the latest record time, row 1 the cellar name,
	 * row 2 the fan state with its last open and close times, and rows 3 and 4 the outdoor and
	 * average cellar temperature. Record index 0 is treated as the latest for both fans and
	 * temperatures.
	 */
	public void initDataNow(boolean bCreate)
	{
		if (mService == null)
		{
			return;
		}
		
		mDataArrays.clear();
		
		long maxTimeMs = 0;
		try {
			mService.dbGetCaiProperty(n_caijiao);
			// j indexes msgArray and k indexes dataArray; in the temperature branch with records
			// present only j advances, so the detail text for rows 3 and 4 is written only when
			// there are no temperature records.
			int j=0, k=0;
			String nowTime = CaijiaoTags.getCurrentTimeStr();
			msgArray[j++] = nowTime;
			dataArray[k++] = "已完成更新";

			msgArray[j++] = CaijiaoTags.caiProp.caiName;
			dataArray[k++] = CaijiaoTags.caiProp.caiDetail;

			// The cellar's icon choice replaces the row 1 icon, wrapped into iconArray by
			// ICON_COUNT.
			headArray[1] = iconArray[CaijiaoTags.caiProp.caiImg % ICON_COUNT];
			
			int nn_fan = mService.dbGetFanCount(n_caijiao);
			if (nn_fan > 0)
			{
				mService.dbGetFanNext(0);
				maxTimeMs = CaijiaoTags.caiFan.fanTime;
				// States 1 and 11 count as open and 0 and 10 as closed; the same pairs are tested
				// throughout the scan below.
				if((CaijiaoTags.caiFan.fanState == 1) || (CaijiaoTags.caiFan.fanState == 11))
				{
					msgArray[j] = "风机已经打开";
					dataArray[k] = "";
					fan_state_now = 1;
					long lastStateTime = 0;
					// Scan of older records from index 1: state 10 looks at the first one; a close
					// record there prints its time and moves to 20, which skips ahead to the next
					// open record. Otherwise the run of open records is followed in state 30 until
					// a close appears. For records [open t5, open t4, close t3], index 1 sets
					// lastStateTime to t4, index 2 then prints open t4 and close t3 and the loop
					// stops.
					int state = 10;
					for (int kk=1; kk<nn_fan; kk++)
					{
						mService.dbGetFanNext(kk);
						boolean bLoopOut = false; 
						switch(state)
						{
						case 10:
							if ((CaijiaoTags.caiFan.fanState == 0) || (CaijiaoTags.caiFan.fanState == 10))
							{
								dataArray[k] += "上次关闭时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								state = 20;
								break;
							}
							lastStateTime = CaijiaoTags.caiFan.fanTime;
							state = 30; 
							break;
						case 20:
					    	if ((CaijiaoTags.caiFan.fanState == 1) || (CaijiaoTags.caiFan.fanState == 11))
							{
								dataArray[k] += "上次打开时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								bLoopOut = true; 
							}
							break;
						case 30:
							if ((CaijiaoTags.caiFan.fanState == 0) || (CaijiaoTags.caiFan.fanState == 10))
							{
								dataArray[k] += "上次打开时间: " + CaijiaoTags.getTimeMsStr(lastStateTime) +"\n";
								dataArray[k] += "上次关闭时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								bLoopOut = true; 
								break;
							}
							lastStateTime = CaijiaoTags.caiFan.fanTime;
							break;
						default:
							break;
						}
						if (bLoopOut)
						{
							break;
						}
					}					
				} else {
					// Mirror of the open branch with open and close swapped: it prints the
					// previous open time and the close time before it, or the close time ending a
					// run of close records.
					msgArray[j] = "风机已经关闭";
					dataArray[k] = "";
					fan_state_now = 0;
					long lastStateTime = 0;
					int state = 10;
					for (int kk=1; kk<nn_fan; kk++)
					{
						mService.dbGetFanNext(kk);
						boolean bLoopOut = false; 
						
						switch(state)
						{
						case 10:
							if ((CaijiaoTags.caiFan.fanState == 1) || (CaijiaoTags.caiFan.fanState == 11))
							{
								dataArray[k] += "上次打开时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								state = 20;
								break;
							}
							lastStateTime = CaijiaoTags.caiFan.fanTime;
							state = 30; 
							break;
						case 20:
							if ((CaijiaoTags.caiFan.fanState == 0) || (CaijiaoTags.caiFan.fanState == 10))
							{
								dataArray[k] += "上次关闭时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								bLoopOut = true;
							}
							break;
						case 30:
							if ((CaijiaoTags.caiFan.fanState == 1) || (CaijiaoTags.caiFan.fanState == 11))
							{
								dataArray[k] += "上次关闭时间: " + CaijiaoTags.getTimeMsStr(lastStateTime) +"\n";
								dataArray[k] += "上次打开时间: " + CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime) +"\n";
								bLoopOut = true;
								break;
							}
							lastStateTime = CaijiaoTags.caiFan.fanTime;
							break;
						default:
							break;
						}
						if (bLoopOut)
						{
							break;
						}
					}					
				}
				// The fan row is counted once for both branches, so the temperature rows start at
				// index 3.
				k++;
				j++;
			} else {
				msgArray[j++] = "风机状态未知";
				dataArray[k++] = "当前时间: " + nowTime;
			}
			
			// Also updates nn_ts, which the temperature-row click handler and the diagram builders
			// use.
			nn_ts = mService.dbGetTsCount(n_caijiao);
			if (nn_ts > 0)
			{
				mService.dbGetTsNext(0); 
				// maxTimeMs becomes the later of the latest fan and temperature times and is shown
				// in row 0 at the end.
				if(maxTimeMs < CaijiaoTags.caiTs.tsTime)
				{
					maxTimeMs = CaijiaoTags.caiTs.tsTime;
				}
				if (CaijiaoTags.caiTs.tsVal[0] < (MAX_TEMP_FLAG-10f))
				{
					msgArray[j++] = String.format("%3.1f℃", CaijiaoTags.caiTs.tsVal[0]);  
				} else {
					msgArray[j++] = "未知";
				}
	 			
				if (CaijiaoTags.caiTs.tsAvg < (MAX_TEMP_FLAG-10f))
				{
					// Adding 0.05 before %3.1f rounds the average up by half a tenth: 4.21 becomes
					// 4.26 and prints "4.3" instead of "4.2"; the outdoor value has no such
					// offset.
					msgArray[j++] = String.format("%3.1f℃",CaijiaoTags.caiTs.tsAvg + 0.05f);  
				} else {
					msgArray[j++] = "未知";
				}
			} else {
				msgArray[j++] = "室外温度:未知";
				dataArray[k++] = "当前时间: " + nowTime;
				msgArray[j++] = "菜窖平均温度:未知";
				dataArray[k++] = "当前时间: " + nowTime;
			}
			
			// The destination number is refreshed only here, so no SMS can be sent until one
			// initDataNow has reached this point.
			phone_caijiao = CaijiaoTags.caiProp.caiPhone;
			if(maxTimeMs > 0)
				msgArray[0] = CaijiaoTags.getTimeMsStr(maxTimeMs);
			
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}

		// Row 2 gets message type 4, row 4 type 6 and the others type 2; each entity id equals its
		// row index, which the click handler tests.
		for(int i = 0; i < COUNT; i++)
		{
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setId(i);
			entity.setDate(dataArray[i]);
			entity.setName(nameArray[i]);
			if(i == 2)
			{
				entity.setMsgType(4);
			} else
			{
				if(i == 4)
				{
					entity.setMsgType(6);
				} else {
					entity.setMsgType(2);
			    }
			}
			entity.setIdHead(headArray[i]);
			entity.setText(msgArray[i]);
			mDataArrays.add(entity);
		  }
		  // The refresh path needs mAdapter, which is created by the first call with bCreate true
		  // from onServiceConnected; the refresh also scrolls to the last row.
		  if(!bCreate)
		  {
			  mAdapter.notifyDataSetChanged();
			  mListViewNow.setSelection(COUNT-1);			  
		  } else {
			  mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
			  mListViewNow.setAdapter(mAdapter);
			  mListViewNow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						int rowId = mDataArrays.get(arg2).getId();
						// Only the average-temperature row opens a dialog, listing each position
						// reading of the latest record.
						if (rowId == 4)
						{
							String msg = "";
							if(nn_ts > 0) 
							{
								int n_extend = 0;
								try {
									// Record 0 is read again because other reads may have
									// overwritten CaijiaoTags.caiTs since the list was built; a
									// count above 0 from dbGetCaiTs2Val adds positions 7 to 16.
									mService.dbGetTsNext(0); 
									n_extend = mService.dbGetCaiTs2Val(n_caijiao, CaijiaoTags.caiTs.tsTime);
								} catch (RemoteException e) {
									Log.e(Tag, "", e);
								} 
								// Position labels are index+1 printed with %X, so tsVal[1] is
								// labeled 2, and in the extended loop tsVal[9] becomes 10, printed
								// as A; readings at or above the unknown threshold are left out.
								for(int ii=1; ii<=5; ii++) 
								{
									if(CaijiaoTags.caiTs.tsVal[ii] < (MAX_TEMP_FLAG-10f)) 
									{
										msg += String.format("%X号位置: %3.1f℃\n",(ii+1), CaijiaoTags.caiTs.tsVal[ii]);
									}
								}
								if(n_extend > 0) 
								{
									for(int nn=0; nn<10; nn++) 
									{
										if(CaijiaoTags.caiTs.tsVal[nn+6] < (MAX_TEMP_FLAG-10f)) 
										{
											msg += String.format("%X号位置: %3.1f℃\n",(nn+6+1), CaijiaoTags.caiTs.tsVal[nn+6]);
										}
									}
								}
								msg += "更新于 "+CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs.tsTime);
							} else 
							{
								msg = "更新于 "+CaijiaoTags.getCurrentTimeStr();
							}
							new AlertDialog.Builder(MainCaijiao.this)
							.setIcon(getResources().getDrawable(R.drawable.wenduji100))
							.setTitle("菜窖温度")
							.setMessage(msg)
							.setPositiveButton("好", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
						}
					}
			  });
		  }
	}
	

	/**
	 * Loads fan records into the list 50 at a time; bCreate or bClear restarts from record 0 with
	 * a fresh count, otherwise loading continues from nn_fans_show. When more remain, a "show
	 * more" row with id nn_fans_show+1 is added, an id no loaded record can carry because loaded
	 * ids run from 0 to nn_fans_show-1.
	 */
	public void initDataFan(boolean bCreate, boolean bClear)
	{
		if (mService == null)
		{
			return;
		}

		try {
			if((bCreate==true) || (bClear==true))
			{
				mDataArraysFan.clear();
				nn_fans = mService.dbGetFanCount(n_caijiao);
				nn_fans_show = 0;
			}
			
			// With 120 records the first call loads 0..49 and adds the extra row with id 51 at
			// list index 50; tapping it loads 50..99, and a third tap loads the last 20 with no
			// extra row.
			for(int nn=0; (nn_fans_show<nn_fans) && (nn<50); nn++)
			{
				mService.dbGetFanNext(nn_fans_show);
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setId(nn_fans_show);
                entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime));
                // With fanRsv equal to 10, only states 1 and 0 get a title; otherwise states 11
                // and 10 also show fanRsv divided by 60000 as whole minutes, e.g. 1800000 gives
                // 30. Any other state leaves the title and text unset.
                if(CaijiaoTags.caiFan.fanRsv == 10)
                {
                	switch(CaijiaoTags.caiFan.fanState)
                    {
                    case 1:
                    	entity.setName("打开风机");
                        entity.setText("");
                        break;
                    case 0:
                    	entity.setName("关闭风机");
                        entity.setText("");
                        break;
                    default:
						break;
                    }
                } else 
				{
					switch(CaijiaoTags.caiFan.fanState)
                    {
                    case 11:
                    	entity.setName("风机打开");
                        entity.setText(String.format("%d分钟",CaijiaoTags.caiFan.fanRsv/60000));
                        break;
                    case 10:
                    	entity.setName("风机关闭");
                        entity.setText(String.format("%d分钟",CaijiaoTags.caiFan.fanRsv/60000));
                        break;
                    case 1:
                    	entity.setName("风机打开状态");
                        entity.setText("");
                        break;
                    case 0:
                    	entity.setName("风机关闭状态");
                        entity.setText("");
                        break;
                    default:
						break;
                    }
				}
				entity.setMsgType(3);
				entity.setIdHead(headArray[2]);
				mDataArraysFan.add(entity);
				nn_fans_show++;
			}
			
			if(nn_fans_show <nn_fans)
			{
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setId(nn_fans_show+1);
		        entity.setName("显示更多");
		        entity.setText("        >>");
		        entity.setMsgType(3);
		        entity.setIdHead(headArray[2]);
		        mDataArraysFan.add(entity);
			}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}  
		
		if(!bCreate)
		{
			mAdapterFan.notifyDataSetChanged();
		} else {
			mAdapterFan = new ChatMsgViewAdapter(this, mDataArraysFan);
			mListViewFan.setAdapter(mAdapterFan);
			mListViewFan.setSelection(0);
			
			mListViewFan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					int recordId = mDataArraysFan.get(arg2).getId();
					String msg = "";
					// The extra row sits at list index nn_fans_show, after the loaded records, so
					// it is removed by that index before the next batch is appended.
					if(recordId == nn_fans_show+1)
					{
					    mDataArraysFan.remove(nn_fans_show);
					    initDataFan(false,false);
					} else {
						try {
							// If this call fails, the dialog is built from whatever fan record was
							// loaded last.
							mService.dbGetFanNext(recordId);
						} catch (RemoteException e) {
							Log.e(Tag, "", e);
						} 
						
						if(CaijiaoTags.caiFan.fanRsv == 10) 
						{
							// The author is shown as self when fanUser equals the local phone
							// number; the null check keeps equals from running on an unknown local
							// number.
							if((CaijiaoTags.caiPhoneLocal != null)&&(CaijiaoTags.caiPhoneLocal.equals(CaijiaoTags.caiFan.fanUser)))
							{
								msg = String.format("我\n");
							} else {
								msg = String.format("用户(%s)\n",CaijiaoTags.caiFan.fanUser);
							}
							msg += String.format("在%s\n",CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime));
							if(CaijiaoTags.caiFan.fanState == 1) 
							{
								msg += "打开了此菜窖的风机。";
							} else if(CaijiaoTags.caiFan.fanState == 0) {
								msg += "关闭了此菜窖的风机。";
							} else {
								msg += "操作了此菜窖的风机。";
							}
						} else {
							if((CaijiaoTags.caiPhoneLocal != null)&&(CaijiaoTags.caiPhoneLocal.equals(CaijiaoTags.caiFan.fanUser)))
							{
								msg = String.format("我\n");
							} else {
								msg = String.format("用户(%s)\n",CaijiaoTags.caiFan.fanUser);
							}
							msg += String.format("在%s查询\n",CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan.fanTime));
							if(CaijiaoTags.caiFan.fanState == 1) 
							{
								msg += "此菜窖的风机在打开状态。";
							} else if(CaijiaoTags.caiFan.fanState == 0) {
								msg += "此菜窖的风机在关闭状态。";
							} else {
								msg += "此菜窖的风机有故障。";
							}
						}
						
						new AlertDialog.Builder(MainCaijiao.this)
						.setIcon(getResources().getDrawable(headArray[2]))
						.setTitle("菜窖风机")
						.setMessage(msg)
						.setPositiveButton("好", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
					}
				}
		      });
		}
	}


	/**
	 * Same paging scheme as initDataFan for temperature records: up to 50 rows per load, each
	 * showing the outdoor value as its title and the average as its text, with an extra "show
	 * more" row with id nn_ts_show+1 while records remain.
	 */
	public void initDataTs(boolean bCreate, boolean bClear)
	{
		if (mService == null)
		{
			return;
		}

		try 
		{
			if((bCreate==true) || (bClear==true))
			{
				mDataArraysTs.clear();
				nn_ts = mService.dbGetTsCount(n_caijiao);
				nn_ts_show = 0;
			}
			
			for(int mm=0; (nn_ts_show<nn_ts) && (mm<50); mm++) 
			{
				{
					mService.dbGetTsNext(nn_ts_show); 
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(nn_ts_show);
	                entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs.tsTime));
	                if (CaijiaoTags.caiTs.tsVal[0] < (MAX_TEMP_FLAG-10f))
					{
	                	entity.setName("室外: "+String.format("%3.1f℃", CaijiaoTags.caiTs.tsVal[0]));
	                } else {
	                	entity.setName("室外: 未知");
					}
					entity.setMsgType(3);
					entity.setIdHead(headArray[3]);
					if (CaijiaoTags.caiTs.tsAvg < (MAX_TEMP_FLAG-10f))
					{
	                	// Same half-tenth upward rounding of the average as in initDataNow, so the
	                	// two views agree.
	                	entity.setText("菜窖平均: "+String.format("%3.1f℃", CaijiaoTags.caiTs.tsAvg+0.05f));
	                } else {
	                	entity.setText("菜窖平均: 未知");
					}
					mDataArraysTs.add(entity);
					nn_ts_show++;				
				}
			} 
			
			if(nn_ts_show <nn_ts)
			{
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setId(nn_ts_show+1);
		        entity.setName("显示更多");
		        entity.setText("        >>");
		        entity.setMsgType(3);
		        entity.setIdHead(headArray[3]);
		        mDataArraysTs.add(entity);
			}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		
		if(!bCreate)
		{
			mAdapterTs.notifyDataSetChanged();
		} else {
			mAdapterTs = new ChatMsgViewAdapter(this, mDataArraysTs);
			mListViewTs.setAdapter(mAdapterTs);
			mListViewTs.setSelection(0);

			mListViewTs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					String msg = "";
					int recordId = mDataArraysTs.get(arg2).getId();
					// The extra row is removed at index nn_ts_show, where it always sits behind
					// the loaded records, before the next batch is loaded.
					if (recordId == nn_ts_show+1)
					{
						mDataArraysTs.remove(nn_ts_show);
					    initDataTs(false, false);
					} else {
						int n_extend = 0;
						try {
							// The selected record is loaded again by its id, because the list
							// keeps only formatted text and CaijiaoTags.caiTs may hold another
							// record by now.
							mService.dbGetTsNext(recordId); 
							n_extend = mService.dbGetCaiTs2Val(n_caijiao, CaijiaoTags.caiTs.tsTime);
						} catch (RemoteException e) {
							Log.e(Tag, "", e);
						} 
						for(int ii=1; ii<=5; ii++) 
						{
							if(CaijiaoTags.caiTs.tsVal[ii] < (MAX_TEMP_FLAG-10f)) 
							{
								msg += String.format("%X号位置: %3.1f℃\n",(ii+1), CaijiaoTags.caiTs.tsVal[ii]);
							}
						}
						if(n_extend > 0) 
						{
							for(int nn=0; nn<10; nn++) 
							{
								if(CaijiaoTags.caiTs.tsVal[nn+6] < (MAX_TEMP_FLAG-10f)) 
								{
									msg += String.format("%X号位置: %3.1f℃\n",(nn+6+1), CaijiaoTags.caiTs.tsVal[nn+6]);
								}
							}
						}
						msg += "更新于 "+CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs.tsTime);
						new AlertDialog.Builder(MainCaijiao.this)
						.setIcon(getResources().getDrawable(R.drawable.wenduji100))
						.setTitle("菜窖温度")
						.setMessage(msg)
						.setPositiveButton("好", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
					}
				}
		      });
		}
	}
	
	
	/**
	 * Fills the vertical-mode TileView arrays from the counts found by the last list loads,
	 * placing each record by its age below the latest record time. Records must come newest first,
	 * because the loops stop at the first record too old for the grid. Runs on the diagram thread
	 * and is synchronized with initDataDiagramH and stopThread on this activity.
	 */
	public synchronized void initDataDiagram(boolean bCreate)
	{
		if (mService == null)
		{
			return;
		}
		
		mTileView.clearFillData();
		// With no records at all, the window stays anchored at the current time.
		mTileView.maxShowTime = System.currentTimeMillis();
		
		long maxTimeMs = 0;
		try {
			if (nn_fans > 0)
			{
				mService.dbGetFanNext(0);
				maxTimeMs = CaijiaoTags.caiFan.fanTime;
				mTileView.maxShowTime = maxTimeMs;
			}

			if(nn_ts > 0)
			{
				mService.dbGetTsNext(0); 
				if(maxTimeMs < CaijiaoTags.caiTs.tsTime)
				{
					maxTimeMs = CaijiaoTags.caiTs.tsTime;
					mTileView.maxShowTime = maxTimeMs;
				}
			}

			for(int nn=0; (nn_fans>nn); nn++)
			{
				mService.dbGetFanNext(nn);
				// Row = Y_LENGTH minus whole 5-minute steps of age; with Y_LENGTH 100, a record 12
				// minutes older than the latest gives 720000/300000 = 2, so yy = 98 and cell index
				// 97.
				int yy = (int) (mTileView.Y_LENGTH - (maxTimeMs - CaijiaoTags.caiFan.fanTime)/D_UNIT_MIN);
	            if(yy < 1)
	            {
	            	break;
	            }
		        // State is stored plus 100 so that state 0 is still above 0 and cannot be taken
		        // for an empty cell; if the slot is already taken, the event goes one cell earlier
		        // so both stay visible.
		        if((mTileView.fanState[yy-1][0]>0) && (yy > 1))
		        { 
		            mTileView.fanState[yy-2][0] = CaijiaoTags.caiFan.fanState+100;
		        } else {
		            mTileView.fanState[yy-1][0] = CaijiaoTags.caiFan.fanState+100;
		        }
			}

			for(int mm=0; nn_ts>mm; mm++)
			{
				mService.dbGetTsNext(mm);
				// Records with both readings unknown are skipped without ending the loop.
				if( (CaijiaoTags.caiTs.tsVal[0] >= (MAX_TEMP_FLAG-10f)) && (CaijiaoTags.caiTs.tsAvg >= (MAX_TEMP_FLAG-10f)) )
				{
					continue;
				}
				int yy = (int) (mTileView.Y_LENGTH - (maxTimeMs - CaijiaoTags.caiTs.tsTime)/D_UNIT_MIN);
	            if(yy < 1)
	            {
	            	break;
	            }
	            if (CaijiaoTags.caiTs.tsVal[0] < (MAX_TEMP_FLAG-10f))
	            {
	                // Maps -10..+40 degrees onto 0..X_LENGTH; with X_LENGTH 50, 5 degrees gives
	                // (5+10)*50/50 = 15.
	                mTileView.tempOut[yy-1] = (int)((CaijiaoTags.caiTs.tsVal[0] + 10f) * mTileView.X_LENGTH / 50.0f);
	            }
	    
	            if (CaijiaoTags.caiTs.tsAvg < (MAX_TEMP_FLAG-10f))
	            {
	            	mTileView.tempIns[yy-1] = (int)((CaijiaoTags.caiTs.tsAvg + 10f) * mTileView.X_LENGTH / 50.0f);
	            }
			}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
    	
	}
	

	/**
	 * Horizontal-mode version of initDataDiagram with the axes swapped: time runs along X_LENGTH
	 * and temperature is scaled by Y_LENGTH, with the same 5-minute cells, +100 state offset and
	 * unknown-value skipping.
	 */
	public synchronized void initDataDiagramH(boolean bCreate)
	{
		if (mService == null)
		{
			return;
		}
		
		mTileView.clearFillData();
		mTileView.maxShowTime = System.currentTimeMillis();
		
		long maxTimeMs = 0;
		try {
			if (nn_fans > 0)
			{
				mService.dbGetFanNext(0);
				maxTimeMs = CaijiaoTags.caiFan.fanTime;
				mTileView.maxShowTime = maxTimeMs;
			}

			if(nn_ts > 0)
			{
				mService.dbGetTsNext(0); 
				if(maxTimeMs < CaijiaoTags.caiTs.tsTime)
				{
					maxTimeMs = CaijiaoTags.caiTs.tsTime;
					mTileView.maxShowTime = maxTimeMs;
				}
			}

			for(int nn=0; (nn_fans>nn); nn++)
			{
				mService.dbGetFanNext(nn);
				// With X_LENGTH 120, a record 30 minutes older than the latest falls 6 cells back:
				// yy = 114, cell index 113.
				int yy = (int) (mTileView.X_LENGTH - (maxTimeMs - CaijiaoTags.caiFan.fanTime)/D_UNIT_MIN);
	            if(yy < 1)
	            {
	            	break;
	            }
		        if((mTileView.fanState[yy-1][0]>0) && (yy > 1))
		        { 
		            mTileView.fanState[yy-2][0] = CaijiaoTags.caiFan.fanState+100;
		        } else {
		            mTileView.fanState[yy-1][0] = CaijiaoTags.caiFan.fanState+100;
		        }
			}

			for(int mm=0; nn_ts>mm; mm++)
			{
				mService.dbGetTsNext(mm);
				if( (CaijiaoTags.caiTs.tsVal[0] >= (MAX_TEMP_FLAG-10f)) && (CaijiaoTags.caiTs.tsAvg >= (MAX_TEMP_FLAG-10f)) )
				{
					continue;
				}
				int yy = (int) (mTileView.X_LENGTH - (maxTimeMs - CaijiaoTags.caiTs.tsTime)/D_UNIT_MIN);
	            if(yy < 1)
	            {
	            	break;
	            }
	            if (CaijiaoTags.caiTs.tsVal[0] < (MAX_TEMP_FLAG-10f))
	            {
	                mTileView.tempOut[yy-1] = (int)((CaijiaoTags.caiTs.tsVal[0] + 10f) * mTileView.Y_LENGTH / 50.0f);
	            }
	    
	            if (CaijiaoTags.caiTs.tsAvg < (MAX_TEMP_FLAG-10f))
	            {
	            	mTileView.tempIns[yy-1] = (int)((CaijiaoTags.caiTs.tsAvg + 10f) * mTileView.Y_LENGTH / 50.0f);
	            }
			}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
	}
	
	
    /**
     * Starts one background build per request; requests that arrive while a thread is running are
     * dropped. The thread picks the builder by bModeH, posts 0x5678 so that the UI thread redraws,
     * and finally clears mThreadDiagram so the next request can start.
     */
    private void updateInfo(int cmd)  
    {
		if(mThreadDiagram == null)
		{
			mThreadDiagram = new Thread(){
				public void run(){
					if(mTileView.bModeH)
					{
						initDataDiagramH(true);
					} else {
						initDataDiagram(true);
					}
					Message msg = handler.obtainMessage();
					msg.arg1 = 0x5678;
					handler.sendMessage(msg);
					stopThread(this);
				}
			};
	    	mThreadDiagram.start();
	    }
	      
    }  
    /**
     * Clears the field without stopping the thread; the argument is not used. A new build may then
     * start while an old one finishes, and the synchronized builders keep the two from running at
     * once.
     */
    private synchronized void stopThread(Thread theThread) 
    {
		if (mThreadDiagram != null)
		{
			mThreadDiagram = null;
		}
    }
    

	/**
	 * Slides the tab indicator from the previous tab's offset to the new one in 150 ms and swaps
	 * the pressed and normal tab icons; setFillAfter keeps the indicator at its end position.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			
			Animation animation = null;
		
			switch (arg0) {
			
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_pressed));
				if (currIndex == 1) 
				{
					animation = new TranslateAnimation(one, 0, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_fan_normal));
				} else if (currIndex == 2) 
				{
					animation = new TranslateAnimation(two, 0, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_ts_normal));
				} else if (currIndex == 3) 
				{
					animation = new TranslateAnimation(three, 0, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_normal));
				}
				break;
				
			case 1:
				mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_fan_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, one, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_ts_normal));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_normal));
				}
				break;
				
			case 2:
				mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_ts_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, two, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_fan_normal));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_normal));
				}
				break;
				
			case 3:
				mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, three, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_fan_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_ts_normal));
				}
				break;
			}
			// Must be updated only after the switch has used the old value to pick the start
			// offset.
			currIndex = arg0;
			animation.setFillAfter(true);
			animation.setDuration(150);
			mTabImg.startAnimation(animation);
		}
	}

	/**
	 * A tab tap only changes the pager page; the indicator and icons are updated by onPageSelected
	 * when the pager reports the change.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}
	};
	
	
	public void initSound()
	{
		sndOut = new int[2];
		// Priority 1 for both sounds; the returned ids are what addCaiDataToDb and
		// addSwitchStateChecked pass to play.
		sndOut[0] = sndPool.load(MainCaijiao.this.instance, R.raw.data_in1, 1);
		sndOut[1] = sndPool.load(MainCaijiao.this.instance, R.raw.data_in2, 1);

	}
	
	public void chat_back(View v){
		// The popup is dismissed first, so it is not left attached to a finishing activity.
		if(menu_display)
		{
			menuWindow.dismiss();
			menu_display = false;
		}
		finish();
	}
	
	/**
	 * Asks the cellar for fresh data; on a successful send it shows the waiting popup and stores
	 * the send time as property 0, which onServiceConnected compares with a 10-minute limit.
	 */
	public void chat_refresh()
    {
    	String sms_contend = "@DATA=?";
    	if(sendSms2Caijiao(sms_contend) >= 0)
    	{
			showExplain("数据更新中，请等待");
			try {
				mService.dbUpdateCaiProp2(n_caijiao, 0, System.currentTimeMillis());
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
    	}
    }
	
	public void chat_send(View v)
	{
		// debugMode 11 sends a fixed sample data message; otherwise the user confirms in
		// CaijiaoDelete (cmd 130), and onActivityResult calls chat_refresh under request 2130 when
		// the result carries cmd 44.
		if(CaijiaoTags.debugMode == 11)
		{
			String sms_contend = "@DATA=+12.5,-9.2,+10.7,-13.5,-03.1,+08.7,1,13/09/13,09:18:18,13/09/13,09:01:18";
			sendSms2Caijiao(sms_contend);
		} else {
			Intent intent = new Intent(this, CaijiaoDelete.class);
			Bundle b = new Bundle();
			b.putInt("cmd_caijiao", 130);
			intent.putExtras(b);
			this.startActivityForResult(intent, 2130);
		}
	}

	public void chat_fan_sw_on(View v)
	{
		// Opens the confirmation screen with cmd 120; onActivityResult sends SWITCH=1 under
		// request 2120.
		Intent intent = new Intent(this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 120);
		intent.putExtras(b);
		this.startActivityForResult(intent, 2120);
	}
	
	public void chat_fan_sw_off(View v)
	{
		// Opens the confirmation screen with cmd 124; onActivityResult sends SWITCH=0 under
		// request 2124.
		Intent intent = new Intent(this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 124);
		intent.putExtras(b);
		this.startActivityForResult(intent, 2124);
	}

	public void chat_users(View v)
	{
		// UsersActivity receives the id as "idcaijiao", while HistoryDataAct below receives it as
		// "n_caijiao".
		startActivity(new Intent(this, UsersActivity.class).putExtra("idcaijiao", n_caijiao));
	}

	public void chat_history(View v)
	{
		startActivity(new Intent(this, HistoryDataAct.class).putExtra("n_caijiao", n_caijiao));
	}

	// The recording runs until Back, or stops by itself after 60 s; the file it answers is played back.
	public void chat_video(View v)
	{
		startActivityForResult(new Intent(this, VideoRecorder.class).putExtra("id_caijiao", n_caijiao), 2020);
	}

	public void chat_rotate90(View v)
	{
		// Frees the field before toggling, so the build requested after the mode change is not
		// dropped as a duplicate.
		stopThread(mThreadDiagram);
		mTileView.toogleDisplayMode();
	}
	
	public void chat_fan_sw_resent()
    {
		// Repeats the command that matches the current fan state with the stored time, e.g.
		// "@SWITCH=1,60" when the fan is open in auto mode.
		if(fan_state_now == 1){
			if(sendSms2Caijiao("@SWITCH=1,"+String.format("%d",fanswitchtime))>= 0)
			{
				showExplain("打开风机中，请等待");
			}
		}
		else{
			if(sendSms2Caijiao("@SWITCH=0,"+String.format("%d",fanswitchtime))>= 0)
			{
				showExplain("关闭风机中，请等待");
			}
		}
    }
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each confirmation result must carry extras with cmd_caijiao; only the value 44 goes on
		// to send the command.
		int ret = 0;
        switch (requestCode) {
        case 2130:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras().getInt("cmd_caijiao");
				if(cmd_caijiao == 44) {
					chat_refresh();
				}
			}
            break;
 
        case 2120:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras().getInt("cmd_caijiao");
				if(cmd_caijiao == 44) {
					if(CaijiaoTags.debugMode == 11)
					{
						ret = sendSms2Caijiao("@SWITCH=1,13/09/13,14:08:18");
					} else {
						ret = sendSms2Caijiao("@SWITCH=1,"+String.format("%d",fanswitchtime));
					}
					if(ret >= 0)
					{
						showExplain("打开风机中，请等待");
					}
				}
			}
            break;
 
        case 2124:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras().getInt("cmd_caijiao");
				if(cmd_caijiao == 44) {
					if(CaijiaoTags.debugMode == 11)
					{
						ret = sendSms2Caijiao("@SWITCH=0,13/09/13,14:18:18");
					} else {
						ret = sendSms2Caijiao("@SWITCH=0,"+String.format("%d",fanswitchtime));
					}
					if(ret >= 0)
					{
						showExplain("关闭风机中，请等待");
					}
				}
			}
            break;

        // The recorder's result must carry "vName", which is passed on to VideoPlayer together
        // with the cellar id.
        case 2020:
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this, VideoPlayer.class).putExtra("id_caijiao", n_caijiao)
						.putExtra("vName_play", data.getExtras().getString("vName")));
			}
            break;
         default:
             break;
        }
    }

	
	/**
	 * Called for a data reply: rebuilds the status list, resets both history lists to their first
	 * 50 records, restarts the diagram and plays sound 0 unless muted.
	 */
	public void addCaiDataToDb(String content_rcv){
		initDataNow(false);
		initDataFan(false, true);
		initDataTs(false, true);
		updateInfo(10);
		if(audioOff <= 0) {
			sndPool.play(sndOut[0],1f, 1f, 0, 0, 1f);
		}
	}
	
	/**
	 * Called for a switch-state reply: like addCaiDataToDb but leaves the temperature list alone
	 * and plays sound 1.
	 */
	public void addSwitchStateChecked(String content_rcv){
		initDataNow(false);
		initDataFan(false, true);
		updateInfo(10);
		if(audioOff <= 0) {
			sndPool.play(sndOut[1],1f, 1f, 0, 0, 1f);
		}
	}
	
	/**
	 * Returns 0 after handing the message to the SMS manager, -1 to -5 for a SIM state that blocks
	 * sending and -6 when the cellar has no phone number; SIM states not listed fall through and
	 * the message is still sent.
	 */
	public int sendSms2Caijiao(String sms_content){
		
		TelephonyManager telMgr = (TelephonyManager) this
		.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Toast.makeText(MainCaijiao.this, "失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
			return -1;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			Toast.makeText(MainCaijiao.this, "失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
			return -2;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			Toast.makeText(MainCaijiao.this, "失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
			return -3;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Toast.makeText(MainCaijiao.this, "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
			return -4;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Toast.makeText(MainCaijiao.this, "失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
			return -5;
		case TelephonyManager.SIM_STATE_READY:
			break;
		}
		
		
		if("".equals(phone_caijiao))
        {
			Toast.makeText(MainCaijiao.this, "失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();
			return -6;
        }
        SmsManager smsManager= SmsManager.getDefault();
        // Both PendingIntents use request code 0 but differ in their action, so they stay
        // distinct; their broadcasts reach the receivers registered in registerSMS.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
        // Messages over 70 characters are split by divideMessage, and each part reports through
        // the same sent and delivered intents, so one toast or dialog may show per part.
        if(sms_content.length()>70){
        	List<String> contents= smsManager.divideMessage(sms_content);
        	for(String sms:contents){
        		smsManager.sendTextMessage(phone_caijiao, null, sms, sentPI, deliverPI);
        	}
        }else{
        	smsManager.sendTextMessage(phone_caijiao, null, sms_content, sentPI, deliverPI);
        }
        Toast.makeText(MainCaijiao.this, "与智能菜窖通信中，已完成25%", Toast.LENGTH_SHORT).show();
        
        // report a communication failure if no reply arrives in time
	    hCheckCaijiao.removeCallbacks(runnable);
		// Removing the earlier post first means only the latest send is timed: two sends one
		// minute apart time out 5 minutes after the second.
		hCheckCaijiao.postDelayed(runnable, 300000);
		
	
		// Per-device count of sent commands, stored in the same preference file.
		int nn_sms = mPreference.getInt("usersmsnn", 0);
		SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
		mPreferenceEditor.putInt("usersmsnn", nn_sms+1); 
		mPreferenceEditor.commit();
		Log.i(Tag, "sendTextMessage: "+nn_sms+" : "+sms_content);

       	return 0;
	}

	/**
	 * Timeout path: it posts the same 0x1234 message that the service uses to report a timeout, so
	 * both are handled alike.
	 */
	private Runnable runnable = new Runnable() 
	{ 
		public void run() 
		{ 
			Log.d(Tag, "hCheckCaijiao is runnable");
			Message msg = hCheckCaijiao.obtainMessage();
			msg.arg1 = 0x1234;
			hCheckCaijiao.sendMessage(msg);
		};
	};
	
	
	
	/**
	 * Runs on the UI thread: 0x1234 shows the failure dialog chosen by the stored failure count,
	 * and 0x5634 tells the user they were removed from this cellar.
	 */
	private Handler hCheckCaijiao = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			long times_fail = 0;
			switch(msg.arg1)
			{
			case 0x1234:
				try {
					// Property 4 counts consecutive timeouts and is reset to 0 whenever the
					// service reports a result other than a timeout. The value is read before the
					// increment, so the first ten timeouts (values 0..9) show the check-list
					// dialog, and later ones ask for re-registration.
					times_fail = mService.dbGetCaiProp2(n_caijiao, 4);
					mService.dbUpdateCaiProp2(n_caijiao, 4, 1L + times_fail);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
				// If reading the counter fails, times_fail stays 0 and the check-list dialog is
				// shown.
				if(times_fail < 10)
				{
					new AlertDialog.Builder(MainCaijiao.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")
					.setMessage("与智能菜窖通信失败。请检查:\n"
							+"1.智能菜窖内GSM通讯是否正常"+"\n"
							+"2.智能菜窖内SIM卡是否已经安装"+"\n"
							+"3.智能菜窖内SIM卡资费是否充足"
							)
					.setPositiveButton("我知道了", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				} else {
					new AlertDialog.Builder(MainCaijiao.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")
					.setMessage("与智能菜窖通信失败次数太多。"+"\n"
							+"请重新注册您的菜窖。"+"\n"
							+"退出此界面，进入智能菜窖详情，"+"\n"
							+"点击重发短信注册。"
							)
					.setPositiveButton("去重新注册", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}
				
				// Closes the waiting popup, since no reply is expected any longer.
				showExplain(null);
				break;
				
			case 0x5634:
				new AlertDialog.Builder(MainCaijiao.this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("用户被删除")
				.setMessage("您被其他用户从当前菜窖中删除了。"+"\n"
						+"如果您想恢复，请在智能菜窖详情中"+"\n"
						+"重发短信注册。"
						)
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving the screen is the only action, because the user no longer
						// belongs to this cellar.
						chat_back(null);
					}
				}).create().show();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Reports the sent result: RESULT_OK shows the 50% toast; any other code shows a dialog about
	 * the local phone's service.
	 */
	private BroadcastReceiver sendMessage = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) { 
            switch(getResultCode())
            {
                case Activity.RESULT_OK:
                    Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();  
                    break;
                default:
                	new AlertDialog.Builder(context)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("通信失败")
					.setMessage("与智能菜窖通信失败。请检查:\n"
							+"1.本机手机通讯是否正常"+"\n"
							+"2.本机手机资费是否充足"
							)
					.setPositiveButton("我知道了", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
                    break;
            }
        }
    }; 

    /**
     * Fires on the delivered broadcast and only shows the 75% toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){ 
	        @Override
	        public void onReceive(Context context, Intent intent) {  
	            Toast.makeText(context, "与智能菜窖通信中，已完成75%", Toast.LENGTH_LONG).show();  
	        }
    }; 

    /**
     * Guards unregisterSMS, so onDestroy does not unregister receivers that were never registered
     * or were already removed.
     */
    boolean isregiset = false;
    private void registerSMS()
    {
    	String SENT_SMS_ACTION = "SENT_SMS_ACTION"; 
    	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    	registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION)); 
    	registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
    	isregiset = true;
    }
    private void unregisterSMS()
    {
        if (receiver != null && isregiset)
        {
        	unregisterReceiver(sendMessage);
            unregisterReceiver(receiver);
            isregiset = false;
        }
    }

	private IService mService = null; 
	private ExplainPopWnd explainPopWnd = null;


	private ICallback.Stub mCallback = new ICallback.Stub() 
	{
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for MainCaijiao");
			// Byte 0 is the reply type; 0x1C also carries a cellar id in byte 1, and only removals
			// from this cellar are shown.
			switch(result[0])
			{
			case 0x10:
				addCaiDataToDb("OK");
				break;
			case 0x12:
				addSwitchStateChecked("OK");
				break;
			case 0x1C:
	    		if(result[1] == n_caijiao){
	    			Message msg = hCheckCaijiao.obtainMessage();
	    			msg.arg1 = 0x5634;
	    			hCheckCaijiao.sendMessage(msg);
	    		}
				break;
			// A timeout reported by the service goes through the same handler path as the local
			// 5-minute timeout.
			case idCallTimeout:
				Message msg = hCheckCaijiao.obtainMessage();
				msg.arg1 = 0x1234;
				hCheckCaijiao.sendMessage(msg);
				break;
			default:
			    break;
			}

			// Whatever the reply type, any reply closes the waiting popup and cancels the pending
			// timeout; all but a timeout reset the failure counter.
			showExplain(null); 
			hCheckCaijiao.removeCallbacks(runnable);
			try {
				if(result[0] != idCallTimeout)
					mService.dbUpdateCaiProp2(n_caijiao, 4, 0);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
		@Override
		public void showResultName(String result) 
		{
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) 
		{
	    	Log.d(Tag, " result : after call showResultDetailed");
		}

	};

    /**
     * mService is set only here and cleared on disconnect; every list builder checks it first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceDisconnected(ComponentName className) {
    		Log.d(Tag, "onServiceDisconnected");
    		mService = null;
    	}

    	public void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		Log.d(Tag, "onServiceConnected");
    		mService = IService.Stub.asInterface(service);
    		// Setup order: the callback is registered before the lists are built, so no reply is
    		// missed. An automatic refresh follows when the last request is over 10 minutes old; a
    		// last send 11 minutes ago gives 660000 > 600000, so runnableRefresh runs 1 s later.
    		if(statemachine == 3000)
    		{
	    		   try {
	    			   mService.registerCallback(mCallback);
					   initDataNow(true);
					   initDataFan(true, true);
					   initDataTs(true, true);
					   long t_lastsend = mService.dbGetCaiProp2(n_caijiao,0);
					   long t_now = System.currentTimeMillis();
					    if((t_now - t_lastsend) > 600000L)
					    {
					    	handler.postDelayed(runnableRefresh, 1000);
					    }
					   fanswitchtime = mService.dbGetCaiProp2(n_caijiao,2);
					   if(((fanswitchtime!= 60) && (fanswitchtime!=65000)))
					   {
						   fanswitchtime = 65000;
					   }
				   } catch (RemoteException e) {
					   Log.e(Tag, "", e);
				   }
	    		   statemachine = 4000;
	    	}
    	}
    };
     
	/**
	 * Reply type the service uses for a timeout; it also decides whether the failure counter is
	 * reset.
	 */
	private static final byte idCallTimeout = 0x60;
    /**
     * BIND_AUTO_CREATE starts MainService if it is not running; mService is set later, in
     * onServiceConnected, and not by this call.
     */
    public void OpenService()
    {
 	    Intent i = new Intent(this, MainService.class);
 	    bindService(i, mConnection, Context.BIND_AUTO_CREATE); 	    
    }
    
    /**
     * null closes and drops the popup; any text reuses the existing popup, or creates one, and
     * shows it at the bottom of the pager.
     */
    private void showExplain(String s)
    {
    	if(s == null)
    	{
    		if(explainPopWnd != null)
    		{
    			explainPopWnd.close();
    		}
    		explainPopWnd = null;
    	} else 
    	{
    		if(explainPopWnd == null)
    		{
    			explainPopWnd = new ExplainPopWnd(this);
    		}
			explainPopWnd.setText(s);
			explainPopWnd.showAtPos(MainCaijiao.this.findViewById(R.id.tabpager), Gravity.BOTTOM, 0, 0);
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	// Cleanup order: the refresh post and receivers go first, and the callback is unregistered
    	// before unbinding while mService is still usable. The diagram field, the pending timeout,
    	// the popup and the sound pool are then released.
    	super.onDestroy(); 
    	Log.d(Tag, "MainCaijiao onDestroy");
 	    handler.removeCallbacks(runnableRefresh);
 	    unregisterSMS();
 	    if(mService != null)
 	    {
 	    	try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
 	    }
 	    unbindService(mConnection);
 	    
 	    stopThread(mThreadDiagram);
 	    hCheckCaijiao.removeCallbacks(runnable);
 	    showExplain(null);
 	    sndPool.release();
    }
}
