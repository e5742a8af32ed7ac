/*
 * The main tests of DreamCatcher, plus static helpers that ContactConfigTest and MyServiceTest
 * import. start builds and settles the activity, agreed also accepts the licence, sql and rows
 * reach the app's database through DBOpenHelper, and command sends the service a numbered
 * instruction. Most tests change a category through the screen and then check three results: the
 * stored ButtonStatusTable value, the redrawn text, and whether Phone.ring reports the call as
 * ended. setUp gives every test one contact, Dan, whose number is on the block list, so CALLERS[2]
 * is a blocked known caller.
 */
package mivivex.app.dc233;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(phone.PhoneRunner.class)
public class DreamCatcherTest {
	/**
	 * These arrays line up by index with CALLERS: 0 is private, 1 unknown, 2 known. column uses
	 * COMP_IDS; view ids are built from NAMES, so "Known" becomes "knownNbr", and with
	 * "Radio_block" the id name is knownNbrRadio_block.
	 */
	static final String[] COMP_IDS = {"priNbrBtn", "unknownNbrBtn", "knownNbrBtn"};
	static final String[] NAMES = {"Private", "Unknown", "Known"};
	/** A call of each category: private, unknown, and a contact on the block list. */
	static final String[] CALLERS = {null, "0999888777", "0911000111"};

	@Before
	public void setUp() {
		Phone.install();
		Phone.addContact("Dan", "0911-000-111");
		// Stored with separators removed, the form in which Dan's "0911-000-111" must match.
		sql("insert into ContactTable (Contact) values (?)", "0911000111");
	}

	static DreamCatcher start() {
		DreamCatcher screen = Robolectric.buildActivity(DreamCatcher.class).setup().get();
		// Every helper that drives the app ends with Phone.settle, so tests assert right after
		// calling one; the cancel test, which bypasses tap, settles by itself.
		Phone.settle();
		return screen;
	}

	static DreamCatcher agreed() {
		DreamCatcher screen = start();
		// Used by tests that need the main screen without the licence dialog in front of it.
		tap(screen.eula_dialog.findViewById(R.id.eula_dialog_agree_button));
		return screen;
	}

	static void tap(View view) {
		view.performClick();
		Phone.settle();
	}

	static void sql(String statement, Object... values) {
		// Each call opens a new DBOpenHelper on the application context; the tests rely on
		// reaching the same tables the screens and the service read.
		new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(statement, values);
	}

