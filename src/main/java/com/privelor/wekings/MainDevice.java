/*
 * Shows one cellar device across four swipeable pages: a data-entry form, a fan-state history
 * list, a temperature history list and a TileView chart. It binds to MainService (IService) for
 * stored fan and temperature records and to HttpService (IComService) for fetching and posting
 * temperature data. Records are read one at a time into the shared CaijiaoTags.caiFan1 and caiTs1
 * slots, so the methods that read or fill them are synchronized on the activity. Fan commands and
 * data requests go out as SMS and start a five-minute reply timeout. Service callbacks reload the
 * lists, refill the chart on a worker thread, and post to two handlers that show results and
 * failure dialogs.
 */
package com.privelor.wekings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalvetra.smartcaijiao.CaijiaoDelete;
import com.zalvetra.smartcaijiao.ChatMsgEntity;
import com.zalvetra.smartcaijiao.ChatMsgViewAdapter;
import com.zalvetra.smartcaijiao.ExplainPopWnd;
import com.zalvetra.smartcaijiao.Function;
import com.zalvetra.smartcaijiao.TileView;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainDevice extends Activity {
	protected static final String Tag = "MainDevice";
	private View layout;
	private PopupWindow menuWindow;
	private LayoutInflater inflater;
	private LinearLayout mCloseBtn;
	private LinearLayout mFanAutoBtn;
	private LinearLayout mFanManBtn;
	private ImageView mFanAutoImg;
	private ImageView mFanManImg;

	/**
	 * Set in onCreate to the most recently created instance; initSound passes it to SoundPool.load
	 * as the context.
	 */
	public static MainDevice instance = null;

	/**
	 * First-byte code in an mCallback result that makes hCheckCaijiao show the
	 * communication-failure dialog.
	 */
	private static final byte idCallTimeout = 0x60;
	/**
	 * Length of one chart slot in milliseconds: 60 * 1000 * 5 = 300000, or five minutes.
	 */
	private static final long D_UNIT_MIN = 60 * 1000 * 5;
	/**
	 * Runs on the main thread and dispatches on msg.arg1. Two codes show retMsg in the explain
	 * popup. 0x5678 is posted by the diagram thread once the TileView arrays are filled, so
	 * updateFillData runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			case 0x6520:
				showExplain(retMsg);
				break;

			case 0x6510:
				showExplain(retMsg);
				break;

			case 0x5678:
				mTileView.updateFillData();
				break;

			}
		}
	};

	private ImageView mTab1;

	private ImageView mTab2;

	private ImageView mTab3;

	private ImageView mTab4;
	private ImageView mTabImg;// 动画图片
	private ViewPager mTabPager;// 页卡内容

	/**
	 * Horizontal offsets of the tab indicator, in multiples of a quarter of the screen width; on a
	 * 720-pixel screen they are 180, 360 and 540.
	 */
	private int one;

	private int two;

	private int three;
	private int zero = 0;
	/**
	 * Page the indicator currently sits on; onPageSelected uses it as the start of the slide.
	 */
	private int currIndex = 0;// 当前页卡编号
	/**
	 * True while the bottom popup menu is shown; the back and menu keys and chat_back read it.
	 */
	private boolean menu_display = false;
	SharedPreferences mPreference = null;
	/**
	 * 0 until onCreate sets 3000; the first MainService connection then loads data and sets 4000.
	 */
	private int statemachine = 0;
	/**
	 * Number that sendSms2Caijiao texts; it returns -6 without sending while this is empty.
	 */
	private String phone_caijiao = "";
	/**
	 * Result text shown by handler and t_update_db.
	 */
	private String retMsg;
	private long fanswitchtime = 0;
	/**
	 * Pending menu choice, 60 or 65000. Only the menu's close button copies it into fanswitchtime;
	 * dismissing by key drops it.
	 */
	private long fantimesel=0;
	/**
	 * Read from preferences; sounds play only while it is 0 or below.
	 */
	private int audioOff = 0;
	/**
	 * Holds the two notification sounds loaded by initSound, with up to two playing at once.
	 */
	private final SoundPool sndPool = new SoundPool(2, AudioManager.STREAM_MUSIC,
			0);
	private int[] sndOut;


	/**
	 * Taken from the "idcaijiao" intent extra and compared with the second byte of a 0x1C callback
	 * result.
	 */
	private long n_caijiao = 1;
	/**
	 * Device id whose fan records initDataFan counts.
	 */
	private long uuid_fan = 50000001;
	private EditText mEditDevId;
	private EditText mEditDevTime;
	private EditText mEditDevTs1;
	private EditText mEditDevTs2;
	private EditText mEditDevTs3;
	private EditText mEditDevTs4;
	private EditText mEditDevTs5;
	private EditText mEditDevTs6;

	/**
	 * Device id for temperature records: used for counting and duplicate checks, and shown in the
	 * id field.
	 */
	private long uuid_ts = 30200001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The four pages are inflated below, after this layout is set, since the tab views come
		// from it.
		setContentView(R.layout.main_caijiao);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		instance = this;

		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab2 = (ImageView) findViewById(R.id.img_address);
		mTab3 = (ImageView) findViewById(R.id.img_friends);
		mTab4 = (ImageView) findViewById(R.id.img_settings);
		mTabImg = (ImageView) findViewById(R.id.img_tab_now);

		// Each tab icon moves the pager to its page index; the page-change listener then updates
		// the icons and indicator.
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));
		mTab4.setOnClickListener(new MyOnClickListener(3));

		// The screen width is split into four equal tab slots for the indicator slide.
		Display currDisplay = getWindowManager().getDefaultDisplay();// 获取屏幕当前分辨率
		int displayWidth = currDisplay.getWidth();
		one = displayWidth / 4; // 设置水平动画平移大小
		two = one * 2;
		three = one * 3;

		// The four pages are built once with no parent and kept in views; the adapter only adds
		// and removes these same objects.
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.main_tab_carsafe, null);
		View view2 = mLi.inflate(R.layout.history_fan, null);
		View view3 = mLi.inflate(R.layout.history_data, null);
		View view4 = mLi.inflate(R.layout.history_img, null);

		final ArrayList<View> views = new ArrayList<View>();

		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		// instantiateItem returns the page view itself as its key, which is why isViewFromObject
		// can compare by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		mTabPager.setAdapter(mPagerAdapter);

		// The starting intent must carry extras; getExtras returns null otherwise and this line
		// throws.
		n_caijiao = MainDevice.this.getIntent().getExtras()
				.getLong("idcaijiao");

		mPreference = getSharedPreferences("caijiao_cfg",
				Context.MODE_PRIVATE);
		audioOff = mPreference.getInt("caijiaoaudiooff", 0);

		// The list and chart views live inside the inflated pages, so they are looked up there and
		// not in the activity layout.
		mListViewFan = (ListView) view2.findViewById(R.id.listview);
		mListViewTs = (ListView) view3.findViewById(R.id.listview);
		mTileView = (TileView) view4.findViewById(R.id.tileView);

		mEditDevId = (EditText) view1.findViewById(R.id.svr_dev_id);
		mEditDevTime = (EditText) view1.findViewById(R.id.svr_dev_time);
		mEditDevTs1 = (EditText) view1.findViewById(R.id.svr_dev_ts1);
		mEditDevTs2 = (EditText) view1.findViewById(R.id.svr_dev_ts2);
		mEditDevTs3 = (EditText) view1.findViewById(R.id.svr_dev_ts3);
		mEditDevTs4 = (EditText) view1.findViewById(R.id.svr_dev_ts4);
		mEditDevTs5 = (EditText) view1.findViewById(R.id.svr_dev_ts5);
		mEditDevTs6 = (EditText) view1.findViewById(R.id.svr_dev_ts6);
		
		// The id field starts with uuid_ts; chat_t_update and chat_t_add_data use whatever text
		// the field holds.
		mEditDevId.setText(String.format("%d", uuid_ts));
		
		// Needs mTileView, which is assigned just above.
		initView();
		// Set before binding so that the first onServiceConnected registers the callback and loads
		// the lists.
		statemachine = 3000;

		// The lists stay empty until MainService connects; HttpService only registers its callback
		// when it connects.
		OpenService();
		OpenHttpService();
		initSound();
	}

	/**
	 * Tab click handler that carries the page index it selects.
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

	/**
	 * For each selected page, highlights that tab's icon, resets the icon of the page being left,
	 * and slides mTabImg from the old tab offset to the new one; going from page 1 to page 3
	 * slides from one to three.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int page) {
			Animation animation = null;
			switch (page) {
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_weixin_pressed));
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_fan_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_ts_normal));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_settings_normal));
				}
				break;
			case 1:
				mTab2.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_fan_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, one, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_weixin_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_ts_normal));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_settings_normal));
				}
				break;
			case 2:
				mTab3.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_ts_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, two, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_weixin_normal));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_fan_normal));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
					mTab4.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_settings_normal));
				}
				break;
			case 3:
				mTab4.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_settings_pressed));
				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, three, 0, 0);
					mTab1.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_weixin_normal));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
					mTab2.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_fan_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
					mTab3.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_ts_normal));
				}
				break;
			}
			// Updated before the animation starts so that the next selection knows where the
			// indicator now rests.
			currIndex = page;
			// Without fill-after the indicator would jump back to its layout position when the 150
			// ms slide ends.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(150); // 0.15秒
			mTabImg.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Back closes the popup menu if it is open and otherwise finishes; Menu toggles the popup.
	 * Returns false in every case, so the event is not marked handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (menu_display) {
				menuWindow.dismiss(); // 关闭
				menu_display = false;
			} else {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A new popup and new button views are built every time the menu opens.
			if (!menu_display) {
				//获取LayoutInflater实例
				inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				//这里定义的是一个所要在上面添加的按钮布局
				layout=inflater.inflate(R.layout.main_menu_cai,null);
				//实例化popWindow
				menuWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				//在底部显示
				menuWindow.showAtLocation((View)MainDevice.this.findViewById(R.id.mainweixin),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				//这里根据layout的ID来分别得到上面定义的空间
				mCloseBtn = (LinearLayout) layout
						.findViewById(R.id.menu_close_btn);
				mFanAutoBtn = (LinearLayout) layout
						.findViewById(R.id.menu_fan_auto_btn);
				mFanManBtn = (LinearLayout) layout
						.findViewById(R.id.menu_fan_man_btn);
				mFanAutoImg = (ImageView) mFanAutoBtn
						.findViewById(R.id.menu_fan_auto_img);
				mFanManImg = (ImageView) mFanManBtn
						.findViewById(R.id.menu_fan_man_img);				
				
				// The menu opens showing the saved choice: exactly 60 marks auto, any other value
				// marks manual.
				if(fanswitchtime==60)
				{
					mFanAutoImg.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_sel));
					mFanManImg.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_unsel));
				} else {
					mFanAutoImg.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_unsel));
					mFanManImg.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_sel));					
				}
				// The pending choice starts at the saved value, so closing without picking keeps
				// it unchanged.
				fantimesel = fanswitchtime;
				
				//退出
				mCloseBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only this close path saves the pending choice.
						fanswitchtime = fantimesel;
						menuWindow.dismiss();
						menu_display = false;
						}
	      			});
				
				mFanAutoBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Auto only sets the pending value and icons; nothing is sent here.
						fantimesel = 60;
						mFanAutoImg.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_sel));
						mFanManImg.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_unsel));
						}
	      			});
				
				mFanManBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Manual sets the pending value to 65000 in the same way.
						fantimesel = 65000;
						mFanAutoImg.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_unsel));
						mFanManImg.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_sel));
						}
	      			});
				
				menu_display = true;
			} else {
				menuWindow.dismiss(); // 关闭
				menu_display = false;
			}
		}
		return false;
	}
	
	private ListView mListViewFan;
	private ListView mListViewTs;
	private TileView mTileView;

	/**
	 * TileView calls infoListener to request a chart refill.
	 */
	public void initView() {
		mTileView.setListener(infoListener);
	}

	public void initDataNow(boolean bCreate) {
	}

	private ChatMsgViewAdapter mAdapterFan;
	private ChatMsgViewAdapter mAdapterTs;
	/**
	 * Icons by row type; the fan list uses index 2 and the temperature list index 3.
	 */
	private int[] headArray = { R.drawable.caijiao100x, R.drawable.caijiao100,
			R.drawable.fengji100, R.drawable.wenduji100, R.drawable.wenduji100,
			R.drawable.caijiao100 };
	/**
	 * nn_fans is the stored fan-record count; nn_fans_show is how many of them are loaded into the
	 * list so far.
	 */
	private int nn_fans;
	private int nn_fans_show;
	/**
	 * State of the newest fan record, as an int; chat_fan_sw_resent sends SWITCH=1 only when it is
	 * 1.
	 */
	private int fan_state_now = 0;
	private List<ChatMsgEntity> mDataArraysFan = new ArrayList<ChatMsgEntity>();

	private int nn_ts;
	private int nn_ts_show;
	/**
	 * Highest temperature record key seen, from record 0; t_update_db increments it for each new
	 * record.
	 */
	private long keyNoTsMax=0;
	private List<ChatMsgEntity> mDataArraysTs = new ArrayList<ChatMsgEntity>();

	/**
	 * Loads fan records into the list in pages of up to 50. bCreate or bClear restart from a fresh
	 * count; otherwise loading continues from nn_fans_show. With 120 records the first call loads
	 * 0–49 plus a "show more" row, each tap on it loads the next 50, and the last tap loads
	 * 100–119 with no row after. The first call must pass bCreate true, since only that creates
	 * mAdapterFan.
	 */
	public synchronized void initDataFan(boolean bCreate, boolean bClear) {
		if (mService != null) {
			try {
				if (bCreate || bClear) {
					mDataArraysFan.clear();
					nn_fans = mService.dbFanGetCount(uuid_fan);
					nn_fans_show = 0;
				}
				for (int nn = 0; nn_fans_show < nn_fans && nn < 50; nn++) {
					// Fetches record nn_fans_show; the lines below read it from
					// CaijiaoTags.caiFan1.
					mService.dbFanGetNext(nn_fans_show);
					// Record 0 is the newest: its state is the one chat_fan_sw_resent repeats.
					if(nn_fans_show==0) fan_state_now=(int)CaijiaoTags.caiFan1.fanState;
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(nn_fans_show);

					entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiFan1.fanTime));
					// States other than 0 and 1 leave the row's name and text unset.
					switch ((int) CaijiaoTags.caiFan1.fanState) {
					case 0:
						entity.setName("风机关闭状态");
						entity.setText("");
						break;
					case 1:
						entity.setName("风机打开状态");
						entity.setText("");
						break;
					default:
					}
					entity.setMsgType(3);
					entity.setIdHead(headArray[2]);
					mDataArraysFan.add(entity);

					nn_fans_show++;
				}
				// The "show more" row gets id nn_fans_show + 1, which no loaded record has (they
				// run 0 to nn_fans_show - 1); the click handler recognises it by that id.
				if (nn_fans_show < nn_fans) {
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(nn_fans_show + 1);
					entity.setName("显示更多");
					entity.setText("        >>");
					entity.setMsgType(3);
					entity.setIdHead(headArray[2]);
					mDataArraysFan.add(entity);
				}
			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}

			// Later calls only notify the existing adapter; the first call creates the adapter and
			// attaches the click handler.
			if (!bCreate) {
				mAdapterFan.notifyDataSetChanged();
			} else {
				mAdapterFan = new ChatMsgViewAdapter(MainDevice.this,
						mDataArraysFan);
				mListViewFan.setAdapter(mAdapterFan);
				mListViewFan.setSelection(0);
				mListViewFan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// For record rows the id equals the record index, so it can be passed to
						// dbFanGetNext directly.
						int idcai = mDataArraysFan.get(position)
								.getId();
						String msg;

						if (idcai == nn_fans_show + 1) {
							// The "show more" row is always last, at index nn_fans_show, so it is
							// removed before the next page is appended.
							mDataArraysFan.remove(nn_fans_show);
							initDataFan(false, false);
						} else {
							// Holds the activity lock so that no other loader overwrites caiFan1
							// between the fetch and the reads that build the message.
							synchronized (MainDevice.this) {
							try {
								mService.dbFanGetNext(idcai);
						} catch (RemoteException ex) {
							Log.e(Tag, "", ex);
						}
							// The message names "me" when the record's user matches the local
							// phone, and otherwise the user id.
							if ((null != CaijiaoTags.caiPhoneLocal)
								&& (CaijiaoTags.caiPhoneLocal
										.equals(CaijiaoTags.caiFan1.fanUser))) {
								msg = String.format("我\n");
							} else {
								msg = String.format("用户(%s)\n",
										CaijiaoTags.caiFan1.fanUser);
							}
							msg += String.format("在%s查询\n", CaijiaoTags
									.getTimeMsStr(CaijiaoTags.caiFan1.fanTime));
							// State 1 reads as open, 0 as closed, and any other value as a fault.
							if (CaijiaoTags.caiFan1.fanState == 1.0F) {
								msg += "此菜窖的风机在打开状态。";
							} else if (CaijiaoTags.caiFan1.fanState == 0.0F) {
								msg += "此菜窖的风机在关闭状态。";
							} else {
								msg += "此菜窖的风机有故障。";
							}
							}
						new AlertDialog.Builder(MainDevice.this)
								.setIcon(getResources().getDrawable(
										headArray[2]))
								.setTitle("菜窖风机")
								.setMessage(msg)
								.setPositiveButton("好",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create().show();
						}
					}
				});
			}
		}
	}

	/**
	 * Same paging scheme as initDataFan, for temperature records of uuid_ts. Each row shows the
	 * outdoor value tsVal[0] and the cellar average tsVal[6]; a value at or above
	 * TILE_FLAG_MAX_TEMP shows as unknown.
	 */
	public synchronized void initDataTs(boolean bCreate, boolean bClear) {
		if (mService != null) {
			try {
				if (bCreate || bClear) {
					mDataArraysTs.clear();
					nn_ts = mService.dbTsGetCount(uuid_ts);
					nn_ts_show = 0;
				}
				for (int mm = 0; nn_ts_show < nn_ts && mm < 50; mm++) {
					mService.dbTsGetNext(nn_ts_show);
					// Takes the key of record 0, the highest. t_update_db numbers new records by
					// counting up from it.
					if(nn_ts_show==0) keyNoTsMax=CaijiaoTags.caiTs1.keyNo;
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(nn_ts_show);

					entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs1.tsTime));
					// A missing reading stored as MAX_TEMP_FLAG (999.9) is at least 989.9, so it
					// shows as unknown here.
					if (CaijiaoTags.caiTs1.tsVal[0] < TILE_FLAG_MAX_TEMP) {
						entity.setName("室外: " + String.format("%3.1f℃",
								new Object[] { CaijiaoTags.caiTs1.tsVal[0] }));
					} else {
						entity.setName("室外: 未知");
					}
					entity.setMsgType(3);
					entity.setIdHead(headArray[3]);
					// Only the average gets 0.05 added before it is formatted to one decimal, so
					// 4.24 shows as 4.3 and not 4.2.
					if (CaijiaoTags.caiTs1.tsVal[6] < TILE_FLAG_MAX_TEMP) {
						entity
								.setText("菜窖平均: "
										+ String
												.format(
														"%3.1f℃",
														new Object[] { Float
																.valueOf(CaijiaoTags.caiTs1.tsVal[6] + 0.05F) }));
					} else {
						entity.setText("菜窖平均: 未知");
					}
					mDataArraysTs.add(entity);

					nn_ts_show += 1;
				}
				if (nn_ts_show < nn_ts) {
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(nn_ts_show + 1);
					entity.setName("显示更多");
					entity.setText("        >>");
					entity.setMsgType(3);
					entity.setIdHead(headArray[3]);
					mDataArraysTs.add(entity);
				}

			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}

			if (!bCreate) {
				mAdapterTs.notifyDataSetChanged();
			} else {
				mAdapterTs = new ChatMsgViewAdapter(MainDevice.this,
						mDataArraysTs);
				mListViewTs.setAdapter(mAdapterTs);
				mListViewTs.setSelection(0);
				mListViewTs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						int idcai = mDataArraysTs.get(position)
								.getId();
						String msg = "";
						// The "show more" row is recognised by id and removed before the next page
						// loads.
						if (idcai == nn_ts_show + 1) {
							mDataArraysTs.remove(nn_ts_show);
							initDataTs(false, false);
						} else {
							synchronized (MainDevice.this) {
							try {
								mService.dbTsGetNext(idcai);
							} catch (RemoteException ex) {
								Log.e(Tag, "", ex);
							}
							// The detail dialog lists tsVal[1] to tsVal[5] labelled 2 to 6 (ii +
							// 1), and skips each value that is unknown.
							for (int ii = 1; ii <= 5; ii++) {
								if (CaijiaoTags.caiTs1.tsVal[ii] < TILE_FLAG_MAX_TEMP) {
									msg += String.format("%X号位置: %3.1f℃\n",
											ii + 1, CaijiaoTags.caiTs1.tsVal[ii]);
								}
							}
							msg += "更新于 "
									+ CaijiaoTags.getTimeMsStr(CaijiaoTags.caiTs1.tsTime);
							}
							new AlertDialog.Builder(MainDevice.this)
									.setIcon(
											getResources()
													.getDrawable(
															R.drawable.wenduji100))
									.setTitle("菜窖温度").setMessage(msg).setPositiveButton(
											"好",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create().show();
						}
					}
				});
			}
		}
	}

	/**
	 * Runs on the diagram thread. Both diagram builders lock the activity, so two threads started
	 * one after the other fill the TileView in turn rather than together. The list loads, the
	 * record details, the import and the send lock it too, since they all pass records through
	 * CaijiaoTags.caiFan1 and caiTs1 and the service's listing.
	 */
	public synchronized void initDataDiagram(boolean bCreate) {
		if (mService != null) {
			mTileView.clearFillData();
			// When there are no records, the chart ends at the current time.
			mTileView.maxShowTime = System.currentTimeMillis();
			long t = 0;
			try {
				// t becomes the newest time across both tables, taken from record 0 of each. It
				// stays 0 when both counts are zero.
				if (nn_fans > 0) {
					mService.dbFanGetNext(0);
					t = CaijiaoTags.caiFan1.fanTime;
					mTileView.maxShowTime = t;
				}
				if (nn_ts > 0) {
					mService.dbTsGetNext(0);
					if (t < CaijiaoTags.caiTs1.tsTime) {
						t = CaijiaoTags.caiTs1.tsTime;
						mTileView.maxShowTime = t;
					}
				}
				int ii;
				for (int nn = 0; nn < nn_fans; nn++) {
					mService.dbFanGetNext(nn);
					// Slot number counted back from the newest end: a record 17 minutes older than
					// t has 1020000 / 300000 = 3, so it lands in slot Y_LENGTH - 3, which is
					// stored at index Y_LENGTH - 4.
					ii = (int) (mTileView.Y_LENGTH - (t - CaijiaoTags.caiFan1.fanTime)
							/ D_UNIT_MIN);
					// Records come newest first, so the first one older than the chart ends the
					// loop.
					if (ii < 1) {
						break;
					}
					// The +100 offset keeps a stored off state (0) above zero, so this test sees
					// any slot that an earlier, newer record already filled; the older record then
					// moves one slot back, and two switches within five minutes both appear.
					if ((mTileView.fanState[ii - 1][0] > 0) && (ii > 1)) {
						mTileView.fanState[ii - 2][0] = (int) CaijiaoTags.caiFan1.fanState + 100;
					} else {
						mTileView.fanState[ii - 1][0] = (int) CaijiaoTags.caiFan1.fanState + 100;
					}
				}
				for (int mm = 0; mm < nn_ts; mm++) {
					mService.dbTsGetNext(mm);
					// Records with both outdoor and average unknown are skipped before their time
					// is checked, so they never end the loop.
					if (((CaijiaoTags.caiTs1.tsVal[0] >= TILE_FLAG_MAX_TEMP) && (CaijiaoTags.caiTs1.tsVal[6] >= TILE_FLAG_MAX_TEMP)))
						continue;
					ii = (int) (mTileView.Y_LENGTH - (t - CaijiaoTags.caiTs1.tsTime)
							/ D_UNIT_MIN);
					if (ii < 1) {
						break;
					}
					if (CaijiaoTags.caiTs1.tsVal[0] < TILE_FLAG_MAX_TEMP) {
						// Maps -10 °C to 0 and 40 °C to X_LENGTH; 15 °C gives (15 + 10) / 50 =
						// half of X_LENGTH.
						mTileView.tempOut[ii - 1] = (int) ((CaijiaoTags.caiTs1.tsVal[0] + 10.0F)
								* mTileView.X_LENGTH / 50.0F);
					}

					if (CaijiaoTags.caiTs1.tsVal[6] < TILE_FLAG_MAX_TEMP) {
						mTileView.tempIns[ii - 1] = (int) ((CaijiaoTags.caiTs1.tsVal[6] + 10.0F)
								* mTileView.X_LENGTH / 50.0F);
					}
				}
			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}
		}
	}

	/**
	 * Same fill as initDataDiagram for the rotated chart: time slots count back from X_LENGTH and
	 * temperatures scale to Y_LENGTH.
	 */
	public synchronized void initDataDiagramH(boolean bCreate) {
		if (mService != null) {
			mTileView.clearFillData();
			mTileView.maxShowTime = System.currentTimeMillis();
			long t = 0;
			try {
				if (nn_fans > 0) {
					mService.dbFanGetNext(0);
					t = CaijiaoTags.caiFan1.fanTime;
					mTileView.maxShowTime = t;
				}
				if (nn_ts > 0) {
					mService.dbTsGetNext(0);
					if (t < CaijiaoTags.caiTs1.tsTime) {
						t = CaijiaoTags.caiTs1.tsTime;
						mTileView.maxShowTime = t;
					}
				}
				int ii;
				for (int nn = 0; nn < nn_fans; nn++) {
					mService.dbFanGetNext(nn);
					// Here the slot number counts back from X_LENGTH, since time runs along the
					// other axis in this mode.
					ii = (int) (mTileView.X_LENGTH - (t - CaijiaoTags.caiFan1.fanTime)
							/ D_UNIT_MIN);
					if (ii < 1) {
						break;
					}
					if ((mTileView.fanState[ii - 1][0] > 0) && (ii > 1)) {
						mTileView.fanState[ii - 2][0] = (int) CaijiaoTags.caiFan1.fanState + 100;
					} else {
						mTileView.fanState[ii - 1][0] = (int) CaijiaoTags.caiFan1.fanState + 100;
					}
				}
				for (int mm = 0; mm < nn_ts; mm++) {
					mService.dbTsGetNext(mm);
					if (((CaijiaoTags.caiTs1.tsVal[0] >= TILE_FLAG_MAX_TEMP) && (CaijiaoTags.caiTs1.tsVal[6] >= TILE_FLAG_MAX_TEMP)))
						continue;
					ii = (int) (mTileView.X_LENGTH - (t - CaijiaoTags.caiTs1.tsTime)
							/ D_UNIT_MIN);
					if (ii < 1) {
						break;
					}
					if (CaijiaoTags.caiTs1.tsVal[0] < TILE_FLAG_MAX_TEMP) {
						// Temperatures scale to Y_LENGTH in this mode, with the same -10 to 40 °C
						// range.
						mTileView.tempOut[ii - 1] = (int) ((CaijiaoTags.caiTs1.tsVal[0] + 10.0F)
								* mTileView.Y_LENGTH / 50.0F);
					}

					if (CaijiaoTags.caiTs1.tsVal[6] < TILE_FLAG_MAX_TEMP) {
						mTileView.tempIns[ii - 1] = (int) ((CaijiaoTags.caiTs1.tsVal[6] + 10.0F)
								* mTileView.Y_LENGTH / 50.0F);
					}
				}
			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}
		}
	}

	/**
	 * TileView passes an Integer command as the first argument; it is unboxed and handed to
	 * updateInfo.
	 */
	private Function infoListener = new Function() {
		@Override
		public Object apply(Object... obj) {
			int cmd = ((Integer) obj[0]).intValue();
			updateInfo(cmd);
			return null;
		}
	};

	/**
	 * Non-null while a chart fill thread is outstanding; updateInfo starts a new one only when it
	 * is null.
	 */
	private Thread mThreadDiagram = null;

	/**
	 * Starts one fill thread, choosing the builder by the chart's bModeH. A request that arrives
	 * while a thread is outstanding is not queued.
	 */
	private void updateInfo(final int cmd) {
		if (null == mThreadDiagram) {
			mThreadDiagram = new Thread() {
				public void run() {
					if (mTileView.bModeH) {
						initDataDiagramH(true);
					} else {
						initDataDiagram(true);
					}
	     			// The UI update is posted to handler because this thread must not touch the
	     			// view hierarchy.
	     			final Message msg = handler.obtainMessage();
					msg.arg1 = 0x5678;
					handler.sendMessage(msg);

					// Clears mThreadDiagram so that the next request can start a thread.
					stopThread(Thread.currentThread());
				}
			};
			mThreadDiagram.start();
		}
	}

	/**
	 * Only clears mThreadDiagram and does not interrupt the thread; a running fill continues to
	 * its end.
	 */
	private synchronized void stopThread(final Thread theThread) {
		if (null != mThreadDiagram) {
			mThreadDiagram = null;
		}
	}

	/**
	 * Sound 0 plays on new data (addCaiDataToDb) and sound 1 on a switch result
	 * (addSwitchStateChecked).
	 */
	public void initSound() {
		sndOut = new int[2];
		sndOut[0] = sndPool.load(instance, R.raw.data_in1, 1);
		sndOut[1] = sndPool.load(instance, R.raw.data_in2, 1);
	}

	/**
	 * Written for missing values; at 999.9 it is not below TILE_FLAG_MAX_TEMP, so every reader
	 * treats it as unknown.
	 */
	private static final float MAX_TEMP_FLAG = 999.9F;

	// 温度值不小于此值时视为无效
	private static final float TILE_FLAG_MAX_TEMP = 989.9F;
	
	
	/**
	 * Closes the menu popup if it is open before finishing.
	 */
	public void chat_back(View v) {
		if (menu_display) {
			menuWindow.dismiss(); // 关闭
			menu_display = false;
		}
		finish();
	}

	/**
	 * The waiting text appears only when sendSms2Caijiao returned 0 or more.
	 */
	public void chat_refresh() {
		int ret;
		String sms_contend = "@DATA=?";
		ret = sendSms2Caijiao(sms_contend);
		if (ret >= 0) {
			showExplain("数据更新中，请等待");
		}
	}

	/**
	 * In debug mode 11 this sends a fixed sample data string; otherwise it asks CaijiaoDelete to
	 * confirm (cmd 0x82, request 2130), and onActivityResult then runs chat_t_update.
	 */
	public void chat_send(View v) {
		Intent intent;

		if (CaijiaoTags.debugMode == 11) {
			String sms_contend = "@DATA=+12.5,-9.2,+10.7,-13.5,-03.1,+08.7,1,13/09/13,09:18:18,13/09/13,09:01:18";
			sendSms2Caijiao(sms_contend);
		} else {
			intent = new Intent(MainDevice.this, CaijiaoDelete.class);
			Bundle b = new Bundle();
			b.putInt("cmd_caijiao", 0x82);
			intent.putExtras(b);
			startActivityForResult(intent, 2130);
		}
	}

	/**
	 * After confirmation, request 2120 leads onActivityResult to send a SWITCH=1 command.
	 */
	public void chat_fan_sw_on(View v) {
		Intent intent = new Intent(MainDevice.this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 0x78);
		intent.putExtras(b);
		startActivityForResult(intent, 2120);
	}

	/**
	 * After confirmation, request 2124 leads onActivityResult to send a SWITCH=0 command.
	 */
	public void chat_fan_sw_off(View v) {
		Intent intent = new Intent(MainDevice.this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 0x7c);
		intent.putExtras(b);
		startActivityForResult(intent, 2124);
	}
	public void chat_rotate90(View v) {
 		// Clearing the thread reference lets the next refill request start a thread even if one is
 		// still running; the synchronized builders keep them from filling together.
 		stopThread(mThreadDiagram);
		mTileView.toogleDisplayMode();
	}
	
	public void chat_fan_sw_resent() {
		int ret;

		// Sends the current fanswitchtime with the fan state of the newest record, for example
		// "@SWITCH=0,65000".
		if (fan_state_now == 1) {
			ret = sendSms2Caijiao("@SWITCH=1,"
					+ String.format("%d", fanswitchtime));
			if (ret >= 0) {
				showExplain("打开风机中，请等待");
			}
		} else {
			ret = sendSms2Caijiao("@SWITCH=0,"
					+ String.format("%d", fanswitchtime));
			if (ret >= 0) {
				showExplain("关闭风机中，请等待");
			}
		}
	}
	
	/**
	 * Asks HttpService to fetch data for the id in the field; the reply arrives through mCkCom
	 * with code 0x30, which runs t_update_db.
	 */
	public void chat_t_update(View v) {
		 
		try {
			mSvrCom.smSvrTDataUpdate(mEditDevId.getText().toString());
		} catch (RemoteException ex) {
			Log.e(Tag, "", ex);
		}
 
	}
	
	
	/**
	 * Reads the server reply as a JSON array and adds each record that is not yet stored for
	 * uuid_ts. The list is reloaded either way, since dbTsCheck ends its listing.
	 */
	public synchronized void t_update_db() {
		String ret ;
		try {
			// Reply text from the last HttpService request.
			ret = mSvrCom.getReMsg(0);
		} catch (RemoteException ex) {
			Log.e(Tag, "", ex);
			return;
		}
         
        try {
            //定义当有新记录时才刷新
            boolean bFreshed=false;
        	long caiTsTime;
        	JSONArray array = new JSONArray(ret);  
             for (int i = 0; i < array.length(); i++) {  
                JSONObject item = array.getJSONObject(i);  
       			caiTsTime = item.getLong("caiTsTime");
       			// An item with a zero or negative caiTsTime carries a message instead of data; its
       			// text goes to retMsg and reading stops.
       			if(caiTsTime<=0){
       				retMsg =item.getString("msg");
       				break;
       			}

      			try {
          			// Each item is written into the shared caiTs1 slot, which dbTsAdd below
          			// stores.
          			CaijiaoTags.caiTs1.tsTime = caiTsTime;
           			CaijiaoTags.caiTs1.devUid = item.getLong("dev_id");
          			String caiTsVal = item.getString("caiTsVal1");
          			CaijiaoTags.caiTs1.tsVal[0] = Float.parseFloat(caiTsVal);
          			caiTsVal = item.getString("caiTsVal2");
          			CaijiaoTags.caiTs1.tsVal[1] = Float.parseFloat(caiTsVal);
          			caiTsVal = item.getString("caiTsVal3");
          			CaijiaoTags.caiTs1.tsVal[2] = Float.parseFloat(caiTsVal);
          			caiTsVal = item.getString("caiTsVal4");
          			CaijiaoTags.caiTs1.tsVal[3] = Float.parseFloat(caiTsVal);
          			caiTsVal = item.getString("caiTsVal5");
          			CaijiaoTags.caiTs1.tsVal[4] = Float.parseFloat(caiTsVal);
          			caiTsVal = item.getString("caiTsVal6");
          			CaijiaoTags.caiTs1.tsVal[5] = Float.parseFloat(caiTsVal);
          			// Imported records carry no average, so they show "unknown" for it and reach
          			// the chart only through tsVal[0].
          			CaijiaoTags.caiTs1.tsVal[6] = MAX_TEMP_FLAG;
         		}catch (NumberFormatException e){
        			// A bad number ends the import at once: retMsg is set, but the lists are not
        			// reloaded and nothing is shown.
        			retMsg="数据错误";
        			return;
         		}
      			// A result below 1 means no stored record of uuid_ts has this time. Each new
      			// record gets the next key: with keyNoTsMax at 57, two new items get 58 and 59.
      			if(mService.dbTsCheck(uuid_ts,caiTsTime)<1){
      				keyNoTsMax++;
      				CaijiaoTags.caiTs1.keyNo=keyNoTsMax;
       				mService.dbTsAdd();   
             		bFreshed = true;
      			}
             } 
            // Reloads the list from the start so new records appear and keyNoTsMax is read again
            // from record 0.
            initDataTs(false, true);
            initDataNow(false);
            if (bFreshed) {
            	retMsg = "更新成功";
              } else { 
            	retMsg = "无新数据";
            } 
         } catch (Exception e) {  
        e.printStackTrace();  
        retMsg = "未更新数据, 请打开网络连接.";
        } 
   		
   		showExplain(retMsg);

	}
	
	/**
	 * Stamps the time field with the current time in seconds, copies the id, time and six readings
	 * into caiTs1, then calls smSvrTAddData. An empty reading field becomes MAX_TEMP_FLAG, so
	 * "12.5" stores 12.5 and "" stores 999.9.
	 */
	public synchronized void chat_t_add_data(View v) {
		mEditDevTime.setText(String.format("%d", System.currentTimeMillis()/1000));
		
		try{
			CaijiaoTags.caiTs1.devUid =Long.parseLong(mEditDevId.getText().toString());
			CaijiaoTags.caiTs1.tsTime =Long.parseLong(mEditDevTime.getText().toString());
		    if("".equals(mEditDevTs1.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[0] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[0] = Float.parseFloat(mEditDevTs1.getText().toString());
		    }
		    if("".equals(mEditDevTs2.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[1] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[1] = Float.parseFloat(mEditDevTs2.getText().toString());
		    }
		    if("".equals(mEditDevTs3.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[2] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[2] = Float.parseFloat(mEditDevTs3.getText().toString());
		    }
		    if("".equals(mEditDevTs4.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[3] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[3] = Float.parseFloat(mEditDevTs4.getText().toString());
		    }
		    if("".equals(mEditDevTs5.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[4] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[4] = Float.parseFloat(mEditDevTs5.getText().toString());
		    }
		    if("".equals(mEditDevTs6.getText().toString())){
		    	CaijiaoTags.caiTs1.tsVal[5] = MAX_TEMP_FLAG;
		    }else {
				CaijiaoTags.caiTs1.tsVal[5] = Float.parseFloat(mEditDevTs6.getText().toString());
		    }

	    	CaijiaoTags.caiTs1.tsVal[6] = MAX_TEMP_FLAG;

		}catch (NumberFormatException e){
			// Any field that does not parse aborts before the service is called, leaving caiTs1
			// partly overwritten.
			return;
		}
		
		try {
			mSvrCom.smSvrTAddData();
		} catch (RemoteException ex) {
			Log.e(Tag, "", ex);
		}
	}
	
	/**
	 * Request codes match those used by chat_fan_sw_on (2120), chat_fan_sw_off (2124) and
	 * chat_send (2130). Only a result of RESULT_OK whose returned cmd_caijiao is 0x2c acts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int ret = 0;
		switch (requestCode) {
		case 2120:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras()
						.getInt("cmd_caijiao");
				if (cmd_caijiao == 0x2c) {
					// Debug mode 11 sends a fixed switch string instead of the fanswitchtime
					// value.
					if (CaijiaoTags.debugMode == 11) {
						ret = sendSms2Caijiao("@SWITCH=1,13/09/13,14:08:18");
					} else {
						ret = sendSms2Caijiao("@SWITCH=1,"
								+ String.format("%d", fanswitchtime));
					}
					if (ret >= 0) {
						showExplain("打开风机中，请等待");
					}
				}
			}
			break;
		case 2124:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras()
						.getInt("cmd_caijiao");
				if (cmd_caijiao == 0x2c) {
					if (CaijiaoTags.debugMode == 11) {
						ret = sendSms2Caijiao("@SWITCH=0,13/09/13,14:18:18");
					} else {
						ret = sendSms2Caijiao("@SWITCH=0,"
								+ String.format("%d", fanswitchtime));
					}
					if (ret >= 0) {
						showExplain("关闭风机中，请等待");
					}
				}
			}
			break;
		case 2130:
			if (resultCode == RESULT_OK) {
				int cmd_caijiao = data.getExtras()
						.getInt("cmd_caijiao");
				if (cmd_caijiao == 0x2c) {
					chat_t_update(null);
				}
			}
			break;
		}
	}

	/**
	 * Called from mCallback on result code 0x10: reloads both lists from the start, requests a
	 * chart refill and plays sound 0 unless audio is off.
	 */
	public void addCaiDataToDb(String content_rcv) {
		initDataNow(false);
		initDataFan(false, true);
		initDataTs(false, true);
		updateInfo((byte) 0xa);
		if (audioOff <= 0) {
			sndPool.play(sndOut[0], 1, 1, 0, 0, 1);
		}
	}

	/**
	 * Called on result code 0x12: reloads only the fan list, requests a chart refill and plays
	 * sound 1.
	 */
	public void addSwitchStateChecked(String content_rcv) {
		initDataNow(false);
		initDataFan(false, true);
		updateInfo((byte) 0xa);
		if (audioOff <= 0) {
			sndPool.play(sndOut[1], 1, 1, 0, 0, 1);
		}
	}
	
	/**
	 * Returns -1 to -5 for the listed SIM problems, -6 when phone_caijiao is empty, and 0 after
	 * sending. SIM states not listed leave ret at 0 and the send proceeds.
	 */
	public int sendSms2Caijiao(String sms_content) {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState(); // 获取SIM卡状态
		int ret = 0;
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			ret = -1;
			Toast.makeText(MainDevice.this, "失败!本机SIM卡无效,请插入并激活SIM卡后重试.",
					Toast.LENGTH_LONG).show();
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			ret = -2;
			Toast.makeText(MainDevice.this, "失败!本机GSM网络被锁,请将网络解锁后重试.",
					Toast.LENGTH_LONG).show();
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			ret = -3;
			Toast.makeText(MainDevice.this, "失败!本机SIM卡无效,请输入SIM卡密码后重试.",
					Toast.LENGTH_LONG).show();
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			ret = -4;
			Toast.makeText(MainDevice.this, "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.",
					Toast.LENGTH_LONG).show();
			break;
		case TelephonyManager.SIM_STATE_READY:
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			ret = -5;
			Toast.makeText(MainDevice.this,
					"失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
			break;
		}
		if (ret == 0) {
			if ("".equals(phone_caijiao)) {
				Toast.makeText(MainDevice.this,
						"失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();
				return -6;
			}

			SmsManager smsManager = SmsManager.getDefault();

			// Texts longer than 70 characters, the limit of a single UCS-2 SMS, are split and sent
			// part by part.
			if (sms_content.length() > 70) {
				List<String> contents = smsManager.divideMessage(sms_content);
				for (String sms : contents) {
					smsManager.sendTextMessage(phone_caijiao, null, sms, null,
							null);
				}
			} else {
				smsManager.sendTextMessage(phone_caijiao, null, sms_content,
						null, null);
			}

			Toast.makeText(MainDevice.this, "与智能菜窖通信中，已完成25%",
					Toast.LENGTH_SHORT).show();
			// Any earlier timeout is removed first, so only the latest send arms the five-minute
			// failure dialog; mCallback cancels it when a reply arrives.
			hCheckCaijiao.removeCallbacks(runnable);
			hCheckCaijiao.postDelayed(runnable, 5 * 60 * 1000);
			// Counts every send in the "usersmsnn" preference.
			int nn_sms = mPreference.getInt("usersmsnn", 0);
			SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
			mPreferenceEditor.putInt("usersmsnn", nn_sms + 1);
			mPreferenceEditor.commit();
			Log.i(Tag, "sendTextMessage: " + nn_sms + " : " + sms_content);
		}

		return ret;
	}

	/**
	 * Registers the sent and delivered receivers and records that in isregiset, so unregisterSMS
	 * only unregisters what was registered.
	 */
	private void registerSMS() {

		// 创建broadcast receiver去接收 SENT_SMS_ACTION 消息
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";

		// 创建broadcast receiver去接收 DELIVERED_SMS_ACTION 消息
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
		registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
		isregiset = true;

	}

	private void unregisterSMS() {
		if (receiver != null && isregiset) {
			unregisterReceiver(sendMessage);
			unregisterReceiver(receiver);
			isregiset = false;
		}
	}

	/**
	 * Result of an SMS send broadcast: RESULT_OK shows progress, and any other code shows the
	 * device-side failure dialog.
	 */
	private BroadcastReceiver sendMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(context, "与智能菜窖通信中，已完成50%", Toast.LENGTH_SHORT).show();
				break;
			default:
				new AlertDialog.Builder(context)
						.setIcon(getResources().getDrawable(
								R.drawable.login_error_icon))
						.setTitle("通信失败")
						.setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足")
						.setPositiveButton("我知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
				break;
			}
		}
	};

	/**
	 * Delivery broadcast; it only shows progress.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "与智能菜窖通信中，已完成75%", Toast.LENGTH_LONG).show();
		}
	};

	boolean isregiset = false;
	private IService mService = null;
	private ExplainPopWnd explainPopWnd = null;
	/**
	 * Callback from MainService, dispatched on result[0]. Whatever the code, it then closes the
	 * waiting popup and cancels the reply timeout.
	 */
	private ICallback.Stub mCallback = new ICallback.Stub() {
     	@Override
		public void showResult(byte[] result) {
			String state;
  	     		Log.d(Tag, " result : after call readSms4Caijiao for MainDevice");

    			switch(result[0]){
    			case 0x10:
					state = "OK";
    				addCaiDataToDb(state);
    				break;
     			case 0x12:
					state = "OK";
    				addSwitchStateChecked(state);
    				break;
     			// The dialog is shown through hCheckCaijiao so that it is built on the main
     			// thread.
     			case idCallTimeout:
    				final Message msg = hCheckCaijiao.obtainMessage();
    				msg.arg1 = 0x1234;
    				hCheckCaijiao.sendMessage(msg);
     				break;
     			case 0x1C:
     				// result[1] is a signed byte, so only n_caijiao values from -128 to 127 can
     				// match.
     				if(result[1]==n_caijiao){
        				final Message msg2 = hCheckCaijiao.obtainMessage();
        				msg2.arg1 = 0x5634;
        				hCheckCaijiao.sendMessage(msg2);
      				};
      				break;
     			default:
     			}
   			showExplain(null);
			hCheckCaijiao.removeCallbacks(runnable);
		}

 		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}
};
	private ServiceConnection mConnection = new ServiceConnection() {

		// With mService null, the list loaders and chart builders do nothing.
		public void onServiceDisconnected(ComponentName    className) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// Every connection sets mService. Only the first after onCreate registers the callback
			// and loads the lists; after that statemachine stays at 4000.
			mService = IService.Stub.asInterface(service);
			if(statemachine==3000){
				try {
  					mService.registerCallback(mCallback);
					initDataNow(true);
					initDataFan(true,true);
					initDataTs(true,true);
   				} catch (RemoteException ex) {
					Log.e(Tag, "", ex);
				}
				statemachine = 4000;
			}
		}
	};
	/**
	 * null closes and forgets the popup. Text reuses one popup, creating it on first use, and
	 * shows it at the bottom of the pager.
	 */
	private void showExplain(String s) {
		if(s==null){
			if(explainPopWnd!=null){
				explainPopWnd.close();
			}
			explainPopWnd = null;
		}else {
			if(explainPopWnd==null){
				explainPopWnd = new ExplainPopWnd(MainDevice.this);
			}
			explainPopWnd.setText(s);
			explainPopWnd.showAtPos(findViewById(R.id.tabpager),
				Gravity.BOTTOM, 0,0);
		}
	}

	public void OpenService() {
		Intent i = new Intent(MainDevice.this, MainService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "MainDevice onDestroy");
		// Cancels any pending refresh so that chat_t_update does not run after destroy.
		handler.removeCallbacks(runnableRefresh);
		unregisterSMS();
		if (mService != null) {
			try {
				// The callback is unregistered while the binding still exists, before
				// unbindService.
				mService.unregisterCallback(mCallback);
			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}
		}
		unbindService(mConnection);
		if (mSvrCom != null) {
			try {
				mSvrCom.unregisterCallback(mCkCom);
			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}
		}
		unbindService(mConCom);
		stopThread(mThreadDiagram);
		// The reply timeout and the popup are cleared last, so no failure dialog or waiting text
		// appears after the activity is gone.
		hCheckCaijiao.removeCallbacks(runnable);
		showExplain(null);
	}

	/**
	 * Runs chat_t_update when posted on handler; onDestroy removes it.
	 */
	private Runnable runnableRefresh = new Runnable() {
		@Override
		public void run() {
			Log.d(Tag, "handler is runnableRefresh in MainDevice");
			chat_t_update(null);
		}
	};
	/**
	 * Reply timeout posted by sendSms2Caijiao for five minutes; it raises the same 0x1234 failure
	 * as a timeout callback.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Log.d(Tag, "hCheckCaijiao is runnable");
			final Message msg = hCheckCaijiao.obtainMessage();
			msg.arg1 = 0x1234;
			hCheckCaijiao.sendMessage(msg);
		}
	};

	/**
	 * Main-thread handler for dialogs. 0x1234 shows the communication failure and closes the
	 * waiting popup; 0x5634 tells the user they were removed and leaves the activity when they
	 * confirm.
	 */
	private Handler hCheckCaijiao = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0x1234:
				long times_fail = 0;
				if(times_fail<10){
					new AlertDialog.Builder(MainDevice.this)
							.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
							.setTitle("通信失败")
							.setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足")
							.setPositiveButton("我知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create().show();
				} else {
					new AlertDialog.Builder(MainDevice.this)
							.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
							.setTitle("通信失败")
							.setMessage("与智能菜窖通信失败次数太多。\n请重新注册您的菜窖。\n退出此界面，进入智能菜窖详情，\n点击重发短信注册。")
							.setPositiveButton("去重新注册",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create().show();
				}
				showExplain(null);
       			break;
			case 0x5634:
				new AlertDialog.Builder(MainDevice.this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("用户被删除")
				.setMessage("您被其他用户从当前菜窖中删除了。\n如果您想恢复，请在智能菜窖详情中\n重发短信注册。")
				.setPositiveButton("我知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chat_back(null);
							}
						}).create().show();
			    break;
			}
		}
	};
	
	/**
	 * Callback from HttpService. Code 0x30 runs t_update_db; name and detail strings go straight
	 * to the explain popup.
	 */
	private ICallback.Stub mCkCom = new ICallback.Stub() {
     	@Override
		public void showResult(byte[] result) {
  	     		Log.d(Tag, " result : after call HttpService for MainMonitor");

    			switch(result[0]){
     			case 0x30:
    				t_update_db();
     				break;
     			default:
     			}
		}

 		public void showResultName(String result) {
 			showExplain(result);
			Log.d(Tag, " result : after call showResultName");
		}

		public void showResultDetailed(String result) {
 			showExplain(result);
			Log.d(Tag, " result : after call showResultDetailed");
		}
};

    /**
     * Set when HttpService connects and cleared when it disconnects.
     */
    private IComService mSvrCom = null; 
	/**
	 * Connecting only registers mCkCom; no data is loaded until chat_t_update runs.
	 */
	private ServiceConnection mConCom = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName    className) {
			Log.d(Tag, "onServiceDisconnected");
			mSvrCom = null;
        }

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			mSvrCom = IComService.Stub.asInterface(service);
			try {
				mSvrCom.registerCallback(mCkCom);
   			} catch (RemoteException ex) {
				Log.e(Tag, "", ex);
			}
		}
	};

	public void OpenHttpService() {
		Intent ii = new Intent(MainDevice.this, HttpService.class);
		bindService(ii, mConCom, Context.BIND_AUTO_CREATE);
	}

}
