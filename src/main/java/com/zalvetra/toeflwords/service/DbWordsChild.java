/*
 * Stores a set of devices and their logs in one SQLite database through Android's
 * SQLiteOpenHelper, building every statement as text with String.format. Two shared property
 * tables hold one row per device, keyed by the device number plus 30201000, and each device passed
 * to dbAddTableCai gets its own fan, ts, ts2 and user tables named 't' plus a base number plus the
 * device number. Four more tables with fixed names hold groups, device properties, and ts and fan
 * records; the group, ts and fan tables are keyed by keyNo and filtered by a user or device uid.
 * dbInitCheck must run before anything else. Listings work in two steps: a Count method opens a
 * cursor kept in a field, and matching Next methods read its rows by position until dbUninitCheck
 * closes everything.
 */
package com.zalvetra.toeflwords.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * Every add, update and delete method that returns an int returns 0. A statement SQLite rejects
 * shows up as the SQLException that execSQL throws, not as a return value.
 */
public class DbWordsChild extends SQLiteOpenHelper {
	/**
	 * Holds the result of one-off lookups: next free ids, single rows and existence counts. Each
	 * method that assigns it also closes it before returning, so it never stays open between
	 * calls.
	 */
	private Cursor cursorWord = null;
	/**
	 * Opened by dbGetUserCount and walked by dbGetUserNext. It stays open until the next
	 * dbGetUserCount or dbUninitCheck.
	 */
	private Cursor cursorUser = null;
	/**
	 * Shared by two listings: the per-device fan table (dbGetFanCount) and the fa012014 table
	 * (dbFanGetCount). dbFanGet also replaces it, and whichever of these runs closes the cursor
	 * the others left open, so only one fan listing can be walked at a time.
	 */
	private Cursor cursorFan = null;
	/**
	 * Shared by dbGetTsCount, dbTsGetCount, dbTsGet and dbTsCheck. Each one closes the cursor left
	 * by the others, so calling dbTsGet or dbTsCheck in the middle of a dbTsGetCount and
	 * dbTsGetNext walk ends that walk.
	 */
	private Cursor cursorTs = null;
	/**
	 * Opened by dbGetCaiCount and read by dbGetCaiNext and the four single-column accessors after
	 * it. All of them move this same cursor, so interleaving them changes where the others last
	 * left it.
	 */
	private Cursor cursorCai = null;
	/**
	 * Opened by dbGroupGetCount for dbGroupGetNext. dbGroupGet replaces and closes it, which ends
	 * any group walk in progress.
	 */
	private Cursor cursorGroup = null;
	/**
	 * Set to 0 by every Count method except dbGetUserCount, and by the single-row getters for
	 * property, group, ts and fan. The record-returning Next methods (not dbGetUserNext) add one
	 * for each call with a nonzero position instead of copying it, so it counts calls: Next(0)
	 * then Next(5) leaves it at 1, not 5.
	 */
	public int curpos = 0;
		
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade, which has no steps,
	 * so existing tables keep their columns.
	 */
	private static final int DATABASE_VERSION = 2;
    
    /**
     * Set by onCreate or dbInitCheck and cleared by dbUninitCheck. Most methods use it with no
     * null check, so dbInitCheck has to run first. Only dbGetCaiCount, dbGroupGetCount,
     * dbTsGetCount and dbFanGetCount return 0 when it is null.
     */
    private SQLiteDatabase db;
    public final int DB_TAB_DEV_TS1 = 30000000;
    public final int DB_TAB_DEV_TS2 = 40000000;
    public final int DB_TAB_DEV_FAN1 = 50000000;
    public final int DB_TAB_DEV_CAM = 60000000;
    public final int DB_TAB_DEV_USER = 90000000;
    
    /**
     * These four tables are used by their string names as they are. Tables named by the integer
     * constants below get a 't' in front instead.
     */
    public final String DB_TAB_DEVICE_PROP = "dp012014";
    public final String DB_TAB_GROUP_PROP = "gp012014";
    public final String DB_TAB_TS062014 = "ts062014";
    public final String DB_TAB_FA012014 = "fa012014";
    
    /**
     * keyNo is the primary key of the group, ts and fan tables. The device-property table is keyed
     * by dev_id instead.
     */
    public final String DB_KEY_NO = "keyNo";
    public final String DB_DEV_UID = "dev_id";
    public final String DB_USR_UID = "user_id";
    
    /**
     * These hold the same strings as DB_TS_TIME and DB_TS_VAL1 to DB_TS_VAL7, so the named ts and
     * fan tables share column names with the per-device ts tables. The fan table stores its time
     * in caiTsTime and its state in caiTsVal1.
     */
    public final String DB_DEV_TIME = "caiTsTime";
    public final String DB_DEV_VAL1 = "caiTsVal1";
    public final String DB_DEV_VAL2 = "caiTsVal2";
    public final String DB_DEV_VAL3 = "caiTsVal3";
    public final String DB_DEV_VAL4 = "caiTsVal4";
    public final String DB_DEV_VAL5 = "caiTsVal5";
    public final String DB_DEV_VAL6 = "caiTsVal6";
    public final String DB_DEV_VAL7 = "caiTsVal7";
    /**
     * devNote holds the fan user in fa012014. devType, devQty, devSync and the two list columns
     * belong to the group table; devType also appears in the device-property table.
     */
    public final String DB_DEV_NOTE = "devNote";
    public final String DB_DEV_TYPE = "devType";
    public final String DB_DEV_QTY = "devQty";
    public final String DB_CAI_SYNC = "devSync";
    public final String DB_DEV_LIST1 = "devList1";
    public final String DB_DEV_LIST2 = "devList2";
    
    
    /**
     * A table number is written as 't' plus the number: t30200000 and t30200020 are the two
     * property tables. DB_CAIJIAO_BASE names no table; it is added to a device number before
     * storing it in caiId, so device 4 is stored as 30201004. The last four bases plus a device
     * number name that device's tables, so device 7 owns t30203007, t30206007, t30207007 and
     * t30208007. The ts, ts2 and user bases are 1000 apart, so names only stay distinct below
     * 1000: device 1000's ts table would be t30207000, the ts2 table of device 0.
     */
    public final int DB_TAB_CAIJIAO_PROP = 30200000;
    public final int DB_TAB_CAIJIAO_PRO2 = 30200020;
    public final int DB_CAIJIAO_BASE = 30201000;
    public final int DB_TAB_FAN_BASE = 30203000;
    public final int DB_TAB_TS_BASE = 30206000;
    public final int DB_TAB_TS2_BASE = 30207000;
    public final int DB_TAB_USER_BASE = 30208000;
    
    /**
     * Columns of the t30200000 property table. caiId is its INTEGER PRIMARY KEY and always holds
     * the offset id, never the bare device number.
     */
    public final String DB_CAI_ID = "caiId";
    public final String DB_CAI_IMG = "caiImgId";
    public final String DB_CAI_NAME = "caiName";
    public final String DB_CAI_DETAIL = "caiDetail";
    public final String DB_CAI_SN = "caiSN";
    public final String DB_CAI_PHONE = "caiPhoneNo";
    public final String DB_CAI_USER = "caiUserNo";
    public final String DB_CAI_T_FAN = "caiTabFan";
    public final String DB_CAI_T_TS = "caiTabTs";
    public final String DB_CAI_UPDATE = "caiUpdate";
    
    /**
     * Columns of the t30200020 table, one row per caiId beside the property row. Items 0 to 4 of
     * dbUpdateCaiProp2 and dbGetCaiProp2 select send time, SMS time, fan mode, user state and
     * caiRsv3. caiRsv4 has its own text accessors.
     */
    public final String DB_C_SENDTIME = "caiSendTime";
    public final String DB_C_SMSTIME = "caiSmsTime";
    public final String DB_C_FANMODE = "caiFanMode";
    public final String DB_C_USERSTAT = "caiUserState";
    public final String DB_C_RSV4 = "caiRsv4";
    public final String DB_C_RSV2 = "caiRsv2";
    public final String DB_C_RSV3 = "caiRsv3";
    public final String DB_C_RSV1 = "caiRsv1";
    
    /**
     * Fan time is the primary key of a per-device fan table. It is the value that identifies a row
     * in dbUpdateCaiFan and dbGetCaiFan.
     */
    public final String DB_FAN_TIME = "caiFanTime";
    public final String DB_FAN_STATE = "caiFanState";
    public final String DB_FAN_USER = "caiFanUser";
    public final String DB_FAN_RSV = "caiFanRsv";
    
