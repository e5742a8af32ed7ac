/*
 * Shows the device's visible contacts in a list and lets the user tap a row to add that contact's
 * phone number to ContactTable in the local SQLite database, or to remove it. onCreate reads the
 * contacts into the static parallel arrays data (names) and phoneNumberString (numbers). It then
 * loads the table into blackList and attaches EfficientAdapter, which reads both arrays by list
 * position. Each tap toggles the number in the database, recolours the row and broadcasts an
 * intent carrying CMD_UPDATE_BLACKLIST. getContactList must run before the adapter is set, because
 * getCount reads data.length.
 */
package mivivex.app.dc233;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/***************************************************************** 
 * 
 * 功能：显示内置联系人，提供用户选择 
 * 
 *******************************************************************/

public class ContactConfig extends ListActivity 
{
	/**
	 * Same table name that DBOpenHelper creates; the SQL strings below spell it out literally.
	 */
	public static final String CONTACT_TABLE = "ContactTable";			/*联系人列表*/
	/**
	 * While false, showToast shows nothing, so the adapter's database errors stay silent.
	 */
	public static final boolean debugMode = false; 					/*true-编译用于调试*/
	/**
	 * Sent as the "cmd" extra of the broadcast after every toggle.
	 */
	public static final int CMD_UPDATE_BLACKLIST = 30; 				/*更新名单*/	
	
	
	
	ContactConfig clv = this;
	
	private EfficientAdapter adap;
	/**
	 * Built at field initialisation with this activity as context; every read and write below
	 * opens the database through it.
	 */
	DBOpenHelper dh = new DBOpenHelper(this);
	Cursor c;
	Cursor cur;
	SQLiteDatabase sdb;
	String sql;
	public String[] blackList = null;									
	TextView tt;
	Cursor cursor;
	
