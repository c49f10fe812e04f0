/*
 * Runs as a bound service that lets clients in other processes drive a DbWordsChild database
 * through the IService binder, and that watches the SMS store for messages from known numbers.
 * Binder calls pass records through static fields of CaijiaoTags: getters store the fetched record
 * there for the client to read, and adders or updaters write whatever was placed there beforehand.
 * When the SMS store changes, readSms4Caijiao scans the inbox and hands recognised bodies to the
 * parse and add methods. Those methods match the sender against stored phone numbers, write
 * readings, fan states or users, and send a short byte code to registered callbacks; handled
 * messages are then deleted. OpenDbCai must run first, because onChange does nothing until dbWord
 * is set.
 */
package com.zalvetra.toeflwords.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

public class MainService extends Service {
    private static final String Tag = "MainService";
    
	/**
	 * Marker for a reading with no valid value; averages count only values below 989.9 (this minus
	 * 10), and padding slots and an empty average are set to it.
	 */
	private static final float MAX_TEMP_FLAG=999.9f;
	private DbWordsChild dbWord=null;
	/**
	 * Earliest SMS date, in epoch milliseconds, that readSms4Caijiao still processes; OpenDbCai
	 * sets it and the first onChange moves it to the current time.
	 */
	private long t_ServiceBegin=0;
	/**
	 * While true, the next onChange scans from the time OpenDbCai found and then moves
	 * t_ServiceBegin to now, so later scans skip old messages.
	 */
	private boolean bFirstCheck=true;
	private ContentObserver smsObserver=null;

    //RemoteCallbackList，它是一个能够管理多进程的listener接口的一个类。
    private RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();