    /**
     * Shared by both per-device reading tables. The ts table uses caiTsVal1 to caiTsVal6 plus
     * caiTsAvg; the ts2 table uses caiTsVal1 to caiTsVal10 plus caiTsAvg, all keyed by caiTsTime.
     */
    public final String DB_TS_TIME = "caiTsTime";
    public final String DB_TS_VAL1 = "caiTsVal1";
    public final String DB_TS_VAL2 = "caiTsVal2";
    public final String DB_TS_VAL3 = "caiTsVal3";
    public final String DB_TS_VAL4 = "caiTsVal4";
    public final String DB_TS_VAL5 = "caiTsVal5";
    public final String DB_TS_VAL6 = "caiTsVal6";
    public final String DB_TS_AVG = "caiTsAvg";
    public final String DB_TS_VAL7 = "caiTsVal7";
    public final String DB_TS_VAL8 = "caiTsVal8";
    public final String DB_TS_VAL9 = "caiTsVal9";
    public final String DB_TS_VAL10 = "caiTsVal10";
    
    /**
     * Columns of a per-device user table, keyed by caiUserId. caiUserState is the same string as
     * DB_C_USERSTAT but lives in a different table.
     */
    public final String DB_USR_ID = "caiUserId";
    public final String DB_USR_PHONE = "caiUserPhone";
    public final String DB_USR_NAME = "caiUserName";
    public final String DB_USR_STATE = "caiUserState";
    
    
    /**
     * Constructor
     * @param context The Context within which to work, used to create the DB
     */
    public DbWordsChild(Context context) {
    	// The file name comes from CaijiaoTags.DB_NAME_USER, with the default cursor factory and
    	// version 2. SQLiteOpenHelper does not open the file here; the first get...Database call
    	// does, and dbInitCheck makes that call.
    	super (context, CaijiaoTags.DB_NAME_USER, null, DATABASE_VERSION);
    } 
    
    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlText(String value) {
    	// Inside a quoted literal, the text it's becomes 'it''s', which SQLite reads back as it's.
    	// A null comes back as null, and String.format writes a null %s argument as the four
    	// letters null, so the column then stores that text.
    	return value == null ? null : value.replace("'", "''");
    }
    
    @Override
	public void onCreate(SQLiteDatabase database) {
    	// SQLiteOpenHelper calls this only when the database file is new. It builds the two
    	// property tables and the four named tables and keeps the handle in db; per-device tables
    	// are made later by dbAddTableCai, one device at a time.
    	dbCreateTableCai(database);
    	dbGroupCreateTable(database);
    	db = database;
    }

    /**
     * Opens the database, trying the readable handle if the writable call left db null. Returns 0
     * when a handle is open and -1 when both calls leave db null.
     */
    public int dbInitCheck() {
    	if (db == null) {
			db = this.getWritableDatabase();
		}
    	
    	if (db == null) {
			db = this.getReadableDatabase();
		}
		
		int result = 0;
		if (db == null)	result = -1;
		// The create methods run on every init, not just in onCreate. Every statement says IF NOT
		// EXISTS, so existing tables and rows are untouched and only a missing shared table is
		// added.
		dbCreateTableCai(db);
    	dbGroupCreateTable(db);

    	return result;
    }

    /**
     * Closes the six listing and lookup cursors first and then the database, and clears db so the
     * four null-checking Count methods return 0 afterward. The cursor fields keep their closed
     * objects. Always returns 0.
     */
    public int dbUninitCheck() {
    	if (cursorWord != null) cursorWord.close();
    	if (cursorUser != null) cursorUser.close();
    	if (cursorFan != null) cursorFan.close();
    	if (cursorTs != null) cursorTs.close();
    	if (cursorCai != null) cursorCai.close();
    	if (cursorGroup != null) cursorGroup.close();
    	
    	if (db != null) db.close();
    	
		db = null;
		return 0;
    }
    
