/*
 * Lets the user view and change one stored group record, with its name, detail, icon and type,
 * through the bound MainService. onCreate sets state 3000 and binds; the first connection in that
 * state registers mCallback, loads the record and moves to 4000. Data passes through the shared
 * static CaijiaoTags.caiGroup: dbGroupGet fills it for display, and a save copies the edited
 * values back into it before dbGroupUpdate. Each way out finishes with result -1, the value of
 * RESULT_OK, and an "n_action" extra. That extra holds the count of saves and icon picks, or -100
 * or -200 for the two video buttons.
 */
package com.privelor.wekings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvetra.smartcaijiao.ExplainPopWnd;
import com.zalvetra.smartcaijiao.MainCaiIcon;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

public class MainGroupEdit extends Activity{
   /**
    * Icon ids are reduced modulo COUNT to pick an entry of headArray; an id of 13 picks entry 3.
    */
   private static final int COUNT = 10;
   protected static final String Tag = "MainGroupEdit";
   /**
    * 3000 while waiting for the service, 4000 once the first connection has been handled.
    */
   private int statemachine = 0;
   /**
    * Counts saves and icon-picker launches; the caller receives it as "n_action".
    */
   private int n_act = 0;
   private EditText mCaiName;
   private EditText mCaiDetail;
   private TextView mCaiSN;
   private ImageButton mCaiIcon;
   private long n_caijiao = -1;
   /**
    * Taken from the record on the first load, then replaced by whatever the icon picker returns; a
    * save writes it into caiImg.
    */
   private long n_caiIcon = -1;
   /**
    * Kept in step with the radio buttons by OnCheckedChangeListenerImp: 1010 for set_com_pub, 1015
    * for set_com_wx.
    */
   private long devType=1010;
   private RadioGroup set_com_sel=null; 
   private RadioButton set_com_pub=null; 
   private RadioButton set_com_wx=null;
   private SharedPreferences mPreference;
   private int[] headArray = {
         R.drawable.caijiao100,R.drawable.caijiao100f,R.drawable.caijiao100b,R.drawable.caijiao100c,R.drawable.caijiao100d,
         R.drawable.caijiao100e,R.drawable.caijiao100g,R.drawable.caijiao100h,R.drawable.caijiao100i,R.drawable.caijiao100j,
         R.drawable.caijiao100u
     };
   private IService mService = null;
   private ExplainPopWnd  explainPopWnd = null;
 
