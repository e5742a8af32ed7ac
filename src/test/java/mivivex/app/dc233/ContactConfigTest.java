/*
 * Tests ContactConfig, the block-list screen, with three contacts: Carl with two numbers, Amy with
 * one, and Bob with none, and with Amy's number already stored in ContactTable. setUp starts
 * DreamCatcher before building ContactConfig, so MyService is running and Phone.ring can show
 * whether it ends a call. The row and shown helpers read each visible row's textLine view. Each
 * test checks three things together: the row text and colour, the ContactTable contents, and what
 * the service does with a ringing call.
 */
package mivivex.app.dc233;

import static java.util.Arrays.asList;
import static mivivex.app.dc233.DreamCatcherTest.rows;
import static mivivex.app.dc233.DreamCatcherTest.sql;
import static mivivex.app.dc233.DreamCatcherTest.start;
import static mivivex.app.dc233.DreamCatcherTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import phone.Phone;

@RunWith(phone.PhoneRunner.class)
public class ContactConfigTest {
	/**
	 * Built anew for each test at the end of setUp, after the contacts and the stored number
	 * exist.
	 */
	private ContactConfig list;

	@Before
	public void setUp() {
		Phone.install();
		Phone.addContact("Carl", "02 2345 6789", "0933-111-222");
		Phone.addContact("Amy", "0912-345-678");
		Phone.addContact("Bob");
		// Stored without separators, and the first test shows it matched to Amy's "0912-345-678",
		// which is why her row is marked and red.
		sql("insert into ContactTable (Contact) values (?)", "0912345678");
		// Runs DreamCatcher so the service is up; the second test relies on it to end or pass
		// calls.
		start();
		list = Robolectric.buildActivity(ContactConfig.class).setup().get();
	}

	private TextView row(int position) {
		// getChildAt counts laid-out rows, so position is an index on screen; all three rows fit,
		// so here it equals the list position.
		return (TextView) ((ListView) list.getListView()).getChildAt(position).findViewById(R.id.textLine);
	}

	private List<String> shown() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getListView().getChildCount(); i++) {
			rows.add(row(i).getText().toString());
		}
		return rows;
	}

	@Test
	public void listsContactsByNameWithOneNumberAndMarksTheBlocked() {
		// Rows are ordered by name, and each shows one number with separators removed: Carl's last
		// number, 0933111222, not 02 2345 6789. Bob, who has no number, shows "0000". Only the
		// stored number gets the suffix.
		assertEquals(asList("Amy 0912345678 (拒接)", "Bob 0000", "Carl 0933111222"), shown());
		assertEquals(Color.RED, row(0).getCurrentTextColor());
		assertEquals(Color.WHITE, row(2).getCurrentTextColor());
		assertTrue(((ContactConfig.EfficientAdapter) list.getListAdapter()).checkPhoneNumberFromDB("0912345678"));
		// The cursor the screen filled the list from is already closed once setup returns.
		assertTrue(list.cur.isClosed());
	}

	@Test
	public void tappingARowAddsOrRemovesItsNumberAndTellsTheService() {
		// Blocks the Known category, so any contact number on the block list is ended once the
		// service has reloaded its flags.
		sql("update ButtonStatusTable set BlockBool = ? where CompID = ?", "true", "knownNbrBtn");
		DreamCatcherTest.command(DreamCatcher.CMD_UPDATE_BLOCK_BOOLEAN);
		// Carl is not on the list yet, so his call rings on even though Known is blocked.
		assertFalse(Phone.ring("0933111222"));
		tap(list.getListView().getChildAt(2));
		assertEquals(asList("0912345678", "0933111222"), rows("select Contact from ContactTable"));
		assertEquals("Carl 0933111222 (拒接)", row(2).getText().toString());
		assertEquals(Color.RED, row(2).getCurrentTextColor());
		assertTrue(Phone.ring("0933111222"));

		// Amy's row was marked, so this tap takes her number off the list rather than adding it.
		tap(list.getListView().getChildAt(0));
		assertEquals(asList("0933111222"), rows("select Contact from ContactTable"));
		assertEquals("Amy 0912345678", row(0).getText().toString());
		assertEquals(Color.WHITE, row(0).getCurrentTextColor());
		assertFalse(Phone.ring("0912345678"));
	}
}