	static List<String> rows(String query, String... values) {
		List<String> rows = new ArrayList<>();
		Cursor cursor = new DBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(query, values);
		while (cursor.moveToNext()) {
			// Columns are joined with commas, so a row gives a string such as
			// "priNbrBtn,false,true,00:00,00:00". The first column must not be null, because a
			// null String makes the StringBuilder constructor throw; a null in any later column is
			// appended as "null".
			StringBuilder row = new StringBuilder(cursor.getString(0));
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				row.append(',').append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		// Only the cursor is closed; the database the helper opened is left open.
		cursor.close();
		return rows;
	}

	static String column(String column, int category) {
		// get(0) throws if no row has this CompID.
		return rows("select " + column + " from ButtonStatusTable where CompID = ?", COMP_IDS[category]).get(0);
	}

	static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static View view(Activity screen, String category, String name) {
		// Builds an id name from two strings, for example "unknownNbr" + "Button", and looks it up
		// at run time, so a misspelt name yields no view, not a compile error.
		return screen.findViewById(screen.getResources().getIdentifier(category + name, "id", screen.getPackageName()));
	}

	static void command(int cmd) {
		// The action is the one MyService registers a receiver for, as MyServiceTest checks; cmd
		// carries the instruction number.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mivivex.app.dc233.MyService").putExtra("cmd", cmd));
		Phone.settle();
	}

	static AlertDialog resetPrompt() {
		// Finds the reset prompt by its English message among the dialogs shown, and gives null
		// when none is showing, so tests can assert its absence.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& "Keep the blocking settings from last time?".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void firstStartShowsTheLicenceAndAgreeStoresTrue() {
		DreamCatcher screen = start();
		assertTrue(screen.eula_dialog.isShowing());
		assertEquals("End User Licence Agreement", shadowOf(screen.eula_dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.EULA_text), ((TextView) screen.eula_dialog.findViewById(R.id.eula_dialog_content)).getText().toString());
		tap(screen.eula_dialog.findViewById(R.id.eula_dialog_agree_button));
		assertFalse(screen.eula_dialog.isShowing());
		// Agreeing leaves the process running, unlike disagreeing in the next test.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(asList("true"), rows("select License from LicenseTable"));
		// With "true" stored, a later start builds no licence dialog at all, so the field stays
		// null.
		assertNull(start().eula_dialog);
	}

	@Test
	public void disagreeOrBackStopsTheServiceAndEndsTheProcess() {
		tap(start().eula_dialog.findViewById(R.id.eula_dialog_disagree_button));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Disagreeing also stops the service and stores "false".
		assertNull(Phone.service(MyService.class));
		assertEquals(asList("false"), rows("select License from LicenseTable"));

		ShadowProcess.clearKilledProcesses();
		// Cancelling, as Back does, counts as disagreeing; settle is called directly because no
		// tap was made.
		start().eula_dialog.cancel();
		Phone.settle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void anyStoredExpiryButFalseShowsTheExpiredDialogWhoseClosingEndsTheProcess() {
		DreamCatcher screen = agreed();
		// The seeded value is "false"; checkExpiredTable also gives false for "FALSE", so the
		// comparison ignores case.
		assertEquals(asList("false"), rows("select Expired from ExpiredTable"));
		assertFalse(screen.checkExpiredTable());
		sql("update ExpiredTable set Expired = ?", "FALSE");
		assertFalse(screen.checkExpiredTable());
		sql("update ExpiredTable set Expired = ?", "true");
		DreamCatcher expired = start();
		assertTrue(expired.app_expired_dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		tap(expired.app_expired_dialog.findViewById(R.id.app_expired_dialog_close_button));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void startSeedsTheTableDrawsFromItAndStartsOrBindsTheService() {
		DreamCatcher first = start();
		// The first start seeds four rows, allNbrBtn among them, each unblocked, set to forever,
		// and with 00:00 as both times.
		assertEquals(asList("priNbrBtn,false,true,00:00,00:00", "unknownNbrBtn,false,true,00:00,00:00",
				"knownNbrBtn,false,true,00:00,00:00", "allNbrBtn,false,true,00:00,00:00"),
				rows("select CompID, BlockBool, ForeverBool, TimeStart, TimeEnd from ButtonStatusTable"));
		assertEquals("Private number unblocked", text(first, R.id.privateNbrButton));
		assertNotNull(Phone.service(MyService.class));
		// No reset prompt appears on a first start; one appears only when the service was stopped
		// before the start, as the reset test shows.
		assertNull(resetPrompt());
		tap(first.eula_dialog.findViewById(R.id.eula_dialog_agree_button));
		// The three categories and the bottom title lie in the visible part of the window.
		for (int id : new int[] {R.id.privateNbrButton, R.id.unknownNbrButton, R.id.knownNbrButton, R.id.appBottonTitle}) {
			assertTrue(first.findViewById(id).getGlobalVisibleRect(new Rect()));
		}

		// Written straight to the table rather than through the screen, to prove the second start
		// draws from the stored values.
		sql("update ButtonStatusTable set BlockBool = ?, ForeverBool = ?, TimeStart = ?, TimeEnd = ? where CompID = ?", "true", "false", "08:00", "09:30", "priNbrBtn");
		// Blocks Unknown through the screen, which is why the call from 0999888777 below is ended.
		tap(first.unknownNbrRadioBtn_block);
		Phone.addContact("Eve", "0922-000-222");
		DreamCatcher second = start();
		assertTrue(DreamCatcher.myServiceStatus);
		assertNull(resetPrompt());
		assertEquals("Private number blocked", text(second, R.id.privateNbrButton));
		assertEquals("From 08:00", text(second, R.id.block1from));
		// The status line combines TimeStart and TimeEnd: "08:00" and "09:30" give "From 08:00 to
		// 09:30".
		assertEquals("Private numbers are blocked From 08:00 to 09:30", text(second, R.id.privateNbrStatusTV));
		assertTrue(second.privateNbrRadioBtn_blockByTime.isChecked());
		assertEquals("Unknown number blocked", text(second, R.id.unknownNbrButton));
		assertEquals("Unknown numbers are blocked at all times", text(second, R.id.unknownNbrStatusTV));
		// Told to reload its contacts, the service knows Eve, added since it started.
		assertTrue(Phone.ring("0999888777"));
		assertFalse(Phone.ring("0922000222"));
	}

	@Test
	public void blockAndUnblockStoreRedrawAndTellTheService() {
		DreamCatcher screen = agreed();
		for (int i = 0; i < 3; i++) {
			String category = NAMES[i].toLowerCase(Locale.ROOT) + "Nbr";
			// Blocking stores "true", turns the light red and enables the forever choice.
			// ForeverBool is still the seeded "true", so the call is ended at any hour.
			tap(view(screen, category, "Radio_block"));
			assertEquals("true", column("BlockBool", i));
			assertEquals(NAMES[i] + " number blocked", text(view(screen, category, "Button")));
			// The light ids are picked by the same index as NAMES, since their names do not follow
			// the category prefix.
			ImageView light = (ImageView) screen.findViewById(new int[] {R.id.private_btn_left_greenlight, R.id.unknown_btn_left_greenlight, R.id.known_btn_left_greenlight}[i]);
			assertEquals(R.drawable.red, shadowOf(light.getDrawable()).getCreatedFromResId());
			assertTrue(((TextView) view(screen, category, "Radio_forever")).isEnabled());
			assertTrue(Phone.ring(CALLERS[i]));

			tap(view(screen, category, "Radio_unblock"));
			assertEquals("false", column("BlockBool", i));
			assertEquals(NAMES[i] + " number unblocked", text(view(screen, category, "Button")));
			assertEquals(R.drawable.green, shadowOf(light.getDrawable()).getCreatedFromResId());
			// Unblocking disables the forever choice again and lets the same caller ring on.
			assertFalse(((TextView) view(screen, category, "Radio_forever")).isEnabled());
			assertFalse(Phone.ring(CALLERS[i]));
		}
	}

	@Test
	public void foreverAndByTimeStoreRedrawAndTellTheService() {
		DreamCatcher screen = agreed();
		// Noon lies outside the seeded 00:00 to 00:00 range, so by-time blocking lets calls ring
		// while forever blocking ends them.
		Phone.setClock(12, 0);
		TextView[][] labels = {{screen.privateNbrFromTimeRange, screen.privateNbrStatusTV},
				{screen.unknownNbrFromTimeRange, screen.unknownNbrStatusTV}, {screen.knownNbrFromTimeRange, screen.knownNbrStatusTV}};
		for (int i = 0; i < 3; i++) {
			String category = NAMES[i].toLowerCase(Locale.ROOT) + "Nbr";
			tap(view(screen, category, "Radio_block"));
			tap(view(screen, category, "Radio_bytime"));
			assertEquals("false", column("ForeverBool", i));
			assertTrue(labels[i][0].isEnabled());
			// The range shown is the seeded one, as no time has been picked yet.
			assertTrue(labels[i][1].getText().toString().endsWith("blocked From 00:00 to 00:00"));
			assertFalse(Phone.ring(CALLERS[i]));

			tap(view(screen, category, "Radio_forever"));
			assertEquals("true", column("ForeverBool", i));
			assertFalse(labels[i][0].isEnabled());
			assertTrue(labels[i][1].getText().toString().endsWith("blocked at all times"));
			assertTrue(Phone.ring(CALLERS[i]));
		}
	}

	@Test
	public void fromAndToTimesAreStoredShownAndUsedByTheService() {
		DreamCatcher screen = agreed();
		// The label ids are used as they are named, irregular spellings included, and are looked
		// up with an empty category prefix.
		String[][] labels = {{"block1from", "block1to"}, {"unknowNbrBlockFrom", "unknownNbrBlockTo"}, {"knowNbrBlockFrom", "knownNbrBlockTo"}};
		for (int i = 0; i < 3; i++) {
			String category = NAMES[i].toLowerCase(Locale.ROOT) + "Nbr";
			tap(view(screen, category, "Radio_block"));
			tap(view(screen, category, "Radio_bytime"));
			setTime(view(screen, "", labels[i][0]), 22, 30);
			// 22:30 to 06:05 crosses midnight: 23:00 lies inside and the call is ended, while
			// 06:10 is five minutes past the end and rings on.
			setTime(view(screen, "", labels[i][1]), 6, 5);
			assertEquals("22:30", column("TimeStart", i));
			assertEquals("06:05", column("TimeEnd", i));
			assertEquals("From 22:30", text(view(screen, "", labels[i][0])));
			assertTrue(text(view(screen, category, "StatusTV")).endsWith("blocked From 22:30 to 06:05"));
			Phone.setClock(23, 0);
			assertTrue(Phone.ring(CALLERS[i]));
			Phone.setClock(6, 10);
			assertFalse(Phone.ring(CALLERS[i]));
		}
	}

	private static void setTime(View label, int hour, int minute) {
		tap(label);
		// Assumes the tap opened a TimePickerDialog as the latest dialog; the cast fails
		// otherwise.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// Only the positive button stores the picked time; updateTime alone changes only the
		// picker.
		tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void aCategoryButtonShowsAndHidesItsPanel() {
		DreamCatcher screen = agreed();
		for (String name : NAMES) {
			String category = name.toLowerCase(Locale.ROOT) + "Nbr";
			// Each panel starts collapsed; the first tap on its button opens it and the second
			// hides it again.
			assertEquals(View.GONE, view(screen, category, "Radio_block").getVisibility());
			tap(view(screen, category, "Button"));
			assertEquals(View.VISIBLE, view(screen, category, "Radio_block").getVisibility());
			assertEquals(View.VISIBLE, view(screen, category, "RadioLine").getVisibility());
			tap(view(screen, category, "Button"));
			assertEquals(View.GONE, view(screen, category, "Radio_bytime").getVisibility());
		}
	}

	@Test
	public void resetPromptNoUnblocksAllAndYesKeepsTheSettings() {
		DreamCatcher screen = agreed();
		tap(screen.privateNbrRadioBtn_block);
		tap(screen.knownNbrRadioBtn_block);
		// Stopping the service before the next start is what makes the reset prompt appear.
		command(DreamCatcher.CMD_STOP_SERVICE);
		DreamCatcher kept = start();
		tap(resetPrompt().getButton(DialogInterface.BUTTON_POSITIVE));
		// Rows come in seeded order: private, unknown, known, all. Yes keeps the two categories
		// blocked above.
		assertEquals(asList("true", "false", "true", "false"), rows("select BlockBool from ButtonStatusTable"));
		assertEquals("Known number blocked", text(kept, R.id.knownNbrButton));

		command(DreamCatcher.CMD_STOP_SERVICE);
		DreamCatcher reset = start();
		// No sets every BlockBool to "false" and redraws, and the service lets a private call
		// ring.
		tap(resetPrompt().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(asList("false", "false", "false", "false"), rows("select BlockBool from ButtonStatusTable"));
		assertEquals("Private number unblocked", text(reset, R.id.privateNbrButton));
		assertEquals("Known number unblocked", text(reset, R.id.knownNbrButton));
		assertFalse(Phone.ring(null));
	}

	@Test
	public void menuOpensTheBlockList() {
		DreamCatcher screen = agreed();
		shadowOf(screen).clickMenuItem(R.id.blacklist);
		assertEquals(ContactConfig.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuShowsTutorialAndAboutUsUntilClosed() {
		DreamCatcher screen = agreed();
		shadowOf(screen).clickMenuItem(R.id.tutorial);
		assertEquals(screen.getString(R.string.tutorial), ((TextView) screen.dialog.findViewById(R.id.tutorial_dialog_content)).getText().toString());
		tap(screen.dialog.findViewById(R.id.tutorial_dialog_close_button));
		assertFalse(screen.dialog.isShowing());

		shadowOf(screen).clickMenuItem(R.id.aboutus);
		assertEquals(screen.getString(R.string.about_us), ((TextView) screen.aboutus_dialog.findViewById(R.id.aboutus_dialog_content)).getText().toString());
		tap(screen.aboutus_dialog.findViewById(R.id.aboutus_dialog_close_button));
		assertFalse(screen.aboutus_dialog.isShowing());
	}

	@Test
	public void chosenLanguageIsStoredAndKeptForTheNextStart() {
		DreamCatcher screen = agreed();
		shadowOf(screen).clickMenuItem(R.id.language);
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is Chinese, which is stored as zh_TW and applied to the running screen at once.
		shadowOf(languages).clickOnItem(1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Selected: Chinese"));
		assertEquals(asList("zh_TW"), rows("select Lang from LocaleTable"));
		assertEquals(Locale.TAIWAN, screen.getResources().getConfiguration().locale);

		// Resetting the JVM default proves the next start takes its locale from LocaleTable rather
		// than inheriting it.
		Locale.setDefault(Locale.US);
		DreamCatcher next = start();
		assertEquals(Locale.TAIWAN, next.getResources().getConfiguration().locale);
		shadowOf(next).clickMenuItem(R.id.language);
		// The stored choice comes back pre-checked in the language list.
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
	}

	@Test
	public void bottomTitleShowsWithoutAnAdAndItsTapAsksForOneAgain() {
		DreamCatcher screen = agreed();
		assertEquals(View.VISIBLE, screen.appTitle.getVisibility());
		// After hideBottomTitle, a tap on the title toasts "Call Blocker" and shows both the title
		// and iv1 again.
		screen.hideBottomTitle();
		tap(screen.appTitle);
		assertEquals("Call Blocker", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.appTitle.getVisibility());
		assertEquals(View.VISIBLE, screen.iv1.getVisibility());
	}

	@Test
	public void statusReplyRedrawsThePrivateAndUnknownButtons() {
		DreamCatcher screen = agreed();
		// Only private was disabled, so the status reply redraws private as blocked and leaves
		// unknown unblocked.
		command(DreamCatcher.CMD_DISABLE_PRIVATE_CALL);
		command(DreamCatcher.CMD_QUERY_BTN_STATUS);
		assertEquals("Private number blocked", text(screen, R.id.privateNbrButton));
		assertEquals("Unknown number unblocked", text(screen, R.id.unknownNbrButton));
	}

	@Test
	public void formatHourMinutePadsOneDigitOnly() {
		DreamCatcher screen = agreed();
		// One-digit values get a leading zero: 9 gives "09", while 10 stays "10".
		assertEquals("09", screen.formatHourMinute(9).toString());
		assertEquals("10", screen.formatHourMinute(10).toString());
	}
}
