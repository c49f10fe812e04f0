/*
 * Shared static state and small helpers. Each static field holds one instance of the package's
 * records, which any code reads and writes in place. The methods format millisecond times as
 * strings and parse them back, bucket times by hour or five-minute slot, compare phone numbers by
 * their last eleven characters, and check strings. Formatting and slot helpers use the device's
 * default time zone, so one millisecond value can give different strings on differently configured
 * devices.
 */
package com.zalvetra.toeflwords.service;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class CaijiaoTags {
    
    public static String DB_NAME_USER = "caijiao100.db";
    /**
     * Created once at class load; callers share these objects rather than passing copies.
     */
    public static CaiProp caiProp= new CaiProp(); 
    public static FanInfo  caiFan= new FanInfo(); 
    public static TsData   caiTs = new TsData(); 
    public static UserInfo caiUser = new UserInfo();
    public static CaiGroup caiGroup = new CaiGroup(); 
    public static FanRecord caiFan1= new FanRecord(); 
    public static TsRecord  caiTs1 = new TsRecord(); 

    public static String caiPhoneLocal;
    public static int debugMode = 0;
    public static String caiProp2;

    public static String sessionid = null;
    public static int sm_server_com = 60*1000;
    public static Bundle wxBundle = null;
    
    CaijiaoTags()
    {

    }
    
    /**
     * Each call builds its own SimpleDateFormat, so concurrent callers never share one; that class
     * is not thread-safe.
     */
    public static String getCurrentTimeStr() {
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(d);
    }
    
    public static String getTimeMsStr(long time_ms) {
        Date d = new Date(time_ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(d);
    }
    
    public static String getMMDDMsStr(long time_ms) {
        Date d = new Date(time_ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(d);
    }
    
    public static String getHHmmMsStr(long time_ms) {
        Date d = new Date(time_ms);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(d);
    }
    
    // Parses a two-digit-year date such as "yy/MM/ddHH:mm:ss"; returns 0 if it can't be parsed
    public static long getMsFromDate(String strDate){ 
           if(strDate==null) return 0; 
           long ms = 0;
           Calendar cal = Calendar.getInstance(); 
           try { 
              SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/ddHH:mm:ss"); 
              cal.setTime(simpleDateFormat.parse("20"+strDate)); 
              ms = cal.getTimeInMillis();
           } catch (ParseException e) { 
            e.printStackTrace(); 
           } 
           return ms; 
          }    
    
    /**
     * Parses the same pattern getTimeMsStr writes; like getMsFromDate it returns 0 for null or
     * unparseable input, which cannot be told apart from the epoch itself.
     */
    public static long getMsFromDate2(String strDate){ 
        if(strDate==null) return 0; 
        long ms = 0;
        Calendar cal = Calendar.getInstance(); 
        try { 
           SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
           cal.setTime(simpleDateFormat.parse(strDate)); 
           ms = cal.getTimeInMillis();
        } catch (ParseException e) { 
         e.printStackTrace(); 
        } 
        return ms; 
       }   
    
    /**
     * Hour 0 to 23 in the default time zone, via the deprecated Date getter.
     */
    public static int getHourFromMs(long time_ms) {
        Date d = new Date(time_ms);
        return d.getHours();
    }
    
    // Index of the 5-minute slot within the current 12-hour half of the day
    public static int getDeltaFromMs(long time_ms) {
        Date d = new Date(time_ms);
        int hh = d.getHours();
        int delta=0;
        // The result ranges 0 to 143: 12:30 gives 1800/300 = 6, 14:35 gives (7200+2100)/300 = 31.
        if (hh >= 12)
            delta = ((hh-12)*3600 + d.getMinutes()*60 + d.getSeconds())/300;
        else
            delta = (hh*3600 + d.getMinutes()*60 + d.getSeconds())/300;
        return delta;
    }
    
    /**
     * Counts list entries whose last eleven characters equal those of rcv_phone, so country
     * prefixes are ignored: "+8600012345678" against "00012345678,123,00012345678" gives 2, with
     * "123" skipped as too short. Returns 0 when rcv_phone is under eleven characters.
     */
    public static int checkRecivedPhoneNo(String rcv_phone, String caiPhones) {
        int bRet=0;
        if(rcv_phone.length() < 11) return 0;
        String phone_target = rcv_phone.substring(rcv_phone.length()-11);
        String[] phones = caiPhones.split(",");
        for(int ii=0; ii < phones.length; ii++) {
            if(phones[ii].length()>=11 && phones[ii].substring(phones[ii].length()-11).equals(phone_target))
                bRet++;
        }
        
        return bRet;
    }
     
    /**
     * Whole-string match of an optional sign then digits: "-42" is true, " 42" false; there is no
     * size limit, so the value may not fit an int.
     */
    public static boolean isInteger(String str) {
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        return str.matches("[+-]?\\d+");
    }    
     
    /**
     * True as soon as a single or double quote appears; an empty string gives false.
     */
    public static boolean isBadDbString(String str) {
        boolean bRet = false;
        
        for (int ii=0; ii < str.length(); ii++) {
            char ch = str.charAt(ii);
            if(ch == '\'' || ch == '"') {
                bRet = true;
                break;
            }
        }
           
        return bRet;
    }    
    
    public static final boolean isValidPhoneNumber(CharSequence target) {
        if (target == null || TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }    

    /**
     * Falls back to 10 when the SDK string is not a number.
     */
    public static int getAndroidSDKVersion() {  
        int version = 10;  
        try {  
            version = Integer.valueOf(Build.VERSION.SDK);  
        } catch (NumberFormatException e) {  

        }  
        return version;  
    } 
    
}