	//实现远程访问
    private IService.Stub mBinder = new IService.Stub() {
        @Override
        public void unregisterCallback(ICallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);    
            }
        }

        @Override
        public void registerCallback(ICallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }		

        // Opens a new DbWordsChild on each call and sets t_ServiceBegin to the smallest
        // dbGetCaiTimeNext over all entries, ignoring values under 10000. If no entry qualifies,
        // t_ServiceBegin stays at Long.MAX_VALUE, so it is set to now and the first-check catch-up
        // is turned off. Example: next times 0, 5000 and 1700 give no candidate, so scanning
        // starts from the call time. A failed dbInitCheck returns 0 and leaves t_ServiceBegin
        // unchanged.
        public int OpenDbCai(int db_id)throws RemoteException {
        	dbWord = new DbWordsChild(MainService.this);
        	if(dbWord.dbInitCheck()<0)return 0;
        	long t_update;
        	t_ServiceBegin=Long.MAX_VALUE;
        	int n_count=dbWord.dbGetCaiCount();
        	for(int i=0;i<n_count;i++){
        		t_update=dbWord.dbGetCaiTimeNext(i);
        		if(t_update<10*1000)continue;
        		if(t_update<t_ServiceBegin){t_ServiceBegin=t_update;}
        	}
        	// The minus 10 margin only detects that the loop found no candidate, which leaves the
        	// value at Long.MAX_VALUE.
        	if(t_ServiceBegin>Long.MAX_VALUE-10)
        	{
        		t_ServiceBegin=System.currentTimeMillis();
        		bFirstCheck=false;
        	}
        	return 0;
        }

        public int CloseDbCai(int db_id)throws RemoteException {
        	dbWord.dbUninitCheck();
        	return 0;
        }        
        
        public int dbAddTableCai(int n_caijiao)throws RemoteException {
        	dbWord.dbAddTableCai(n_caijiao);
        	return 0;
        }

        // Writes the property record the client placed in CaijiaoTags.caiProp beforehand.
        public int dbAddCaiProperty()throws RemoteException {
        	return dbWord.dbAddCaiProperty(CaijiaoTags.caiProp);
        }

        public int dbUpdatePropTime(int n_caijiao, long tim)throws RemoteException {
        	return dbWord.dbUpdatePropTime( n_caijiao, tim);
        }

        public int dbUpdatePropName(int n_caijiao)throws RemoteException {
        	return dbWord.dbUpdatePropName( n_caijiao,CaijiaoTags.caiProp);
        }
        
        public int dbDeleteTableCai(int n_caijiao)throws RemoteException {
        	dbWord.dbDeleteTableCai(n_caijiao);
        	return 0;
        }

        public int dbDeleteTableCaiUser(int n_caijiao)throws RemoteException {
        	dbWord.dbDeleteTableCaiUser(n_caijiao);
        	return 0;
        }

        public int dbDeleteTableCaiUserOne(int n_caijiao,int idUser)throws RemoteException {
        	dbWord.dbDeleteTableCaiUserOne(n_caijiao,idUser);
        	return 0;
        }

        public int dbAddCaiFan(int n_caijiao)throws RemoteException {
        	return dbWord.dbAddCaiFan(n_caijiao, CaijiaoTags.caiFan);
        }

        public int dbUpdateCaiFan(int n_caijiao)throws RemoteException {
        	return dbWord.dbUpdateCaiFan(n_caijiao, CaijiaoTags.caiFan);
        }

        public int dbAddCaiTs(int n_caijiao)throws RemoteException {
        	return dbWord.dbAddCaiTs(n_caijiao, CaijiaoTags.caiTs);
        }

        public int dbAddCaiUser(int n_caijiao)throws RemoteException {
        	return dbWord.dbAddCaiUser(n_caijiao, CaijiaoTags.caiUser);
        }

        public int dbGetUserNextNewId(int n_caijiao)throws RemoteException {
        	return dbWord.dbGetUserNextNewId(n_caijiao);
        }

        public int dbCaiPropUpdateTime(int caiId,long timeUpdate)throws RemoteException {
        	return dbWord.dbCaiPropUpdateTime( caiId, timeUpdate);
        }

        // Returns 1 and publishes the record in CaijiaoTags.caiProp when found; on 0 the previous
        // caiProp value stays in place.
        public int dbGetCaiProperty(int caiId)throws RemoteException {
        	CaiProp ret=dbWord.dbGetCaiProperty( caiId );
        	if(ret!=null){
        		CaijiaoTags.caiProp=ret;
        		return 1;
        	}
        	return 0;
        }

        public int dbGetCaiNextNewId()throws RemoteException {
        	return dbWord.dbGetCaiNextNewId();
        }

        public int dbGetCaiCount()throws RemoteException {
        	return dbWord.dbGetCaiCount();
        }

        // Cursor-style read: clients call dbGetCaiCount first, then this with positions 0 to
        // count-1, and read each result from CaijiaoTags.caiProp.
        public int dbGetCaiNext(int cursorpos)throws RemoteException {
        	CaijiaoTags.caiProp=dbWord.dbGetCaiNext(cursorpos);
        	return 0;
        }

        public int dbGetCaiFan(int n_caijiao,long anTime)throws RemoteException {
           	return 0;
        }

        public int dbGetFanCount(int n_caijiao)throws RemoteException {
        	return dbWord.dbGetFanCount(n_caijiao);
        }

        public int dbGetFanNext(int cursorpos)throws RemoteException {
        	CaijiaoTags.caiFan=dbWord.dbGetFanNext(cursorpos);
           	return 0;
        }

        public int dbGetCaiTs(int n_caijiao,long anTime)throws RemoteException {
        	TsData ret=dbWord.dbGetCaiTsVal(n_caijiao,anTime);
        	if(ret!=null){
        		CaijiaoTags.caiTs=ret;
        		return 1;
        	}
        	return 0;
        }

        // Overwrites only tsVal[6] to tsVal[15] of the record already in CaijiaoTags.caiTs, so
        // dbGetCaiTs has to be called first to load slots 0 to 5.
        public int dbGetCaiTs2Val(int n_caijiao,long anTime)throws RemoteException {
        	TsData ret=dbWord.dbGetCaiTs2Val(n_caijiao,anTime);
        	if(ret!=null){
        		for(int mm=0;mm<10;mm++)
        			CaijiaoTags.caiTs.tsVal[mm+6]=ret.tsVal[mm+6];
        		return 1;
        	}
        	return 0;
        }

        public int dbGetTsCount(int n_caijiao)throws RemoteException {
        	return dbWord.dbGetTsCount(n_caijiao);
        }

        public int dbGetTsNext(int cursorpos)throws RemoteException {
        	CaijiaoTags.caiTs=dbWord.dbGetTsNext(cursorpos);
        	return 0;
        }

        public int dbGetUserCount(int n_caijiao)throws RemoteException {
        	return dbWord.dbGetUserCount(n_caijiao);
        }

        public int dbGetUserNext(int cursorpos)throws RemoteException {
        	CaijiaoTags.caiUser=dbWord.dbGetUserNext(cursorpos);
        	return 0;
        }

        public int dbUpdateCaiProp2(int n_caijiao,int item,long tim)throws RemoteException {
        	return dbWord.dbUpdateCaiProp2(n_caijiao, item,tim);
        }

        public long dbGetCaiProp2(int caiId,int item)throws RemoteException {
        	return dbWord.dbGetCaiProp2(caiId,item);
        }

        // Writes the CaijiaoTags.caiProp2 value the client set, the counterpart of
        // dbGetCaiProp2Rsv4 below.
        public int dbUpdateCaiProp2Rsv4(int caiId,int item)throws RemoteException {
        	return dbWord.dbUpdateCaiProp2Rsv4(caiId,item,CaijiaoTags.caiProp2);
        }

        public int dbGetCaiProp2Rsv4(int caiId,int item)throws RemoteException {
        	CaijiaoTags.caiProp2=dbWord.dbGetCaiProp2Rsv4(caiId,item);
        	return 0;
        }

        public int dbBeginReadSms(byte idCallback)throws RemoteException {
        	return 0;
        }
        
        // Group, Ts and Fan record calls follow the same mailbox pattern through caiGroup, caiTs1
        // and caiFan1: Add writes the field, GetNext and Get fill it, and Get returns 1 only when
        // a record was found.
        public int dbGroupAdd()throws RemoteException {
        	return dbWord.dbGroupAdd(CaijiaoTags.caiGroup);
        }
        
        public int dbGroupGetCount( long parent_id )throws RemoteException {
        	return dbWord.dbGroupGetCount( parent_id );
        }
        
        public int dbGroupGetNext( int cursorpos )throws RemoteException {
        	CaijiaoTags.caiGroup =dbWord.dbGroupGetNext( cursorpos );
        	return 0;
        }
        
        public int dbGroupDel( long keyNo )throws RemoteException {
        	return dbWord.dbGroupDel( keyNo );
        }
        
        public int dbGroupGet( long keyNo )throws RemoteException {
        	CaiGroup ret=dbWord.dbGroupGet( keyNo );
        	if(ret!=null){
        		CaijiaoTags.caiGroup=ret;
        		return 1;
        	}
        	return 0;
        }
        
        public int dbGroupUpdate(long keyNo)throws RemoteException {
        	return dbWord.dbGroupUpdate( keyNo,CaijiaoTags.caiGroup);
        }
        
        public int dbTsAdd()throws RemoteException {
        	return dbWord.dbTsAdd(CaijiaoTags.caiTs1);
        }
        
        public int dbTsGetCount( long parent_id )throws RemoteException {
        	return dbWord.dbTsGetCount( parent_id );
        }
        
        public int dbTsGetNext( int cursorpos )throws RemoteException {
        	CaijiaoTags.caiTs1 =dbWord.dbTsGetNext( cursorpos );
        	return 0;
        }
        
        public int dbTsDel( long keyNo )throws RemoteException {
        	return dbWord.dbTsDel( keyNo );
        }
        
        public int dbTsGet( long keyNo )throws RemoteException {
        	TsRecord ret=dbWord.dbTsGet( keyNo );
        	if(ret!=null){
        		CaijiaoTags.caiTs1=ret;
        		return 1;
        	}
        	return 0;
        }
        
        public int dbTsCheck(long uuid, long tsTime)throws RemoteException {
        	return dbWord.dbTsCheck( uuid,tsTime );
        }
        
        public int dbFanAdd()throws RemoteException {
        	return dbWord.dbFanAdd(CaijiaoTags.caiFan1);
        }
        
        public int dbFanGetCount( long parent_id )throws RemoteException {
        	return dbWord.dbFanGetCount( parent_id );
        }
        
        public int dbFanGetNext( int cursorpos )throws RemoteException {
        	CaijiaoTags.caiFan1 =dbWord.dbFanGetNext( cursorpos );
        	return 0;
        }
        
        public int dbFanDel( long keyNo )throws RemoteException {
        	return dbWord.dbFanDel( keyNo );
        }
        
        public int dbFanGet( long keyNo )throws RemoteException {
        	FanRecord ret=dbWord.dbFanGet( keyNo );
        	if(ret!=null){
        		CaijiaoTags.caiFan1=ret;
        		return 1;
        	}
        	return 0;
        }

    };
    
	//必须实现的方法
	//当有客户端绑定的时候，该方法就会被调用
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(Tag, "onBind");
		return mBinder;
	}    
    //service被创建的时候执行
    public void onCreate() {
        Log.d(Tag, "onCreate");
        super.onCreate();
 		ContentResolver cr = this.getContentResolver();
 		if(cr!=null)
 		{
 			// The Handler is bound to the thread that runs onCreate, so onChange and all SMS
 			// parsing run on that thread.
 			smsObserver = new SMSObserver(new Handler());
 			cr.registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
 		}
    }
    
