package com.privelor.wekings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privelor.car.AndroidVideo;
import com.zalvetra.smartcaijiao.CaijiaoDelete;
import com.zalvetra.smartcaijiao.ChatMsgEntity;
import com.zalvetra.smartcaijiao.ChatMsgViewAdapter;
import com.zalvetra.smartcaijiao.Exit;
import com.zalvetra.smartcaijiao.ExitFromSettings;
import com.zalvetra.smartcaijiao.ExplainPopWnd;
import com.zalvetra.smartcaijiao.MainCaiDel;
import com.zalvetra.smartcaijiao.MainCaiEdit;
import com.zalvetra.smartcaijiao.MainCaijiao;
import com.zalvetra.smartcaijiao.MainTopRightDialog;
import com.zalvetra.smartcaijiao.SetCaiAudio;
import com.zalvetra.smartcaijiao.SetCaiPhbk;
import com.zalvetra.smartcaijiao.SetCaiRefresh;
import com.zalvetra.smartcaijiao.SetCaiSms;
import com.zalvetra.smartcaijiao.SetFanSwitch;
import com.zalvetra.smartcaijiao.SignupCai;
import com.zalvetra.smartcaijiao.User2dCode;
import com.zalvetra.smartcaijiao.UserManualWnd;
import com.zalvetra.smartcaijiao.Whatsnew;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main screen, with three pages: groups, new group and settings. It holds a bound
 * MainService, a partial wake lock and a banner ad. instance points to the latest created
 * activity.
 */
public class MainMenu extends Activity {
	protected static final String Tag = "MainMenu";
    public static MainMenu instance = null;
    private ViewPager mTabPager;
    private ImageView mTab1, mTab2, mTab3;
    private ImageView mTabImg;   // 当前标签指示图
    private int zero = 0;        // 动画图片偏移量
    private int currIndex = 0;   // 当前页卡编号
    private int one;
    private int two;
    private int three;

    
    private LayoutInflater inflater;
    private PopupWindow menuWindow;
    private View layout;
    private LinearLayout mCloseBtn;
    
    private ListView mListView;
    
    private EditText mCaiName, mCaiDetail;
    
    private EditText mEditSearch;

    SharedPreferences mPreference = null; 
    SharedPreferences.Editor mPreferenceEditor = null;
    
    private int statemachine = 0;
    private String sSearch = "";
    private String phone_local = ""; 
    private long keyNo_max = 0;
    
