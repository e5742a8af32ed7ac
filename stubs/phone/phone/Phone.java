/*
 * Phone stand-in, Robolectric-based, used by the start and the tests: what a phone gives the app and
 * Robolectric does not.
 * - Contacts: a provider for com.android.contacts over an in-memory SQLite database, answering the
 *   contacts and phone-number URIs.
 * - Telephony: a TelephonyManager with the hidden getITelephony(), whose endCall() ends the ringing
 *   call.
 * - Ringing: the PHONE_STATE broadcast to the receivers the app registered.
 * - Clock: the local time of day can be set, as a user sets a phone's clock.
 * - Services: those the app starts are created and started, listed as running, handed to binders,
 *   and destroyed when stopped.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Setting the clock here shifts only the JVM default time zone, so System.currentTimeMillis stays
 * as it was, where a user setting a phone's clock changes it.
 */
public class Phone {
	private static final TimeZone ZONE = TimeZone.getDefault();
	private static SQLiteDatabase contacts;
	private static boolean ringing;
	private static final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private static final Set<ServiceConnection> bound = new HashSet<>();

	/** Puts the contacts provider and the telephony service in place; call once a start or test. */
	public static void install() {
		running.clear();
		bound.clear();
		ringing = false;
		TimeZone.setDefault(ZONE);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		ShadowContextImpl base = Shadow.extract(app.getBaseContext());
		base.setSystemService(Context.TELEPHONY_SERVICE, new Telephony(app));
	}

	/** Adds a visible contact with zero or more numbers. */
	public static void addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
		contact.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 1);
		long id = contacts.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			contacts.insert("phones", null, phone);
		}
	}

	/** Rings a call from number (null for a private number); true when the app ended it. */
	public static boolean ring(String number) {
		ringing = true;
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		if (number != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		settle();
		boolean ended = !ringing;
		ringing = false;
		return ended;
	}

	/** Sets the phone's clock to hour:minute (half a minute past it) by moving its time zone. */
	public static void setClock(int hour, int minute) {
		long day = 24 * 60 * 60 * 1000L;
		long offset = ((hour * 60 + minute) * 60 * 1000L + 30000 - System.currentTimeMillis() % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "phone"));
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T service(Class<T> serviceClass) {
		for (ServiceController<? extends Service> controller : running.values()) {
			if (serviceClass.isInstance(controller.get())) {
				return serviceClass.cast(controller.get());
			}
		}
		return null;
	}

	/**
	 * Lets the phone catch up: delivers what the main thread has queued, waits for the app's own
	 * threads, starts the services asked for and destroys the stopped ones, until nothing changes.
	 */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(app.getPackageName())) {
					try {
						thread.join(10000);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			// Robolectric lists a bind among the started services; a bind starts no command.
			Set<ServiceConnection> binding = new HashSet<>(shadowApp.getBoundServiceConnections());
			binding.removeAll(bound);
			bound.clear();
			bound.addAll(shadowApp.getBoundServiceConnections());
			int binds = binding.size();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				start(intent, binds-- <= 0);
				changed = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				changed |= stop(intent.getComponent());
			}
			for (ComponentName name : new ArrayList<>(running.keySet())) {
				if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
					changed |= stop(name);
				}
			}
		}
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (ComponentName name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = name;
			info.started = true;
			infos.add(info);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, boolean command) {
		ComponentName name = intent.getComponent();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no such service: " + name, e);
			}
			running.put(name, controller);
			// onBind runs once, as the service is created, even for a plain start; Android calls
			// it on the first bind instead, never for a start alone.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
		}
		if (command) {
			// The start id passed is the count of running services, where Android numbers the
			// starts of each service on its own.
			controller.withIntent(intent).startCommand(0, running.size());
		}
	}

	private static boolean stop(ComponentName name) {
		ServiceController<? extends Service> controller = running.remove(name);
		if (controller != null) {
			// Destroys the service even while connections are bound, without onUnbind; Android
			// keeps a bound service until its last unbind.
			controller.destroy();
		}
		return controller != null;
	}

	/** The phone's contacts, as the contacts provider serves them. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			contacts = SQLiteDatabase.create(null);
			contacts.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, in_visible_group INTEGER)");
			contacts.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String table;
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				table = "contacts";
			} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				table = "phones";
			} else {
				throw new IllegalArgumentException("unknown uri " + uri);
			}
			return contacts.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// Null for every URI, where a phone's contacts provider names a MIME type.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes throw here; a phone's contacts provider accepts insert, delete and update.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	/** The telephony service, with the hidden interface that ends a ringing call. */
	static class Telephony extends TelephonyManager {
		/**
		 * endCall only clears the ring flag; no idle PHONE_STATE broadcast follows, as it would on
		 * a phone.
		 */
		private final ITelephony telephony = () -> ringing = false;

		Telephony(Context context) {
			super(context);
		}

		@SuppressWarnings("unused") // found by reflection, as the hidden member of a phone's manager
		private ITelephony getITelephony() {
			return telephony;
		}
	}
}