//资源的清理工作放入onDestroy中
	public void onDestroy() {
	    // kill unregisters every callback, so no broadcast reaches clients after this point.
	    mCallbacks.kill();
	    if(smsObserver!=null)getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
	
	public class SMSObserver extends ContentObserver{
		// Constructor  
        public SMSObserver(Handler handler) {  
            super(handler);
        }
        
        /**
         * Skips all SMS work until OpenDbCai has created dbWord, which is why the parse methods
         * below can rely on it being set.
         */
        public void onChange(boolean selfChange) {
        	if(dbWord!=null){
        		readSms4Caijiao(t_ServiceBegin);
        		if(bFirstCheck){
        			bFirstCheck=false;
            		t_ServiceBegin=System.currentTimeMillis();
        		}
        	}
         	Log.d(Tag, "SMS inbox is onChange");
		}
	}

    /**
     * Reads the whole inbox and handles each message dated at or after t_begin. A body starting
     * with "@" goes to parseSms4Caijiao; the two plain-text forms are matched with String.matches,
     * which must match the whole body. A message is deleted only when its handler returns a value
     * above 0, and that includes the 2 and 3 codes for status or short-data replies, so those are
     * removed too.
     */
    public void readSms4Caijiao(long t_begin)   
    {   
    	Cursor cursor;
		ContentResolver cr = this.getContentResolver();
		if(cr==null)return;
    	
    	try   
    	{	
    		cursor = cr.query(Uri.parse("content://sms/inbox"), null, null, null, null);   
    	}   
    	catch (Exception e)   
    	{   
    		e.printStackTrace();
    		return;
    	}

    	// An empty inbox ends the scan here, because moveToFirst and the do-while below assume at
    	// least one row.
    	if(cursor.getCount()<1)
    	{
    		cursor.close();
    		return;
    	}
    	
		cursor.moveToFirst();   
		do{   
			long nDate = 0;   
			String date_sms = cursor.getString(cursor.getColumnIndexOrThrow("date"));
			try{
				nDate = Long.parseLong(date_sms);  
			} 
			catch(NumberFormatException e)  
			{
				return;
			}
			// The date column holds epoch milliseconds, the same unit as t_ServiceBegin.
			if(nDate<t_begin)continue;
			
			String content=cursor.getString(cursor.getColumnIndexOrThrow("body"));
			if(content.startsWith("@")){
				String pid   =cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				String sender=cursor.getString(cursor.getColumnIndexOrThrow("address"));
				// The SMS date and sender are appended as the last two comma fields; every add
				// method reads them from positions length-2 and length-1.
				if(parseSms4Caijiao(content+","+date_sms+","+sender)>0){
					parseSms4CaijiaoEnd(pid);
				}
			}
			else if( content.matches("(?i)号码为.*的菜窖风机") ){
				String pid   =cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				String sender=cursor.getString(cursor.getColumnIndexOrThrow("address"));
				int fanOn=-1;
				if(content.contains("开启了您的号码为"))
					fanOn=1;
				else if(content.contains("关闭了您的号码为"))
					fanOn=0;
				// Takes the text between the first "号码为" (skipped by its 3 characters) and "的用户"
				// as the user number, and stores it before the fan state is known.
				CaijiaoTags.caiFan.fanUser=content.substring(content.indexOf("号码为")+3, content.indexOf("的用户"));
				if(fanOn>=0 && addCaiFanSmsToDb(content+","+date_sms+","+sender ,fanOn)>0){
					parseSms4CaijiaoEnd(pid);
				}
			}
			else if( content.matches("(?i)您在菜窖.*的操作权限被号码为.*删除") ){
				String pid   =cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				String sender=cursor.getString(cursor.getColumnIndexOrThrow("address"));
				if(tobeDelCaiPropFromDb(sender)>0){
					parseSms4CaijiaoEnd(pid);
				}
			}
		} while(cursor.moveToNext());
		cursor.close();
    }

	/**
	 * Splits on "=" and sends element 1 to the handler named by the tag. Only the text between the
	 * first and second "=" is passed on, so the appended date and sender arrive only when the body
	 * has a single "=". An unknown tag returns -10 and the message is kept.
	 */
	public int parseSms4Caijiao( String content ){
		String[] content_rcv=content.split("=");
		if(content_rcv[0].equals("@DATA")){
			return addCaiDataToDb(content_rcv[1]);
		}else if(content_rcv[0].equals("@NEW")){
			return addCaiPropToDb(content_rcv[1]);
		}else if(content_rcv[0].equals("@SWITCH")){
			return addCaiFanStateToDb(content_rcv[1]);
		}else if(content_rcv[0].equals("@USER")){
			return addCaiUsersToDb(content_rcv[1]);
		}else if(content_rcv[0].equals("@DEL")){
			return delCaiUsersFromDb(content_rcv[1]);
		}
		return -10;
	}
	
	/**
	 * Deletes the message by its _id. Any failure is swallowed and the result is always 0, so
	 * callers ignore it.
	 */
	public int parseSms4CaijiaoEnd( String pid ){
       	try { 
   			ContentResolver cr = this.getContentResolver();
   			if(cr==null)return 0;
       		cr.delete(Uri.parse("content://sms/"+pid), null, null);
       	} catch(Exception e) {
       		
       	}  
       	return 0;
	}
	
	/**
	 * Expects six float fields at 0 to 5, a fan state at 6, up to ten extra values from index 11,
	 * then the date and sender. Example: 15 fields give n_extend 2, so data_rcv[11] and [12] fill
	 * tsVal[6] and [7]; with the minimum 12 fields n_extend is -1 and no extras are read. The
	 * reading is added only when none exists at that time, and fan state plus prop2 item 1 are
	 * then updated and code 16 is broadcast.
	 */
	public int addCaiDataToDb( String content_rcv ){
		// Bodies shorter than 43 characters return 3, which is above 0, so readSms4Caijiao still
		// deletes the message.
		if(content_rcv.length()<43){
			Toast.makeText(getApplicationContext(), "接收的数据不正确!",Toast.LENGTH_SHORT).show();
			return 3;
		}
		
		if(dbWord==null)return -2;
		
		String[] data_rcv=content_rcv.split(",");
		if(data_rcv.length<12)return -5;
		String nCaiPhone;
		String nSmsSender=data_rcv[data_rcv.length-1];
		// Phone numbers are compared by their last 11 characters, so a sender carrying a prefix
		// still matches a stored number without one.
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		int n_count=dbWord.dbGetCaiCount();
		String nCaiUserPhone="";
		// Linear scan over stored entries by index; the first entry whose trimmed phone equals the
		// sender wins, and entries with a null phone are skipped.
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				nCaiUserPhone = dbWord.dbGetCaiUserPhoneNext(i);
				break;
			}
		}
		
		if(n_caijiao<0)return -1;
		
		int n_extend = data_rcv.length-13;
		if(n_extend>10)n_extend=10;
		long cur_time;
		float s_validTs=0.0f;
		int n_validTs=0;
		try{
			cur_time=Long.parseLong(data_rcv[data_rcv.length-2]);  
			CaijiaoTags.caiTs.tsTime=cur_time;
			CaijiaoTags.caiTs.tsVal[0] = Float.parseFloat(data_rcv[0]);
			CaijiaoTags.caiTs.tsVal[1] = Float.parseFloat(data_rcv[1]);
			CaijiaoTags.caiTs.tsVal[2] = Float.parseFloat(data_rcv[2]);
			CaijiaoTags.caiTs.tsVal[3] = Float.parseFloat(data_rcv[3]);
			CaijiaoTags.caiTs.tsVal[4] = Float.parseFloat(data_rcv[4]);
			CaijiaoTags.caiTs.tsVal[5] = Float.parseFloat(data_rcv[5]);
			for(int jj=0;jj<n_extend;jj++)
				CaijiaoTags.caiTs.tsVal[jj+6] = Float.parseFloat(data_rcv[jj+11]);
			// Averages tsVal[1] to tsVal[n_extend+5]; tsVal[0] is left out. Example: with n_extend
			// 0 and tsVal[1..5] = 2, 4, 999.9, 6, 8, only four values are valid, so tsAvg = 20/4 =
			// 5.
			for(int kk=0;kk<n_extend+5;kk++){
				if(CaijiaoTags.caiTs.tsVal[kk+1]<MAX_TEMP_FLAG-10){
					n_validTs++;
					s_validTs+=CaijiaoTags.caiTs.tsVal[kk+1];
				}
			}
			if(n_validTs>0)
				CaijiaoTags.caiTs.tsAvg=s_validTs/n_validTs;
			else
				CaijiaoTags.caiTs.tsAvg=MAX_TEMP_FLAG;
		} 
		catch(NumberFormatException e)  
		{
			return -4;
		}
		if(dbWord.dbGetCaiTs(n_caijiao, CaijiaoTags.caiTs.tsTime)<1)
			dbWord.dbAddCaiTs( n_caijiao, CaijiaoTags.caiTs );
		// Unfilled extra slots are padded with the marker before the second store, so stale values
		// from an earlier message are never saved.
		if(n_extend>0){
			for(int pp=n_extend;pp<10;pp++){
				CaijiaoTags.caiTs.tsVal[pp+6] = MAX_TEMP_FLAG;
			}
			if(dbWord.dbGetCaiTs2(n_caijiao, CaijiaoTags.caiTs.tsTime)<1)
				dbWord.dbAddCaiTs2( n_caijiao, CaijiaoTags.caiTs );
		}
		
		CaijiaoTags.caiFan.fanTime=cur_time;
		try{
			CaijiaoTags.caiFan.fanState=Integer.parseInt(data_rcv[6]);  
		} 
		catch(NumberFormatException e)  
		{
			return -6;
		}
		CaijiaoTags.caiFan.fanRsv=0;
		// The local number is used as fanUser only when it has exactly 11 characters; otherwise
		// the user phone stored with the matched entry is used.
		if(CaijiaoTags.caiPhoneLocal!=null && CaijiaoTags.caiPhoneLocal.length()==11)
			CaijiaoTags.caiFan.fanUser=CaijiaoTags.caiPhoneLocal;
		else
			CaijiaoTags.caiFan.fanUser=nCaiUserPhone;
		// Updates a fan record that already exists at this time and adds one otherwise, so a
		// repeated message does not create a duplicate.
		if(dbWord.dbGetCaiFan(n_caijiao, CaijiaoTags.caiFan.fanTime)>0)
			dbWord.dbUpdateCaiFan( n_caijiao, CaijiaoTags.caiFan );
		else
			dbWord.dbAddCaiFan( n_caijiao, CaijiaoTags.caiFan );
		
		dbWord.dbUpdateCaiProp2( n_caijiao,1, cur_time);
		callBack(new byte[]{16});
		return 1;
	}
	
	public int addCaiFanStateToDb( String content_rcv ){
		if(content_rcv.length()<30){
			Toast.makeText(getApplicationContext(), "接收的数据不正确!",Toast.LENGTH_SHORT).show();
			return 3;
		}
		
		if(dbWord==null)return -2;
		
		String[] data_rcv=content_rcv.split(",");
		if(data_rcv.length<4)return -5;
		String nCaiPhone;
		String nSmsSender=data_rcv[data_rcv.length-1];
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		int n_count=dbWord.dbGetCaiCount();
		String nCaiUserPhone="";
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				nCaiUserPhone = dbWord.dbGetCaiUserPhoneNext(i);
				break;
			}
		}
		
		if(n_caijiao<0)return -1;
		
		try{
			CaijiaoTags.caiFan.fanTime=Long.parseLong(data_rcv[data_rcv.length-2]); 
			CaijiaoTags.caiFan.fanState=Integer.parseInt(data_rcv[0]);  
		} 
		catch(NumberFormatException e)  
		{
			return -6;
		}
			
		if(CaijiaoTags.caiFan.fanState>=2){
			Toast.makeText(getApplicationContext(),"菜窖有故障,请立即维修设备!",Toast.LENGTH_LONG).show();
			return -4;
		}
		

		CaijiaoTags.caiFan.fanRsv=10;
		if(CaijiaoTags.caiPhoneLocal!=null && CaijiaoTags.caiPhoneLocal.length()==11)
			CaijiaoTags.caiFan.fanUser=CaijiaoTags.caiPhoneLocal;
		else
			CaijiaoTags.caiFan.fanUser=nCaiUserPhone;
		if(dbWord.dbGetCaiFan(n_caijiao, CaijiaoTags.caiFan.fanTime)>0)
			dbWord.dbUpdateCaiFan( n_caijiao, CaijiaoTags.caiFan );
		else
			dbWord.dbAddCaiFan( n_caijiao, CaijiaoTags.caiFan );
		
		dbWord.dbUpdateCaiProp2( n_caijiao,1, CaijiaoTags.caiFan.fanTime);
		callBack(new byte[]{18,(byte)CaijiaoTags.caiFan.fanState});
		return 1;
	}

	/**
	 * Like addCaiFanStateToDb, but the state comes from the plain-text notice, and fanUser keeps
	 * the number parsed by readSms4Caijiao instead of being replaced here.
	 */
	public int addCaiFanSmsToDb( String content_rcv, int fanOn ){
		if(content_rcv.length()<30){
			Toast.makeText(getApplicationContext(), "接收的数据不正确!",Toast.LENGTH_SHORT).show();
			return 3;
		}
		
		if(dbWord==null)return -2;
		
		String[] data_rcv=content_rcv.split(",");
		if(data_rcv.length<3)return -5;
		String nCaiPhone;
		String nSmsSender=data_rcv[data_rcv.length-1];
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		int n_count=dbWord.dbGetCaiCount();
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				break;
			}
		}
		
		if(n_caijiao<0)return -1;
		
		try{
			CaijiaoTags.caiFan.fanTime=Long.parseLong(data_rcv[data_rcv.length-2]); 
			CaijiaoTags.caiFan.fanState=fanOn;  
		} 
		catch(NumberFormatException e)  
		{
			return -6;
		}
			
		if(CaijiaoTags.caiFan.fanState>=2){
			Toast.makeText(getApplicationContext(),"菜窖有故障,请立即维修设备!",Toast.LENGTH_LONG).show();
			return -4;
		}
		

		CaijiaoTags.caiFan.fanRsv=10;
		if(dbWord.dbGetCaiFan(n_caijiao, CaijiaoTags.caiFan.fanTime)>0)
			dbWord.dbUpdateCaiFan( n_caijiao, CaijiaoTags.caiFan );
		else
			dbWord.dbAddCaiFan( n_caijiao, CaijiaoTags.caiFan );
		
		dbWord.dbUpdateCaiProp2( n_caijiao,1, CaijiaoTags.caiFan.fanTime);
		callBack(new byte[]{18,(byte)CaijiaoTags.caiFan.fanState});
		return 1;
	}
	
	public int addCaiPropToDb( String content_rcv ){
		int retCodeSms=2;
		String[] data_rcv=content_rcv.split(",");
		if(data_rcv[0].equals("OK") || data_rcv[0].equals("ALREADY")){
			String nCaiPhone;
			String nSmsSender=data_rcv[data_rcv.length-1];
			if(nSmsSender.length()>11){
				nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
			}
			
			int n_caijiao=-1;
			int n_count=dbWord.dbGetCaiCount();
			for(int i=0;i<n_count;i++){
				nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
				if(nCaiPhone==null)continue;
				if(nCaiPhone.length()>11){
					nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
				}
				if(nCaiPhone.equals(nSmsSender)){
					n_caijiao=dbWord.dbGetCaiIDNext(i);
					break;
				}
			}
			
			if(n_caijiao<0)return -1;
			dbWord.dbUpdatePropTime( n_caijiao, System.currentTimeMillis() );
			
			String targetNo=data_rcv[1];
			if(targetNo.length()>11){
				targetNo=targetNo.substring(targetNo.length()-11);
			}
			if(targetNo.length()==11){
				dbWord.dbUpdatePropUser( n_caijiao, targetNo );
				CaijiaoTags.caiPhoneLocal=targetNo;
			}
			callBack(new byte[]{20,1});
			retCodeSms=1;
		}else{
			if( data_rcv[0].equals("FULL") ){
				callBack(new byte[]{20,123});
			}else{
				callBack(new byte[]{20,85});
				retCodeSms=3;
			}
		}
		return retCodeSms;
	}
	
	public int addCaiUsersToDb( String content_rcv ){
		if(dbWord==null)return -2;
		
		String[] data_rcv=content_rcv.split(",");
		String nCaiPhone;
		String nSmsSender=data_rcv[data_rcv.length-1];
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		int n_count=dbWord.dbGetCaiCount();
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				break;
			}
		}
		
		if(n_caijiao<0)return -1;
		
		// When prop2 item 3 equals 16448, the user table is cleared, the item is reset to 0 and
		// numbering restarts at 1; otherwise numbering continues from the next free id.
		int start_no=1;
		if(dbWord.dbGetCaiProp2( n_caijiao, 3)==16448){
			dbWord.dbDeleteTableCaiUser( n_caijiao );
			dbWord.dbUpdateCaiProp2( n_caijiao,3, 0);
			start_no=1;
		}else{
			start_no=dbWord.dbGetUserNextNewId( n_caijiao );
		}
		// User numbers occupy data_rcv[2] to data_rcv[length-3]. Example: 7 fields give entries 2,
		// 3 and 4. userId is set before the duplicate check, so a skipped duplicate leaves a gap
		// in the ids.
		for(int mm=0;mm<data_rcv.length-4;mm++){
			CaijiaoTags.caiUser.userId = mm+start_no;
			CaijiaoTags.caiUser.userPhone = data_rcv[mm+2];
			if(data_rcv[mm+2].length()>11){
				CaijiaoTags.caiUser.userPhone = data_rcv[mm+2].substring(data_rcv[mm+2].length()-11);
			}
			if(dbWord.dbGetCaiUser( n_caijiao, CaijiaoTags.caiUser.userPhone )>0)
				continue;
			CaijiaoTags.caiUser.userName = "";
			CaijiaoTags.caiUser.userState = 0;
			dbWord.dbAddCaiUser( n_caijiao, CaijiaoTags.caiUser );
		}
		
		callBack(new byte[]{22});
		return 1;
	}

	public int delCaiUsersFromDb( String content_rcv ){
		int retCodeSms=0;
		
		String[] data_rcv=content_rcv.split(",");
		if( data_rcv[0].equals("OK") || data_rcv[0].equals("ERROR") || data_rcv[0].equals("NOT") || data_rcv[0].equals("FAULT") ){
			retCodeSms=1;
		}else{
			retCodeSms=3;
			Toast.makeText(getApplicationContext(), "删除菜窖不成功。请检查输入的参数是否正确!", Toast.LENGTH_LONG).show();
			return retCodeSms;
		}
		
		if(dbWord==null)return -1;
		
		String nCaiPhone;
		String nSmsSender=data_rcv[data_rcv.length-1];
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		String nCaiUserPhone="";
		int n_count=dbWord.dbGetCaiCount();
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				nCaiUserPhone = dbWord.dbGetCaiUserPhoneNext(i);
				break;
			}
		}
		
		// No matching entry returns -4, so the message stays in the inbox.
		if(n_caijiao<0)return -4;
		
		String targetNo=data_rcv[1];
		if(targetNo.length()>11){
			targetNo=targetNo.substring(targetNo.length()-11);
		}
		if( targetNo.equals(nCaiUserPhone) ){
			dbWord.dbDeleteTableCai(n_caijiao);
			callBack(new byte[]{24,(byte)n_caijiao});
		}else{
			dbWord.dbDeleteTableCaiUser(n_caijiao,targetNo);
			callBack(new byte[]{25,(byte)n_caijiao});
		}
		return retCodeSms;
	}
	
	/**
	 * Handles the plain-text removal notice: the entry matched by sender gets its property time
	 * set to 0x0fc8, and code 28 with the entry id is broadcast. There is no null check on dbWord
	 * because only readSms4Caijiao reaches this, after onChange has checked it.
	 */
	public int tobeDelCaiPropFromDb( String sender ){
		String nCaiPhone;
		String nSmsSender=sender;
		if(nSmsSender.length()>11){
			nSmsSender=nSmsSender.substring(nSmsSender.length()-11);
		}
		
		int n_caijiao=-1;
		int n_count=dbWord.dbGetCaiCount();
		for(int i=0;i<n_count;i++){
			nCaiPhone = dbWord.dbGetCaiPhoneNext(i);
			if(nCaiPhone==null)continue;
			if(nCaiPhone.length()>11){
				nCaiPhone=nCaiPhone.substring(nCaiPhone.length()-11);
			}
			if(nCaiPhone.equals(nSmsSender)){
				n_caijiao=dbWord.dbGetCaiIDNext(i);
				break;
			}
		}
		
		if(n_caijiao<0)return -1;
		
		dbWord.dbUpdatePropTime(n_caijiao,0x0fc8);
		callBack(new byte[]{28,(byte)n_caijiao});
		return 1;
	}

	/**
	 * First byte of result tells clients which event occurred; any later bytes carry the state or
	 * entry id.
	 */
	private void callBack(byte[] result) {
		// beginBroadcast must be paired with finishBroadcast and cannot be nested, so this is the
		// only place that starts a broadcast.
		final int N = mCallbacks.beginBroadcast();
	    for (int i=0; i<N; i++) {
	        try {
	            mCallbacks.getBroadcastItem(i).showResult(result);
	        } catch (RemoteException e) {
	            // The RemoteCallbackList will take care of removing
	            // the dead object for us.
	        	Log.e(Tag, "", e);
	        }
	    }
	    mCallbacks.finishBroadcast();
	}
	
}