    PowerManager.WakeLock wl = null;
    private int[] headArray = {
    		R.drawable.caijiao100, R.drawable.caijiao100f, 
    		R.drawable.caijiao100b, R.drawable.caijiao100c, R.drawable.caijiao100d, 
    		R.drawable.caijiao100e, R.drawable.caijiao100g, R.drawable.caijiao100h, 
    		R.drawable.caijiao100i, R.drawable.caijiao100j, R.drawable.caijiao100u};
    
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    private ChatMsgViewAdapter mAdapter;
    private static final int COUNT = 10;
    private IService mService = null;
	private ExplainPopWnd explainPopWnd = null;
   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_group);
		Log.e(Tag, "MainMenu starts onCreate...");

        getWindow().setSoftInputMode(  
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 始终隐藏软键盘
        
        instance = this;
        mTabPager = (ViewPager) findViewById(R.id.tabpager);
        mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

        mTab1 = (ImageView) findViewById(R.id.img_weixin);
        mTab2 = (ImageView) findViewById(R.id.img_address);
        mTab3 = (ImageView) findViewById(R.id.img_settings);
        mTabImg = (ImageView) findViewById(R.id.img_tab_now);

        mTab1.setOnClickListener(new MyOnClickListener(0));
        mTab2.setOnClickListener(new MyOnClickListener(1));
        mTab3.setOnClickListener(new MyOnClickListener(2));

        Display currDisplay = getWindowManager().getDefaultDisplay();  //获取屏幕当前分辨率
        int displayWidth = currDisplay.getWidth();
        // These are tab indicator offsets of a third of the screen width. For example, 1080 px
        // gives one = 360, two = 720 and three = 1080.
        one = displayWidth/3;		  //设置水平动画平移大小
        two = one*2;
        three = one*3;
        
        LayoutInflater mLi = LayoutInflater.from(this);
        View view1 = mLi.inflate(R.layout.main_tab_mygroup, null);
        View view2 = mLi.inflate(R.layout.main_tab_newgroup, null);
        View view3 = mLi.inflate(R.layout.main_tab_settings, null);
    
        final ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The pages are the view objects themselves, because instantiateItem returns the
                // view, so identity is the right match.
                return arg0 == arg1;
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
                ((ViewPager) container).addView(views.get(position));  //viewpager将视图改为当前view对象
                return views.get(position);
            }
        };
        
        mTabPager.setAdapter(mPagerAdapter);
        
        mListView = (ListView)view1.findViewById(R.id.listview_caijiao);
        mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
        
        mCaiName = (EditText)view2.findViewById(R.id.caijiao_name_edit);
        mCaiDetail = (EditText)view2.findViewById(R.id.caijiao_descript_edit);
        phone_local = mPreference.getString("userphoneno",  ""); // 获得本地的电话号码
        
        mEditSearch = (EditText)view1.findViewById(R.id.editSearch);
        mEditSearch.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
            // Every edit re-queries all groups from the service and filters them by this text.
            sSearch = mEditSearch.getText().toString();
            initLvCaijiao(false);// 按搜索条件刷新列表
		}
        });
        
        // Must be set before OpenService, because onServiceConnected checks for 3000 before
        // initialising.
        statemachine = 3000;
        OpenService();
        
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainweixin);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(adView, params);
        AdRequest adRequest = new AdRequest.Builder().build(); // Create an ad request.
          	adView.loadAd(adRequest);
    }  
    
	@Override
	protected void onResume() {
		super.onResume();
		//保持CPU运行
		if (wl == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "robin enter WAKE_LOCK");
			wl.acquire();
		}
		Log.e(Tag, "MainMenu starts onResume...");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    if (keyCode == KeyEvent.KEYCODE_BACK && /*处理重复按的消息 */event.getRepeatCount() == 0) {  
	    	// While the popup menu is shown, Back only closes it. Otherwise Back opens the Exit
	    	// screen.
	    	if (menu_display) {
	    		menuWindow.dismiss();
	    		menu_display = false;
	    	}
	    	else {
	    		Intent intent = new Intent();
 	    		intent.setClass(MainMenu.this, Exit.class);
				startActivity(intent);
	    	}
	    } 
	    else if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	// The Menu key toggles the popup. Each time it is shown, a new layout and PopupWindow
	    	// are created.
	    	if (menu_display == false) {
	    		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
 	            layout = inflater.inflate(R.layout.main_menu, null);
 	            menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
 	            //设置popupWindow显示的位置，参数依次是参照View，对齐方式，x轴的偏移量，y轴的偏移量
                menuWindow.showAtLocation((View)MainMenu.this.findViewById(R.id.mainweixin), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        	    mCloseBtn = (LinearLayout)layout.findViewById(R.id.menu_close_btn);
				mCloseBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
		   	    		intent.setClass(MainMenu.this, Exit.class);
		   	    		startActivity(intent);
		   	    		menuWindow.dismiss();
		   	    		menu_display = false;

					}
				});
                menu_display = true;
	    	} else {
	    		menuWindow.dismiss();
	    		menu_display = false;
	    	}
	    }
	    
	    // Always false, so the key event is reported as not handled, including the Back and Menu
	    // cases above.
	    return false;  
	}

    private boolean menu_display = false;
    private AdView adView = null;
    
	public void btnmainright(View v) {
		Intent intent = new Intent(this, MainTopRightDialog.class);
		startActivityForResult(intent, 1003);
	}	
	
	public void main_startweekings(long idcai) {
		try {
			// This loads the group into CaijiaoTags.caiGroup, and devType is read from there
			// below. On a RemoteException nothing is started.
			mService.dbGroupGet(idcai); 
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
			return;
		}
        
        Intent intent = new Intent(this, MainDevice.class);
		Bundle b = new Bundle();
		b.putLong("idcaijiao", idcai);
		// Only the last decimal digit of devType is passed on. The default groups' 1010 gives 0
		// and 1015 gives 5. The cast applies to devType before the remainder.
		b.putInt("comType", (int)CaijiaoTags.caiGroup.devType % 10);
		intent.putExtras(b);
		startActivityForResult(intent, 1008); 
	}
	
	public void main_startedit(long idcai) {
        Intent intent = new Intent(this, MainGroupEdit.class);
		Bundle b = new Bundle();
		b.putLong("idcaijiao", idcai);
		intent.putExtras(b);
		startActivityForResult(intent, 1006); 
     }

	public void btn_settings_info(View v) {
		Uri uri = Uri.parse("http://www.vendor.example/");  
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(intent);			
	}

	public void btn_settings_app(View v) {
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(R.drawable.icon))
		.setTitle(getResources().getString(R.string.set_smart))
		.setMessage(new StringBuilder(getResources().getString(R.string.app_name))
			.append(getResources().getString(R.string.set_smart_ver)).append("\n")
			.append(getResources().getString(R.string.app_author)).append('\n')
			.append(getResources().getString(R.string.set_contact)).toString())
		.setPositiveButton("好", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();						
	}

	public void btn_settings_2dcode(View v) {
        Intent intent = new Intent(this, User2dCode.class);
		Bundle b = new Bundle();
		b.putInt("id_cmd", 1069);
		intent.putExtras(b);
		startActivityForResult(intent, 1069);
	}
	
	public void btn_settings_sina(View v) {
		String msg = "";
		msg += new StringBuilder(getResources().getString(R.string.set_sina)).append(": ")
				  .append(getResources().getString(R.string.app_name)).append("\n").toString();
		msg += "http://weibo.example/demoapp";
		new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.icon))
			.setTitle(getResources().getString(R.string.set_sina))
			.setMessage(msg)
			.setPositiveButton("好", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();	
	}
	
	public void btn_settings_tencent(View v) {
		String msg = "";
		msg += new StringBuilder(getResources().getString(R.string.set_tencent)).append(": ")
				  .append(getResources().getString(R.string.app_name)).append("\n").toString();
		msg += "http://tqq.example/demoapp";
		new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.icon))
			.setTitle(getResources().getString(R.string.set_tencent))
			.setMessage(msg)
			.setPositiveButton("好", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();	
	}
	
	public void btn_settings_user(View v) {
		String msg = "";
		msg += new StringBuilder(getResources().getString(R.string.signin_usr)).append(": ")
				  .append(mPreference.getString("username", "")).append("\n").toString();
		// When no question is saved, the hint text is shown in its place.
		if ("".equals(mPreference.getString("user_q", ""))) {
			msg += new StringBuilder(getResources().getString(R.string.signup_psd_qq)).append(": ")
				.append(getResources().getString(R.string.signup_psd_q_hint)).append("\n").toString();
		} else {
			msg += new StringBuilder(getResources().getString(R.string.signup_psd_qq)).append(": ")
				.append(mPreference.getString("user_q", "")).append("\n").toString();
		}
		msg += new StringBuilder(getResources().getString(R.string.signup_psd_aa)).append(": ")
		  	  .append(mPreference.getString("user_a", "")).append("\n").toString();
		msg += new StringBuilder(getResources().getString(R.string.signup_local_no)).append(": ").append(phone_local).append("\n").toString();
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(R.drawable.icon))
		.setTitle(getResources().getString(R.string.set_myinfo))
		.setMessage(msg)
		.setPositiveButton("好", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create().show();				
	}
	
	public void btn_settings_help(View v) {
		Intent intent = new Intent(this, UserManualWnd.class);
		Bundle b = new Bundle();
		b.putInt("id_cmd", 1009);
		intent.putExtras(b);
		startActivityForResult(intent, 1009); 
	}
	
	public void btn_settings_h_online(View v) {
		Intent intent = new Intent(this, UserManualWnd.class);
		Bundle b = new Bundle();
		b.putInt("id_cmd", 1029);
		intent.putExtras(b);
		startActivityForResult(intent, 1019);
	}

	public void btn_settings_privacy(View v) {
		Intent intent = new Intent(this, UserManualWnd.class);
		Bundle b = new Bundle();
		b.putInt("id_cmd", 1019);
		intent.putExtras(b);
		startActivityForResult(intent, 1019);
	}
	
	public void btn_settings_exit(View v) {
		Intent intent = new Intent(this, ExitFromSettings.class);
		startActivity(intent);
	}
   
	public void btn_cai_new_next(View v) {
		String caiName = mCaiName.getText().toString();
		String caiDetail = mCaiDetail.getText().toString();
		// An empty description is replaced by a time-stamped one and written back to the field, so
		// the user sees what is saved.
		if ("".equals(caiDetail)) {
			caiDetail = "Create on " + CaijiaoTags.getCurrentTimeStr();
			mCaiDetail.setText(caiDetail);
		}
		// With no name nothing is stored, and the dialog only asks for input.
		if ("".equals(caiName)) {
			new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
			.setTitle("添加监控对象错误")
			.setMessage("用户名不能为空，\n请输入用户名后再邀请！")
			.setPositiveButton("去输入", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	    		}
			})
			.create().show();
		} else {
			// Name and detail are kept in preferences. addCaiPropToDb later appends CaijiaoName to
			// the group name.
			mPreferenceEditor = mPreference.edit();
			mPreferenceEditor.putString("CaijiaoName", caiName);         
			mPreferenceEditor.putString("CaijiaoDetail", caiDetail);         
			mPreferenceEditor.commit();      // 提交数据进去
			showExplain("请等待对方同意...");
			startActivityForResult(new Intent(this, SignupCai.class), 1001);
		}
	}

	public void btn_settings_audio(View v) {
		startActivity(new Intent(this, SetCaiAudio.class));
	}

	public void btn_settings_phbk(View v) {
		startActivity(new Intent(this, SetCaiPhbk.class));
	}

	public void btn_settings_refresh(View v) {
		startActivity(new Intent(this, SetCaiRefresh.class));
	}

	public void btn_settings_sms(View v) {
		startActivity(new Intent(this, SetCaiSms.class));
	}

	public void btn_settings_fan(View v) {
		startActivity(new Intent(this, SetFanSwitch.class));
	}

	public void btn_delete(View v) {
		showExplain("No item");		
	}

	public void btn_settings_clear(View v) {
		Intent intent = new Intent(this, CaijiaoDelete.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 34);
		intent.putExtras(b);
		startActivityForResult(intent, 1007); 
	}

	public void btn_settings_install(View v) {
		Intent intent = new Intent(this, Whatsnew.class);
		Bundle b = new Bundle();
		b.putInt("cmd_caijiao", 205);
		intent.putExtras(b);
		startActivityForResult(intent, 2205); 
	}

	public void btn_settings_donate(View v) {
		Uri uri = Uri.parse("http://www.vendor.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(intent);
	}
	
	public void btn_settings_apply(View v) {
		Uri uri = Uri.parse("http://www.vendor.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(intent);
	}

    /**
     * This fills the shared CaijiaoTags.caiGroup and asks the service to add it. The device count
     * and list are fixed.
     */
    public void addCaiPropToDb(long t_update, String uname, int devType) {
    	// The new id is one above keyNo_max, or above the table's highest when another account
    	// holds it (dbGroupAdd). With keyNo_max = 0 the two default groups get caiImg 1 and 2.
    	long idCai = keyNo_max + 1;
        long uuid = 0;    	
    	try {
            // With no numeric "useruid" the group is not added and keyNo_max does not move.
            uuid = Long.parseLong(mPreference.getString("useruid", ""));
    	} catch (NumberFormatException e) {
    		return;
    	}
    	
    	try {
        	CaijiaoTags.caiGroup.keyNo = idCai;
        	CaijiaoTags.caiGroup.usrUid = uuid;
        	CaijiaoTags.caiGroup.caiImg = (int) (idCai % 1000); 
        	// A saved CaijiaoName is appended to uname. An empty one leaves the name as uname
        	// alone.
        	if ("".equals(mPreference.getString("CaijiaoName", ""))) {
        		CaijiaoTags.caiGroup.caiName = uname;	        		
        	} else {
        		CaijiaoTags.caiGroup.caiName = new StringBuilder(uname)
      			  .append(mPreference.getString("CaijiaoName", "")).toString();
        	}
    		CaijiaoTags.caiGroup.caiDetail = new StringBuilder(getResources().getString(R.string.far_monitor))
				  .append(",").append(getResources().getString(R.string.far_auto)).toString();
			CaijiaoTags.caiGroup.caiUpdate = t_update; // 保持与最后消息时间对应
	        CaijiaoTags.caiGroup.devSync = 0;

	        CaijiaoTags.caiGroup.devType = devType;
			CaijiaoTags.caiGroup.devQty = 3;   // 记录设备数量，当前先定死为三个
			CaijiaoTags.caiGroup.devList1 = "30200001, 50000001, 60000001";
			mService.dbGroupAdd(); // 添加新组
			// Incremented only after dbGroupAdd returns without a RemoteException. A failed add
			// leaves keyNo_max as it was, so the next attempt reuses the same id.
			keyNo_max += 1;
    	} catch (RemoteException e) {
            Log.e(Tag, "", e);
    	}   	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
	    case 1001:
			if (resultCode == RESULT_OK) {
            	// On RESULT_OK the returned Intent is expected to carry extras.
            	Bundle b = data.getExtras();
	    		int n_caijiao = b.getInt("n_caijiao");    		
	    		if (n_caijiao >= 0) {
	    			// 清空当前的用户数据
	    			mCaiName.setText("");
	        		mCaiDetail.setText("");
	        		// 切换到显示监控人
	        		initLvCaijiao(false);
	        		initLvCaiUser(false);
	        		mTabPager.setCurrentItem(0);
	    		} 
			}
			break;
	    	
		case 1006: // 监控对象编辑完成返回
			if (resultCode == RESULT_OK) {
            	Bundle b = data.getExtras();
	    		int n_act = b.getInt("n_action");    		
	    		// Non-negative actions reload the list, -100 starts the far monitor for 5 minutes
	    		// and -200 goes to btn_delete. Other negative values do nothing.
	    		if (n_act >= 0) {
	    			initLvCaijiao(false);
	    		} else if (n_act == -100) {
	    			startActivity(new Intent(this, AndroidVideo.class).putExtra("run_time", 5));
	    		} else if (n_act == -200) {
	    			btn_delete(null);
	    		}
			}
			break;
			
	    case 1003:
            if (resultCode == RESULT_OK) {
            	Bundle b = data.getExtras();
            	int cmd = b.getInt("cmd_caijiao");
            	if (cmd == 444) {
        			initLvCaijiao(false);
        			initLvCaiUser(false);    		
            	} else if (cmd == 4) {
            		startActivityForResult(new Intent(this, MainCaiDel.class), 1006);
            	}
			}
			break;
			
	    case 1007:
            if (resultCode == RESULT_OK) {
            	Bundle b = data.getExtras();
            	int cmd = b.getInt("cmd_caijiao");
            	if (cmd == 44) {
        			// 清除表内当前用户所有数据
        			delCaiUserDataFromDb();
        			initLvCaijiao(false);
        			initLvCaiUser(false);    		
            	}
			}
			break;
	    }	
	}

	/**
	 * This rebuilds mDataArrays from the service, keeping groups whose name or detail contains
	 * sSearch. An empty sSearch keeps all of them. With bCreate it also creates the adapter and
	 * click handlers, and then either adds default groups or opens one.
	 */
	public void initLvCaijiao(boolean bCreate) {
		long uuid = 0;    	
    	try {
            // A missing "useruid" makes getString return null, and Long.parseLong(null) throws
            // NumberFormatException. The list is then left untouched, with no service call and no
            // adapter set-up.
            uuid = Long.parseLong(mPreference.getString("useruid", null));
    	} catch (NumberFormatException e) {
    		return;
    	}
    	
        mDataArrays.clear(); 
        int n_count = 0;
		try {
			n_count = mService.dbGroupGetCount(uuid);
	        for (int i=0; i<n_count; i++) {
    			// The fields below are read from the shared CaijiaoTags.caiGroup straight after
    			// this call. The loop relies on it leaving row i there, so nothing may run in
    			// between that loads another row.
    			mService.dbGroupGetNext(i);
	        	// keyNo_max is taken from whichever row the service returns first, and
	        	// addCaiPropToDb numbers new groups as keyNo_max + 1. Any change to the service's
	        	// row order therefore changes the ids given to new groups.
	        	if (i == 0) {
	        		keyNo_max = CaijiaoTags.caiGroup.keyNo;
				}

	        	// 按搜索条件过滤：名称或描述中包含传入的字符
				if (sSearch.length() <= 0 || CaijiaoTags.caiGroup.caiName.contains(sSearch) ||  CaijiaoTags.caiGroup.caiDetail.contains(sSearch)) {
	        		
    	            ChatMsgEntity entity = new ChatMsgEntity(); 
    	            entity.setId(CaijiaoTags.caiGroup.keyNo); 
    	            entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiGroup.caiUpdate));
    	            // For a non-negative caiImg the index is 0..9. For example, keyNo 1234 gives
    	            // caiImg 234 and picks headArray[4].
    	            entity.setIdHead(headArray[((int)CaijiaoTags.caiGroup.caiImg)% COUNT]);
    	            entity.setName(CaijiaoTags.caiGroup.caiName);
    	            entity.setMsgType(3);
    	            entity.setText(CaijiaoTags.caiGroup.caiDetail); 
           
    	            mDataArrays.add(entity);	
				}            
	        }
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		initLvCaiUser(true);

		if (!bCreate) {
			mAdapter.notifyDataSetChanged();
		} else {
			// The adapter and listeners must exist before the empty-list path below calls
			// initLvCaijiao(false). That call ends in mAdapter.notifyDataSetChanged().
			mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
	        mListView.setAdapter(mAdapter);
        
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	long idcai = mDataArrays.get(position).getlongId();
	        	if (mDataArrays.get(position).getMsgType() == 5) {
	        		startActivity(new Intent(MainMenu.this, MainCaijiao.class).putExtra("idcaijiao", (int) idcai));
	        	} else {
	        		main_startweekings(idcai);
	        	}
	        }
     		});

     		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
     			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
     				long idcai = mDataArrays.get(position).getlongId();
     				if (mDataArrays.get(position).getMsgType() == 5) {
     					startActivityForResult(new Intent(MainMenu.this, MainCaiEdit.class).putExtra("idcaijiao", idcai), 1006);
     				} else {
        				main_startedit(idcai);
     				}
     				return true;
     			}
     		});

        	// n_count comes from the service before filtering. The defaults are added only when
        	// the service reports no groups at all for this uid.
        	if (n_count <= 0) {
        		// 列表为空时添加默认的两项
        		addCaiPropToDb(System.currentTimeMillis(), getResources().getString(R.string.app_name), 1010);
        		addCaiPropToDb(System.currentTimeMillis(), new StringBuilder(getResources().getString(R.string.app_name)).append(getResources().getString(R.string.app_wx)).toString(), 1015);
        		
        		// The recursive call reloads the two groups just added into the list. It passes
        		// false so it does not create a second adapter or add defaults again.
        		initLvCaijiao(false);
        	} else if (n_count > 1) {
        		// 打开列表第二项对应的监控对象
            	long idcai = mDataArrays.get(1).getlongId();
        		// Index 1 is the second group: the groups come first and the search text is still
        		// empty here. A single group has no second one to open.
        		main_startweekings(idcai);
        	}
		}
	}

	/**
	 * This lists the cellars after the groups, as rows of msgType 5 filtered by sSearch like the
	 * groups. Rows of an earlier call are replaced. bCreate leaves the adapter to the caller.
	 */
	public void initLvCaiUser(boolean bCreate) {
		for (int i = mDataArrays.size() - 1; i >= 0; i--) {
			if (mDataArrays.get(i).getMsgType() == 5) {
				mDataArrays.remove(i);
			}
		}
		try {
			int n_count = mService.dbGetCaiCount();
			for (int i = 0; i < n_count; i++) {
				mService.dbGetCaiNext(i);
				if (sSearch.length() <= 0 || CaijiaoTags.caiProp.caiName.contains(sSearch) || CaijiaoTags.caiProp.caiDetail.contains(sSearch)) {
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setId(CaijiaoTags.caiProp.caiID);
					entity.setDate(CaijiaoTags.getTimeMsStr(CaijiaoTags.caiProp.caiUpdate));
					entity.setIdHead(headArray[CaijiaoTags.caiProp.caiImg % COUNT]);
					entity.setName(CaijiaoTags.caiProp.caiName);
					entity.setMsgType(5);
					entity.setText(CaijiaoTags.caiProp.caiDetail);
					mDataArrays.add(entity);
				}
			}
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
		if (!bCreate) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * This deletes every group the service lists for the stored uid. It does nothing when the uid
	 * is missing or not numeric.
	 */
	public void delCaiUserDataFromDb() {
		long uuid = 0;
    	try {
            uuid = Long.parseLong(mPreference.getString("useruid", null));
    	} catch (NumberFormatException e) {
    		return;
    	}
		try {
			int n_count = mService.dbGroupGetCount(uuid);
	        // n_count is read once before the loop. Each iteration loads row i into caiGroup and
	        // deletes the group by its keyNo.
	        for (int i=0; i<n_count; i++) {
	        	mService.dbGroupGetNext(i);
   				mService.dbGroupDel(CaijiaoTags.caiGroup.keyNo); 
	        }
		} catch (RemoteException e) {
			Log.e(Tag, "", e);
		}
	}	
	
	public void OpenService() {
		Intent i = new Intent(this,MainService.class);
		startService(i);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	private ICallback.Stub mCallback = new ICallback.Stub() {
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call readSms4Caijiao for MainMenu");
			// The first byte selects which lists to reload, so result must hold at least one byte.
			// Codes not listed here are ignored.
			switch (result[0]) {
			case 16:
			case 18:
				initLvCaijiao(false);
				break;
				
			case 20:
			case 24:
			case 28:
				initLvCaijiao(false);
				initLvCaiUser(false);
				break;
				
			case 22:
			case 25:
				initLvCaiUser(false);
				break;

			default:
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
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(Tag, "onServiceDisconnected");
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			// statemachine is set to 3000 just before OpenService, so this block runs for the
			// first connection only. It becomes 4000 even when a call below threw, and later
			// connections skip the block.
			if (statemachine == 3000) {
				mService = IService.Stub.asInterface(service);
				try {
					mService.registerCallback(mCallback);
					// The database is opened before the list is built, because initLvCaijiao(true)
					// queries groups straight away. The callback is registered first so that
					// service results from then on reach this activity.
					mService.OpenDbCai(1);
					initLvCaijiao(true);
					initLvCaiUser(true);
				} catch (RemoteException e) {
			        Log.e(Tag, "", e);
				}
				statemachine = 4000;
			}
		}
	};
	
//create explain popwindow
	private void showExplain(String s) {
		// A null text closes and drops the popup. Otherwise a single ExplainPopWnd is reused and
		// only its text changes.
		if (s == null) {
			if (explainPopWnd != null) {
				explainPopWnd.close();
			}
			explainPopWnd = null;
			return;
		}

		if (explainPopWnd == null) {
			explainPopWnd = new ExplainPopWnd(this);
		}
		explainPopWnd.setText(s);
		explainPopWnd.showAtPos(findViewById(R.id.tabpager), Gravity.BOTTOM, 0, 0);
	}
    
    /**
     * 头标点击监听
     */
    public class MyOnClickListener implements View.OnClickListener {
    	private int index = 0;

		public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            mTabPager.setCurrentItem(index);
        }
    };

    /**
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int arg0) {
            Animation animation = null;
            switch (arg0) {
            case 0:
                mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_pressed));
                if (currIndex == 1) {
                    // The indicator slides from the previous tab's offset to the new one.
                    // currIndex still holds the previous page at this point.
                    animation = new TranslateAnimation(one, 0, 0, 0);
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_address_normal));
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_find_frd_normal));
                } else if (currIndex == 3) {
                    animation = new TranslateAnimation(three, 0, 0, 0);
                }
                break;
            case 1:
            	mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_address_pressed));
                if (currIndex == 0) {
                    animation = new TranslateAnimation(zero, one, 0, 0);
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, one, 0, 0);
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_find_frd_normal));
                } else if (currIndex == 3) {
                    animation = new TranslateAnimation(three, one, 0, 0);
                }
                break;
            case 2:
                mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_find_frd_pressed));
                if (currIndex == 0) {
                    animation = new TranslateAnimation(zero, two, 0, 0);
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
                } else if (currIndex == 1) {
                    animation = new TranslateAnimation(one, two, 0, 0);
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_address_normal));
                } else if (currIndex == 3) {
                    animation = new TranslateAnimation(three, two, 0, 0);
                }
                break;
            case 3:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(zero, three, 0, 0);
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
                } else if (currIndex == 1) {
                    animation = new TranslateAnimation(one, three, 0, 0);
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.tab_address_normal));
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, three, 0, 0);
                    mTab3.setImageDrawable(getResources().getDrawable(R.drawable.tab_find_frd_normal));
                }
                break;
            }
            // currIndex must be updated before the next page change so that the next animation
            // starts from this tab.
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(150);
            mTabImg.startAnimation(animation);
        }

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
    }	
    
	@Override
	protected void onPause() {
        super.onPause();
		Log.e(Tag, "MainMenu starts onPause...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Tag, "MainMenu onDestroy");
    	// sm_server_com is set even when the service was never connected. The service calls below
    	// run only while mService is non-null; the binding and the service of OpenService are
    	// released either way.
    	CaijiaoTags.sm_server_com = -600;
    	if (mService != null) {
        	try {
        		// A RemoteException from the first call skips the second.
        		mService.CloseDbCai(1);
    			mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
    	}	
    	unbindService(mConnection);
    	stopService(new Intent(MainMenu.this, MainService.class));
		
		// This checks isHeld so that a lock that is not held is not released again. It is cleared
		// so it is not reused.
		if(wl != null && wl.isHeld()) {
			wl.release();
			wl = null;
		}		
	}
}
