/*
 * Runs the call-blocking settings screen. Every choice is kept in a local SQLite database and
 * shown again through buttons, radio buttons and time labels. onCreate first checks the license
 * row and the expiry row, then wires the click listeners. onStart seeds ButtonStatusTable when it
 * is empty, copies its rows into four parallel String arrays, paints the views from those arrays,
 * and registers a receiver for state pushed back by the service. Each click handler writes one
 * column, refreshes the arrays, restyles its own views and sends a broadcast so the service
 * rereads the database. Locale choice, EULA consent, the expiry flag and a banner ad are handled
 * beside this flow.
 */
package mivivex.app.dc233;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Main screen. Each of the private, unknown and known categories has a block/unblock pair and a
 * forever/by-time pair. State lives in ButtonStatusTable, and each change is announced to the
 * service as a broadcast with action "mivivex.app.dc233.MyService" and an int "cmd" extra.
 */
public class DreamCatcher extends Activity {
	
	/**
	 * Each category button shows or hides that category's row of radio buttons and time labels;
	 * its colour and text show the current block state.
	 */
	Button privateNumBtn, unknownNumBtn, knownNumBtn;
	TextView privateNbrStatusTV, privateNbrFromTimeRange, privateNbrToTimeRange;
	TextView unknownNbrStatusTV, unknownNbrFromTimeRange, unknownNbrToTimeRange;
	TextView knownNbrStatusTV, knownNbrFromTimeRange, knownNbrToTimeRange;
	TextView appBottonTitle;
	TextView appTitle;
	TextView logtv, tv;
	/**
	 * Created and registered again on every onStart and unregistered on every onStop, so the field
	 * always holds the receiver of the current start/stop cycle.
	 */
	DataReceiver dataReceiver;
	RadioButton privateNbrRadioBtn_block, privateNbrRadioBtn_unblock;
	RadioButton privateNbrRadioBtn_blockForever, privateNbrRadioBtn_blockByTime;
	RadioButton unknownNbrRadioBtn_block, unknownNbrRadioBtn_unblock;
	RadioButton unknownNbrRadioBtn_blockForever, unknownNbrRadioBtn_blockByTime;
	RadioButton knownNbrRadioBtn_block, knownNbrRadioBtn_unblock;
	RadioButton knownNbrRadioBtn_blockForever, knownNbrRadioBtn_blockByTime;
	TimePickerDialog tpd1;
	Drawable shape;
	Resources res;
	SQLiteDatabase sdb;
	ImageView iv1,iv2, private_btn_greenlight_left, unknown_btn_greenlight_left, known_btn_greenlight_left;
	private String[] buttonBlockStatus; // 1st for private, 2nd for unknown, 3rd
										// for known, 4th for all
	private String[] radioForeverBool;
	/**
	 * Holds the TimeStart column as "HH:mm" text per category, same indexing as buttonBlockStatus;
	 * buttonTimeRangeEnd below holds TimeEnd the same way.
	 */
	private String[] buttonTimeRangeStart;
	private String[] buttonTimeRangeEnd;
	/**
	 * Table names. BUTTON_STATUS_TABLE is joined into SQL strings; the other tables are named
	 * literally inside their queries.
	 */
	private static final String BUTTON_STATUS_TABLE = "ButtonStatusTable";
	private static final String LOCALE_TABLE = "LocaleTable";
	private static final String LICENSE_TABLE = "LicenseTable";
	private static final String EXPIRED_TABLE = "ExpiredTable";
	Cursor cursor;
	View privateNbrRadioBoxLine, unknownNbrRadioBoxLine, knownNbrRadioBoxLine;
	/**
	 * Remember whether each category's option row is expanded, so onStart can restore the same
	 * visibility after the activity comes back.
	 */
	boolean showAllPrivateNbrRadioBox, showAllUnknownNbrRadioBox, showAllKnownNbrRadioBox,
			showAllAllNbrRadioBox;
	/**
	 * mainActivityPD is shown in onCreate and blacklistPD when the blacklist menu item is chosen;
	 * onStart dismisses whichever is set once the screen is painted.
	 */
	ProgressDialog mainActivityPD = null, blacklistPD=null;
	Dialog dialog = null, aboutus_dialog=null, app_expired_dialog=null, eula_dialog=null;
	/**
	 * Set in onStart from checkServiceCreated and used by connectToService to choose between
	 * starting the service and binding to it.
	 */
	private boolean serviceStatus = false;
	/**
	 * Static so other classes can read the contact names and numbers that getContactList collects;
	 * both arrays have one slot per contact row.
	 */
	public static String[] data, phoneNumberString;
	private boolean mShowInvisible;
	MyService mService;
	DBOpenHelper dh = new DBOpenHelper(this);
	int year, month, date;
	private int mHour;
	private int mMinute;
	/**
	 * Caches the first int array received under the "bitMap" extra; later broadcasts are drawn
	 * from this cached copy.
	 */
	int[] bitMap = null;
	boolean mBound = false, serviceExist = false,  isOnLine = false, licenseAgree = false;
	/**
	 * Command codes sent to the service as the int "cmd" extra; the CMD_UPDATE_* codes tell it
	 * which ButtonStatusTable column has just been written.
	 */
	public static final int CMD_STOP_SERVICE = 0;
	public static final int CMD_DISABLE_PRIVATE_CALL = 2;
	public static final int CMD_DISABLE_UNKNOWN_CALL = 4;
	public static final int CMD_ENABLE_PRIVATE_CALL = 1;
	public static final int CMD_ENABLE_UNKNOWN_CALL = 3;
	public static final int CMD_ENABLE_KNOWN_CALL = 3;
	public static final int CMD_DISABLE_KNOWN_CALL = 4;
	public static final int CMD_QUERY_BTN_STATUS = 99;
	public static final int CMD_UPDATE_BLOCK_BOOLEAN = 11;
	public static final int CMD_UPDATE_FOREVER_BOOLEAN = 12;
	public static final int CMD_UPDATE_START_TIME = 13;
	public static final int CMD_UPDATE_END_TIME = 14;
	public static final int CMD_UPDATE_CONTACTS = 15;
	/**
	 * The forever handlers write 99999999 into these statics before they update the database.
	 */
	public static int allNbrTimeRange, privateNbrTimeRange, unknownNbrTimeRange, knownNbrTimeRange;
	/**
	 * Static flag set when the binding connects and cleared in doUnbindService; onStop unbinds
	 * only while it is true.
	 */
	public static boolean myServiceStatus = false;
	/**
	 * Dialog ids passed to showDialog by the six time labels and matched in onCreateDialog to
	 * choose the listener for that category and end.
	 */
	static final int PRIVATE_NBR_FROM_TIME_RANGE = 0;
	static final int PRIVATE_NBR_TO_TIME_RANGE = 1;
	static final int UNKNOWN_NBR_FROM_TIME_RANGE = 2;
	static final int UNKNOWN_NBR_TO_TIME_RANGE = 3;
	static final int KNOWN_NBR_FROM_TIME_RANGE = 4;
	static final int KNOWN_NBR_TO_TIME_RANGE = 5;
	/**
	 * When false, onCreate hides the debug TextView tv.
	 */
	public static final boolean debugMode = false;
	private static final String TAG = "ServicesDemo";
	AdRequest adRequest;
	AdView mAdView; 

