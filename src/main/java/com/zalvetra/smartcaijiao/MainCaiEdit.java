/*
 * Edits one smart-cellar record. It binds to MainService, loads the record's properties into the
 * form, saves edits back through the service, and can re-register the cellar by SMS. The record
 * and all edits pass through the shared CaijiaoTags.caiProp object: dbGetCaiProperty fills it and
 * dbUpdatePropName saves it. Sending the registration SMS starts a five-minute timeout on
 * hCheckCaijiao. The service's answer through mCallback cancels that timeout and then either
 * reports an error or finishes with success. Each finishing path returns an n_action extra to the
 * caller, holding either the count of user actions or a fixed negative code.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import java.util.List;

public class MainCaiEdit extends Activity{

    protected static final String Tag = "MainCaiEdit";
    //returned result: number of user actions
    private int n_act = 0;

    //call parameter
    private int n_caijiao = -1;
    //for setup
    private TextView mCaiSN;
    private EditText mCaiName;
    private EditText mCaiDetail;
    private ImageButton mCaiIcon;
    private SharedPreferences mPreference;
    /**
     * Icon drawables indexed by the icon number modulo COUNT; for example a stored caiImg of 12
     * gives 12 % 10 = 2, the third entry.
     */
    private int[] headArray = { R.drawable.caijiao100, R.drawable.caijiao100f, R.drawable.caijiao100b,
            R.drawable.caijiao100c, R.drawable.caijiao100d,R.drawable.caijiao100e,
            R.drawable.caijiao100g,R.drawable.caijiao100h, R.drawable.caijiao100i,
            R.drawable.caijiao100j, R.drawable.caijiao100u
    };
    private static final int COUNT = 10; // 头像数目

    //Callback object and class 
    private final static byte idCallTimeout = 102;  
    
    //service object and class
    boolean isregiset=false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; initData, btn_set_save and
     * onDestroy all call through it.
     */
    private IService mService = null;   
    /**
     * One popup reused by showExplain; it is null whenever no explanation is shown.
     */
    private ExplainPopWnd explainPopWnd = null;
    /**
     * Receives the service's answers once it is registered in onServiceConnected; result[0]
     * selects the kind of answer and result[1] the outcome.
     */
    private ICallback.Stub mCallback = new ICallback.Stub() {
        @Override
        public void showResult(byte[] result) {
            Log.d(Tag, " result : after call readSms4Caijiao for SignupCai");
            switch(result[0])
            {
                case 20:
                    // The answer ends the wait for it.
                    hCheckCaijiao.removeCallbacks(runnable);
                    // Two outcome codes map to failure messages that stay visible in the popup;
                    // any other second byte counts as success and finishes the activity through
                    // addCaiPropChecked.
                    if(result[1]==(byte)123){
                        Toast.makeText(getApplicationContext(),"菜窖用户已满。请删除一个不再使用的注册用户。",Toast.LENGTH_SHORT).show();
                        showExplain("菜窖用户已满");                            
                    }else if(result[1]==(byte)85){
                        Toast.makeText(getApplicationContext(),"新建菜窖不成功。请检查输入的参数是否正确!",Toast.LENGTH_LONG).show();
                        showExplain("新建菜窖不成功");
                    }else{
                        addCaiPropChecked("OK");
                        showExplain(null);
                    }
                    break;
                // A timeout reported by the service cancels the local timer and takes the same
                // path as a local timeout: a message marked 0x1234 that hCheckCaijiao turns into
                // the failure dialog.
                case idCallTimeout:                  
                    hCheckCaijiao.removeCallbacks(runnable);
                    Message msg = hCheckCaijiao.obtainMessage();  
                    msg.arg1 = 0x1234;
                    hCheckCaijiao.sendMessage(msg);
                    break;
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
//------------------ caijiao with circumstance defined ------------------
    private Handler hCheckCaijiao = new Handler()  
    {  
        // The handler is built while the activity is constructed, so it uses that thread's looper
        // and the dialog is shown on that thread.
        @Override  
        public void handleMessage(Message msg)  
        {  
            // Only messages with the 0x1234 marker, posted by runnable or by the timeout case of
            // mCallback, show the dialog; the waiting popup is then closed so its text does not
            // stay behind.
            if(msg.arg1==0x1234){
                AlertDialog.Builder builder = new AlertDialog.Builder(MainCaiEdit.this);
                builder.setIcon(getResources().getDrawable(R.drawable.login_error_icon
                        ));
                builder.setTitle("通信失败");
                builder.setMessage("与智能菜窖通信失败。请检查:\n1.智能菜窖内GSM通讯是否正常\n2.智能菜窖内SIM卡是否已经安装\n3.智能菜窖内SIM卡资费是否充足");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                showExplain(null);
            } 
        }  
    };  
    /**
     * Posted by sendSms2Caijiao with a five-minute delay; if it runs, no answer arrived in time,
     * so it raises the same failure dialog as a service timeout.
     */
    private Runnable runnable = new Runnable()
    {  
        @Override  
        public void run()  
        {  
            //要做的事情  
            Log.d(Tag, "hCheckCaijiao is runnable");
            Message msg = hCheckCaijiao.obtainMessage();  
            msg.arg1 = 0x1234;
            hCheckCaijiao.sendMessage(msg);
        }  
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        setContentView(R.layout.main_cai_edit);

        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        // The caller passes the record id as a long; it is narrowed to int for the service calls.
        n_caijiao = (int)bundle.getLong("idcaijiao");
        mCaiName = (EditText) findViewById(R.id.caijiao_name_edit);
        mCaiDetail = (EditText) findViewById(R.id.caijiao_descript_edit);
        mCaiSN = (TextView) findViewById(R.id.login_caijiao_sn_d);
        mCaiIcon = (ImageButton) findViewById(R.id.login_caijiao_icon_btn);
                
        // Holds the usersmsnn counter that sendSms2Caijiao increases on each send.
        mPreference = getSharedPreferences("caijiao_cfg",
                Context.MODE_PRIVATE);

        // Must be 3000 before binding, because onServiceConnected only initializes the screen in
        // that state and then moves it to 4000.
        statemachine = 3000;
        OpenService();
        
        // The sent and delivered receivers are registered here, before any send can happen, and
        // removed in onDestroy.
        registerSMS();
    }

    /**
     * Needs a connected mService. dbGetCaiProperty refreshes CaijiaoTags.caiProp for n_caijiao,
     * and the form is filled from that shared object. With bCreate true the stored icon replaces
     * n_caiIcon; otherwise the icon the user picked is kept.
     */
    public void initData(boolean bCreate){
        try {
            //caiProp is updated automatically
            mService.dbGetCaiProperty(n_caijiao);
            mCaiName.setText(CaijiaoTags.caiProp.caiName);
            mCaiDetail.setText(CaijiaoTags.caiProp.caiDetail);
            mCaiSN.setText(CaijiaoTags.caiProp.caiSN);
            if(bCreate){
                n_caiIcon = CaijiaoTags.caiProp.caiImg;
            }
            mCaiIcon.setBackgroundResource(headArray[n_caiIcon % COUNT]);
        }catch (RemoteException e) {
            Log.e(Tag, "", e);
        }
    }
    
    /**
     * Returns the action count so the caller can tell whether anything was saved, changed or sent;
     * 0 means the user only looked.
     */
    public void btn_set_back(View v) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("n_action", n_act);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Copies the form and the chosen icon into the shared caiProp before dbUpdatePropName, which
     * saves that object for n_caijiao; the action count rises before the call, even if the service
     * call throws.
     */
    public void btn_set_save(View v) {
        n_act++;
        CaijiaoTags.caiProp.caiImg = n_caiIcon;
        CaijiaoTags.caiProp.caiName = mCaiName.getText().toString();
        CaijiaoTags.caiProp.caiDetail = mCaiDetail.getText().toString();
        try {
            mService.dbUpdatePropName(n_caijiao);
        } catch (RemoteException e) {
            Log.e(Tag, "", e);
        }               
        Toast.makeText(getApplicationContext(),
                            "恭喜！保存设置成功。",Toast.LENGTH_SHORT).show();
    }
    /**
     * Icon index for this record; it stays -1 until initData(true) copies the stored value.
     */
    private int n_caiIcon = -1;
    /**
     * Opens MainCaiIcon with the current index reduced modulo COUNT, so 0 to 9 for a non-negative
     * index; the choice comes back in onActivityResult under request code 3006.
     */
    public void btn_icon_change(View v) {
        n_act++;
        Intent intent = new Intent(this, MainCaiIcon.class);
        Bundle b = new Bundle();
        b.putInt("idcaiImg", n_caiIcon % COUNT);
        intent.putExtras(b);
        startActivityForResult(intent, 3006); 
    }
    

    public void btn_set_sendsms(View v) {
        n_act++;
        //Test mode
        if(CaijiaoTags.debugMode==11){
            sendSms2Caijiao("@NEW=OK");
        }else if(sendSms2Caijiao("@NEW="+CaijiaoTags.caiProp.caiSN)>=0){
           showExplain("重新注册中，请等待"); 
        }
    }
    /**
     * ACTION_CALL places the call to the cellar's number directly instead of only opening the
     * dialer.
     */
    public void btn_set_call(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + CaijiaoTags.caiProp.caiPhone)); 
        startActivity(callIntent);  
    }
    /**
     * -100 is a fixed code the caller reads instead of an action count; the form is not saved.
     */
    public void btn_video_local(View v) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("n_action", -100);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }
    /**
     * -200 is a second fixed code for the caller; as with the button above, nothing is saved here.
     */
    public void btn_video_delete(View v) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("n_action", -200);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }
    @Override
    public void onBackPressed(){
        btn_set_back(null);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
        case 3006:
            // The picker always answers -1. An idcaiImg of -1 there means cancel, so only values
            // >= 0 change the icon. Only the icon is shown again, so unsaved name and detail stay.
            if (resultCode == RESULT_OK)
            {
                Bundle b = data.getExtras(); // data为B中回传的Intent
                int idcaiImg = b.getInt("idcaiImg");
                if (idcaiImg >= 0) {
                    n_caiIcon = idcaiImg;
                    mCaiIcon.setBackgroundResource(headArray[n_caiIcon % COUNT]);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * report success and go back to the caller
     */
    public void addCaiPropChecked(String rcv) {
        // Called from mCallback when the service reports a successful registration; the returned
        // count includes the send that started it.
        Toast.makeText(getApplicationContext(),
                            "恭喜！新建菜窖重新注册成功。",Toast.LENGTH_SHORT).show();

        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("n_action", n_act);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }  
    /**
     * send short message for SIM card available
     * @return State. >=0 success; <0 fail;
     */
    public int sendSms2Caijiao(String sms_content)
    {    
        // Stays 0 unless a SIM state or an empty number sets one of the codes -1 to -6.
        int its_ok = 0;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        int simState = telMgr.getSimState();
        // Any state not listed, such as a ready SIM, falls through to default and sends.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                Toast.makeText(this,
                                "失败!本机SIM卡无效,请插入并激活SIM卡后重试.", Toast.LENGTH_LONG).show();
                its_ok = -1;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                Toast.makeText(this,
                                "失败!本机GSM网络被锁,请将网络解锁后重试.", Toast.LENGTH_LONG).show();
                its_ok = -2;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                Toast.makeText(this,
                                "失败!本机SIM卡无效,请输入SIM卡密码后重试.", Toast.LENGTH_LONG).show();
                its_ok = -3;
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                Toast.makeText(this,
                                "失败!本机SIM卡将失效,请输入SIM卡PUK密码后重试.", Toast.LENGTH_LONG).show();
                its_ok = -4;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                Toast.makeText(this,
                                "失败!本机GSM网络无效,请启动GSM网络连接后重试.", Toast.LENGTH_LONG).show();
                its_ok = -5;
                break;
            default:
                String phone_caijiao = CaijiaoTags.caiProp.caiPhone;
                // An empty cellar number stops the send with -6 before any message or timer is
                // started.
                if("".equals(phone_caijiao) )
                {
                    Toast.makeText(this,
                                "失败!智能菜窖内手机号码不能为空,请重新设置.", Toast.LENGTH_LONG).show();              
                    its_ok = -6;
                } else {
                    SmsManager smsManager = SmsManager.getDefault();  
                    // Both reports use request code 0, but their different actions make them
                    // separate PendingIntents, routed to sendMessage and receiver, which
                    // registerSMS listens for.
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
                    PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, new Intent("DELIVERED_SMS_ACTION"), 0);
                    // Over 70 characters the text is split by divideMessage and each part is sent
                    // alone with the same report intents; for example "@NEW=" plus a 10-character
                    // serial is 15 characters and goes as one message.
                    if(sms_content.length()>70){
                        List<String> contents=smsManager.divideMessage(sms_content);
                        for(String sms : contents){
                            smsManager.sendTextMessage(phone_caijiao, null, sms, sentPI, deliverPI);
                        }
                    }else{
                        smsManager.sendTextMessage(phone_caijiao, null, sms_content, sentPI, deliverPI);
                    }
                    Toast.makeText(MainCaiEdit.this,"与智能菜窖通信中，已完成25%",Toast.LENGTH_SHORT).show();   
                    //通信超时检查机制      
                    hCheckCaijiao.removeCallbacks(runnable);
                    hCheckCaijiao.postDelayed(runnable,5*60000); 
                    // Counts one per call, even when the text was split into parts; commit writes
                    // the value before returning.
                    int nn_sms = mPreference.getInt("usersmsnn", 0);
                    SharedPreferences.Editor mPreferenceEditor = mPreference.edit();
                    mPreferenceEditor.putInt("usersmsnn", nn_sms + 1);
                    mPreferenceEditor.commit();
                }
        }
        return its_ok;
    }
    /**
     * Reads the result code of the sent report: RESULT_OK moves progress to 50%, and any other
     * code shows a failure dialog about this phone's own connection.
     */
    private  BroadcastReceiver sendMessage=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (getResultCode()) {
            case Activity.RESULT_OK:
                Toast.makeText(context,"与智能菜窖通信中，已完成50%",Toast.LENGTH_SHORT).show();
                break;
            default:             
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(getResources().getDrawable(R.drawable.login_error_icon
                        ));
                builder.setTitle("通信失败");
                builder.setMessage("与智能菜窖通信失败。请检查:\n1.本机手机通讯是否正常\n2.本机手机资费是否充足");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;                   
            }
        }       
    };      
    /**
     * Any delivery report counts as progress to 75%; the report's contents are not checked.
     */
    private  BroadcastReceiver receiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context,"与智能菜窖通信中，已完成75%",Toast.LENGTH_LONG).show();

        }      
    };
    /**
     * isregiset records the registration so unregisterSMS knows there is something to remove.
     */
    private void registerSMS()
    {
        String SENT_SMS_ACTION = "SENT_SMS_ACTION"; 
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION"; 
        registerReceiver(sendMessage,new IntentFilter(SENT_SMS_ACTION));
        registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
        isregiset = true;
    }
    /**
     * The isregiset guard makes a second call do nothing, since unregistering a receiver that is
     * not registered throws.
     */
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
     * 3000 means waiting for the first connection, 4000 means the screen has been initialized.
     */
    private int statemachine=0;
    /**
     * Binding is asynchronous: mService is only usable after onServiceConnected has run.
     */
    public void OpenService(){
        Intent i = new Intent(this,MainService.class);
        bindService(i,mConnection, Context.BIND_AUTO_CREATE); 
    }    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.d(Tag, "onServiceDisconnected");
            mService = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(Tag, "onServiceConnected");
            // Only the connection made while the state is 3000 registers the callback and fills
            // the form; the move to 4000 stops later onServiceConnected calls from repeating it.
            if(statemachine==3000)
            {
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
    
    /**
     * explain
     */
    private void showExplain(String s){
        // null closes and forgets the popup; any other text reuses or creates the single popup and
        // shows it anchored below set_check_btn.
        if(s==null){
            if(explainPopWnd!=null){
                explainPopWnd.close();
            }
            explainPopWnd=null;
            return;
        }
        if(explainPopWnd==null){
            explainPopWnd = new ExplainPopWnd(this);       
        }
        explainPopWnd.setText(s);
        explainPopWnd.showAtPos(findViewById(R.id.set_check_btn),
                Gravity.BOTTOM, 0, 0);
    }
    //注销    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Tag, "MainCaiEdit onDestroy");
        // The callback is removed while the binding still exists; mService is null if the service
        // never connected or was disconnected.
        if (mService != null) {    
            try {      
                mService.unregisterCallback(mCallback);

            } catch (RemoteException e) {    
                // There is nothing special we need to do if the service    
                // has crashed. 
                Log.e(Tag, "", e);
            }    
        }  
        unbindService(mConnection);
         
        unregisterSMS();

        // Removing the pending timeout keeps runnable from posting a dialog for a finished
        // activity.
        hCheckCaijiao.removeCallbacks(runnable);
        showExplain(null);
    }     
}