   @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_group_edit);
        n_caijiao = (int) this.getIntent().getExtras().getLong("idcaijiao");
        mCaiName = (EditText)findViewById(R.id.caijiao_name_edit);
        mCaiDetail = (EditText)findViewById(R.id.caijiao_descript_edit);
        mCaiSN = (TextView)findViewById(R.id.login_caijiao_sn_d);
        mCaiIcon = (ImageButton)findViewById(R.id.login_caijiao_icon_btn);
        set_com_sel = (RadioGroup)super.findViewById(R.id.set_com_type); 
        set_com_pub = (RadioButton)super.findViewById(R.id.set_com_type_pub);  
        set_com_wx = (RadioButton)super.findViewById(R.id.set_com_type_wx);  
        // The check calls in initData also reach this listener, so devType follows the loaded
        // record before any save.
        set_com_sel.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());

         mPreference = getSharedPreferences("caijiao_cfg", MODE_PRIVATE);     

        // Set before binding so that onServiceConnected takes the interface and loads the data.
        statemachine=3000;
        OpenService();
   }
   
   
   /**
    * With bCreate true the icon comes from the record; with false the icon already chosen here is
    * kept while the rest is reloaded.
    */
   public void initData(boolean bCreate){
      try{
        // dbGroupGet fills CaijiaoTags.caiGroup, which the next lines read, so it must run first.
        mService.dbGroupGet(n_caijiao);
        mCaiName.setText(CaijiaoTags.caiGroup.caiName);
        mCaiDetail.setText(CaijiaoTags.caiGroup.caiDetail);
        // The serial field shows the type number in decimal, such as 1010.
        mCaiSN.setText(String.format("%d", CaijiaoTags.caiGroup.devType));
        if (bCreate)
           n_caiIcon = CaijiaoTags.caiGroup.caiImg;
        mCaiIcon.setBackgroundResource(headArray[(int)n_caiIcon%COUNT]);
        // Any type other than 1010 selects the wx button.
        if (CaijiaoTags.caiGroup.devType == 1010){
           set_com_sel.check(set_com_pub.getId());
        }else {
           set_com_sel.check(set_com_wx.getId());
        }
      }catch( RemoteException e){
         Log.e(Tag, "" ,e);
      }
   }

   public void btn_set_back(View v){
      Intent i = new Intent();
      Bundle b = new Bundle();
      b.putInt("n_action", n_act);
      i.putExtras(b);
      // -1 is the value of RESULT_OK, so the caller sees success along with the action count.
      this.setResult(-1, i);
      this.finish();
   }
   public void btn_set_save(View v){
      n_act++;
      // dbGroupUpdate gets only the id, after the edited values have been written into the shared
      // caiGroup.
      CaijiaoTags.caiGroup.caiImg = n_caiIcon;
      CaijiaoTags.caiGroup.caiName = mCaiName.getText().toString();
      CaijiaoTags.caiGroup.caiDetail = mCaiDetail.getText().toString();
      CaijiaoTags.caiGroup.devType = devType;
      
      try{
         mService.dbGroupUpdate(n_caijiao);
      }catch(RemoteException e){
         Log.e(Tag, "", e);
         // On a failed update no success toast is shown.
         return;
      }
      Toast.makeText(getApplicationContext(),"恭喜！保存设置成功。", Toast.LENGTH_SHORT).show();
   }
   public void btn_icon_change(View v){
      n_act++;
      Intent intent = new Intent(this,MainCaiIcon.class);
      Bundle b = new Bundle();
      // The picker is handed the current icon index; its answer comes back under request code
      // 3006.
      b.putInt("idcaiImg", (int)n_caiIcon%COUNT);
      intent.putExtras(b);
      this.startActivityForResult(intent, 3006);
      
   }
   
   public void btn_video_local(View v){
      Intent i = new Intent();
      Bundle b = new Bundle();
      // -100 and -200 tell the caller which video action was chosen; the activity closes without
      // saving.
      b.putInt("n_action", -100);
      i.putExtras(b);
      this.setResult(-1, i);
      this.finish();
   }
   public void btn_video_delete(View v){
      Intent i = new Intent();
      Bundle b = new Bundle();
      b.putInt("n_action", -200);
      i.putExtras(b);
      this.setResult(-1, i);
      this.finish();
   }
   
   @Override
   public void onBackPressed(){
      // The back key behaves like the on-screen back button and returns the action count.
      this.btn_set_back(null);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the icon picker's request code is handled; other results are ignored.
      switch (requestCode) {
         case 3006:
            if (resultCode == RESULT_OK){
               int idcaiImg = data.getExtras().getInt("idcaiImg");
               // A negative icon id leaves the current icon unchanged. Only the icon is shown again,
               // so unsaved name, detail and type stay as typed.
               if (idcaiImg >= 0){
                  n_caiIcon = idcaiImg;
                  mCaiIcon.setBackgroundResource(headArray[(int)n_caiIcon%COUNT]);
               }
            }
            break;
      }
   }

    private class OnCheckedChangeListenerImp implements     
            RadioGroup.OnCheckedChangeListener {

       public void onCheckedChanged(RadioGroup group, int checkedId) {  
            // A checked id that matches neither button leaves devType unchanged.
            if (set_com_pub.getId() == checkedId){  
                 devType = 1010;
            }
            else if(set_com_wx.getId()==checkedId){  
               devType = 1015;
            }
        }  
    } 
    
    
   
   public void addCaiPropChecked(String rcv){
      // Success path of the service callback: it shows a toast and closes with the action count,
      // as btn_set_back does.
      Toast.makeText( getApplicationContext(),"恭喜！新建菜窖重新注册成功。", Toast.LENGTH_SHORT).show();
      Intent i = new Intent();
      Bundle b = new Bundle();
      b.putInt("n_action", n_act);
      i.putExtras(b);
      this.setResult(-1, i);
      this.finish();
   }
   

   
   public void OpenService(){
      Intent i = new Intent(this, MainService.class);
      bindService(i, mConnection, Context.BIND_AUTO_CREATE);
   }
   
   
   /**
    * The service answers a request with a byte array. Only a first byte of 0x14 is handled; the
    * second byte then picks one of two failure messages or, for any other value, the success path.
    */
   private ICallback.Stub mCallback = new ICallback.Stub() {
      public void showResult(byte[] result){
         Log.d(Tag, " result : after call readSms4Caijiao for SignupCai");
         switch(result[0]){
         case 0x14:
            {
               if (result[1] == 0x7b){
                  Toast.makeText( getApplicationContext(),"菜窖用户已满。请删除一个不再使用的注册用户。", Toast.LENGTH_SHORT).show();
                  // Failure messages are shown both as a toast and in the popup below
                  // set_check_btn.
                  showExplain("菜窖用户已满");
               } else if (result[1] == 0x55){
                  Toast.makeText( getApplicationContext(),"新建菜窖不成功。请检查输入的参数是否正确!", Toast.LENGTH_LONG).show();
                  showExplain("新建菜窖不成功");
               } else {
                  addCaiPropChecked("OK");
                  showExplain(null);
               }
            }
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
         // Only a connection in state 3000 takes the interface, registers the callback and loads
         // the record; 4000 marks that done even if a remote call failed.
         if (statemachine == 3000){
            mService = IService.Stub.asInterface(service);
            try{
               mService.registerCallback(mCallback);
               initData(true);
            }catch( RemoteException e){
               Log.e(Tag, "" ,e);
            }
            statemachine=4000;
         }
      }
   };
   
   /**
    * A null text closes and drops the popup. Any other text reuses one popup, created on first use
    * and anchored below set_check_btn.
    */
   private void showExplain(String s){
      if (s == null){
         if (explainPopWnd != null)
            explainPopWnd.close();
         explainPopWnd = null;
      }else{
         if (explainPopWnd == null)
            explainPopWnd = new ExplainPopWnd(this);
         explainPopWnd.setText(s);
         explainPopWnd.showAtPos(this.findViewById(R.id.set_check_btn),
                 Gravity.BOTTOM, 0, 0);

      }
   }
   
   @Override
   public void onDestroy(){
      super.onDestroy();
      Log.d(Tag, "MainGroupEdit onDestroy");
      // mService is set only after a connection and cleared on disconnect, so the callback is
      // removed only for a live binding, before unbinding. The binding of onCreate is released
      // either way.
      if(mService!=null){
         try{
            mService.unregisterCallback(mCallback);
         }catch( RemoteException e){
            Log.e(Tag, "" ,e);
         }
      }
      unbindService(mConnection);
      // The popup is closed so it does not outlive the activity.
      showExplain(null);
   }
}