	/**
	 * Binding callbacks. They keep only flags and hold no reference to the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// called when the connection with the service has been
		// established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Lets onStop know a binding exists that must be released with doUnbindService.
			myServiceStatus = true;
		}
		// called when the connection with the service has been
		// unexpectedly disconnected -- its process crashed.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			showToast("onServiceDisconnected");
			// Fires only when the bound service's process goes away; the binding itself stays
			// registered with the system.
			mBound = false;
		}
	};

	/**
	 * Order matters here. The ad is initialised and a loading dialog shown; views are looked up;
	 * the saved locale is applied; the EULA is checked. If the expiry flag is set, the service is
	 * stopped and the expiry dialog takes over, and no listeners are wired. Otherwise every click,
	 * time-label and ad listener is attached. Reading data and painting the views wait for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		// The ad SDK is initialised with the app id from resources before the AdView below loads
		// its first request.
		MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
		
		// Indeterminate loading dialog covering the time until onStart has read the database and
		// painted the buttons.
		mainActivityPD = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		mAdView = (AdView)findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		showAllPrivateNbrRadioBox = false;
		showAllUnknownNbrRadioBox = false;
		showAllKnownNbrRadioBox = false;
		showAllAllNbrRadioBox = false;
		// Four slots per array, one for each row that checkAndUpdateButtonStatusTable seeds:
		// private, unknown, known and all.
		buttonBlockStatus = new String[4];
		radioForeverBool = new String[4];
		buttonTimeRangeStart = new String[4];
		buttonTimeRangeEnd = new String[4];
		privateNumBtn = (Button) findViewById(R.id.privateNbrButton);
		unknownNumBtn = (Button) findViewById(R.id.unknownNbrButton);
		knownNumBtn = (Button) findViewById(R.id.knownNbrButton);
		privateNbrStatusTV = (TextView) findViewById(R.id.privateNbrStatusTV);
		privateNbrFromTimeRange = (TextView) findViewById(R.id.block1from);
		privateNbrToTimeRange = (TextView) findViewById(R.id.block1to);
		unknownNbrStatusTV = (TextView) findViewById(R.id.unknownNbrStatusTV);
		unknownNbrFromTimeRange = (TextView) findViewById(R.id.unknowNbrBlockFrom);
		unknownNbrToTimeRange = (TextView) findViewById(R.id.unknownNbrBlockTo);
		knownNbrStatusTV = (TextView) findViewById(R.id.knownNbrStatusTV);
		knownNbrFromTimeRange = (TextView) findViewById(R.id.knowNbrBlockFrom);
		knownNbrToTimeRange = (TextView) findViewById(R.id.knownNbrBlockTo);
		tv = (TextView) findViewById(R.id.tv);
		logtv = (TextView) findViewById(R.id.logtv);
		// Applies the locale saved in LocaleTable before any of the getString calls that follow.
		setLocaleByDB();
		appTitle = (TextView) findViewById(R.id.appBottonTitle);
		iv1 = (ImageView) findViewById(R.id.androidLogo);
		iv2 = (ImageView) findViewById(R.id.androidLogo2);
		private_btn_greenlight_left = (ImageView) findViewById(R.id.private_btn_left_greenlight);
		unknown_btn_greenlight_left = (ImageView) findViewById(R.id.unknown_btn_left_greenlight);
		known_btn_greenlight_left = (ImageView) findViewById(R.id.known_btn_left_greenlight);
		// The logos and title start visible; the ad listener hides them once an ad loads or opens,
		// and shows them again when loading fails.
		showBottomTitle();
		
		if(!debugMode){
			tv.setVisibility(View.GONE);
		}
		privateNbrRadioBtn_block = (RadioButton) findViewById(R.id.privateNbrRadio_block);
		privateNbrRadioBtn_unblock = (RadioButton) findViewById(R.id.privateNbrRadio_unblock);
		privateNbrRadioBtn_blockForever = (RadioButton) findViewById(R.id.privateNbrRadio_forever);
		privateNbrRadioBtn_blockByTime = (RadioButton) findViewById(R.id.privateNbrRadio_bytime);
		unknownNbrRadioBtn_block = (RadioButton) findViewById(R.id.unknownNbrRadio_block);
		unknownNbrRadioBtn_unblock = (RadioButton) findViewById(R.id.unknownNbrRadio_unblock);
		unknownNbrRadioBtn_blockForever = (RadioButton) findViewById(R.id.unknownNbrRadio_forever);
		unknownNbrRadioBtn_blockByTime = (RadioButton) findViewById(R.id.unknownNbrRadio_bytime);
		knownNbrRadioBtn_block = (RadioButton) findViewById(R.id.knownNbrRadio_block);
		knownNbrRadioBtn_unblock = (RadioButton) findViewById(R.id.knownNbrRadio_unblock);
		knownNbrRadioBtn_blockForever = (RadioButton) findViewById(R.id.knownNbrRadio_forever);
		knownNbrRadioBtn_blockByTime = (RadioButton) findViewById(R.id.knownNbrRadio_bytime);
		privateNbrRadioBoxLine = findViewById(R.id.privateNbrRadioLine);
		unknownNbrRadioBoxLine = findViewById(R.id.unknownNbrRadioLine);
		knownNbrRadioBoxLine = findViewById(R.id.knownNbrRadioLine);
		// Checked before the expiry test, so the EULA dialog can already be open when the expiry
		// dialog is shown over it.
		checkEndUserLicenseAgree();
		Log.d(TAG, "------------------------------onStart----------------------");

		res = getResources();
		// checkExpiredTable also returns true when the table cannot be read, so a database failure
		// leads to the same shutdown path as an expired flag.
		if (checkExpiredTable()) {
			//show app expired dialog and do process termination
			stopService(new Intent(this,MyService.class));
			killActivityNow();
			
			
		} else {
			// Result is stored in isOnLine; current year, month and day are captured next.
			isOnLine = isOnline();
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			date = c.get(Calendar.DAY_OF_MONTH);
			
			// Tapping the bottom title shows the app name and asks the AdView for a new ad.
			appTitle.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					showToastWarning(getString(R.string.app_name));
			        mAdView.loadAd(adRequest);
				}
			});	
			
			// Switches the private category to a time-range block. ForeverBool is written as
			// "false", the arrays are reloaded, the From/To labels become tappable, the status
			// line shows the current range, and the service is told to reload with
			// CMD_UPDATE_FOREVER_BOOLEAN.
			privateNbrRadioBtn_blockByTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateForeverBoolDB("priNbrBtn", "false")) {
						showToast("timeRange failed.");
					}else{
						// updateForeverBoolDB does not refresh the arrays itself, unlike
						// updateBlockStatus, so the reload happens here to keep radioForeverBool
						// in step with the database.
						updateButtonStatusBitMapFromDB();
						privateNbrFromTimeRange.setEnabled(true);
						privateNbrToTimeRange.setEnabled(true);
						// The status text is the range label text joined to the current From and
						// To label texts, for example the red-range string + "From 22:00" + " " +
						// "To 07:00" when the labels hold those values.
						privateNbrStatusTV.setText(getString(R.string.private_nbr_red_time_range)+privateNbrFromTimeRange.getText().toString()+" "+privateNbrToTimeRange.getText());
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});	
			
			// Same time-range switch as the private handler, applied to the unknownNbrBtn row and
			// the unknown-number views.
			unknownNbrRadioBtn_blockByTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateForeverBoolDB("unknownNbrBtn", "false")) {
						showToast("timeRange failed.");
					}else{
						updateButtonStatusBitMapFromDB();
						unknownNbrFromTimeRange.setEnabled(true);
						unknownNbrToTimeRange.setEnabled(true);
						unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_time_range)+unknownNbrFromTimeRange.getText().toString()+" "+unknownNbrToTimeRange.getText());
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Same time-range switch, applied to the knownNbrBtn row and the known-number views.
			knownNbrRadioBtn_blockByTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateForeverBoolDB("knownNbrBtn", "false")) {
						showToast("timeRange failed.");
					}else{
						updateButtonStatusBitMapFromDB();
						knownNbrFromTimeRange.setEnabled(true);
						knownNbrToTimeRange.setEnabled(true);
						knownNbrStatusTV.setText(getString(R.string.known_nbr_red_time_range)+knownNbrFromTimeRange.getText().toString()+" "+knownNbrToTimeRange.getText());
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Switches the private category to blocking at all hours. ForeverBool becomes "true",
			// the From/To labels are disabled and the status line shows the forever text; the
			// service gets CMD_UPDATE_FOREVER_BOOLEAN.
			privateNbrRadioBtn_blockForever.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Written before the database call, so the static changes even if the update
					// then fails.
					privateNbrTimeRange = 99999999;
					if (!updateForeverBoolDB("priNbrBtn", "true")) {
						showToast("timeRange failed.");
					}else{
						updateButtonStatusBitMapFromDB();
						privateNbrFromTimeRange.setEnabled(false);
						privateNbrToTimeRange.setEnabled(false);
						privateNbrStatusTV.setText(R.string.private_nbr_red_forever);
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Forever switch for the unknown-number row and views.
			unknownNbrRadioBtn_blockForever.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					unknownNbrTimeRange = 99999999;
					if (!updateForeverBoolDB("unknownNbrBtn", "true")) {
						showToast("timeRange failed.");
					}else{
						updateButtonStatusBitMapFromDB();
						unknownNbrFromTimeRange.setEnabled(false);
						unknownNbrToTimeRange.setEnabled(false);
						unknownNbrStatusTV.setText(R.string.unknown_nbr_red_forever);
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Forever switch for the known-number row and views.
			knownNbrRadioBtn_blockForever.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					knownNbrTimeRange = 99999999;
					if (!updateForeverBoolDB("knownNbrBtn", "true")) {
						showToast("timeRange failed.");
					}else{
						updateButtonStatusBitMapFromDB();
						knownNbrFromTimeRange.setEnabled(false);
						knownNbrToTimeRange.setEnabled(false);
						knownNbrStatusTV.setText(R.string.known_nbr_red_forever);
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_FOREVER_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Marks private numbers as blocked. The button turns red with green text and the side
			// light turns red. The forever/by-time pair is enabled and set from the stored
			// ForeverBool, and the service gets CMD_UPDATE_BLOCK_BOOLEAN.
			privateNbrRadioBtn_block.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The empty branch is the failure path; updateBlockStatus has already logged
					// it, and the views stay as they were.
					if (!updateBlockStatus("priNbrBtn", "true")) {
					} else {
						privateNumBtn
								.setText(R.string.private_nbr_btn_red);
						privateNumBtn.setTextColor(Color.GREEN);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_red);
						privateNumBtn.setBackgroundDrawable(shape);
						private_btn_greenlight_left.setImageResource(R.drawable.red);
						// radioForeverBool is current here because a successful updateBlockStatus
						// has just reloaded the arrays from the database.
						if(radioForeverBool[0].equalsIgnoreCase("true")){
							privateNbrRadioBtn_blockByTime.setEnabled(true);
							privateNbrRadioBtn_blockForever.setEnabled(true);
							// By-time is checked and then unchecked before forever is checked; the
							// net result is forever checked and by-time clear.
							privateNbrRadioBtn_blockByTime.setChecked(true);
							privateNbrRadioBtn_blockByTime.setChecked(false);
							privateNbrRadioBtn_blockForever.setChecked(true);
							privateNbrFromTimeRange.setEnabled(false);
							privateNbrToTimeRange.setEnabled(false);
							// With forever stored, the range labels stay disabled so no time
							// picker can be opened for this category.
							privateNbrStatusTV.setText(getString(R.string.private_nbr_red_forever));
						}else{
							privateNbrRadioBtn_blockByTime.setEnabled(true);
							privateNbrRadioBtn_blockForever.setEnabled(true);
							// Mirror of the forever branch: forever is checked and then cleared,
							// so by-time ends up as the only checked option and the range labels
							// become tappable.
							privateNbrRadioBtn_blockForever.setChecked(true);
							privateNbrRadioBtn_blockForever.setChecked(false);
							privateNbrRadioBtn_blockByTime.setChecked(true);
							privateNbrFromTimeRange.setEnabled(true);
							privateNbrToTimeRange.setEnabled(true);
							privateNbrStatusTV.setText(getString(R.string.private_nbr_red_time_range)+privateNbrFromTimeRange.getText()+" "+privateNbrToTimeRange.getText());
						}
						// The broadcast goes out only after the database write succeeded, so the
						// service always reads the new BlockBool.
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});

			// Block handler for unknown numbers; the steps match the private handler, with index 1
			// of radioForeverBool.
			unknownNbrRadioBtn_block.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateBlockStatus("unknownNbrBtn", "true")) {
					} else {
						unknownNumBtn.setText(R.string.unknown_nbr_btn_red);
						unknownNumBtn.setTextColor(Color.GREEN);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_red);
						unknownNumBtn.setBackgroundDrawable(shape);
						unknown_btn_greenlight_left.setImageResource(R.drawable.red);
						if(radioForeverBool[1].equalsIgnoreCase("true")){
							unknownNbrRadioBtn_blockByTime.setEnabled(true);
							unknownNbrRadioBtn_blockForever.setEnabled(true);
							unknownNbrRadioBtn_blockByTime.setChecked(true);
							unknownNbrRadioBtn_blockByTime.setChecked(false);
							unknownNbrRadioBtn_blockForever.setChecked(true);
							unknownNbrFromTimeRange.setEnabled(false);
							unknownNbrToTimeRange.setEnabled(false);
							unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_forever));
						}else{
							unknownNbrRadioBtn_blockByTime.setEnabled(true);
							unknownNbrRadioBtn_blockForever.setEnabled(true);
							unknownNbrRadioBtn_blockForever.setChecked(true);
							unknownNbrRadioBtn_blockForever.setChecked(false);
							unknownNbrRadioBtn_blockByTime.setChecked(true);
							unknownNbrFromTimeRange.setEnabled(true);
							unknownNbrToTimeRange.setEnabled(true);
							unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_time_range)+unknownNbrFromTimeRange.getText()+" "+unknownNbrToTimeRange.getText());
						}
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd", CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Block handler for known numbers; the steps match the private handler, with index 2
			// of radioForeverBool.
			knownNbrRadioBtn_block.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateBlockStatus("knownNbrBtn", "true")) {
					} else {
						knownNumBtn.setText(R.string.known_nbr_btn_red);
						knownNumBtn.setTextColor(Color.GREEN);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_red);
						knownNumBtn.setBackgroundDrawable(shape);
						known_btn_greenlight_left.setImageResource(R.drawable.red);
						if(radioForeverBool[2].equalsIgnoreCase("true")){
							knownNbrRadioBtn_blockByTime.setEnabled(true);
							knownNbrRadioBtn_blockForever.setEnabled(true);
							knownNbrRadioBtn_blockByTime.setChecked(true);
							knownNbrRadioBtn_blockByTime.setChecked(false);
							knownNbrRadioBtn_blockForever.setChecked(true);
							knownNbrFromTimeRange.setEnabled(false);
							knownNbrToTimeRange.setEnabled(false);
							knownNbrStatusTV.setText(getString(R.string.known_nbr_red_forever));
						}else{
							knownNbrRadioBtn_blockByTime.setEnabled(true);
							knownNbrRadioBtn_blockForever.setEnabled(true);
							knownNbrRadioBtn_blockForever.setChecked(true);
							knownNbrRadioBtn_blockForever.setChecked(false);
							knownNbrRadioBtn_blockByTime.setChecked(true);
							knownNbrFromTimeRange.setEnabled(true);
							knownNbrToTimeRange.setEnabled(true);
							knownNbrStatusTV.setText(getString(R.string.known_nbr_red_time_range)+knownNbrFromTimeRange.getText()+" "+knownNbrToTimeRange.getText());
						}
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd",
								CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});
			
			// Marks private numbers as allowed. The button turns green with red text. Both forever
			// and by-time are disabled and cleared, the range labels are disabled and the status
			// line is emptied. The stored ForeverBool and times are kept for the next block.
			privateNbrRadioBtn_unblock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateBlockStatus("priNbrBtn", "false")) {
					} else {
						privateNumBtn.setText(R.string.private_nbr_btn_green);
						privateNumBtn.setTextColor(Color.RED);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_green);
						privateNumBtn.setBackgroundDrawable(shape);
						private_btn_greenlight_left.setImageResource(R.drawable.green);
						// Disabling the mode pair means no forever/by-time choice can be made
						// while the category is unblocked.
						privateNbrRadioBtn_blockForever.setEnabled(false);
						privateNbrRadioBtn_blockForever.setChecked(false);
						privateNbrRadioBtn_blockByTime.setEnabled(false);
						privateNbrRadioBtn_blockByTime.setChecked(false);
						privateNbrFromTimeRange.setEnabled(false);
						privateNbrToTimeRange.setEnabled(false);
						privateNbrStatusTV.setText("");
						// Sent only after BlockBool was written as "false" for priNbrBtn.
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd",
								CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});

			// Unblock handler for unknown numbers, matching the private one.
			unknownNbrRadioBtn_unblock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateBlockStatus("unknownNbrBtn", "false")) {
					} else {
						unknownNumBtn
								.setText(R.string.unknown_nbr_btn_green);
						unknownNumBtn.setTextColor(Color.RED);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_green);
						unknownNumBtn.setBackgroundDrawable(shape);
						unknown_btn_greenlight_left.setImageResource(R.drawable.green);
						unknownNbrRadioBtn_blockForever.setEnabled(false);
						unknownNbrRadioBtn_blockForever.setChecked(false);
						unknownNbrRadioBtn_blockByTime.setEnabled(false);
						unknownNbrRadioBtn_blockByTime.setChecked(false);
						unknownNbrFromTimeRange.setEnabled(false);
						unknownNbrToTimeRange.setEnabled(false);
						unknownNbrStatusTV.setText("");
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd",
								CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});	
			
			// Unblock handler for known numbers, matching the private one.
			knownNbrRadioBtn_unblock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!updateBlockStatus("knownNbrBtn", "false")) {
					} else {
						knownNumBtn
								.setText(R.string.known_nbr_btn_green);
						knownNumBtn.setTextColor(Color.RED);
						shape = res
								.getDrawable(R.drawable.private_nbr_btn_green);
						knownNumBtn.setBackgroundDrawable(shape);
						known_btn_greenlight_left.setImageResource(R.drawable.green);
						knownNbrRadioBtn_blockForever.setEnabled(false);
						knownNbrRadioBtn_blockForever.setChecked(false);
						knownNbrRadioBtn_blockByTime.setEnabled(false);
						knownNbrRadioBtn_blockByTime.setChecked(false);
						knownNbrFromTimeRange.setEnabled(false);
						knownNbrToTimeRange.setEnabled(false);
						knownNbrStatusTV.setText("");
						Intent myIntent = new Intent();
						myIntent.setAction("mivivex.app.dc233.MyService");
						myIntent.putExtra("cmd",
								CMD_UPDATE_BLOCK_BOOLEAN);
						sendBroadcast(myIntent);
					}
				}
			});	
			
			// Each tap flips the expanded state of the private option row; setAllPrivateNbrRadio
			// records the new state in showAllPrivateNbrRadioBox.
			privateNumBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!showAllPrivateNbrRadioBox) {
						setAllPrivateNbrRadio(true);
					} else {
						setAllPrivateNbrRadio(false);
					}
				}
			});
			
			unknownNumBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!showAllUnknownNbrRadioBox) {
						setAllUnknownNbrRadio(true);
					} else {
						setAllUnknownNbrRadio(false);
					}
				}
			});
			
			knownNumBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!showAllKnownNbrRadioBox) {
						setAllKnownNbrRadio(true);
					} else {
						setAllKnownNbrRadio(false);
					}
				}
			});

			// Each From/To label opens its own time-picker dialog through showDialog, with the id
			// that onCreateDialog maps to the matching listener.
			privateNbrFromTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(PRIVATE_NBR_FROM_TIME_RANGE);
				}
			});

			privateNbrToTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(PRIVATE_NBR_TO_TIME_RANGE);
				}
			});

			unknownNbrFromTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(UNKNOWN_NBR_FROM_TIME_RANGE);
				}
			});

			unknownNbrToTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(UNKNOWN_NBR_TO_TIME_RANGE);
				}
			});
			
			knownNbrFromTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(KNOWN_NBR_FROM_TIME_RANGE);
				}
			});

			knownNbrToTimeRange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(KNOWN_NBR_TO_TIME_RANGE);
				}
			});
			
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					showToast("onAdOpened");
					hideBottomTitle();
				}
		    });
			
			mAdView.setAdListener(new AdListener() {
				@Override
			    public void onAdFailedToLoad(int errorCode) {
					showToast("onAdFailedToLoad "+String.valueOf(errorCode));
					showBottomTitle();
			    }
		    });
			
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					showToast("onAdClosed");
					hideBottomTitle();
				}
		    });
			
			// This listener handles all four ad events. A loaded, opened or closed ad hides the
			// logos and title; a failed load shows them again so the area is not left empty.
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					showToast("onAdOpened");
					hideBottomTitle();
				}
				
				@Override
			    public void onAdFailedToLoad(int errorCode) {
					showToast("onAdFailedToLoad "+String.valueOf(errorCode));
					showBottomTitle();
			    }
				
				@Override
				public void onAdClosed() {
					showToast("onAdClosed");
					hideBottomTitle();
				}
				
				@Override
				public void onAdLoaded() {
					showToast("onAdLoaded");
					hideBottomTitle();
				}
		    });
		}
	}
	
	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected; with no active network getActiveNetworkInfo gives null and the result is false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Applies the saved language. checkLocaleTable returns true only when LocaleTable could not be
	 * read; in every other case the stored value is read and turned into a Locale.
	 */
	public void setLocaleByDB(){
		String lang;
		if(checkLocaleTable()){
			showToast("checkLocale == true");
		}else{
			lang = getLocaleLangFromDB();
			// A value with an underscore is split into language and country, e.g. "zh_TW" gives
			// ["zh","TW"] and Locale("zh","TW"). A value without one, such as the "default" row
			// seeded by checkLocaleTable, becomes a language-only Locale.
			String[] langCountry = lang.split("_");
			Locale locale = langCountry.length > 1 ? new Locale(langCountry[0], langCountry[1]) : new Locale(lang);
			setLocale(locale);
		}
	}
	