	private boolean mShowInvisible;
	/**
	 * Index i of data and index i of phoneNumberString belong to the same contact, and list
	 * position i shows both.
	 */
	public static String data[];
	public static String phoneNumberString[];
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//创建黑名单充零
		blackList = new String[500];
		//设置无标题模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//显示列表
		setContentView(R.layout.contact_config);
		//读取联系人列表
		getContactList();
		//获得黑名单
		updateBlackListFromDB();
		//初始化适配器
		adap = new EfficientAdapter(this);
		//设置适配器
		setListAdapter(adap);
	}
	
	//监听列表被点击
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
	}
	
	//获得黑名单
	public void updateBlackListFromDB()
	{
		//获得数据库
		String select = "select Contact from ContactTable";
		// Reads every Contact value into blackList. With 3 rows the array gets length 3; with 0
		// rows blackList becomes null.
		sdb = dh.getReadableDatabase();
		int counter = 0;
		try{
			//查询黑名单
			Cursor cur = sdb.rawQuery(select, null);
			if(cur==null)
			{
				Toast.makeText(ContactConfig.this, "blklistDB null", Toast.LENGTH_LONG).show();
			}
			else
			{
				if(cur.getCount()>0)
				{
					blackList = new String[cur.getCount()];
					cur.moveToFirst();
					while(!cur.isAfterLast())
					{	
						blackList[counter++] = cur.getString(0);
						cur.moveToNext();
					}
				}
				else if(cur.getCount()==0)
				{
					blackList = null;
				}
			}
			cur.close();
		}
		catch(Exception e)
		{
			Toast.makeText(ContactConfig.this, "upd blklist failed", Toast.LENGTH_LONG).show();
		}
	}
	
	//检查是否存在黑名单
	public boolean checkForBlackList(String incomingNbr)
	{
		// Matches by exact string equality and stops at the first null slot. With blackList
		// {"123","456"} and input "456", it returns true on the second pass; with blackList null
		// it returns false.
		boolean apRslt = false;
		
		if(blackList!=null)
		{
			//检索黑名单
			for(int i=0; i<blackList.length; i++)
			{
				//错误处理
				if(blackList[i]==null)
				{
					Toast.makeText(ContactConfig.this, "null", Toast.LENGTH_SHORT).show();
					break;
				}
				if(incomingNbr.compareTo(blackList[i])==0)
				{
					return true;
				}
			}
			return apRslt;
		}
		return apRslt;
	}	
	
	public void getContacts2()
	{
	}
	
	//获得联系人列表
	public void getContactList()
	{
		//读取数据
		cursor = getContacts();
		// Walks the contacts cursor row by row, filling slot i of both arrays per contact.
		cursor.moveToFirst();
		data = new String[cursor.getCount()];
		phoneNumberString = new String[cursor.getCount()];
		//读取数据
		for(int i=0;i<cursor.getCount();++i)
		{
		      String id = cursor.getString(
		              cursor.getColumnIndex(ContactsContract.Contacts._ID));
		      // Column 1 is DISPLAY_NAME, following the projection order in getContacts.
		      data[i] = cursor.getString(1);
		      // HAS_PHONE_NUMBER comes back as a string; only a value above 0 triggers the phone
		      // lookup.
		      if (Integer.parseInt(cursor.getString(
		              cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) 
		      {
		          //Query Contacts record
		    	  ContentResolver cr = getContentResolver();
		    	  Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
		    			  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
		    	  // Each phone row overwrites slot i, so a contact with several numbers keeps the
		    	  // last one returned. Only hyphens are stripped: "12-34" becomes "1234".
		    	  while(pCur.moveToNext())
		    	  {
		    		  String tempPhoneNbr = pCur.getString(pCur.getColumnIndex(
		    		  ContactsContract.CommonDataKinds.Phone.NUMBER));
		    		  phoneNumberString[i] = tempPhoneNbr.replace("-","");
		    	  }
		          pCur.close();
		      }
		      else
		      {
		    	  // A contact without a phone number gets the fixed string "0000", which the row
		    	  // then shows and the toggle stores.
		    	  phoneNumberString[i] = "0000";
		      }
		      cursor.moveToNext(); 
		}
	}
	
	//查询联系人
	private Cursor getContacts() 
	{
        // Run query
	    Uri uri = ContactsContract.Contacts.CONTENT_URI;
	    String[] projection = new String[] 
	    		{
	                ContactsContract.Contacts._ID,
	                ContactsContract.Contacts.DISPLAY_NAME,
	                ContactsContract.Contacts.HAS_PHONE_NUMBER
	            };
	    // mShowInvisible is never assigned here, so it stays false and the filter is
	    // IN_VISIBLE_GROUP = '1'.
	    String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" +
	                (mShowInvisible ? "0" : "1") + "'";
	    String[] selectionArgs = null;
	    String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	    // managedQuery hands the cursor to the activity to manage over its lifecycle.
	    return managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	}
	
	public void showToast(String state)
	{
		if(debugMode)
		{
			Toast.makeText(ContactConfig.this, state, Toast.LENGTH_SHORT).show(); 
		}	
	}
	
	//实现数据绑定
	public class EfficientAdapter extends BaseAdapter implements Filterable 
	{
		private LayoutInflater mInflater;//声明属性，为执行从一个Xml到相应View的实例化工作对象
		private Bitmap mIcon1;
		private Context context;
		
		public EfficientAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		/**
		 * Callers pass a phone number, not a name. Returns true when at least one ContactTable row
		 * equals it, and false on no match or on any exception.
		 */
		public boolean checkPhoneNumberFromDB(String contactName)
		{
			cur = null;
			//获得数据库
			String select = "select * from ContactTable where Contact = ?;";
			sdb = dh.getReadableDatabase();
			try
			{
				//查询数据库
				cur = sdb.rawQuery(select, new String[]{contactName});
				if(cur==null)
				{
					showToast("CTDB NULL");								
				}
				else
				{
					if(cur.getCount()>0)
					{
						cur.close();
						return true;
					}
				}
				cur.close();
			}
			catch(Exception e)
			{
				showToast("readCTDB fail");
			}
			return false;
		}
		
		public void addSelectPhoneNumber(String phoneNumber)
		{
			sdb = dh.getWritableDatabase();
			try
			{
				//写入TelNumber
				String insertion = "insert into ContactTable (Contact)" + " values (?);";
				// No duplicate check here; the tap handler only inserts after
				// checkPhoneNumberFromDB returned false.
				sdb.execSQL(insertion, new Object[]{phoneNumber});
			}
			catch(Exception e)
			{
				showToast("addCTDB fail");
			}
		}
		
		public void deleteSelectPhoneNumber(String phoneNumber)
		{	
			sdb = dh.getWritableDatabase();
			try
			{
				//删除TelNumber
				String insertion = "delete from ContactTable where Contact = ?;";
				// Removes every row equal to the number, so duplicates go in one call.
				sdb.execSQL(insertion, new Object[]{phoneNumber});
			}
			catch(Exception e)
			{
				showToast("delCTDB fail");
			}			
		}
		
		public Filter getFilter() 
		{
			return null;
		}

		public long getItemId(int pos) 
		{
			// Every position reports id 0.
			return 0;
		}

		public int getCount() 
		{
			// Row count comes from the static data array filled by getContactList.
			return data.length;
		}

		public Object getItem(int pos)
		{
			return data[pos];
		}
		
		//加载显示
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			//返回编辑成功的布局
			View aptRslt = null;
			//写入布局
			ViewHolder holder = null;
			//每次都重新生成布局
			if(aptRslt == null)
			{
				aptRslt = mInflater.inflate(R.layout.contact_config_adapter_content, null);
				holder = new ViewHolder();
				holder.textLine = (TextView)aptRslt.findViewById(R.id.textLine);
				//处理隐藏按键
				holder.buttonLine = (Button)aptRslt.findViewById(R.id.buttonLine);
				holder.buttonLine.setVisibility(0x00000009);
				// A final copy lets the click listener update this row's text after getView
				// returns.
				final ViewHolder holder1 = holder;
				//按键反应
				aptRslt.setOnClickListener(new View.OnClickListener()
				{
					//按键事件
					String tempString;
					private int pos = position;
					public void onClick(View v) 
					{
						tempString = getItem(pos).toString();
						//读取数据库、判断名单中是否存在
						if(checkPhoneNumberFromDB(phoneNumberString[position]))
						{
							//删除号码
							deleteSelectPhoneNumber(phoneNumberString[position]);
							holder1.textLine.setText(data[position]+ " " + phoneNumberString[position]);
							holder1.textLine.setTextColor(Color.WHITE);
						}	
						else
						{
							//增加号码
							addSelectPhoneNumber(phoneNumberString[position]);
							holder1.textLine.setText(data[position] + " " + phoneNumberString[position] + " (拒接)");
							holder1.textLine.setTextColor(Color.RED);						
						}
						//更新黑名单
						Intent myIntent1 = new Intent();
						// Broadcast so a receiver registered for this action can reload its list
						// after the table changed.
						myIntent1.setAction("mivivex.app.dc233.MyService");
						myIntent1.putExtra("cmd", CMD_UPDATE_BLACKLIST);
						sendBroadcast(myIntent1);
					}
				 });
				//按键反应
				holder.buttonLine.setOnClickListener(new View.OnClickListener()
				{
					//按键事件
					private int pos = position;
					public void onClick(View v) 
					{
						//按钮按下事件
					}
				 });
			}
			else
			{
				holder = (ViewHolder)aptRslt.getTag();
			}
			final String flag_i = "flag_" + String.valueOf(position);
			//读取数据库、判断名单中是否存在
			if(checkPhoneNumberFromDB(phoneNumberString[position]))
			{
				holder.textLine.setText(data[position] + " " + phoneNumberString[position] + " (拒接)");
				holder.textLine.setTextColor(Color.RED);
			}
			else
			{
				holder.textLine.setText(data[position] + " " + phoneNumberString[position]);
			}
			return aptRslt;
		}	
		
		/**
		 * Holds the row's text and button views so the listeners can reach them.
		 */
		class ViewHolder 
		{
			TextView textLine;
			Button buttonLine;
		}
	}
}