    // Create Table...
    void dbCreateTableCai(SQLiteDatabase database) {
    	// caiId is the INTEGER PRIMARY KEY here, so a table holds at most one row per offset id.
    	// Image, the two table numbers and the update time are integers; name, detail, serial,
    	// phone and user are text.
    	String sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER);",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_ID,
				DB_CAI_IMG,
				DB_CAI_NAME,
				DB_CAI_DETAIL,
				DB_CAI_SN,
				DB_CAI_PHONE,
				DB_CAI_USER,
				DB_CAI_T_FAN,
				DB_CAI_T_TS,
				DB_CAI_UPDATE
				);
    	database.execSQL(sqlCreateTable);
		
		// Same key column as the property table, so the two rows of a device are matched by equal
		// caiId values.
		sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER);",
				DB_TAB_CAIJIAO_PRO2,
				DB_CAI_ID,
				DB_C_SENDTIME,
				DB_C_SMSTIME,
				DB_C_FANMODE,
				DB_C_USERSTAT,
				DB_C_RSV4,
				DB_C_RSV2,
				DB_C_RSV3,
				DB_C_RSV1
				);
		database.execSQL(sqlCreateTable);
    }

    
    /**
     * Creates the four per-device tables for device n_caijiao on the open handle in db. Calling it
     * again for the same number changes nothing, because each statement uses IF NOT EXISTS;
     * dbDeleteTableCai later empties these tables but never drops them.
     */
    public void dbAddTableCai(int n_caijiao) {
    	String sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d ( %s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s INTEGER );",
    			DB_TAB_FAN_BASE+n_caijiao,
    			DB_FAN_TIME,
    			DB_FAN_STATE,
    			DB_FAN_USER,
    			DB_FAN_RSV
    			);
    	db.execSQL(sqlCreateTable);

    	// Eight columns: time, six readings and the average, in the order dbAddCaiTs inserts them.
    	sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d ( %s INTEGER PRIMARY KEY, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT );",
    			DB_TAB_TS_BASE+n_caijiao,
    			DB_TS_TIME,
    			DB_TS_VAL1,
    			DB_TS_VAL2,
    			DB_TS_VAL3,
    			DB_TS_VAL4,
    			DB_TS_VAL5,
    			DB_TS_VAL6,
    			DB_TS_AVG
    			);
    	db.execSQL(sqlCreateTable);

    	// Twelve columns: time, ten readings and the average, matching dbAddCaiTs2.
    	sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d ( %s INTEGER PRIMARY KEY, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT );",
    			DB_TAB_TS2_BASE+n_caijiao,
    			DB_TS_TIME,
    			DB_TS_VAL1,
    			DB_TS_VAL2,
    			DB_TS_VAL3,
    			DB_TS_VAL4,
    			DB_TS_VAL5,
    			DB_TS_VAL6,
    			DB_TS_VAL7,
    			DB_TS_VAL8,
    			DB_TS_VAL9,
    			DB_TS_VAL10,
    			DB_TS_AVG
    			);
    	db.execSQL(sqlCreateTable);

    	// caiUserId is the primary key, so dbGetUserNextNewId is the way to find an id not yet
    	// taken.
    	sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS t%d (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER);",
				DB_TAB_USER_BASE+n_caijiao,
				DB_USR_ID,
				DB_USR_PHONE,
				DB_USR_NAME,
				DB_USR_STATE
				);
    	db.execSQL(sqlCreateTable);
    }


    /**
     * Writes the property row with the caller's id plus DB_CAIJIAO_BASE, then a second-table row
     * with the same id. Both tables use caiId as primary key, so an id already present makes the
     * first INSERT throw and the second never run; dbGetCaiNextNewId returns a free id. Every text
     * value passes through sqlText first.
     */
    public int dbAddCaiProperty(CaiProp anCai) {
    	String sql1 = String.format("INSERT INTO t%d ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s') VALUES (%d, %d, '%s', '%s', '%s', '%s', '%s', %d, %d, %d);",
    				DB_TAB_CAIJIAO_PROP,
    				DB_CAI_ID,
					DB_CAI_IMG,
					DB_CAI_NAME,
					DB_CAI_DETAIL,
					DB_CAI_SN,
					DB_CAI_PHONE,
					DB_CAI_USER,
					DB_CAI_T_FAN,
					DB_CAI_T_TS,
					DB_CAI_UPDATE,

					DB_CAIJIAO_BASE + anCai.caiID,
					anCai.caiImg,
					sqlText(anCai.caiName),
					sqlText(anCai.caiDetail),
					sqlText(anCai.caiSN),
					sqlText(anCai.caiPhone),
					sqlText(anCai.caiUser),
					anCai.caiTabFan,
					anCai.caiTabTs,
					anCai.caiUpdate
    			);
    	db.execSQL(sql1);

    	
    	// Default row for the second table: zero for each integer column and a single space for
    	// both text columns. dbUpdateCaiProp2 and dbUpdateCaiProp2Rsv4 only UPDATE, so without
    	// this row their changes would match nothing. A new device therefore reads back 0 from
    	// dbGetCaiProp2 and a space from dbGetCaiProp2Rsv4.
    	sql1 = String.format("INSERT INTO t%d ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s') VALUES (%d, 0, 0, 0, 0, ' ', ' ', 0, 0);",
				DB_TAB_CAIJIAO_PRO2,
				DB_CAI_ID,
				DB_C_SENDTIME,
				DB_C_SMSTIME,
				DB_C_FANMODE,
				DB_C_USERSTAT,
					
				DB_C_RSV4,
				DB_C_RSV2,
				DB_C_RSV3,
				DB_C_RSV1,

				DB_CAIJIAO_BASE + anCai.caiID
				);
		db.execSQL(sql1);

    	return 0;
    }

    /**
     * Sets caiUpdate for device n_caijiao, matching the row by the offset id. The statement is the
     * same one dbCaiPropUpdateTime builds; an id with no row changes nothing.
     */
    public int dbUpdatePropTime(int n_caijiao, long tim) {
    	String sql1 = String.format("UPDATE t%d SET %s=%d WHERE %s=%d;",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_UPDATE,
				tim,
				DB_CAI_ID,
				DB_CAIJIAO_BASE + n_caijiao
				);
    	db.execSQL(sql1);
		return 0;
    }

    /**
     * Only caiUser changes; the value is quoted through sqlText.
     */
    public int dbUpdatePropUser(int n_caijiao, String userno) {
    	String sql1 = String.format("UPDATE t%d SET %s='%s' WHERE %s=%d;",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_USER,
				sqlText(userno),
				DB_CAI_ID,
				DB_CAIJIAO_BASE+n_caijiao
				);
    	db.execSQL(sql1);
		return 0;
    }

    /**
     * Changes image, name and detail only. Serial, phone, user, the two table numbers and the
     * update time keep their values.
     */
    public int dbUpdatePropName(int n_caijiao, CaiProp anCai) {
    	String sql1 = String.format("UPDATE t%d SET %s=%d, %s='%s', %s='%s' WHERE %s=%d;",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_IMG,
				anCai.caiImg,
				DB_CAI_NAME,
				sqlText(anCai.caiName),
				DB_CAI_DETAIL,
				sqlText(anCai.caiDetail),
				DB_CAI_ID,
				DB_CAIJIAO_BASE+n_caijiao
				);
    	db.execSQL(sql1);
		return 0;
    }

    /**
     * Removes rows, not tables: the fan, ts, ts2 and user tables of this device are emptied, and
     * both property rows for the offset id are deleted.
     */
    public void dbDeleteTableCai(int n_caijiao) {
    	String sqlDelete = String.format("delete from t%d;",
    			DB_TAB_FAN_BASE+n_caijiao
    			);
    	db.execSQL(sqlDelete);

    	sqlDelete = String.format("delete from t%d;",
    			DB_TAB_TS_BASE+n_caijiao
    			);
    	db.execSQL(sqlDelete);

    	sqlDelete = String.format("delete from t%d;",
    			DB_TAB_TS2_BASE+n_caijiao
    			);
    	db.execSQL(sqlDelete);

    	sqlDelete = String.format("delete from t%d where %s=%d;",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_ID,
				DB_CAIJIAO_BASE + n_caijiao
				);
    	db.execSQL(sqlDelete);

    	sqlDelete = String.format("delete from t%d where %s=%d;",
				DB_TAB_CAIJIAO_PRO2,
				DB_CAI_ID,
				DB_CAIJIAO_BASE + n_caijiao
				);
		db.execSQL(sqlDelete);

    	sqlDelete = String.format("delete from t%d;",
				DB_TAB_USER_BASE+n_caijiao
				);
		db.execSQL(sqlDelete);
    }

    /**
     * Empties the device's user table but keeps the table itself, so dbAddCaiUser can write to it
     * again straight away.
     */
    public void dbDeleteTableCaiUser(int n_caijiao) {
    	String sqlDelete = String.format("delete from t%d;",
				DB_TAB_USER_BASE+n_caijiao
				);
		db.execSQL(sqlDelete);
    }

    /**
     * Matches on caiUserId, the primary key, so at most one row goes.
     */
    public void dbDeleteTableCaiUserOne(int n_caijiao, int idUser) {
    	String sqlDelete = String.format("delete from t%d  where %s=%d;",
				DB_TAB_USER_BASE+n_caijiao,
				DB_USR_ID,
				idUser
				);
		db.execSQL(sqlDelete);

    }

    /**
     * Matches caiUserPhone by exact text after quote doubling. Every user of the device with that
     * phone is removed, and a phone that matches nothing leaves the table as it was.
     */
    public void dbDeleteTableCaiUser(int n_caijiao, String user) {
    	String sqlDelete = String.format("delete from t%d  where %s='%s';",
				DB_TAB_USER_BASE+n_caijiao,
				DB_USR_PHONE,
				sqlText(user)
				);
		db.execSQL(sqlDelete);
    }

    /**
     * Fan time is the primary key, so a second event with the same time makes execSQL throw.
     * dbGetCaiFan returns 1 for a time already stored.
     */
    public int dbAddCaiFan(int n_caijiao, FanInfo anCaiFan) {
    	String sql1 = String.format("INSERT INTO t%d ('%s', '%s', '%s', '%s') VALUES (%d, %d, '%s', %d);",
				DB_TAB_FAN_BASE+n_caijiao,
				DB_FAN_TIME,
				DB_FAN_STATE,
				DB_FAN_USER,
				DB_FAN_RSV,
				
				anCaiFan.fanTime,
				anCaiFan.fanState,
				sqlText(anCaiFan.fanUser),
				anCaiFan.fanRsv
				);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Finds the row by fanTime and rewrites state, user and the reserved value. The time itself
     * cannot change this way, and a time with no row updates nothing.
     */
    public int dbUpdateCaiFan(int n_caijiao, FanInfo anCaiFan) {
    	String sql1 = String.format("UPDATE t%d SET %s=%d, %s='%s', %s=%d WHERE %s=%d;",
				DB_TAB_FAN_BASE+n_caijiao,
				DB_FAN_STATE,
				anCaiFan.fanState,
				DB_FAN_USER,
				sqlText(anCaiFan.fanUser),
				DB_FAN_RSV,
				anCaiFan.fanRsv,
				
				DB_FAN_TIME,
				anCaiFan.fanTime
				);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * %f follows the locale's decimal mark. Under a locale that writes 21,500000 the comma would
     * split one value into two and break the column count, so Locale.US keeps 21.500000. %f also
     * rounds to six decimals: 0.1234567 is stored as 0.123457.
     */
    public int dbAddCaiTs(int n_caijiao, TsData anCaiTs) {
    	String sql1 = String.format(Locale.US, "INSERT INTO t%d ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s') VALUES (%d, %f, %f, %f, %f, %f, %f, %f);",
				DB_TAB_TS_BASE+n_caijiao,
				DB_TS_TIME,
				DB_TS_VAL1,
				DB_TS_VAL2,
				DB_TS_VAL3,
				DB_TS_VAL4,
				DB_TS_VAL5,
				DB_TS_VAL6,
				DB_TS_AVG,
				
    			anCaiTs.tsTime,
    			anCaiTs.tsVal[0],
    			anCaiTs.tsVal[1],
    			anCaiTs.tsVal[2],
    			anCaiTs.tsVal[3],
    			anCaiTs.tsVal[4],
    			anCaiTs.tsVal[5],
    			anCaiTs.tsAvg
    			);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Takes tsVal[6] to tsVal[15] into caiTsVal1 to caiTsVal10 of the ts2 table. Together with
     * dbAddCaiTs, one TsData of 16 readings spreads over two tables under the same time, each
     * table keeping its own copy of tsAvg. tsVal needs at least 16 elements, or the array access
     * throws before any SQL runs.
     */
    public int dbAddCaiTs2(int n_caijiao, TsData anCaiTs) {
    	String sql1 = String.format(Locale.US, "INSERT INTO t%d ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s') VALUES (%d, %f, %f, %f, %f, %f, %f, %f, %f, %f, %f, %f);",
				DB_TAB_TS2_BASE+n_caijiao,
				DB_TS_TIME,
				DB_TS_VAL1,
				DB_TS_VAL2,
				DB_TS_VAL3,
				DB_TS_VAL4,
				DB_TS_VAL5,
				DB_TS_VAL6,
				DB_TS_VAL7,
				DB_TS_VAL8,
				DB_TS_VAL9,
				DB_TS_VAL10,
				DB_TS_AVG,
				
				anCaiTs.tsTime,
    			anCaiTs.tsVal[6],
    			anCaiTs.tsVal[7],
    			anCaiTs.tsVal[8],
    			anCaiTs.tsVal[9],
    			anCaiTs.tsVal[10],
    			anCaiTs.tsVal[11],
    			anCaiTs.tsVal[12],
    			anCaiTs.tsVal[13],
    			anCaiTs.tsVal[14],
    			anCaiTs.tsVal[15],
    			anCaiTs.tsAvg
    			);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * caiUserId is the primary key, so a taken id fails the insert. The phone is not unique here;
     * dbGetCaiUser counts how many rows already hold it.
     */
    public int dbAddCaiUser(int n_caijiao, UserInfo anCaiUser) {
    	String sql1 = String.format("INSERT INTO t%d ('%s', '%s', '%s', '%s') VALUES (%d, '%s', '%s', %d);",
				DB_TAB_USER_BASE+n_caijiao,
				DB_USR_ID,
				DB_USR_PHONE,
				DB_USR_NAME,
				DB_USR_STATE,
				
				anCaiUser.userId,
				sqlText(anCaiUser.userPhone),
				sqlText(anCaiUser.userName),
				anCaiUser.userState
				);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Scans every user row for the highest caiUserId and returns one more. Ids 1 and 4 give 5, and
     * an empty table gives 1. Ids of zero or below never beat the starting 0, so they are ignored.
     */
    public int dbGetUserNextNewId(int n_caijiao) {
		String TABLE_NAME = String.format("t%d", DB_TAB_USER_BASE+n_caijiao);
		cursorWord = db.query(TABLE_NAME, null, null, null, null, null, null);
		int maxs = 0;
		int userID;
		
		if (cursorWord != null) {
			int countItem = cursorWord.getCount();
			for (int ii = 0; ii < countItem; ii++) {
				cursorWord.moveToPosition(ii);
				int columnIndex = cursorWord.getColumnIndexOrThrow(DB_USR_ID);
				userID = cursorWord.getInt(columnIndex);
				if (userID > maxs) maxs = userID;
			}
			
			maxs++;
		}
		
		cursorWord.close();
		return maxs;
    }

    public int dbCaiPropUpdateTime(int caiId, long timeUpdate) {
    	String sql1 = String.format("update t%d set %s=%d where %s=%d;",
				DB_TAB_CAIJIAO_PROP,
				DB_CAI_UPDATE,
				timeUpdate,
				DB_CAI_ID,
				DB_CAIJIAO_BASE+caiId
				);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Works in stored ids, then removes the offset. Starting one below the base means an empty
     * table gives 30201000 - 30201000 = 0. Stored ids 30201000 and 30201002 give 30201003,
     * returned as device number 3, so gaps are never filled.
     */
    public int dbGetCaiNextNewId() {
		String TABLE_NAME = String.format("t%d", DB_TAB_CAIJIAO_PROP);
		cursorWord = db.query(TABLE_NAME, null, null, null, null, null, null);
		int maxs = DB_CAIJIAO_BASE-1;
		int caiID;
		
		if (cursorWord != null) {
			int countItem = cursorWord.getCount();
			for (int ii = 0; ii < countItem; ii++) {
				cursorWord.moveToPosition(ii);
				int columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_ID);
				caiID = cursorWord.getInt(columnIndex);
				if (caiID > maxs) maxs = caiID;
			}
			
			maxs++;
		}
		
		cursorWord.close();
		maxs = maxs - DB_CAIJIAO_BASE;
		return maxs;
    }



    /**
     * Replaces cursorCai with all property rows sorted by caiId descending, so position 0 is the
     * highest device number. Callers then read positions 0 to count-1 with dbGetCaiNext or the
     * single-column accessors.
     */
    public int dbGetCaiCount() {
		if (db == null) return 0;
		
    	if (cursorCai != null) {
			cursorCai.close();
		}
		String TABLE_NAME = String.format("t%d", DB_TAB_CAIJIAO_PROP);
		cursorCai = db.query(TABLE_NAME, null, null, null, null, null, DB_CAI_ID+" desc");
		curpos = 0;
		if (cursorCai == null) {
			return 0;
		} else {
			return cursorCai.getCount();
		}
    }

    /**
     * cursorpos is an absolute row index into the cursor opened by dbGetCaiCount. On an empty
     * table, or for an index at or past the count, the move fails and the column reads that follow
     * throw.
     */
    public CaiProp dbGetCaiNext(int cursorpos) {
    	if (cursorCai != null) {
			if (cursorpos == 0) {
				cursorCai.moveToFirst();
				curpos = 0;
			} else {
				cursorCai.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}

    	CaiProp result = new CaiProp();
    	int columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_ID);
    	// The stored id minus the base gives back the device number: 30201004 becomes 4.
    	result.caiID = cursorCai.getInt(columnIndex)-DB_CAIJIAO_BASE;
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_IMG);
    	result.caiImg = cursorCai.getInt(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_NAME);
    	result.caiName = cursorCai.getString(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_DETAIL);
    	result.caiDetail = cursorCai.getString(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_SN);
    	result.caiSN = cursorCai.getString(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_PHONE);
    	result.caiPhone = cursorCai.getString(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_USER);
    	result.caiUser = cursorCai.getString(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_T_FAN);
    	result.caiTabFan = cursorCai.getInt(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_T_TS);
    	result.caiTabTs = cursorCai.getInt(columnIndex);
    	
    	columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_UPDATE);
    	result.caiUpdate = cursorCai.getLong(columnIndex);

    	return result;
    }

    /**
     * Reads just the phone column at that position. It moves cursorCai, like dbGetCaiNext, but
     * leaves curpos alone.
     */
    public String dbGetCaiPhoneNext(int cursorpos) {
    	String result;
    	
    	if (cursorCai != null) {
			if (cursorpos == 0) cursorCai.moveToFirst();
				else cursorCai.moveToPosition(cursorpos);
		} else {
			return null;
		}

    	int columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_PHONE);
    	result = cursorCai.getString(columnIndex);
    	return result;
    }

    /**
     * Returns -1 when dbGetCaiCount has not opened a cursor. Otherwise returns the device number
     * with the offset removed.
     */
    public int dbGetCaiIDNext(int cursorpos) {
    	int result;

    	if (cursorCai != null) {
			if (cursorpos == 0) cursorCai.moveToFirst();
				else cursorCai.moveToPosition(cursorpos);
		} else {
			return -1;
		}

    	int columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_ID);
    	result = cursorCai.getInt(columnIndex)-DB_CAIJIAO_BASE;
    	return result;
    }

    /**
     * Reads the caiUser column at the given position and returns null when there is no cursor.
     */
    public String dbGetCaiUserPhoneNext(int cursorpos) {
    	String result;
    	
    	if (cursorCai != null) {
			if (cursorpos == 0) cursorCai.moveToFirst();
				else cursorCai.moveToPosition(cursorpos);
		} else {
			return null;
		}

    	int columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_USER);
    	result = cursorCai.getString(columnIndex);
    	return result;
    }

    /**
     * Returns 0 both when there is no cursor and when the stored update time is 0.
     */
    public long dbGetCaiTimeNext(int cursorpos) {
    	long result;

    	if (cursorCai != null) {
			if (cursorpos == 0) cursorCai.moveToFirst();
				else cursorCai.moveToPosition(cursorpos);
		} else {
			return 0;
		}

    	int columnIndex = cursorCai.getColumnIndexOrThrow(DB_CAI_UPDATE);
    	result = cursorCai.getLong(columnIndex);
    	return result;
    }

    /**
     * Looks up a single device by number and returns null when no row has that offset id. The
     * cursor is closed on both paths, and curpos is reset to 0.
     */
    public CaiProp dbGetCaiProperty(int caiId) {
		String TABLE_NAME = String.format("t%d", DB_TAB_CAIJIAO_PROP);
		String sStatement = String.format("%s=%d", DB_CAI_ID, DB_CAIJIAO_BASE+caiId);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		CaiProp result;
		
		if (cursorWord != null && cursorWord.getCount() > 0) {
			result = new CaiProp();
			cursorWord.moveToFirst();
			curpos = 0;
			
	    	int columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_ID);
	    	result.caiID = cursorWord.getInt(columnIndex)-DB_CAIJIAO_BASE;
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_IMG);
	    	result.caiImg = cursorWord.getInt(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_NAME);
	    	result.caiName = cursorWord.getString(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_DETAIL);
	    	result.caiDetail = cursorWord.getString(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_SN);
	    	result.caiSN= cursorWord.getString(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_PHONE);
	    	result.caiPhone = cursorWord.getString(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_USER);
	    	result.caiUser = cursorWord.getString(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_T_FAN);
	    	result.caiTabFan = cursorWord.getInt(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_T_TS);
	    	result.caiTabTs = cursorWord.getInt(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_CAI_UPDATE);
	    	result.caiUpdate = cursorWord.getLong(columnIndex);
			cursorWord.close();
		} else {
			if (cursorWord != null) cursorWord.close();
			return null;
		}
    	
		return result;
    }

    /**
     * Returns how many fan rows have this time. Because time is the key, the answer is 0 or 1.
     */
    public int dbGetCaiFan(int n_caijiao, long anTime) {
		String TABLE_NAME = String.format("t%d", DB_TAB_FAN_BASE+n_caijiao);
		String sStatement = String.format("%s=%d", DB_FAN_TIME, anTime);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		int count = 0;
		
		if (cursorWord != null) {
			count = cursorWord.getCount();
			cursorWord.close();
		}
		
		return count;
    }

    /**
     * Lists the device's fan table newest time first. Opening it closes any fa012014 listing held
     * in cursorFan.
     */
    public int dbGetFanCount(int n_caijiao) {
		if (cursorFan != null) {
			cursorFan.close();
		}
		String TABLE_NAME = String.format("t%d", DB_TAB_FAN_BASE+n_caijiao);
		cursorFan = db.query(TABLE_NAME, null, null, null, null, null, DB_FAN_TIME+" desc");
		curpos = 0;
		if (cursorFan == null) {
			return 0;
		} else {
			return cursorFan.getCount();
		}
    }

    /**
     * Reads the row at absolute position cursorpos of the cursor from dbGetFanCount. The caller
     * has to keep the position below that count.
     */
    public FanInfo dbGetFanNext(int cursorpos) {
    	if (cursorFan != null) {
			if (cursorpos == 0) {
				cursorFan.moveToFirst();
				curpos = 0;
			} else {
				cursorFan.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}
    	
    	FanInfo result = new FanInfo();
    	int columnIndex = cursorFan.getColumnIndexOrThrow(DB_FAN_TIME);
    	result.fanTime = cursorFan.getLong(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_FAN_STATE);
    	result.fanState = cursorFan.getInt(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_FAN_USER);
    	result.fanUser = cursorFan.getString(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_FAN_RSV);
    	result.fanRsv = cursorFan.getLong(columnIndex);
    	
    	return result;
    }
    
    /**
     * Returns 0 or 1, since caiTsTime is the key of the ts table.
     */
    public int dbGetCaiTs(int n_caijiao, long anTime) {
		String TABLE_NAME = String.format("t%d", DB_TAB_TS_BASE+n_caijiao);
		String sStatement = String.format("%s=%d", DB_TS_TIME, anTime);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		int count = 0;
		
		if (cursorWord != null) {
			count = cursorWord.getCount();
			cursorWord.close();
		}
		
		return count;
    }

    /**
     * Fills tsVal[0] to tsVal[5] and tsAvg from the ts row with this time. Other elements keep
     * what a new TsData holds, and a missing time returns null.
     */
    public TsData dbGetCaiTsVal(int n_caijiao, long anTime) {
		String TABLE_NAME = String.format("t%d", DB_TAB_TS_BASE+n_caijiao);
		String sStatement = String.format("%s=%d", DB_TS_TIME, anTime);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		TsData result;
		
		if (cursorWord != null && cursorWord.getCount() > 0) {
			result = new TsData();
			cursorWord.moveToFirst();
			int columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_TIME);
	    	result.tsTime = cursorWord.getLong(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL1);
	    	result.tsVal[0] = cursorWord.getFloat(columnIndex);

	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL2);
	    	result.tsVal[1] = cursorWord.getFloat(columnIndex);

	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL3);
	    	result.tsVal[2] = cursorWord.getFloat(columnIndex);

	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL4);
	    	result.tsVal[3] = cursorWord.getFloat(columnIndex);

	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL5);
	    	result.tsVal[4] = cursorWord.getFloat(columnIndex);

	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL6);
	    	result.tsVal[5] = cursorWord.getFloat(columnIndex);
	    	
	    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_AVG);
	    	result.tsAvg = cursorWord.getFloat(columnIndex);
			cursorWord.close();
		} else {
			if (cursorWord != null) cursorWord.close();
			return null;
		}
    	
		return result;
    }

    /**
     * Returns 0 or 1 for the ts2 table, which is keyed by the same time values as the ts table.
     */
    public int dbGetCaiTs2(int n_caijiao, long anTime) {
		String TABLE_NAME = String.format("t%d", DB_TAB_TS2_BASE+n_caijiao);
		String sStatement = String.format("%s=%d", DB_TS_TIME, anTime);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		int count = 0;
		
		if (cursorWord != null) {
			count = cursorWord.getCount();
			cursorWord.close();
		}
		
		return count;
    }

    /**
     * Returns null when no ts2 row has this time. The tsAvg of the result comes from the ts2 row,
     * not from the ts table.
     */
    public TsData dbGetCaiTs2Val(int n_caijiao, long anTime) {
		TsData result;
		String TABLE_NAME = String.format("t%d", DB_TAB_TS2_BASE+n_caijiao);
		String sStatement = String.format("%s=%d", DB_TS_TIME, anTime);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		
		if (cursorWord != null) {
			if (cursorWord.getCount() < 1) {
				cursorWord.close();
				result = null;
			} else {
				cursorWord.moveToFirst();
				result = new TsData();
				int columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_TIME);
		    	result.tsTime = cursorWord.getLong(columnIndex);
		    	
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL1);
		    	// Same shift as on write: caiTsVal1 goes back into tsVal[6]. Elements 0 to 5 keep
		    	// whatever a new TsData holds; the first six come from dbGetCaiTsVal on the ts
		    	// table.
		    	result.tsVal[6] = cursorWord.getFloat(columnIndex);

		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL2);
		    	result.tsVal[7] = cursorWord.getFloat(columnIndex);

		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL3);
		    	result.tsVal[8] = cursorWord.getFloat(columnIndex);

		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL4);
		    	result.tsVal[9] = cursorWord.getFloat(columnIndex);

		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL5);
		    	result.tsVal[10] = cursorWord.getFloat(columnIndex);

		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL6);
		    	result.tsVal[11] = cursorWord.getFloat(columnIndex);
		    	
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL7);
		    	result.tsVal[12] = cursorWord.getFloat(columnIndex);
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL8);
		    	result.tsVal[13] = cursorWord.getFloat(columnIndex);
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL9);
		    	result.tsVal[14] = cursorWord.getFloat(columnIndex);
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_VAL10);
		    	result.tsVal[15] = cursorWord.getFloat(columnIndex);
		    	
		    	columnIndex = cursorWord.getColumnIndexOrThrow(DB_TS_AVG);
		    	result.tsAvg = cursorWord.getFloat(columnIndex);
				cursorWord.close();
			}
		} else {
			result = null;
		}
		return result;
    }
    
    /**
     * Lists the device's ts table newest time first. Opening it closes whatever listing cursorTs
     * held, including one from dbTsGetCount.
     */
    public int dbGetTsCount(int n_caijiao) {
		if (cursorTs != null) {
			cursorTs.close();
		}
		String TABLE_NAME = String.format("t%d", DB_TAB_TS_BASE+n_caijiao);
		cursorTs = db.query(TABLE_NAME, null, null, null, null, null, DB_TS_TIME+" desc");
		curpos = 0;
		if (cursorTs == null) {
			return 0;
		} else {
			return cursorTs.getCount();
		}
    }

    /**
     * Reads six readings and the average at absolute position cursorpos. The walk must stay below
     * the count dbGetTsCount returned.
     */
    public TsData dbGetTsNext(int cursorpos) {
    	TsData result;
    	if (cursorTs != null) {
			if (cursorpos == 0) {
				cursorTs.moveToFirst();
				curpos = 0;
			} else {
				cursorTs.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}

    	result = new TsData();
    	int columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_TIME);
    	result.tsTime = cursorTs.getLong(columnIndex);
    	
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL1);
    	result.tsVal[0] = cursorTs.getFloat(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL2);
    	result.tsVal[1] = cursorTs.getFloat(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL3);
    	result.tsVal[2] = cursorTs.getFloat(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL4);
    	result.tsVal[3] = cursorTs.getFloat(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL5);
    	result.tsVal[4] = cursorTs.getFloat(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_VAL6);
    	result.tsVal[5] = cursorTs.getFloat(columnIndex);
    	
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_TS_AVG);
    	result.tsAvg = cursorTs.getFloat(columnIndex);
    	
    	return result;
    }
    
    /**
     * Counts the device's users whose phone matches exactly after quote doubling. More than one
     * match is possible, since phone is not a key.
     */
    public int dbGetCaiUser(int n_caijiao, String noPhone) {
		String TABLE_NAME = String.format("t%d", DB_TAB_USER_BASE+n_caijiao);
		String sStatement = String.format("%s='%s'", DB_USR_PHONE, sqlText(noPhone));
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		int count = 0;
		
		if (cursorWord != null) {
			count = cursorWord.getCount();
			cursorWord.close();
		}
		
		return count;
    }

    /**
     * Unlike the other Count methods, this has no null check on db and does not reset curpos. With
     * no ORDER BY, rows come back in whatever order SQLite produces.
     */
    public int dbGetUserCount(int n_caijiao) {
		if (cursorUser != null) {
			cursorUser.close();
		}
		String TABLE_NAME = String.format("t%d", DB_TAB_USER_BASE+n_caijiao);
		cursorUser = db.query(TABLE_NAME, null, null, null, null, null, null);
		if (cursorUser == null) {
			return 0;
		} else {
			return cursorUser.getCount();
		}
    }

    /**
     * A nonzero cursorpos steps one row forward instead of jumping to that index, so the value is
     * ignored apart from being zero or not. Calls must come as 0, 1, 2 in sequence: calling 0 and
     * then 3 reads the second row, not the fourth.
     */
    public UserInfo dbGetUserNext(int cursorpos) {
    	UserInfo result;
    	if (cursorUser != null) {
			if (cursorpos == 0) cursorUser.moveToFirst();
			else cursorUser.moveToNext();
		} else {
			return null;
		}

    	result = new UserInfo();
    	int columnIndex = cursorUser.getColumnIndexOrThrow(DB_USR_ID);
    	result.userId = cursorUser.getInt(columnIndex);

    	columnIndex = cursorUser.getColumnIndexOrThrow(DB_USR_PHONE);
    	result.userPhone = cursorUser.getString(columnIndex);
    	
    	columnIndex = cursorUser.getColumnIndexOrThrow(DB_USR_NAME);
    	result.userName = cursorUser.getString(columnIndex);
    	
    	columnIndex = cursorUser.getColumnIndexOrThrow(DB_USR_STATE);
    	result.userState = cursorUser.getInt(columnIndex);

    	return result;
    }

    /**
     * Item picks the column: 0 send time, 1 SMS time, 2 fan mode, 3 user state, 4 caiRsv3. Any
     * other item leaves s_item empty, so the statement reads SET =value, which SQLite rejects and
     * execSQL throws on.
     */
    public int dbUpdateCaiProp2(int n_caijiao, int item, long tim) {
		String s_item = "";
		switch (item) {
		case 0:
			s_item = DB_C_SENDTIME;
			break;
		case 1:
			s_item = DB_C_SMSTIME;
			break;
		case 2:
			s_item = DB_C_FANMODE;
			break;
		case 3:
			s_item = DB_C_USERSTAT;
			break;
		case 4:
			s_item = DB_C_RSV3;
			break;
		}
    	String sql1 = String.format("UPDATE t%d SET %s=%d WHERE %s=%d;",
				DB_TAB_CAIJIAO_PRO2,
				s_item,
				tim,
				DB_CAI_ID,
				DB_CAIJIAO_BASE + n_caijiao
				);
    	db.execSQL(sql1);
		return 0;
    }

    /**
     * Uses the same item-to-column mapping as dbUpdateCaiProp2. Returns 0 when the device has no
     * row, which looks the same as a stored 0. An item outside 0 to 4 makes getColumnIndexOrThrow
     * throw IllegalArgumentException.
     */
    public long dbGetCaiProp2(int caiId, int item) {
		String TABLE_NAME = String.format("t%d", DB_TAB_CAIJIAO_PRO2);
		String sStatement = String.format("%s=%d", DB_CAI_ID, DB_CAIJIAO_BASE+caiId);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		long result;
		
		if (cursorWord != null && cursorWord.getCount() > 0) {
			String s_item = "";
			switch (item) {
				case 0:
					s_item = DB_C_SENDTIME;
					break;
				case 1:
					s_item = DB_C_SMSTIME;
					break;
				case 2:
					s_item = DB_C_FANMODE;
					break;
				case 3:
					s_item = DB_C_USERSTAT;
					break;
				case 4:
					s_item = DB_C_RSV3;
					break;
			}
			cursorWord.moveToFirst();
			
	    	int columnIndex = cursorWord.getColumnIndexOrThrow(s_item);
	    	result = cursorWord.getLong(columnIndex);
			cursorWord.close();
		} else {
			if (cursorWord != null) cursorWord.close();
			return 0;
		}
    	
		return result;
    }
    

    /**
     * Stores the phone as text in caiRsv4 of the device's second-table row. A device with no row
     * is not changed.
     */
    public int dbUpdateCaiProp2Rsv4(int n_caijiao, int item, String phoneNo) {
    	String sql1 = String.format("UPDATE t%d SET %s='%s' WHERE %s=%d;",
				DB_TAB_CAIJIAO_PRO2,
				DB_C_RSV4,
				sqlText(phoneNo),
				DB_CAI_ID,
				DB_CAIJIAO_BASE + n_caijiao
				);
    	db.execSQL(sql1);
		return 0;
    }

    /**
     * Returns null when the device has no second-table row. A device added by dbAddCaiProperty and
     * never updated reads back a single space.
     */
    public String dbGetCaiProp2Rsv4(int caiId, int item) {
		String TABLE_NAME = String.format("t%d", DB_TAB_CAIJIAO_PRO2);
		String sStatement = String.format("%s=%d", DB_CAI_ID, DB_CAIJIAO_BASE+caiId);
		cursorWord = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		String result;
		
		if (cursorWord != null && cursorWord.getCount() > 0) {
			cursorWord.moveToFirst();
			
	    	int columnIndex = cursorWord.getColumnIndexOrThrow(DB_C_RSV4);
	    	result = cursorWord.getString(columnIndex);
			cursorWord.close();
		} else {
			if (cursorWord != null) cursorWord.close();
			return null;
		}
    	
		return result;
    }

    
    //----------------------------------------
    void dbGroupCreateTable(SQLiteDatabase database) {
    	// The order of columns in these CREATE statements is what dbGroupAdd, dbTsAdd and dbFanAdd
    	// rely on, since they insert values without naming columns.
    	String sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER AUTO_INCREMENT NOT NULL PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT);",
	    			DB_TAB_GROUP_PROP,
				DB_KEY_NO,
				DB_USR_UID,		// userid
				DB_CAI_IMG,
				DB_CAI_NAME,		// group name
				DB_CAI_DETAIL,		// group text
				DB_CAI_UPDATE,		// update time
				DB_CAI_SYNC,
				DB_DEV_TYPE,
				DB_DEV_QTY,
				DB_DEV_LIST1,
				DB_DEV_LIST2
					
				);
	    	database.execSQL(sqlCreateTable);

		// Keyed by dev_id rather than keyNo, with the device time stored in caiTsTime.
		sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER AUTO_INCREMENT NOT NULL PRIMARY KEY, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER);",
						DB_TAB_DEVICE_PROP,
						DB_DEV_UID,		// dev uid
						DB_DEV_TYPE,
						DB_CAI_NAME,		// dev name
						DB_CAI_DETAIL,		// dev detail
						DB_DEV_TIME
						);
		database.execSQL(sqlCreateTable);
		
		// Column order: keyNo, dev_id, time, then seven readings. This is the order of the values
		// in dbTsAdd.
		sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER AUTO_INCREMENT NOT NULL PRIMARY KEY, %s INTEGER, %s INTEGER, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT);",
				DB_TAB_TS062014,
				DB_KEY_NO,
				DB_DEV_UID,		// dev uid
				DB_DEV_TIME,		// tsTime
				DB_DEV_VAL1,		// tsVal
				DB_DEV_VAL2,		// tsVal
				DB_DEV_VAL3,		// tsVal
				DB_DEV_VAL4,		// tsVal
				DB_DEV_VAL5,		// tsVal
				DB_DEV_VAL6,		// tsVal
				DB_DEV_VAL7		// tsVal
				);
		database.execSQL(sqlCreateTable);
		
		// Column order: keyNo, dev_id, time, state as FLOAT, then the user as text, matching
		// dbFanAdd.
		sqlCreateTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER AUTO_INCREMENT NOT NULL PRIMARY KEY, %s INTEGER, %s INTEGER, %s FLOAT, %s TEXT);",
				DB_TAB_FA012014,
				DB_KEY_NO,
				DB_DEV_UID,		// dev uid
				DB_DEV_TIME,		// fan time
				DB_DEV_VAL1,		// fan state
				DB_DEV_NOTE		// fan user
				);
		database.execSQL(sqlCreateTable);
    }
    //---------------------------------------------
	// group table 
    public int dbGroupAdd(CaiGroup anCai) {
    	// There is no column list, so values go in the column order of the CREATE in
    	// dbGroupCreateTable; adding or moving a column there needs the same change here. keyNo is
    	// the whole table's key: one that another account already holds is moved above the highest.
    	long keyMax = android.database.DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + DB_KEY_NO + "), 0) FROM " + DB_TAB_GROUP_PROP, null);
    	// With keys 3 and 9 present, a group passed in with keyNo 5 is stored as 10, while keyNo
    	// 12 stays 12. On an empty table IFNULL gives 0, so 0 becomes 1. The new key is written
    	// back into anCai, so the caller holds the key actually used.
    	if (anCai.keyNo <= keyMax) anCai.keyNo = keyMax + 1;
    	String sql1 = String.format("INSERT INTO %s VALUES (%d, %d, %d, '%s', '%s', %d, %d, %d, %d, '%s', '%s');",
			DB_TAB_GROUP_PROP,
				
			anCai.keyNo,
			anCai.usrUid,
			anCai.caiImg,
			sqlText(anCai.caiName),
			sqlText(anCai.caiDetail),
			anCai.caiUpdate,
			anCai.devSync,
			anCai.devType,
			anCai.devQty,
			sqlText(anCai.devList1),
			sqlText(anCai.devList2)
		);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Lists one user's groups by user_id, highest keyNo first. Since dbGroupAdd always stores a
     * key above every existing one, that puts the most recently added group first.
     */
    public int dbGroupGetCount(long uuid) {
    	if (db == null) return 0;
		if (cursorGroup != null) {
			cursorGroup.close();
		}
		
		String TABLE_NAME = String.format("%s", DB_TAB_GROUP_PROP);
		String sStatement = String.format("%s=%d", DB_USR_UID, uuid);
		
		cursorGroup = db.query(TABLE_NAME, null, sStatement, null, null, null, DB_KEY_NO+" desc");
		curpos = 0;
		if (cursorGroup == null) {
			return 0;
		} else {
			return cursorGroup.getCount();
		}
    }

    /**
     * Reads all eleven group columns at absolute position cursorpos of the cursor from
     * dbGroupGetCount.
     */
    public CaiGroup dbGroupGetNext(int cursorpos) {
    	CaiGroup result;
    	if (cursorGroup != null) {
			if (cursorpos == 0) {
				cursorGroup.moveToFirst();
				curpos = 0;
			} else {
				cursorGroup.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}

    	result = new CaiGroup();
    	int columnIndex = cursorGroup.getColumnIndexOrThrow(DB_KEY_NO);
    	result.keyNo = cursorGroup.getLong(columnIndex);
    	
    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_USR_UID);
    	result.usrUid = cursorGroup.getLong(columnIndex);
    	
    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_IMG);
    	result.caiImg = cursorGroup.getLong(columnIndex);
    	
    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_NAME);
    	result.caiName = cursorGroup.getString(columnIndex);

		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_DETAIL);
		result.caiDetail = cursorGroup.getString(columnIndex);
		
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_UPDATE);
		result.caiUpdate = cursorGroup.getLong(columnIndex);
		
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_SYNC);
		result.devSync = cursorGroup.getLong(columnIndex);
		
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_TYPE);
		result.devType = cursorGroup.getLong(columnIndex);
		
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_QTY);
		result.devQty = cursorGroup.getLong(columnIndex);
		
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_LIST1);
		result.devList1 = cursorGroup.getString(columnIndex);
		columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_LIST2);
		result.devList2 = cursorGroup.getString(columnIndex);
		
    	return result;
    }

    /**
     * Replaces and closes cursorGroup, so using it in the middle of a dbGroupGetNext walk ends
     * that walk. Returns null when no group has the key.
     */
    public CaiGroup dbGroupGet(long keyNo) {
		String TABLE_NAME = String.format("%s", DB_TAB_GROUP_PROP);
		String sStatement = String.format("%s=%d", DB_KEY_NO, keyNo);
		if (cursorGroup != null) cursorGroup.close();
		cursorGroup = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		CaiGroup result;
		
		if (cursorGroup != null && cursorGroup.getCount() > 0) {
			cursorGroup.moveToFirst();
			curpos = 0;
			
			result = new CaiGroup();
	    	int columnIndex = cursorGroup.getColumnIndexOrThrow(DB_KEY_NO);
	    	result.keyNo = cursorGroup.getLong(columnIndex);
	    	
	    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_USR_UID);
	    	result.usrUid = cursorGroup.getLong(columnIndex);

	    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_IMG);
	    	result.caiImg = cursorGroup.getLong(columnIndex);
	    	
	    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_NAME);
	    	result.caiName = cursorGroup.getString(columnIndex);
	    	
	    	columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_DETAIL);
	    	result.caiDetail = cursorGroup.getString(columnIndex);

			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_UPDATE);
			result.caiUpdate = cursorGroup.getLong(columnIndex);
			
			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_CAI_SYNC);
			result.devSync = cursorGroup.getLong(columnIndex);
			
			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_TYPE);
			result.devType = cursorGroup.getLong(columnIndex);
			
			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_QTY);
			result.devQty = cursorGroup.getLong(columnIndex);
			
			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_LIST1);
			result.devList1 = cursorGroup.getString(columnIndex);
			columnIndex = cursorGroup.getColumnIndexOrThrow(DB_DEV_LIST2);
			result.devList2 = cursorGroup.getString(columnIndex);
			
			cursorGroup.close();
		} else {
			if (cursorGroup != null) cursorGroup.close();
			return null;
		}
    	
		return result;
    }

    /**
     * Deletes by keyNo. A key that matches no row changes nothing.
     */
    public int dbGroupDel(long keyNo) {
    	String sqlDelete = String.format("delete from %s  where %s=%d;",
				DB_TAB_GROUP_PROP,
				DB_KEY_NO,
				keyNo
				);
		db.execSQL(sqlDelete);
		return 0;
    }

    /**
     * Changes image, name, detail and type only; update time, sync, quantity and both lists keep
     * their values.
     */
    public int dbGroupUpdate(long keyNo, CaiGroup anCai) {
    	String sql1 = String.format("UPDATE %s SET %s=%d, %s='%s', %s='%s' , %s=%d WHERE %s=%d;",
				DB_TAB_GROUP_PROP,
				DB_CAI_IMG,
				anCai.caiImg,
				DB_CAI_NAME,
				sqlText(anCai.caiName),
				DB_CAI_DETAIL,
				sqlText(anCai.caiDetail),
				DB_DEV_TYPE,
				anCai.devType,

				DB_KEY_NO,
				keyNo

				);
    	db.execSQL(sql1);
		return 0;
    }

    //---------------------------------------------
	// ts table 
    public int dbTsAdd(TsRecord anCai) {
    	// The key is inserted as given, without dbGroupAdd's raise, so a key already present makes
    	// execSQL throw. Seven readings from tsVal[0] to tsVal[6] follow the time, formatted with
    	// Locale.US for the decimal point.
    	String sql1 = String.format(Locale.US, "INSERT INTO %s VALUES (%d, %d, %d, %f, %f, %f, %f, %f, %f, %f);",
			DB_TAB_TS062014,
				
			anCai.keyNo,
			anCai.devUid,
			anCai.tsTime,
			anCai.tsVal[0],
			anCai.tsVal[1],
			anCai.tsVal[2],
			anCai.tsVal[3],
			anCai.tsVal[4],
			anCai.tsVal[5],
			anCai.tsVal[6]
		);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Lists one device's ts records by dev_id, highest keyNo first. It closes whatever cursorTs
     * held, including a per-device ts listing from dbGetTsCount.
     */
    public int dbTsGetCount(long uuid) {
    	if (db == null) return 0;
		if (cursorTs != null) {
			cursorTs.close();
		}
		
		String TABLE_NAME = String.format("%s", DB_TAB_TS062014);
		String sStatement = String.format("%s=%d", DB_DEV_UID, uuid);
		
		cursorTs = db.query(TABLE_NAME, null, sStatement, null, null, null, DB_KEY_NO+" desc");
		curpos = 0;
		if (cursorTs == null) {
			return 0;
		} else {
			return cursorTs.getCount();
		}
    }

    /**
     * Reads key, device, time and seven readings at absolute position cursorpos of the cursor from
     * dbTsGetCount.
     */
    public TsRecord dbTsGetNext(int cursorpos) {
    	TsRecord result;
    	if (cursorTs != null) {
			if (cursorpos == 0) {
				cursorTs.moveToFirst();
				curpos = 0;
			} else {
				cursorTs.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}

    	result = new TsRecord();
    	int columnIndex = cursorTs.getColumnIndexOrThrow(DB_KEY_NO);
    	result.keyNo = cursorTs.getLong(columnIndex);
    	
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_UID);
    	result.devUid = cursorTs.getLong(columnIndex);
    	
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_TIME);
    	result.tsTime = cursorTs.getLong(columnIndex);

    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL1);
    	result.tsVal[0] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL2);
    	result.tsVal[1] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL3);
    	result.tsVal[2] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL4);
    	result.tsVal[3] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL5);
    	result.tsVal[4] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL6);
    	result.tsVal[5] = cursorTs.getFloat(columnIndex);
    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL7);
    	result.tsVal[6] = cursorTs.getFloat(columnIndex);
		
    	return result;
    }

    /**
     * Reads a single ts record by key and returns null when none exists. It replaces cursorTs, so
     * it should not run inside a dbTsGetNext walk.
     */
    public TsRecord dbTsGet(long keyNo) {
		String TABLE_NAME = String.format("%s", DB_TAB_TS062014);
		String sStatement = String.format("%s=%d", DB_KEY_NO, keyNo);
		if (cursorTs != null) cursorTs.close();
		cursorTs = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		TsRecord result;
		
		if (cursorTs != null && cursorTs.getCount() > 0) {
			cursorTs.moveToFirst();
			curpos = 0;
			
			result = new TsRecord();
	    	int columnIndex = cursorTs.getColumnIndexOrThrow(DB_KEY_NO);
	    	result.keyNo = cursorTs.getLong(columnIndex);
	    	
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_UID);
	    	result.devUid = cursorTs.getLong(columnIndex);

	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_TIME);
	    	result.tsTime = cursorTs.getLong(columnIndex);

	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL1);
	    	result.tsVal[0] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL2);
	    	result.tsVal[1] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL3);
	    	result.tsVal[2] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL4);
	    	result.tsVal[3] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL5);
	    	result.tsVal[4] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL6);
	    	result.tsVal[5] = cursorTs.getFloat(columnIndex);
	    	columnIndex = cursorTs.getColumnIndexOrThrow(DB_DEV_VAL7);
	    	result.tsVal[6] = cursorTs.getFloat(columnIndex);
	    	
			cursorTs.close();
		} else {
			if (cursorTs != null) cursorTs.close();
			return null;
		}
    	
		return result;
    }

    public int dbTsDel(long keyNo) {
    	String sqlDelete = String.format("delete from %s  where %s=%d;",
				DB_TAB_TS062014,
				DB_KEY_NO,
				keyNo
				);
		db.execSQL(sqlDelete);
		return 0;
    }

    /**
     * Counts ts records with both this device uid and this time. Time is not a key here, so the
     * count can exceed 1. It also replaces and closes cursorTs.
     */
    public int dbTsCheck(long uuid, long tsTime) {
		String TABLE_NAME = String.format("%s", DB_TAB_TS062014);
		String sStatement = String.format("%s=%d AND %s=%d", DB_DEV_UID, uuid, DB_DEV_TIME, tsTime);
		int count = 0;
		
		if (cursorTs != null) cursorTs.close();
		cursorTs = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		if (cursorTs != null && cursorTs.getCount() > 0) {
			count = cursorTs.getCount();
			cursorTs.close();
		} else {
			if (cursorTs != null) cursorTs.close();
		}
		
		return count;
    }

    //---------------------------------------------
	// fan table 
    public int dbFanAdd(FanRecord anCai) {
    	// fanState is formatted with %f and stored in a FLOAT column, so it comes back through
    	// getFloat. Locale.US keeps the decimal point a dot. The key is inserted as given, so a
    	// duplicate keyNo fails.
    	String sql1 = String.format(Locale.US, "INSERT INTO %s VALUES (%d, %d, %d, %f, '%s');",
			DB_TAB_FA012014,
			
			anCai.keyNo,
			anCai.devUid,
			anCai.fanTime,
			anCai.fanState,
			sqlText(anCai.fanUser)
		);
    	db.execSQL(sql1);
    	return 0;
    }

    /**
     * Lists one device's fan records by dev_id, highest keyNo first. It closes any per-device fan
     * listing held in cursorFan.
     */
    public int dbFanGetCount(long uuid) {
    	if (db == null) return 0;
		if (cursorFan != null) {
			cursorFan.close();
		}
		
		String TABLE_NAME = String.format("%s", DB_TAB_FA012014);
		String sStatement = String.format("%s=%d", DB_DEV_UID, uuid);
		
		cursorFan = db.query(TABLE_NAME, null, sStatement, null, null, null, DB_KEY_NO+" desc");
		curpos = 0;
		if (cursorFan == null) {
			return 0;
		} else {
			return cursorFan.getCount();
		}
    }

    /**
     * Reads key, device, time, state and user at absolute position cursorpos of the cursor from
     * dbFanGetCount.
     */
    public FanRecord dbFanGetNext(int cursorpos) {
    	FanRecord result;
    	if (cursorFan != null) {
			if (cursorpos == 0) {
				cursorFan.moveToFirst();
				curpos = 0;
			} else {
				cursorFan.moveToPosition(cursorpos);
				curpos++;
			}
		} else {
			return null;
		}

    	result = new FanRecord();
    	int columnIndex = cursorFan.getColumnIndexOrThrow(DB_KEY_NO);
    	result.keyNo = cursorFan.getLong(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_UID);
    	result.devUid = cursorFan.getLong(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_TIME);
    	result.fanTime = cursorFan.getLong(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_VAL1);
    	result.fanState = cursorFan.getFloat(columnIndex);
    	
    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_NOTE);
    	result.fanUser = cursorFan.getString(columnIndex);
    	
    	return result;
    }

    /**
     * Reads a single fan record by key and returns null when none exists. It replaces cursorFan,
     * so a dbFanGetNext walk cannot continue after it.
     */
    public FanRecord dbFanGet(long keyNo) {
		String TABLE_NAME = String.format("%s", DB_TAB_FA012014);
		String sStatement = String.format("%s=%d", DB_KEY_NO, keyNo);
		if (cursorFan != null) cursorFan.close();
		cursorFan = db.query(TABLE_NAME, null, sStatement, null, null, null, null);
		FanRecord result;
		
		if (cursorFan != null && cursorFan.getCount() > 0) {
			cursorFan.moveToFirst();
			curpos = 0;
			
			result = new FanRecord();
	    	int columnIndex = cursorFan.getColumnIndexOrThrow(DB_KEY_NO);
	    	result.keyNo = cursorFan.getLong(columnIndex);
	    	
	    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_UID);
	    	result.devUid = cursorFan.getLong(columnIndex);
	    	
	    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_TIME);
	    	result.fanTime = cursorFan.getLong(columnIndex);
	    	
	    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_VAL1);
	    	result.fanState = cursorFan.getFloat(columnIndex);
	    	
	    	columnIndex = cursorFan.getColumnIndexOrThrow(DB_DEV_NOTE);
	    	result.fanUser = cursorFan.getString(columnIndex);
	    	
			cursorFan.close();
		} else {
			if (cursorFan != null) cursorFan.close();
			return null;
		}
    	
		return result;
    }

    /**
     * Deletes by keyNo. A key with no row leaves the table unchanged.
     */
    public int dbFanDel(long keyNo) {
    	String sqlDelete = String.format("delete from %s  where %s=%d;",
				DB_TAB_FA012014,
				DB_KEY_NO,
				keyNo
				);
		db.execSQL(sqlDelete);
		return 0;
    }
    
    

    /**
     * Has no steps, so a version change keeps every existing table as it is. dbInitCheck's IF NOT
     * EXISTS statements still add any shared table that is missing.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