	/**
	 * Returns the first column of the first LocaleTable row. It returns "empty" when the table has
	 * no rows, and "error" when the cursor is null or the query throws.
	 */
	public String getLocaleLangFromDB(){
		Cursor cur;
		int count;
        String select = "select * from LocaleTable";
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur LOCALE_TABLE NULL");
                } else {
                        count = cur.getCount();
                        // No rows: the sentinel "empty" reaches setLocaleByDB as the language
                        // string.
                        if (count <= 0) {
                        	
				return "empty";
			} else {
				int i = 0;
				cur.moveToFirst();
				// The loop returns on its first pass, so only the first row is ever read.
				while (!cur.isAfterLast()) {
					if(i==0){
						return cur.getString(0);
					}
					i++;
					cur.moveToNext();
				}
                        }
                }
                // Reached only when the cursor came back null; row-reading paths have already
                // returned.
                cur.close();
        } catch (Exception e) {
                showToast("readDB LOCALE_TABLE fail");
        }
        return "error";
	}
	
	/**
	 * Makes sure LocaleTable has a row and reports whether reading it failed. An empty table gets
	 * a "default" row and the method returns false; a table with rows returns false; a null cursor
	 * or a thrown exception returns true.
	 */
	public boolean checkLocaleTable(){
		Cursor cur;
		int count;
        String select = "select * from LocaleTable";
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur LOCALE_TABLE NULL");
                } else {
                        count = cur.getCount();
                        // First run: a single "default" row is inserted, so later UPDATE
                        // statements in updateLocaleTable have a row to change.
                        if (count <= 0) {
                                sdb = dh.getWritableDatabase();
                                String defaultLang="default";
                                try {
                                        String insertion = "insert into LocaleTable (Lang) values ('"+defaultLang+"');";
                                        sdb.execSQL(insertion);
                                        showTest("insertDB LOCALE_TABLE OKee");

                                } catch (Exception e) {
                                        showToast("insert LOCALE_TABLE fail");
                                }
				cur.close();
				return false;
			} else {
				int i = 0;
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if(i==0){
						cur.close();
						return false;
					}
					i++;
					cur.moveToNext();
				}
                        }
                }
                cur.close();
        } catch (Exception e) {
                showToast("readDB LOCALE_TABLE fail");
        }
        // Reached only when the cursor was null or the read threw.
        return true;
	}
	
	/**
	 * Returns whether the app counts as expired. An empty table gets a "false" row and returns
	 * false. Otherwise the first row decides: any value other than "false" (ignoring case) returns
	 * true, e.g. "FALSE" gives false and "true" gives true. A null cursor or an exception also
	 * ends in true.
	 */
	public boolean checkExpiredTable(){
		Cursor cur;
		int count;
        String select = "select * from ExpiredTable";
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur NULL");
                } else {
                        count = cur.getCount();
                        // The seeded "false" row means "not expired", so a fresh install passes
                        // this check.
                        if (count <= 0) {
                                sdb = dh.getWritableDatabase();
                                String expiredBool="false";
                                try {
                                        String insertion = "insert into ExpiredTable (Expired) values ('"+expiredBool+"');";
                                        sdb.execSQL(insertion);

                                } catch (Exception e) {
                                        showToast("insertContactDB fail");
                                }
				return false;
			} else {
				int i = 0;
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if(i==0){
						if(!cur.getString(0).equalsIgnoreCase("false")){
							return true;
						}else{
							return false;
						}
					}
					i++;
					cur.moveToNext();
				}
                        }
                }
                cur.close();
        } catch (Exception e) {
                showToast("readDB fail");
        }
        return true;
	}
	
	/**
	 * Decides whether the EULA must be shown. An empty table gets a "false" row and the dialog
	 * pops up; a first row of "false" also shows it; any other first-row value sets licenseAgree.
	 * The loop visits every row, but only the first (i == 0) is acted on.
	 */
	public void checkEndUserLicenseAgree(){
		Cursor cur;
		int count;
        String select = "select * from LicenseTable";
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur NULL");
                } else {
                        count = cur.getCount();
                        // The dialog is shown only after the "false" row has been inserted, so a
                        // failed insert skips the dialog and licenseAgree stays false.
                        if (count <= 0) {
                                sdb = dh.getWritableDatabase();
                                String licenseBool="false";
                                try {
                                        String insertion = "insert into LicenseTable (License) values ('"+licenseBool+"');";
                                        sdb.execSQL(insertion);
                                        eulaDialogPopUp();
                                } catch (Exception e) {
                                        showToast("insertContactDB fail");
                                }
			} else {
				int i = 0;
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if(i==0){
						if(cur.getString(0).equalsIgnoreCase("false")){
							eulaDialogPopUp();
						}else{
							licenseAgree = true;
						}
					}
					i++;
					cur.moveToNext();
				}
                        }
                }
                cur.close();
        } catch (Exception e) {
                showToast("readDB fail");
        }
	}
	
	public void killService(){
		stopService(new Intent(this, MyService.class));
	}
	
	/**
	 * Builds and shows the EULA dialog. Agree writes "true" and sets licenseAgree before
	 * dismissing; disagree writes "false". A dismiss without agreement, including a cancel through
	 * the back button since the dialog is cancelable, stops the service and kills the process.
	 */
	public void eulaDialogPopUp(){
		eula_dialog = new Dialog(this);
		
		eula_dialog.setContentView(R.layout.end_user_lic_agree_dialog);
		eula_dialog.setTitle(R.string.EULA_title);
		eula_dialog.setCancelable(true);
		// set up text
		TextView tv = (TextView) eula_dialog.findViewById(R.id.eula_dialog_content);
		tv.setText(R.string.EULA_text);
		// Every close path ends here, so licenseAgree must already be set before dismiss is called
		// or the process is killed.
		eula_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
		    	if (!licenseAgree) {
				killService();
				android.os.Process.killProcess(android.os.Process.myPid());
		    	}
		    }
		});
		// set up button
		Button button = (Button) eula_dialog.findViewById(R.id.eula_dialog_agree_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close dialog
				if(updateLicenseAgreementTable("true")){
					licenseAgree=true;
					eula_dialog.dismiss();
				}
			}
		});
		
		Button button2 = (Button) eula_dialog.findViewById(R.id.eula_dialog_disagree_button);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close dialog
				if(updateLicenseAgreementTable("false")){
					licenseAgree=false;
					eula_dialog.dismiss();
				}
			}
		});
		
		eula_dialog.show();
	}
	
	/**
	 * The UPDATE has no WHERE clause, so every LocaleTable row takes the new Lang; returns false
	 * and logs if execSQL throws.
	 */
	public boolean updateLocaleTable(String lang) {

        sdb = dh.getWritableDatabase();
        try {
                String sqlCommand = "UPDATE LocaleTable"
                                + " Set Lang = '" + lang + "';";
                sdb.execSQL(sqlCommand);
                showToast("update LOCALE_TABLE success");
        } catch (Exception e) {
                showToast("update LOCALE_TABLE fail");
		return false;
        }
        return true;
	}
	
	/**
	 * Rewrites the Expired column of every ExpiredTable row; returns false if execSQL throws.
	 */
	public boolean updateExpiredTable(String licenseBool) {

        sdb = dh.getWritableDatabase();
        try {
                String sqlCommand = "UPDATE ExpiredTable"
                                + " Set Expired = '" + licenseBool + "';";
                sdb.execSQL(sqlCommand);
        } catch (Exception e) {
                showToast("updateDB fail2");
		return false;
        }
        return true;
	}
	
	/**
	 * Rewrites the License column of every LicenseTable row; returns false if execSQL throws.
	 */
	public boolean updateLicenseAgreementTable(String licenseBool) {

        sdb = dh.getWritableDatabase();
        try {
                String sqlCommand = "UPDATE LicenseTable"
                                + " Set License = '" + licenseBool + "';";
                sdb.execSQL(sqlCommand);
        } catch (Exception e) {
                showToast("updateDB fail2");
		return false;
        }
        return true;
	}
	
	/**
	 * Shows the expiry dialog, whose title and text are fixed strings. Closing it by its button or
	 * by cancelling ends the process through the dismiss listener.
	 */
	public void killActivityNow(){
		app_expired_dialog = new Dialog(this);
		
		app_expired_dialog.setContentView(R.layout.app_expired_dialog);
		app_expired_dialog.setTitle("\u8edf\u9ad4\u4f7f\u7528\u671f\u9650\u904e\u671f\u4e86 !");
		app_expired_dialog.setCancelable(true);
		// set up text
		TextView tv = (TextView) app_expired_dialog.findViewById(R.id.app_expired_dialog_content);
		tv.setText("\u6b64\u7248\u672c\u8edf\u9ad4\u4f7f\u7528\u671f\u9650\u5df2\u904e\u671f,\u8acb\u81f3 Android Market \u4e0b\u8f09\u6700\u65b0\u7248\u672c\u7684\u4f86\u96fb\u7d05\u7da0\u71c8\n\nCopyright(C) 2011 Sample Studio\n\n.");
		app_expired_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
				android.os.Process.killProcess(android.os.Process.myPid());
		    }
		});
		// set up button
		Button button = (Button) app_expired_dialog.findViewById(R.id.app_expired_dialog_close_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close dialog
				app_expired_dialog.dismiss();
			}
		});
		app_expired_dialog.show();
	}
	
	/**
	 * Writes BlockBool "false" for the private, unknown and known rows in turn and sends
	 * CMD_UPDATE_BLOCK_BOOLEAN after each write that succeeds. The views are not repainted here,
	 * so callers follow with initBtnAndRadioboxFromBitmap.
	 */
	public void unblockAllCalls(){
		if (!updateBlockStatus("priNbrBtn", "false")) {
			
		} else {
			Intent myIntent = new Intent();
			myIntent.setAction("mivivex.app.dc233.MyService");
			myIntent.putExtra("cmd",
					CMD_UPDATE_BLOCK_BOOLEAN);
			sendBroadcast(myIntent);
		}
		if (!updateBlockStatus("unknownNbrBtn", "false")) {
			
		} else {
			Intent myIntent = new Intent();
			myIntent.setAction("mivivex.app.dc233.MyService");
			myIntent.putExtra("cmd",
					CMD_UPDATE_BLOCK_BOOLEAN);
			sendBroadcast(myIntent);
		}
		if (!updateBlockStatus("knownNbrBtn", "false")) {
			
		} else {
			Intent myIntent = new Intent();
			myIntent.setAction("mivivex.app.dc233.MyService");
			myIntent.putExtra("cmd",
					CMD_UPDATE_BLOCK_BOOLEAN);
			sendBroadcast(myIntent);
		}
	}
	
	/**
	 * Fills the six From/To labels from the time arrays, so it must run after
	 * updateButtonStatusBitMapFromDB has loaded them; with the seeded rows each label ends in
	 * "00:00".
	 */
	public void getStartEndTimeRangeFromBitMap(){
		privateNbrFromTimeRange.setText(getString(R.string.text_from_only)+buttonTimeRangeStart[0]);
		privateNbrToTimeRange.setText(getString(R.string.text_to_only)+buttonTimeRangeEnd[0]);
		unknownNbrFromTimeRange.setText(getString(R.string.text_from_only)+buttonTimeRangeStart[1]);
		unknownNbrToTimeRange.setText(getString(R.string.text_to_only)+buttonTimeRangeEnd[1]);
		knownNbrFromTimeRange.setText(getString(R.string.text_from_only)+buttonTimeRangeStart[2]);
		knownNbrToTimeRange.setText(getString(R.string.text_to_only)+buttonTimeRangeEnd[2]);
	}
	
	/**
	 * Pads a one-digit number with a leading zero and leaves others as they are, e.g. 7 gives the
	 * String "07" and 14 stays the Integer 14; callers use only toString().
	 */
	public Object formatHourMinute(int time){
		Object value = time;
		if(value.toString().length()<2){
			value = "0"+value.toString();
		}
		return value;
	}

	/**
	 * Formats the picked time as "HH:mm", e.g. 9 and 5 give "09:05", and stores it as TimeStart of
	 * priNbrBtn. On success it updates the From label, rebuilds the status line from both labels
	 * and sends CMD_UPDATE_START_TIME. On failure the label keeps its old text.
	 */
	private TimePickerDialog.OnTimeSetListener privateNbrFromTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("priNbrBtn", "TimeStart",timeRangeString)) {
				showToast("update time range fail");
			} else {
				privateNbrFromTimeRange.setText(getString(R.string.text_from_only)
						+ oHour.toString() + ":" + oMinute.toString());
				privateNbrStatusTV.setText(getString(R.string.private_nbr_red_time_range)
						+privateNbrFromTimeRange.getText()+" "+privateNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_START_TIME);
				sendBroadcast(myIntent);
			}
		}
	};

	/**
	 * Same as the private From listener, but stores TimeEnd, updates the To label and sends
	 * CMD_UPDATE_END_TIME.
	 */
	private TimePickerDialog.OnTimeSetListener privateNbrToTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("priNbrBtn", "TimeEnd",timeRangeString)) {
				showToast("update time range fail");
			} else {
				privateNbrToTimeRange.setText(getString(R.string.text_to_only)
						+ oHour.toString() + ":" + oMinute.toString());
				privateNbrStatusTV.setText(getString(R.string.private_nbr_red_time_range)
						+privateNbrFromTimeRange.getText()+" "+privateNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_END_TIME);
				sendBroadcast(myIntent);
			}
		}
	};

	/**
	 * From listener for the unknownNbrBtn row.
	 */
	private TimePickerDialog.OnTimeSetListener unknownNbrFromTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("unknownNbrBtn", "TimeStart",timeRangeString)) {
				showToast("update time range fail");
			} else {
				unknownNbrFromTimeRange.setText(getString(R.string.text_from_only)
						+ oHour.toString() + ":" + oMinute.toString());
				unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_time_range)
						+unknownNbrFromTimeRange.getText()+" "+unknownNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_START_TIME);
				sendBroadcast(myIntent);
			}
		}
	};

	/**
	 * To listener for the unknownNbrBtn row.
	 */
	private TimePickerDialog.OnTimeSetListener unknownNbrToTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("unknownNbrBtn", "TimeEnd",timeRangeString)) {
				showToast("update time range fail");
			} else {
				unknownNbrToTimeRange.setText(getString(R.string.text_to_only)
						+ oHour.toString() + ":" + oMinute.toString());
				unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_time_range)
						+unknownNbrFromTimeRange.getText()+" "+unknownNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_END_TIME);
				sendBroadcast(myIntent);
			}
		}
	};
	
	/**
	 * From listener for the knownNbrBtn row.
	 */
	private TimePickerDialog.OnTimeSetListener knownNbrFromTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("knownNbrBtn", "TimeStart",timeRangeString)) {
				showToast("update time range fail");
			} else {
				knownNbrFromTimeRange.setText(getString(R.string.text_from_only)
						+ oHour.toString() + ":" + oMinute.toString());
				knownNbrStatusTV.setText(getString(R.string.known_nbr_red_time_range)
						+knownNbrFromTimeRange.getText()+" "+knownNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_START_TIME);
				sendBroadcast(myIntent);
			}
		}
	};

	/**
	 * To listener for the knownNbrBtn row.
	 */
	private TimePickerDialog.OnTimeSetListener knownNbrToTimeRangeTextViewListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Object oHour = formatHourMinute(hourOfDay);
			Object oMinute = formatHourMinute(minute);
			String timeRangeString = oHour.toString() + ":" + oMinute.toString();
			if (!updateTimeRangeDB("knownNbrBtn", "TimeEnd",timeRangeString)) {
				showToast("update time range fail");
			} else {
				knownNbrToTimeRange.setText(getString(R.string.text_to_only)
						+ oHour.toString() + ":" + oMinute.toString());
				knownNbrStatusTV.setText(getString(R.string.known_nbr_red_time_range)
						+knownNbrFromTimeRange.getText()+" "+knownNbrToTimeRange.getText());
				Intent myIntent = new Intent();
				myIntent.setAction("mivivex.app.dc233.MyService");
				myIntent.putExtra("cmd", CMD_UPDATE_END_TIME);
				sendBroadcast(myIntent);
			}
		}
	};

	/**
	 * Builds a time picker for the id given to showDialog. It opens at mHour:mMinute in 12-hour
	 * mode (the false argument). Activity caches managed dialogs, so each id builds its dialog
	 * once and reuses it after that; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		TimePickerDialog dialog = null;
		switch (id) {
		case PRIVATE_NBR_FROM_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					privateNbrFromTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		case PRIVATE_NBR_TO_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					privateNbrToTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		case UNKNOWN_NBR_FROM_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					unknownNbrFromTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		case UNKNOWN_NBR_TO_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					unknownNbrToTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		case KNOWN_NBR_FROM_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					knownNbrFromTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		case KNOWN_NBR_TO_TIME_RANGE:
			dialog = new TimePickerDialog(this,
					knownNbrToTimeRangeTextViewListener, mHour, mMinute, false);
			break;
		}
		return dialog;
	}
	
	public void testSql(){
		Cursor cur;
		int count;
        String select = "select compID, BlockBool from " + BUTTON_STATUS_TABLE;
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur NULL");
                } else {
                        count = cur.getCount();
                        if (count > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					showTest(cur.getString(0)+" "+cur.getString(1));
					cur.moveToNext();
				}
			}
                }
                cur.close();
                
        } catch (Exception e) {
                showTest("readDB failed");
        }
	}

	/**
	 * Sets ForeverBool for the row whose compID matches compName, e.g. "priNbrBtn". Returns false
	 * if execSQL throws. It does not reload the arrays.
	 */
	public boolean updateForeverBoolDB(String compName, String foreverBool) {

		sdb = dh.getWritableDatabase();
		try {
			String sqlCommand = "UPDATE " + BUTTON_STATUS_TABLE
					+ " Set ForeverBool = '" + foreverBool + "'" + " where compID = '"
					+ compName + "';";
			sdb.execSQL(sqlCommand);
		} catch (Exception e) {
			showToast("updateDB fail2");
			return false;
		}
		return true;
	}
	
	/**
	 * startOrEnd is spliced in as the column name and must be "TimeStart" or "TimeEnd"; timeRange
	 * is the "HH:mm" value written to the compName row.
	 */
	public boolean updateTimeRangeDB(String compName, String startOrEnd, String timeRange) {

		sdb = dh.getWritableDatabase();
		try {
			String sqlCommand = "UPDATE " + BUTTON_STATUS_TABLE
					+ " Set "+startOrEnd+" = '" + timeRange + "'" + " where compID = '"
					+ compName + "';";
			sdb.execSQL(sqlCommand);
		} catch (Exception e) {
			showToast("updateDB fail2");
			return false;
		}
		return true;
	}

	/**
	 * Sets BlockBool for the compName row and then reloads all four arrays. Returns false when
	 * either step throws.
	 */
	public boolean updateBlockStatus(String compName, String blockStatus) {

		sdb = dh.getWritableDatabase();
		try {
			String sqlCommand = "UPDATE " + BUTTON_STATUS_TABLE
					+ " Set BlockBool = '" + blockStatus + "'" + " where compID = '"
					+ compName + "';";
			sdb.execSQL(sqlCommand);
			// Reloading here is what lets the block handlers read radioForeverBool right after
			// this call.
			updateButtonStatusBitMapFromDB();
		} catch (Exception e) {
			showToast("updateDB fail");
			return false;
		}
		return true;
	}

	/**
	 * Paints all three categories from the arrays: button colour, text and side light, the
	 * block/unblock radio, and the forever/by-time pair. It also sets which range labels are
	 * enabled and the status line. Indexes 0, 1 and 2 are private, unknown and known; a null entry
	 * would make equalsIgnoreCase throw.
	 */
	public void initBtnAndRadioboxFromBitmap() {
		// Blocked: red button with green text; the stored forever flag chooses which mode radio is
		// checked.
		if (buttonBlockStatus[0].equalsIgnoreCase("true")) {
			shape = res.getDrawable(R.drawable.private_nbr_btn_red);
			privateNumBtn.setText(R.string.private_nbr_btn_red);
			privateNumBtn.setTextSize(20);
			privateNumBtn.setTextColor(Color.GREEN);
			privateNumBtn.setBackgroundDrawable(shape);
			private_btn_greenlight_left.setImageResource(R.drawable.red);
			privateNbrRadioBtn_block.setChecked(true);
			if(radioForeverBool[0].equalsIgnoreCase("true")){
				privateNbrRadioBtn_blockForever.setEnabled(true);
				privateNbrRadioBtn_blockForever.setChecked(true);
				privateNbrRadioBtn_blockByTime.setEnabled(true);
				privateNbrRadioBtn_blockByTime.setChecked(false);
				privateNbrFromTimeRange.setEnabled(false);
				privateNbrToTimeRange.setEnabled(false);
				privateNbrStatusTV.setText(R.string.private_nbr_red_forever);
			}else{
				privateNbrRadioBtn_blockForever.setEnabled(true);
				privateNbrRadioBtn_blockForever.setChecked(false);
				privateNbrRadioBtn_blockByTime.setEnabled(true);
				privateNbrRadioBtn_blockByTime.setChecked(true);
				privateNbrFromTimeRange.setEnabled(true);
				privateNbrToTimeRange.setEnabled(true);
				// By-time status joins the range string to the label texts, so
				// getStartEndTimeRangeFromBitMap must have filled them first.
				privateNbrStatusTV.setText(getString(R.string.private_nbr_red_time_range)+privateNbrFromTimeRange.getText()+" "+privateNbrToTimeRange.getText());
			}
		} else {
			shape = res.getDrawable(R.drawable.private_nbr_btn_green);
			privateNumBtn.setText(R.string.private_nbr_btn_green);
			privateNumBtn.setTextSize(20);
			privateNumBtn.setTextColor(Color.RED);
			privateNumBtn.setBackgroundDrawable(shape);
			private_btn_greenlight_left.setImageResource(R.drawable.green);
			privateNbrRadioBtn_unblock.setChecked(true);
			privateNbrRadioBtn_blockForever.setEnabled(false);
			privateNbrRadioBtn_blockForever.setChecked(false);
			privateNbrRadioBtn_blockByTime.setEnabled(false);
			privateNbrRadioBtn_blockByTime.setChecked(false);
			privateNbrFromTimeRange.setEnabled(false);
			privateNbrToTimeRange.setEnabled(false);
			privateNbrStatusTV.setText("");
		}
		if (buttonBlockStatus[1].equalsIgnoreCase("true")) {
			shape = res.getDrawable(R.drawable.private_nbr_btn_red);
			unknownNumBtn.setText(R.string.unknown_nbr_btn_red);
			unknownNumBtn.setTextSize(20);
			unknownNumBtn.setTextColor(Color.GREEN);
			unknownNumBtn.setBackgroundDrawable(shape);
			unknown_btn_greenlight_left.setImageResource(R.drawable.red);
			unknownNbrRadioBtn_block.setChecked(true);
			if(radioForeverBool[1].equalsIgnoreCase("true")){
				unknownNbrRadioBtn_blockForever.setEnabled(true);
				unknownNbrRadioBtn_blockForever.setChecked(true);
				unknownNbrRadioBtn_blockByTime.setEnabled(true);
				unknownNbrRadioBtn_blockByTime.setChecked(false);
				unknownNbrFromTimeRange.setEnabled(false);
				unknownNbrToTimeRange.setEnabled(false);
				unknownNbrStatusTV.setText(R.string.unknown_nbr_red_forever);
			}else{
				unknownNbrRadioBtn_blockForever.setEnabled(true);
				unknownNbrRadioBtn_blockForever.setChecked(false);
				unknownNbrRadioBtn_blockByTime.setEnabled(true);
				unknownNbrRadioBtn_blockByTime.setChecked(true);
				unknownNbrFromTimeRange.setEnabled(true);
				unknownNbrToTimeRange.setEnabled(true);
				unknownNbrStatusTV.setText(getString(R.string.unknown_nbr_red_time_range)+unknownNbrFromTimeRange.getText()+" "+unknownNbrToTimeRange.getText());
			}
		} else {
			shape = res.getDrawable(R.drawable.private_nbr_btn_green);
			unknownNumBtn.setText(R.string.unknown_nbr_btn_green);
			unknownNumBtn.setTextSize(20);
			unknownNumBtn.setTextColor(Color.RED);
			unknownNumBtn.setBackgroundDrawable(shape);
			unknown_btn_greenlight_left.setImageResource(R.drawable.green);
			unknownNbrRadioBtn_unblock.setChecked(true);
			unknownNbrRadioBtn_blockForever.setEnabled(false);
			unknownNbrRadioBtn_blockForever.setChecked(false);
			unknownNbrRadioBtn_blockByTime.setEnabled(false);
			unknownNbrRadioBtn_blockByTime.setChecked(false);
			unknownNbrFromTimeRange.setEnabled(false);
			unknownNbrToTimeRange.setEnabled(false);
			unknownNbrStatusTV.setText("");
		}
		if (buttonBlockStatus[2].equalsIgnoreCase("true")) {
			shape = res.getDrawable(R.drawable.private_nbr_btn_red);
			knownNumBtn.setText(R.string.known_nbr_btn_red);
			knownNumBtn.setTextSize(20);
			knownNumBtn.setTextColor(Color.GREEN);
			knownNumBtn.setBackgroundDrawable(shape);
			known_btn_greenlight_left.setImageResource(R.drawable.red);
			knownNbrRadioBtn_block.setChecked(true);
			if(radioForeverBool[2].equalsIgnoreCase("true")){
				knownNbrRadioBtn_blockForever.setEnabled(true);
				knownNbrRadioBtn_blockForever.setChecked(true);
				knownNbrRadioBtn_blockByTime.setEnabled(true);
				knownNbrRadioBtn_blockByTime.setChecked(false);
				knownNbrFromTimeRange.setEnabled(false);
				knownNbrToTimeRange.setEnabled(false);
				knownNbrStatusTV.setText(R.string.known_nbr_red_forever);
			}else{
				knownNbrRadioBtn_blockForever.setEnabled(true);
				knownNbrRadioBtn_blockForever.setChecked(false);
				knownNbrRadioBtn_blockByTime.setEnabled(true);
				knownNbrRadioBtn_blockByTime.setChecked(true);
				knownNbrFromTimeRange.setEnabled(true);
				knownNbrToTimeRange.setEnabled(true);
				knownNbrStatusTV.setText(getString(R.string.known_nbr_red_time_range)+knownNbrFromTimeRange.getText()+" "+knownNbrToTimeRange.getText());
			}
		} else {
			shape = res.getDrawable(R.drawable.private_nbr_btn_green);
			knownNumBtn.setText(R.string.known_nbr_btn_green);
			knownNumBtn.setTextSize(20);
			knownNumBtn.setTextColor(Color.RED);
			knownNumBtn.setBackgroundDrawable(shape);
			known_btn_greenlight_left.setImageResource(R.drawable.green);
			knownNbrRadioBtn_unblock.setChecked(true);
			knownNbrRadioBtn_blockForever.setEnabled(false);
			knownNbrRadioBtn_blockForever.setChecked(false);
			knownNbrRadioBtn_blockByTime.setEnabled(false);
			knownNbrRadioBtn_blockByTime.setChecked(false);
			knownNbrFromTimeRange.setEnabled(false);
			knownNbrToTimeRange.setEnabled(false);
			knownNbrStatusTV.setText("");
		}
	}

	/**
	 * Reloads BlockBool, ForeverBool, TimeStart and TimeEnd from every ButtonStatusTable row into
	 * the four arrays, at indexes 0 upward in the order the cursor returns rows. An empty table
	 * leaves the arrays untouched. A fifth row would run past the four slots and end in the catch.
	 */
	public void updateButtonStatusBitMapFromDB() {
		Cursor cur;
		int count;
		int counter=0;
                        String select = "select BlockBool, ForeverBool, TimeStart, TimeEnd from "
                                        + BUTTON_STATUS_TABLE;
        
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                        showToast("cur NULL");
                } else {
                        count = cur.getCount();
                        if (count <= 0) {
			} else {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					// With the seeded tables, row 0 is priNbrBtn, row 1 unknownNbrBtn, row 2
					// knownNbrBtn and row 3 allNbrBtn, the order every index in this class
					// expects.
					buttonBlockStatus[counter]=cur.getString(0);
					radioForeverBool[counter] = cur.getString(1);
					buttonTimeRangeStart[counter] = cur.getString(2);
					buttonTimeRangeEnd[counter] = cur.getString(3);
					counter++;
					cur.moveToNext();
				}
			}
                }
                cur.close();
        } catch (Exception e) {
                showToast("readDB failed");
        }

	}

	/**
	 * Seeds ButtonStatusTable on first run with four rows: priNbrBtn, unknownNbrBtn, knownNbrBtn
	 * and allNbrBtn. Each row is unblocked, set to forever, with times "00:00" to "00:00". The
	 * arrays are then loaded. An existing table is not touched.
	 */
	public void checkAndUpdateButtonStatusTable() {
		Cursor cur;
		int count;
        String select = "select * from ButtonStatusTable";
        sdb = dh.getReadableDatabase();
        try {
                cur = sdb.rawQuery(select, null);
                if (cur == null) {
                	showToast("cur NULL");
                } else {
                	count = cur.getCount();
                	// Inserts run one at a time with no transaction, so a failure partway leaves
                	// the rows written so far.
                	if (count <= 0) {
                                sdb = dh.getWritableDatabase();
                                try {
                                	//private_nbr
                                        String compID = "priNbrBtn";
                                        String blockStats = "false";
                                        String foreverBool = "true";
                        		String timeStart="00:00";
                        		String timeEnd="00:00";
                                        String insertion = "insert into " +
                                                        BUTTON_STATUS_TABLE +
                                                        " (CompID,BlockBool,ForeverBool, TimeStart, TimeEnd) values ('" + compID + "','"
                                                        + blockStats+"','"+foreverBool+ "','"+timeStart+"','"+timeEnd+"');";
                                        sdb.execSQL(insertion);
                                        //unknown_nbr
                                        compID = "unknownNbrBtn";
                                        blockStats = "false";
                                        foreverBool = "true";
                        		timeStart="00:00";
                        		timeEnd="00:00";
                                        insertion = "insert into " +
                                                        BUTTON_STATUS_TABLE +
                                                        " (CompID,BlockBool,ForeverBool, TimeStart, TimeEnd) values ('" + compID + "','"
                                                        + blockStats+"','"+foreverBool+ "','"+timeStart+"','"+timeEnd+"');";
                                        sdb.execSQL(insertion);
                                        //known
                                        compID = "knownNbrBtn";
                                        blockStats = "false";
                                        foreverBool = "true";
                        		timeStart="00:00";
                        		timeEnd="00:00";
                                        insertion = "insert into " +
                                                        BUTTON_STATUS_TABLE +
                                                        " (CompID,BlockBool,ForeverBool, TimeStart, TimeEnd) values ('" + compID + "','"
                                                        + blockStats+"','"+foreverBool+ "','"+timeStart+"','"+timeEnd+"');";
                                        sdb.execSQL(insertion);
                                        //all
                                        compID = "allNbrBtn";
                                        blockStats = "false";
                                        foreverBool = "true";
                        		timeStart="00:00";
                        		timeEnd="00:00";
                                        insertion = "insert into " +
                                                        BUTTON_STATUS_TABLE +
                                                        " (CompID,BlockBool,ForeverBool, TimeStart, TimeEnd) values ('" + compID + "','"
                                                        + blockStats+"','"+foreverBool+ "','"+timeStart+"','"+timeEnd+"');";
                                        sdb.execSQL(insertion);
                                        showToast("checkAndUpdateButtonStatusTable ok");

                                } catch (Exception e) {
                                        showToast("checkAndUpdateButtonStatusTable fail");
                                }
			}
                	// Runs whether or not seeding happened, so the arrays are filled every time
                	// onStart calls this method.
                	updateButtonStatusBitMapFromDB();
                }
                cur.close();
        } catch (Exception e) {
        	showToast("readDB fail");
        }

	}

	/**
	 * Shows or hides the known category's four radios, separator line and two range labels
	 * together, and stores the state so onStart can restore it.
	 */
	public void setAllKnownNbrRadio(boolean showBool) {
		if (!showBool) {
			showAllKnownNbrRadioBox = showBool;
			knownNbrRadioBtn_block.setVisibility(View.GONE);
			knownNbrRadioBtn_unblock.setVisibility(View.GONE);
			knownNbrRadioBtn_blockForever.setVisibility(View.GONE);
			knownNbrRadioBtn_blockByTime.setVisibility(View.GONE);
			knownNbrRadioBoxLine.setVisibility(View.GONE);
			knownNbrFromTimeRange.setVisibility(View.GONE);
			knownNbrToTimeRange.setVisibility(View.GONE);
		} else {
			showAllKnownNbrRadioBox = showBool;
			knownNbrRadioBtn_block.setVisibility(View.VISIBLE);
			knownNbrRadioBtn_unblock.setVisibility(View.VISIBLE);
			knownNbrRadioBtn_blockForever.setVisibility(View.VISIBLE);
			knownNbrRadioBtn_blockByTime.setVisibility(View.VISIBLE);
			knownNbrRadioBoxLine.setVisibility(View.VISIBLE);
			knownNbrFromTimeRange.setVisibility(View.VISIBLE);
			knownNbrToTimeRange.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unknown-category version of the same show/hide toggle.
	 */
	public void setAllUnknownNbrRadio(boolean showBool) {
		if (!showBool) {
			showAllUnknownNbrRadioBox = showBool;
			unknownNbrRadioBtn_block.setVisibility(View.GONE);
			unknownNbrRadioBtn_unblock.setVisibility(View.GONE);
			unknownNbrRadioBtn_blockForever.setVisibility(View.GONE);
			unknownNbrRadioBtn_blockByTime.setVisibility(View.GONE);
			unknownNbrRadioBoxLine.setVisibility(View.GONE);
			unknownNbrFromTimeRange.setVisibility(View.GONE);
			unknownNbrToTimeRange.setVisibility(View.GONE);
		} else {
			showAllUnknownNbrRadioBox = showBool;
			unknownNbrRadioBtn_block.setVisibility(View.VISIBLE);
			unknownNbrRadioBtn_unblock.setVisibility(View.VISIBLE);
			unknownNbrRadioBtn_blockForever.setVisibility(View.VISIBLE);
			unknownNbrRadioBtn_blockByTime.setVisibility(View.VISIBLE);
			unknownNbrRadioBoxLine.setVisibility(View.VISIBLE);
			unknownNbrFromTimeRange.setVisibility(View.VISIBLE);
			unknownNbrToTimeRange.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Private-category version of the same show/hide toggle.
	 */
	public void setAllPrivateNbrRadio(boolean showBool) {
		if (!showBool) {
			showAllPrivateNbrRadioBox = showBool;
			privateNbrRadioBtn_block.setVisibility(View.GONE);
			privateNbrRadioBtn_unblock.setVisibility(View.GONE);
			privateNbrRadioBtn_blockForever.setVisibility(View.GONE);
			privateNbrRadioBtn_blockByTime.setVisibility(View.GONE);
			privateNbrRadioBoxLine.setVisibility(View.GONE);
			privateNbrFromTimeRange.setVisibility(View.GONE);
			privateNbrToTimeRange.setVisibility(View.GONE);
		} else {
			showAllPrivateNbrRadioBox = showBool;
			privateNbrRadioBtn_block.setVisibility(View.VISIBLE);
			privateNbrRadioBtn_unblock.setVisibility(View.VISIBLE);
			privateNbrRadioBtn_blockForever.setVisibility(View.VISIBLE);
			privateNbrRadioBtn_blockByTime.setVisibility(View.VISIBLE);
			privateNbrRadioBoxLine.setVisibility(View.VISIBLE);
			privateNbrFromTimeRange.setVisibility(View.VISIBLE);
			privateNbrToTimeRange.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Walks the contacts cursor. data[i] gets the display name (column 1 of the projection), and
	 * phoneNumberString[i] gets the last number the phone query returns for that contact. Contacts
	 * that report no number get "0000". Both arrays are sized to the cursor count.
	 */
	public void getContactList() {

		cursor = getContacts();
		cursor.moveToFirst();
		data = new String[cursor.getCount()];
		phoneNumberString = new String[cursor.getCount()];
		for (int i = 0; i < cursor.getCount(); i++) {

			String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));

			data[i] = cursor.getString(1);
			if (Integer
					.parseInt(cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				// keeps the last phone number of the contact

				ContentResolver cr = getContentResolver();
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				// Each pass overwrites the slot, so after the loop only the last number remains.
				while (pCur.moveToNext()) {
					phoneNumberString[i] = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				}
				pCur.close();
			}else{
				phoneNumberString[i]="0000";
			}
			cursor.moveToNext();
		}

	}

	/**
	 * Queries contact id, display name and has-number flag, sorted by name. With mShowInvisible
	 * false the filter keeps contacts whose IN_VISIBLE_GROUP is '1'.
	 */
	private Cursor getContacts() {

		// Run query
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '"
				+ (mShowInvisible ? "0" : "1") + "'";

		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		return managedQuery(uri, projection, selection, selectionArgs,
				sortOrder);
	}
	
	/**
	 * Returns true when the system's running-service list contains this app's MyService class;
	 * onStart stores the result in serviceStatus.
	 */
	public boolean checkServiceCreated() {

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> amList = am
				.getRunningServices(5000);
		for (ActivityManager.RunningServiceInfo x : amList) {
			// Matches this app's own MyService. The 5000 is the largest number of services the
			// list will hold.
			if (x.service.getClassName().equals(MyService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the value after a space to the debug log TextView; this is visible output, unlike
	 * showToast.
	 */
	public void showTest(String state) {
		logtv.append(String.format(" %s", state));
	}

	public void showTest(int state) {
		logtv.append(String.format(" %s", state));
	}

	/**
	 * Despite the name, writes only to the log under TAG; nothing is shown to the user.
	 */
	public void showToast(String state) {
		Log.d(TAG, "showToast: " + state);
	}
	
	/**
	 * The one helper here that shows a real long Toast, and it also logs the text.
	 */
	public void showToastWarning(String state) {
		Toast.makeText(this, state, Toast.LENGTH_LONG).show();
		Log.d(TAG, "showToastWarning: " + state);
	}
	
	public void showToast(int state) {
		Log.d(TAG, "showToast: " + state);
	}

	/**
	 * When the service was not running it is started, and if the EULA is already accepted the
	 * reset question is asked. When it was running, the activity binds to it instead.
	 */
	public void connectToService() {

		if (!serviceStatus) {
			startService(new Intent(this, MyService.class));
			Intent myIntent = new Intent();
			myIntent.setAction("mivivex.app.dc233.MyService");
			myIntent.putExtra("contactInfo", phoneNumberString);
			// On a first run licenseAgree may still be false while the EULA dialog is open, so the
			// reset question is skipped.
			if(licenseAgree){
				revertSettingDialogPopup();
			}
		} else {
			doBindService();
		}

	}
	
	/**
	 * Asks whether to keep the current settings. Yes just closes the dialog. No unblocks all three
	 * categories in the database and repaints the views from the reloaded arrays.
	 */
	private void revertSettingDialogPopup() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.reset_app)
				.setMessage(R.string.reset_setting)
				.setPositiveButton(R.string.text_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						})
				.setNegativeButton(R.string.text_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								unblockAllCalls();
								initBtnAndRadioboxFromBitmap();
								return;
							}
						}).show();
	}
	
	/**
	 * Offers two languages and preselects the one matching the current default Locale string; -1
	 * leaves nothing selected. Choosing an item applies the locale right away and saves it through
	 * updateLocaleTable. The toast tells the user to restart the app.
	 */
	private void localizationDialogPopup() {

		CharSequence[] myList = {getString(R.string.text_lang_en_us),getString(R.string.text_lang_ch_tw)};

		final AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    int singleItemIndex = -1; // the zero-index selected item at start up
	    boolean langSet = checkLocaleTable();
	    Locale localeInfo = Locale.getDefault();
	    // The comparison is against the toString form, e.g. a default Locale("en","US") prints as
	    // "en_US".
	    if(localeInfo.toString().equalsIgnoreCase(getString(R.string.locale_en_us))){
	    	singleItemIndex = 0;
		}else if(localeInfo.toString().equalsIgnoreCase(getString(R.string.locale_zh_tw))){
	    	singleItemIndex = 1;
		}
	    ad.setTitle(getString(R.string.text_select_lang));
	    ad.setSingleChoiceItems(myList, singleItemIndex, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int which) {
	        	Toast.makeText(getApplicationContext(), 
	    	    	    getString(R.string.text_selected) + " " + String.valueOf(myList[which]) +"\n"+getString(R.string.text_exit_and_re_run_app), Toast.LENGTH_LONG).show();
	        	Locale locale;
	        	if(which==0){
	        		locale = new Locale("en", "US");
	        	}else if(which == 1){
	        		locale = new Locale("zh", "TW");
	        	}else{
	        		locale = new Locale("en", "US");
	        	}
	    	        setLocale(locale);
		        updateLocaleTable(getLangByInt(which));
	        }
	    });
	    ad.show();

	}
	
	/**
	 * Maps list position to the stored locale string: 1 picks the zh_TW resource, and 0 or any
	 * other value picks en_US.
	 */
	private String getLangByInt(int langCode) {
	    	if(langCode==0){
	    		return getString(R.string.locale_en_us);
	    	}else if(langCode==1){
	    		return getString(R.string.locale_zh_tw);
	    	}else{
	    		return getString(R.string.locale_en_us);
	    	}
	}
	
	/**
	 * Sets the JVM default Locale and updates the application context's resource configuration, so
	 * strings loaded later come from that locale.
	 */
	private void setLocale(Locale locale_lang)
	{
		
		Locale.setDefault(locale_lang);
		Configuration config = new Configuration();
		config.locale = locale_lang;

		getApplicationContext().getResources().updateConfiguration(config, null);
		
	}

	/**
	 * Runs every time the screen becomes visible. It ensures the table and arrays, fills the time
	 * labels, checks for the service, starts or binds it, and restores row visibility. It then
	 * paints the buttons, drops any progress dialog, listens for service updates and asks the
	 * service to reload contacts.
	 */
	@Override
	protected void onStart() {

		checkAndUpdateButtonStatusTable();
		getStartEndTimeRangeFromBitMap();
		serviceStatus = checkServiceCreated();
		connectToService();
		setAllPrivateNbrRadio(showAllPrivateNbrRadioBox);
		setAllUnknownNbrRadio(showAllUnknownNbrRadioBox);
		setAllKnownNbrRadio(showAllKnownNbrRadioBox);
		initBtnAndRadioboxFromBitmap();
		// Both dialogs are dismissed here: the loading one from onCreate, and the blacklist one
		// when returning from ContactConfig.
		if (mainActivityPD != null) {
			mainActivityPD.dismiss();
		}
		if (blacklistPD != null) {
			blacklistPD.dismiss();
		}
		// A new receiver each time, paired with the unregisterReceiver call in onStop.
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("mivivex.app.dc233.DreamCatcher");
		registerReceiver(dataReceiver, filter);
		// CMD_UPDATE_CONTACTS goes out on every start, so contact changes made in ContactConfig
		// reach the service on return.
		Intent myIntent = new Intent();
		myIntent.setAction("mivivex.app.dc233.MyService");
		myIntent.putExtra("cmd", CMD_UPDATE_CONTACTS);
		sendBroadcast(myIntent);

		super.onStart();
	}
	
	/**
	 * Unbinds only when the binding has connected; unregisters the receiver registered by the
	 * matching onStart.
	 */
	@Override
	protected void onStop() {

		if(myServiceStatus){
			doUnbindService();
		}
		unregisterReceiver(dataReceiver);

		super.onStop();
	}

	/**
	 * Inflates the main menu: blacklist, tutorial, about and language.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The progress dialog stays up while ContactConfig opens and is dismissed by this
		// activity's onStart on return.
		case R.id.blacklist:
			blacklistPD = ProgressDialog.show(this, "", getString(R.string.text_getting_contacts), true);
			startActivity(new Intent(this, ContactConfig.class));
			return true;
		// Builds a new tutorial dialog on each selection, with a close button that dismisses it.
		case R.id.tutorial:
			dialog = new Dialog(this);

			dialog.setContentView(R.layout.help_dialog);
			dialog.setTitle(getString(R.string.text_user_description));
			dialog.setCancelable(true);
			// set up text
			TextView tv = (TextView) dialog.findViewById(R.id.tutorial_dialog_content);
			tv.setText(getString(R.string.tutorial));
			// set up button
			Button button = (Button) dialog.findViewById(R.id.tutorial_dialog_close_button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Close dialog
					dialog.dismiss();
				}
			});
			dialog.show();
			return true;
		// Builds a new about dialog on each selection, with the same close-button pattern.
		case R.id.aboutus:
			aboutus_dialog = new Dialog(this);

			aboutus_dialog.setContentView(R.layout.about_us_dialog);
			aboutus_dialog.setTitle(getString(R.string.text_version_nbr));
			aboutus_dialog.setCancelable(true);
			// set up text
			TextView aboutustv = (TextView) aboutus_dialog.findViewById(R.id.aboutus_dialog_content);
			aboutustv.setText(getString(R.string.about_us));
			// set up button
			Button aboutusButton = (Button) aboutus_dialog.findViewById(R.id.aboutus_dialog_close_button);
			aboutusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Close dialog
					aboutus_dialog.dismiss();
				}
			});
			aboutus_dialog.show();
			return true;
		case R.id.language:
			localizationDialogPopup();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Hides both logos and the title so the ad area is free.
	 */
	public void hideBottomTitle(){
		iv1.setVisibility(View.GONE);
		iv2.setVisibility(View.GONE);
		appTitle.setVisibility(View.GONE);	
	}
	
	/**
	 * Shows both logos and the title again.
	 */
	public void showBottomTitle(){
		iv1.setVisibility(View.VISIBLE);
		iv2.setVisibility(View.VISIBLE);
		appTitle.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Pauses the AdView with the activity.
	 */
	@Override
	public void onPause() {
		showToast("ad pause");
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/**
	 * Resumes the AdView and requests a new ad when none is loading.
	 */
	@Override
	public void onResume() {
		showToast("ad onResume");
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
			if (!mAdView.isLoading()) {
				mAdView.loadAd(adRequest);
				showToast("ad onResume loadAd");
			}
		}
		
	}

	/**
	 * Releases the AdView before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		showToast("ad onDestroy");
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed; mConnection's callbacks then set
	 * myServiceStatus.
	 */
	public void doBindService() {
		bindService(new Intent(this, MyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Clears myServiceStatus so a later onStop does not unbind a second time.
	 */
	public void doUnbindService() {
		unbindService(mConnection);
		myServiceStatus = false;
	}
	
	/**
	 * Like connectToService, but when the service had to be started it also resets all three
	 * categories to unblocked without asking.
	 */
	public void onCreate_connectService() {

		if (!serviceStatus) {
			startService(new Intent(this, MyService.class));
			unblockAllCalls();
			Intent myIntent = new Intent();
			myIntent.setAction("mivivex.app.dc233.MyService");
			myIntent.putExtra("contactInfo", phoneNumberString);
		} else {
			doBindService();
		}

	}
	
	/**
	 * Receives the service's broadcasts with action "mivivex.app.dc233.DreamCatcher" and restyles
	 * the private and unknown buttons from the int array. The button texts here are fixed English
	 * strings.
	 */
	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first array received is kept, so later broadcasts repaint from that first
			// state.
			if(bitMap==null){
				bitMap = intent.getIntArrayExtra("bitMap");
			}
			if(bitMap!=null){
				// A value of 1 means blocked, anything else means unblocked, e.g. {1,0,...} shows
				// private blocked and unknown unblocked. Only the private category's radio is
				// changed.
				if (bitMap[0] != 1) {
					shape = res.getDrawable(R.drawable.private_nbr_btn_green);
					privateNumBtn.setText("Private number unblocked");
					privateNumBtn.setTextSize(20);
					privateNumBtn.setTextColor(Color.RED);
					privateNumBtn.setBackgroundDrawable(shape);
					privateNbrRadioBtn_unblock.setChecked(true);
				} else {
					shape = res.getDrawable(R.drawable.private_nbr_btn_red);
					privateNumBtn.setText("Private number blocked");
					privateNumBtn.setTextSize(20);
					privateNumBtn.setTextColor(Color.GREEN);
					privateNumBtn.setBackgroundDrawable(shape);
					privateNbrRadioBtn_block.setChecked(true);
				}
				if (bitMap[1] != 1) {
					shape = res.getDrawable(R.drawable.private_nbr_btn_green);
					unknownNumBtn.setText("Unknown number unblocked");
					unknownNumBtn.setTextSize(20);
					unknownNumBtn.setTextColor(Color.RED);
					unknownNumBtn.setBackgroundDrawable(shape);
				} else {
					shape = res.getDrawable(R.drawable.private_nbr_btn_red);
					unknownNumBtn.setText("Unknown number blocked");
					unknownNumBtn.setTextSize(20);
					unknownNumBtn.setTextColor(Color.GREEN);
					unknownNumBtn.setBackgroundDrawable(shape);
				}
			}
			
		}
	}

}
