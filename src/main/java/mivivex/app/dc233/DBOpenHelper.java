/*
 * Opens the app's SQLite database "ButtonStatusDB" at version 2 and creates its tables the first
 * time it is opened. ContactConfig creates one helper per activity and reads and writes
 * ContactTable through it. onCreate runs the CREATE statements for the button-status, contact,
 * license, expired and locale tables. Every column is TEXT, so callers store numbers and flags as
 * strings. onUpgrade is empty, so a version change leaves the existing tables and rows as they
 * are.
 */
package mivivex.app.dc233;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper
{
	Context ct;
	
	//数据库版本信息
	private static final String DATABASE_NAME = "ButtonStatusDB"; 					//数据库
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the file; when the stored one
	 * is lower it calls onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2; 									//数据库版本
	
	private static final String BUTTON_STATUS_TABLE = "ButtonStatusTable"; 			//构造表
	private static final String LOCALE_TABLE = "LocaleTable"; 						//构造表
	/**
	 * Holds the phone numbers that ContactConfig toggles, one per row, in the single Contact
	 * column.
	 */
	private static final String CONTACT_TABLE = "ContactTable";						//构造表
	private static final String CALL_RATE_TABLE = "CallRateTable";					//构造表
	private static final String LICENSE_TABLE = "LicenseTable";						//构造表
	private static final String EXPIRED_TABLE = "ExpiredTable";						//构造表
	
	//CallRateTable: InTelCost, OutTelCost, CityTelCost, InTelDiscount, OutTelDiscount, MonthlyBill, BillCycle
	private static final String CALL_RATE_TABLE_CREATE = "CREATE TABLE " + CALL_RATE_TABLE  
			+ " (InTelCost TEXT, OutTelCost TEXT, CityTelCost TEXT, InTelDiscount TEXT, OutTelDiscount TEXT, MonthlyBill TEXT, BillCycle TEXT);";
	//ButtonStatusTable: CompID, BlockBool, TimeStart, TimeEnd, ForeverBool
	private static final String BUTTON_STATUS_TABLE_CREATE = "CREATE TABLE " + BUTTON_STATUS_TABLE  
			+ " (CompID TEXT, BlockBool TEXT, TimeStart TEXT, TimeEnd TEXT, ForeverBool TEXT);";
	//ExpiredTable: Expired
	private static final String EXPIRED_TABLE_CREATE = "CREATE TABLE " + EXPIRED_TABLE  
			+ " (Expired TEXT); ";
	//ContactTable: Contact
	private static final String CONTACT_TABLE_CREATE = "CREATE TABLE " + CONTACT_TABLE  
			+ " (Contact TEXT); ";
	//LocaleTable: Lang
	private static final String LOCALE_TABLE_CREATE = "CREATE TABLE " + LOCALE_TABLE  
			+ " (Lang TEXT); ";
	//LicenseTable: License
	private static final String LICENSE_TABLE_CREATE = "CREATE TABLE " + LICENSE_TABLE  
			+ " (License TEXT); ";
	
	//构造函数
	DBOpenHelper(Context context) 
	{
		// A null cursor factory makes queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);  
	}
		
	//如果不存在数据库则创建数据库
	@Override
	public void onCreate(SQLiteDatabase db) 
	{ 
		// The catch swallows any error, and a failing statement stops the later ones, so a failure
		// leaves the remaining tables uncreated.
		try
		{
			//建表
			db.execSQL(BUTTON_STATUS_TABLE_CREATE);
			db.execSQL(CONTACT_TABLE_CREATE);
			db.execSQL(LICENSE_TABLE_CREATE);
			db.execSQL(EXPIRED_TABLE_CREATE);
			db.execSQL(LOCALE_TABLE_CREATE);
		}
		catch(Exception e)
		{
		}
	}
	
	//数据库升级时不做处理
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{ 
	}	
}
