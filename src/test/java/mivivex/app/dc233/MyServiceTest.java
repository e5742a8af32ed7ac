/*
 * Tests MyService through broadcasts, through Phone.ring, and by calling its members directly.
 * setUp adds Amy with two numbers written with separators and Bob with none, starts DreamCatcher
 * so the service runs, and keeps the running instance. block writes a category's flags to the
 * table and sends the two update commands that make the service re-read them. inRange writes a
 * time range to every row, reloads it with updateBitMapFromDB("all"), sets the clock and asks
 * withInTimeRange for the private category.
 */
package mivivex.app.dc233;

import static mivivex.app.dc233.DreamCatcherTest.command;
import static mivivex.app.dc233.DreamCatcherTest.sql;
import static mivivex.app.dc233.DreamCatcherTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(phone.PhoneRunner.class)
public class MyServiceTest {
	private MyService service;

	@Before
	public void setUp() {
		Phone.install();
		Phone.addContact("Amy", "0912-345 678", "02 2345 6789");
		Phone.addContact("Bob");
		start();
		service = Phone.service(MyService.class);
	}

	private static void block(String compId, String forever) {
		sql("update ButtonStatusTable set BlockBool = ?, ForeverBool = ? where CompID = ?", "true", forever, compId);
		command(DreamCatcher.CMD_UPDATE_BLOCK_BOOLEAN);
		// Both update commands are sent, so the service picks up the BlockBool and the ForeverBool
		// just written.
		command(DreamCatcher.CMD_UPDATE_FOREVER_BOOLEAN);
	}

	private boolean inRange(String from, String to, int hour, int minute) {
		// There is no where clause, so every category gets the same range.
		sql("update ButtonStatusTable set TimeStart = ?, TimeEnd = ?", from, to);
		service.updateBitMapFromDB("all");
		Phone.setClock(hour, minute);
		// Index 0 is the private category, the first row of the table.
		return service.withInTimeRange(0);
	}

	@Test
	public void startRegistersItsReceiversAndLoadsTheContacts() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("mivivex.app.dc233.MyService")));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
		// Numbers are kept without spaces or dashes: "02 2345 6789" becomes "0223456789", and Bob,
		// with no number, becomes "0000". With ContactTable empty, blackList is null, not an empty
		// array.
		assertArrayEquals(new String[] {"0912345678", "0223456789", "0000"}, service.phoneList);
		assertNull(service.blackList);
	}

	@Test
	public void ringingCallsAreEndedOnlyInABlockedCategory() {
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Set beforehand so the test can show that ending a call leaves the ring volume at 5.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		assertFalse(Phone.ring(null));
		assertFalse(Phone.ring("0800000000"));

		block("priNbrBtn", "true");
		assertTrue(Phone.ring(null));
		assertFalse(Phone.ring("0800000000"));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		block("unknownNbrBtn", "true");
		assertTrue(Phone.ring("0800000000"));
		// Amy is a contact, so blocking Unknown does not end her call.
		assertFalse(Phone.ring("0912345678"));

		block("knownNbrBtn", "true");
		assertFalse(Phone.ring("0912345678"));
		// Stored with separators, yet after CMD_UPDATE_BLACKLIST her call matches, so block-list
		// entries are compared in the same cleaned-up form.
		sql("insert into ContactTable (Contact) values (?)", "0912-345 678");
		command(ContactConfig.CMD_UPDATE_BLACKLIST);
		assertTrue(Phone.ring("0912345678"));
		sql("update ButtonStatusTable set BlockBool = ? where CompID = ?", "false", "unknownNbrBtn");
		command(DreamCatcher.CMD_UPDATE_BLOCK_BOOLEAN);
		sql("insert into ContactTable (Contact) values (?)", "0800000000");
		command(ContactConfig.CMD_UPDATE_BLACKLIST);
		// 0800000000 is on the block list but is no contact, and with Unknown unblocked its call
		// rings on.
		assertFalse(Phone.ring("0800000000"));
	}

	@Test
	public void byTimeBlockingEndsCallsOnlyInsideTheRange() {
		block("priNbrBtn", "false");
		// A range across midnight: 23:00 lies inside and noon outside.
		sql("update ButtonStatusTable set TimeStart = ?, TimeEnd = ?", "22:30", "06:15");
		command(DreamCatcher.CMD_UPDATE_START_TIME);
		command(DreamCatcher.CMD_UPDATE_END_TIME);
		Phone.setClock(23, 0);
		assertTrue(Phone.ring(null));
		Phone.setClock(12, 0);
		assertFalse(Phone.ring(null));
	}

	@Test
	public void withInTimeRangeWithinOneHour() {
		assertTrue(inRange("10:30", "10:45", 10, 40));
		assertFalse(inRange("10:30", "10:45", 10, 10));
		assertFalse(inRange("10:30", "10:45", 11, 40));
		// When the end is before the start, the range wraps past midnight: 10:30 to 10:15 contains
		// 00:20 but not 10:20.
		assertTrue(inRange("10:30", "10:15", 0, 20));
		assertFalse(inRange("10:30", "10:15", 10, 20));
		// 00:10 to 00:20 does not wrap, so 15:00 is outside and 00:15 inside.
		assertFalse(inRange("00:10", "00:20", 15, 0));
		assertTrue(inRange("00:10", "00:20", 0, 15));
	}

	@Test
	public void withInTimeRangeAcrossHoursAndMidnight() {
		assertTrue(inRange("08:00", "17:30", 12, 0));
		assertFalse(inRange("08:00", "17:30", 17, 45));
		assertTrue(inRange("22:30", "06:15", 3, 0));
		assertFalse(inRange("22:30", "06:15", 22, 0));
		// A half-hour range over midnight: 23:30 and 00:15 are inside, 00:45 outside.
		assertTrue(inRange("23:00", "00:30", 0, 15));
		assertFalse(inRange("23:00", "00:30", 0, 45));
		assertTrue(inRange("23:00", "00:30", 23, 30));
	}

	@Test
	public void commandsSetTheFlagsAnswerWithTheBitMapAndStopTheService() {
		command(DreamCatcher.CMD_DISABLE_PRIVATE_CALL);
		command(DreamCatcher.CMD_DISABLE_UNKNOWN_CALL);
		command(DreamCatcher.CMD_ENABLE_PRIVATE_CALL);
		command(DreamCatcher.CMD_QUERY_BTN_STATUS);
		Intent reply = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Keeps the last broadcast with DreamCatcher's action, which is the reply to the
			// query.
			reply = "mivivex.app.dc233.DreamCatcher".equals(sent.getAction()) ? sent : reply;
		}
		// Traced: private was disabled and then enabled again, and ends as 2 like the untouched
		// known and all entries, while unknown, only disabled, is 1.
		assertArrayEquals(new int[] {2, 1, 2, 2}, reply.getIntArrayExtra("bitMap"));
		command(DreamCatcher.CMD_STOP_SERVICE);
		assertNull(Phone.service(MyService.class));
		// Stopping also unregisters the command receiver, so later commands reach nothing.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("mivivex.app.dc233.MyService")));
	}

	@Test
	public void bindingHandsOutTheService() {
		// onBind hands back a LocalBinder whose getService returns the very instance running.
		MyService.LocalBinder<?> binder = (MyService.LocalBinder<?>) service.onBind(new Intent());
		assertSame(service, binder.getService());
	}
}
