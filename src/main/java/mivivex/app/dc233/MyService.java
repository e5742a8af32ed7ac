/*
 * Runs as a sticky background service that rejects incoming calls by rules stored in a local
 * SQLite table. On start it registers one receiver for command broadcasts and one for phone-state
 * broadcasts, loads the rule rows and a blacklist, and reads the device's contact numbers on a
 * worker thread. When a call rings, the phone-state receiver tests three categories: no caller
 * number, a number not among contacts, and a number that is both a contact and blacklisted. Each
 * category is either always on or limited to a daily time window, and the call is ended through a
 * telephony binder obtained by reflection.
 */
package mivivex.app.dc233;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class MyService extends Service {	
	public static final boolean debugMode = false;
	private static final String BUTTON_STATUS_TABLE = "ButtonStatusTable";
	public static final String CONTACT_TABLE = "ContactTable"; 
	Cursor cursor;
	SQLiteDatabase sdb;
	DBOpenHelper dh = new DBOpenHelper(this);
	private boolean privateNbrBool, unknownNbrBool, knownNbrBool, allNbrBool, mShowInvisible;
	/**
	 * Filled by updateBitMap in the order private, unknown, known, all, and sent back whole in the
	 * reply to a status query.
	 */
	private int[] boolBitMap = null; //1: true. 2: false
	/**
	 * Replaced wholesale by getContacts on a worker thread and read on the main thread, so
	 * volatile makes each new array visible. Until the first load finishes it is the 500-slot
	 * all-null array from onCreate, so every caller looks unknown.
	 */
	public volatile String[] phoneList = null;
	public String[] phoneList2 = null;
	public String[] blackList = null;
	
	/**
	 * The rule arrays share indices taken from cursor row order in ButtonStatusTable: the
	 * phone-state receiver uses 0 for no number, 1 for non-contacts and 2 for blacklisted
	 * contacts.
	 */
	private String[] blockBool;
	private String[] foreverBool;
	private String[] startTime;
	private String[] endTime;
	private int[] startTimeHour;
	private int[] startTimeMinute;
	private int[] endTimeHour;
	private int[] endTimeMinute;
	CommandReceiver cmdReceiver;
	CallStateReceiver csReceiver;			
	boolean flag;
	private TelephonyManager tm;
	private ITelephony telephonyService;
	/**
	 * Looks up the hidden getITelephony method on the runtime class of tm, opens its access and
	 * stores the returned binder; on any failure it only logs and leaves telephonyService as it
	 * was.
	 */
	private void connectToTelephonyService() {		
		try {
			Class c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("call prompt", "Exception object: " + e);}}
	/**
	 * Hangs up the current call through the stored binder; a RemoteException is logged and
	 * swallowed.
	 */
	private void endCall() {
		try {
			telephonyService.endCall();
		} catch (RemoteException e) {							
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: call to service method endCall failed.");
			Log.e("call prompt", "Exception object: " + e);}}
	/**
	 * Linear exact-match scan that stops at the first null slot, because arrays are filled from
	 * the front. A null blackList means no entries and gives false. Stored numbers had dashes and
	 * spaces removed, so "555-1234" matches only an incoming "5551234". Any exception shows a
	 * toast and gives false.
	 */
	public boolean checkForBlackList(String incomingNbr){
		boolean ans = false;
		try{
			if(blackList != null){
				for(int i = 0; i < blackList.length; i++){
					if(blackList[i] == null)break;
					if(incomingNbr.compareTo(blackList[i]) == 0){
						ans = true;
						break;}}}
		}catch(Exception e){
			Toast.makeText(this, "checkForBlackList failed", Toast.LENGTH_LONG).show();
		}
		return ans;
	}
	/**
	 * Same front-filled scan over phoneList, which also holds the "0000" placeholder for contacts
	 * without a number.
	 */
	public boolean checkForExistingNbr(String incomingNbr){
		boolean ans = false;
		try{
		for(int i = 0; i < phoneList.length; i++){
			if(phoneList[i] == null)break;
			if(incomingNbr.compareTo(phoneList[i]) == 0){
				ans = true;
				break;
			}
		}
		}catch(Exception e){
			Toast.makeText(this, "checkForExistingNbr failed", Toast.LENGTH_LONG).show();
		}
		return ans;
	}
	private class CallStateReceiver extends BroadcastReceiver{		
		@Override
		public void onReceive(Context context, Intent intent) {
			int ringerMode = -1;
			int currentVolume = 0;
			AudioManager audio = null;
			// The TelephonyManager and binder are fetched again on every broadcast, so
			// telephonyService is set before any endCall below.
			tm = (TelephonyManager)context.getSystemService(Service.TELEPHONY_SERVICE);
			connectToTelephonyService();
			String incomingCallNbr = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);			
			try {
				// In normal ringer mode the ring volume is dropped to 1 while the rules run and
				// the saved level is restored afterwards, also in the catch block; silent and
				// vibrate modes leave the volume alone.
				ringerMode = audioManager.getRingerMode();
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
				switch(ringerMode){
				case AudioManager.RINGER_MODE_NORMAL:	
					audio.setStreamVolume(AudioManager.STREAM_RING,1,0);														
					for(int i = 1; i < currentVolume; i++);					
					break;
				case AudioManager.RINGER_MODE_SILENT:					
					break;}			
				// Category 0 is a ringing call with no number extra. When foreverBool is "true"
				// (any case) it is always ended, otherwise only inside window 0. A null rule entry
				// throws here, and the catch below still restores the volume.
				if(blockBool[0].equalsIgnoreCase("true") && incomingCallNbr == null && callState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
					if(foreverBool[0].equalsIgnoreCase("true")){
						endCall();			
					}else{
						if(withInTimeRange(0)){
							endCall();				
						}
					}
				}
				// Category 1 is a number that checkForExistingNbr does not find; the three
				// categories exclude one another, so at most one endCall runs per broadcast.
				if(blockBool[1].equalsIgnoreCase("true") && incomingCallNbr != null&& callState.equals(TelephonyManager.EXTRA_STATE_RINGING) && !checkForExistingNbr(incomingCallNbr)){
					if(foreverBool[1].equalsIgnoreCase("true")){
						endCall();			
					}else{
						if(withInTimeRange(1)){							
							endCall();					
						}
					}
				}
				// Category 2 needs the number to be both among contacts and in the blacklist.
				if(blockBool[2].equalsIgnoreCase("true") && incomingCallNbr != null && callState.equals(TelephonyManager.EXTRA_STATE_RINGING) && checkForExistingNbr(incomingCallNbr) && checkForBlackList(incomingCallNbr)){
					if(foreverBool[2].equalsIgnoreCase("true")){
						endCall();			
					}else{
						if(withInTimeRange(2)){
							endCall();				
						}
					}
				}
				switch(ringerMode){
				case AudioManager.RINGER_MODE_NORMAL:
					audio.setStreamVolume(AudioManager.STREAM_RING, currentVolume, 0);
					for(int i = 1; i < currentVolume; i++);
					break;
				case AudioManager.RINGER_MODE_SILENT:
					break;
				}			
			}catch(Exception e) {
				Toast.makeText(context, "CallStateReceive::onReceive failed", Toast.LENGTH_LONG).show();
				switch(ringerMode){
				case AudioManager.RINGER_MODE_NORMAL:
					audio.setStreamVolume(AudioManager.STREAM_RING, currentVolume, 0);
					for(int i = 1; i < currentVolume; i++);
					break;
				case AudioManager.RINGER_MODE_SILENT:
					break;}}}}
	/**
	 * Reads the int "cmd" extra, which is -1 when absent. The first chain is exclusive; the update
	 * commands are separate ifs, each reloading one column or list.
	 */
	private class CommandReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", -1);
			if(phoneList == null)Toast.makeText(context,"PL null", Toast.LENGTH_LONG).show();;			
			if(cmd == DreamCatcher.CMD_STOP_SERVICE){
				// Clearing flag before stopSelf lets onDestroy follow, which unregisters both
				// receivers.
				flag = false;
				stopSelf();
			}else if(cmd == DreamCatcher.CMD_QUERY_BTN_STATUS){
				// Rebuilds the status array and broadcasts it on the action that DreamCatcher
				// listens for.
				updateBitMap();
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.DreamCatcher");							
				myIntent.putExtra("bitMap",boolBitMap);
				sendBroadcast(myIntent);
			}else if(cmd == DreamCatcher.CMD_DISABLE_PRIVATE_CALL){				
				privateNbrBool = true;		
			}else if(cmd == DreamCatcher.CMD_ENABLE_PRIVATE_CALL){				
				privateNbrBool = false;	
			}else if(cmd == DreamCatcher.CMD_DISABLE_UNKNOWN_CALL){				
				unknownNbrBool = true;		
			}else if(cmd == DreamCatcher.CMD_ENABLE_UNKNOWN_CALL){				
				unknownNbrBool = false;		
			}
			if(cmd == DreamCatcher.CMD_UPDATE_BLOCK_BOOLEAN){				
				updateBitMapFromDB("BlockBool");
			}if(cmd == DreamCatcher.CMD_UPDATE_FOREVER_BOOLEAN){				
				updateBitMapFromDB("ForeverBool");
			}if(cmd == DreamCatcher.CMD_UPDATE_START_TIME){				
				updateBitMapFromDB("TimeStart");
			}if(cmd == DreamCatcher.CMD_UPDATE_END_TIME){				
				updateBitMapFromDB("TimeEnd");
			}if(cmd == DreamCatcher.CMD_UPDATE_CONTACTS){	
					getContactsbyThread();			
			}if(cmd == ContactConfig.CMD_UPDATE_BLACKLIST){
				updateBlackListFromDB();
			}
		}		
	}
	private AudioManager audioManager;
	@Override
	public void onCreate(){
		flag = true;
		cmdReceiver = new CommandReceiver();
		csReceiver = new CallStateReceiver();				
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		privateNbrBool = false; unknownNbrBool = false; knownNbrBool = false; allNbrBool = false;
		blockBool = new String[4];
		foreverBool = new String[4];
		startTime = new String[4]; endTime = new String[4];
		startTimeHour = new int[4]; 
		startTimeMinute = new int[4];
		endTimeHour = new int[4]; 
		endTimeMinute = new int[4];
		blackList = new String[500];
		phoneList = new String[500];
	}
	/**
	 * Holds the service through a WeakReference, so a client keeping the binder does not keep the
	 * service alive; getService returns null once it is collected.
	 */
	public class LocalBinder<S> extends Binder {
		private String TAG = "LocalBinder";
		private WeakReference<S> mService;
		public LocalBinder(S service) {
			mService = new WeakReference<S>(service);
		}
		public S getService() {
			return mService.get();
		}
	}  
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<MyService>(MyService.this);}	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		IntentFilter filter = new IntentFilter();
		filter.addAction("mivivex.app.dc233.MyService");
		registerReceiver(cmdReceiver, filter);		
		IntentFilter filter2 = new IntentFilter("android.intent.action.PHONE_STATE");
		registerReceiver(csReceiver, filter2);			
		checkButtonStatusTable();
		updateBitMapFromDB("all");
		updateBlackListFromDB();
		getContactsbyThread();
		return START_STICKY;
	}
	/**
	 * Runs getContacts off the main thread because it issues one provider query per contact.
	 */
	public void getContactsbyThread(){
		Thread t = new Thread() {
			@Override
			public void run(){
				getContacts();
			}
			};
		t.start();
	}	
	/**
	 * Replaces blackList with an array sized exactly to the row count, normalising each entry, for
	 * example "555 123-4567" to "5551234567". Zero rows set it to null, and a failure shows a
	 * toast.
	 */
	public void updateBlackListFromDB(){
		int counter = 0;
		String select = "select Contact from ContactTable";				
		sdb = dh.getReadableDatabase();
		Cursor cur;
		try{
			cur = sdb.rawQuery(select, null);				
			if (cur == null){
				Toast.makeText(this, "blklistDB null", Toast.LENGTH_LONG).show();
			}else if(cur.getCount() > 0){	
				String tempPhoneNbr;						
				blackList = new String[cur.getCount()];
				for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext(), counter++)
				{	
					tempPhoneNbr = cur.getString(0);
					tempPhoneNbr = tempPhoneNbr.replace("-", ""); 
					tempPhoneNbr = tempPhoneNbr.replace(" ", "");							
					blackList[counter] = tempPhoneNbr;
				}							
			}else if(cur.getCount() == 0){
				blackList = null;
			}
			cur.close();
		}catch(Exception e){
			Toast.makeText(this, "upd blklist failed", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only probes that ButtonStatusTable can be read, reporting a null cursor or a failed query by
	 * toast.
	 */
	public void checkButtonStatusTable(){
		String select = "select * from " + BUTTON_STATUS_TABLE;
		sdb = dh.getReadableDatabase();
		Cursor cur;
		try{
			cur = sdb.rawQuery(select, null);				
			if (cur == null){
				Toast.makeText(this, "BSDB NULL", Toast.LENGTH_LONG).show();
			}else{
				if (cur.getCount() < 1)
				{
				}
			}
			cur.close();
		}catch(Exception e){
			Toast.makeText(this, "readBSDB fail", Toast.LENGTH_LONG).show();
		}	
	}
	/**
	 * Broadcasts a random double under "data" on the DreamCatcher action.
	 */
	public void doJob(){			
		Intent intent = new Intent();
		intent.setAction("mivivex.app.dc233.DreamCatcher");			
		intent.putExtra("data",Math.random());
		sendBroadcast(intent);
	}	
	/**
	 * Decides whether the current time lies in the inclusive window of rule idx, where an end
	 * before the start means the window wraps past midnight. The result starts true and becomes
	 * false only when both negated checks below hold; any exception gives false.
	 */
	public boolean withInTimeRange(int idx){
		boolean ans = true;
		Calendar c = Calendar.getInstance(); 
		// Calendar.HOUR runs 0 to 11, so 3:20 PM gives 3 with AM_PM 1 and becomes 15; noon gives 0
		// and becomes 12.
		int cHour = c.get(Calendar.HOUR);
		int cMinute = c.get(Calendar.MINUTE);	
		int c_ampm = c.get(Calendar.AM_PM); // ==1 afterNoon || ==0 forenone
		try{
			if(c_ampm == 1 && cHour !=12){
				cHour = cHour + 12;	
			}
			boolean outOfRange = true; // cleared when the same-hour range already covers the current time
			if(endTimeHour[idx] == startTimeHour[idx]){ //when on the same hour, compare the minutes
				// Minutes in order give a window inside one hour, such as 14:10 to 14:50;
				// otherwise it wraps nearly a full day, such as 14:50 to 14:10 next day.
				if(startTimeMinute[idx] <= endTimeMinute[idx]){
					if(cHour == startTimeHour[idx]){
						if(cMinute>=startTimeMinute[idx] && cMinute<=endTimeMinute[idx]){
							outOfRange = false;
						}
					}
				}else{
					if((cHour>startTimeHour[idx] && cHour<=23 && cMinute<=59)||(cHour==startTimeHour[idx] && cMinute>=startTimeMinute[idx] && cHour<=23 && cMinute<=59)||(cHour>0?(cHour<endTimeHour[idx] || (cHour==endTimeHour[idx] && cMinute<=endTimeMinute[idx])):(cHour==0 && cMinute>=0 && (cHour<endTimeHour[idx] || cMinute<=endTimeMinute[idx])))){
						outOfRange = false;
					}
				}				
			}
			if(outOfRange){	// when not on the same hour, or outside the same-hour range
				// For an end at hour 0 such as 22:00 to 00:30, a time of 00:10 becomes hour 24 so
				// it compares after the start, and any time at or after the start returns true at
				// once.
				if(endTimeHour[idx] == 0 && startTimeHour[idx] != 0){
					if(cHour == 0 && cMinute <= endTimeMinute[idx]){
						cHour = 24;					
					}					
					if(cHour>startTimeHour[idx] || (cHour==startTimeHour[idx] && cMinute>=startTimeMinute[idx])){		
						return ans;
					}
				}
				// Example 22:00 to 06:30: at 23:15 the second check finds 23 after 22 and keeps
				// true; at 12:00 neither the late nor the early side matches, so the result is
				// false.
				if(!(endTimeHour[idx] > startTimeHour[idx]) || !((cHour>startTimeHour[idx]?(cHour<endTimeHour[idx] || (cHour==endTimeHour[idx] && cMinute<=endTimeMinute[idx])):(cHour==startTimeHour[idx] && cMinute>=startTimeMinute[idx] && (cHour<endTimeHour[idx] || (cHour==endTimeHour[idx] && cMinute<=endTimeMinute[idx])))))){
					if(!(endTimeHour[idx] < startTimeHour[idx]) || !((cHour>startTimeHour[idx] && cHour<=23 && cMinute<=59)||(cHour==startTimeHour[idx] && cMinute>=startTimeMinute[idx] && cHour<=23 && cMinute<=59)||(cHour>0?(cHour<endTimeHour[idx] || (cHour==endTimeHour[idx] && cMinute<=endTimeMinute[idx])):((cHour==0 && cMinute>=0 && cHour<endTimeHour[idx])||(cHour==0 && cMinute>=0 && cHour==endTimeHour[idx] && cMinute<=endTimeMinute[idx]))))){
						ans = false;							
					}
				}				
			}
		}catch(Exception e){
			Toast.makeText(this, "withInTimeRange failed", Toast.LENGTH_LONG).show();
			ans = false;
		}
		return ans;
	}
	/**
	 * Builds the query by adding the column name, or all four columns for "all". Rows fill indices
	 * from 0, and times read characters 0-1 as hour and 3-4 as minute, so "07:45" gives 7 and 45.
	 * A parse failure or a fifth row throws and is shown by toast, leaving earlier rows updated.
	 */
	public void updateBitMapFromDB(String dbFieldName){
		int counter = 0;
		String select;
		if(dbFieldName.equalsIgnoreCase("all")){
			select = "select BlockBool, ForeverBool, TimeStart, TimeEnd from " + BUTTON_STATUS_TABLE;
		}else{
			select = "select " + dbFieldName + " from " + BUTTON_STATUS_TABLE;
		}		
		sdb = dh.getReadableDatabase();
		Cursor cur;
		try{
			cur = sdb.rawQuery(select, null);				
			if (cur == null){
				Toast.makeText(this, "BSDB NULL", Toast.LENGTH_LONG).show();
			}else if(cur.getCount() > 0){				
				for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext(), counter++)
				{							
					if(dbFieldName.equalsIgnoreCase("BlockBool")){
						blockBool[counter] = cur.getString(0);
					}else if(dbFieldName.equalsIgnoreCase("ForeverBool")){
						foreverBool[counter] = cur.getString(0);
					}else if(dbFieldName.equalsIgnoreCase("TimeStart")){
						startTime[counter] = cur.getString(0);
						startTimeHour[counter] = Integer.parseInt(startTime[counter].substring(0, 2));
						startTimeMinute[counter] = Integer.parseInt(startTime[counter].substring(3, 5));
					}else if(dbFieldName.equalsIgnoreCase("TimeEnd")){
						endTime[counter] = cur.getString(0);
						endTimeHour[counter] = Integer.parseInt(endTime[counter].substring(0, 2));
						endTimeMinute[counter] = Integer.parseInt(endTime[counter].substring(3, 5));
					}else if(dbFieldName.equalsIgnoreCase("all")){
						blockBool[counter] = cur.getString(0);
						foreverBool[counter] = cur.getString(1);
						startTime[counter] = cur.getString(2);
						endTime[counter] = cur.getString(3);
						
						startTimeHour[counter] = Integer.parseInt(startTime[counter].substring(0, 2));
						startTimeMinute[counter] = Integer.parseInt(startTime[counter].substring(3, 5));
						endTimeHour[counter] = Integer.parseInt(endTime[counter].substring(0, 2));
						endTimeMinute[counter] = Integer.parseInt(endTime[counter].substring(3, 5));
					}
				}			
			}
			cur.close();
		}catch(Exception e){
			Toast.makeText(this, "upd " + dbFieldName + " fail", Toast.LENGTH_LONG).show();
		}	
	}
	public void testFun(){
		Toast.makeText(this, "testFun.. fail", Toast.LENGTH_LONG).show();
	}
	/**
	 * Maps each flag to 1 for true and 2 for false; knownNbrBool and allNbrBool are only ever set
	 * false here, so slots 2 and 3 are always 2.
	 */
	public void updateBitMap(){
		boolBitMap = new int[4];
		if(privateNbrBool){
			boolBitMap[0] = 1;
		}else{
			boolBitMap[0] = 2; 
		}
		if(unknownNbrBool){
			boolBitMap[1] = 1;
		}else{
			boolBitMap[1] = 2;
		}
		if(knownNbrBool){
			boolBitMap[2] = 1;
		}else{
			boolBitMap[2] = 2;
		}
		if(allNbrBool){
			boolBitMap[3] = 1;
		}else{
			boolBitMap[3] = 2;
		}
	}
	public static String [] data;
	@SuppressWarnings("deprecation")
	private void getContacts()
    {
    	Uri uri = ContactsContract.Contacts.CONTENT_URI;
    	String[] projection = new String[] { 
    			ContactsContract.Contacts._ID, 
    			ContactsContract.Contacts.DISPLAY_NAME,
    			ContactsContract.Contacts.HAS_PHONE_NUMBER};
    	// mShowInvisible is never set, so it stays false and only contacts in a visible group are
    	// read.
    	String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + (mShowInvisible ? "0" : "1") + "'";
    	String[] selectionArgs = null;
    	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    	Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    	int counter = 0;
    	String tempPhoneNbr;
    	ArrayList<String> numbers = new ArrayList<String>();
    	for(c.moveToFirst(); counter < c.getCount(); c.moveToNext(), counter++)
        {   
    		// Get the contact id so can then get the phone number
    		String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
    		
              String has_phone = c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ));

            // A contact without a phone adds the placeholder "0000", so an incoming "0000" counts
            // as a known contact.
            if(Integer.parseInt(has_phone)>0){	
            	   ContentResolver cr = getContentResolver();
                   // Get the phone number 
                Cursor pCur = cr.query(
                         ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                        new String[]{id}, null);
                while (pCur.moveToNext()) 
                {
                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    tempPhoneNbr = phoneNo;
        			tempPhoneNbr = tempPhoneNbr.replace("-", ""); 
        			tempPhoneNbr = tempPhoneNbr.replace(" ", "");							
        			numbers.add(tempPhoneNbr);
                }             
                pCur.close();
            }else{       
            	numbers.add("0000");
            }
        }
    	c.close();
    	// Publishes the new list in one assignment, so readers never see a half-filled array.
    	phoneList = numbers.toArray(new String[0]);
    }
	@Override
	public void onDestroy(){  
		// Both receivers must have been registered in onStartCommand before this runs.
		unregisterReceiver(cmdReceiver);   
		unregisterReceiver(csReceiver);
	}
}
