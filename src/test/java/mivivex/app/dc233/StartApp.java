/*
 * Runs the app from two system properties: contacts, with entries such as Name=num,num separated
 * by semicolons, and steps, separated by whitespace, each a verb with an optional argument after a
 * colon. screens is a back stack of activity controllers: run performs one step, settles the Phone
 * class, then pushes a started ContactConfig or pops a finishing screen. show prints the top
 * screen's visible views, the dialogs it owns and any new toast. Steps after the process has ended
 * are skipped. Standard error goes to target/phone-log.txt, leaving standard output for the screen
 * dumps.
 */
package mivivex.app.dc233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/**
 * The start: runs the app on the phone stand-in as a phone would, launching DreamCatcher and
 * printing what the screen shows after each of the user's steps (see README).
 */
@RunWith(phone.PhoneRunner.class)
public class StartApp {
	/**
	 * The head of the deque is the screen in front; run keeps it in step with the app's own
	 * navigation.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * How many toasts have been printed, so show prints only new ones.
	 */
	private int toasts;

	@Test
	public void start() throws IOException {
		// Autoflush is on; the target folder must already exist, or the FileOutputStream throws.
		System.setErr(new PrintStream(new FileOutputStream("target/phone-log.txt"), true));
		Phone.install();
		for (String contact : System.getProperty("contacts", "").split(";")) {
			if (!contact.isEmpty()) {
				// Splits at the first "=" only, so "Amy=0912-345-678,02 2345 6789" gives the name
				// Amy and two numbers, while "Bob" gives a contact with no number.
				String[] parts = contact.split("=", 2);
				Phone.addContact(parts[0], parts.length > 1 ? parts[1].split(",") : new String[0]);
			}
		}
		launch();
		show();
		// An empty property yields a single empty step, which is skipped.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty() || ShadowProcess.wasKilled(Process.myPid())) {
				continue;
			}
			System.out.println("\n>>> " + step);
			run(step);
			show();
		}
	}

	private void launch() {
		screens.push(Robolectric.buildActivity(DreamCatcher.class).setup());
	}

	private void run(String step) {
		// Splits at the first colon only, so "time:22:30" gives the verb "time" and the argument
		// "22:30".
		String[] parts = step.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		Activity top = screens.isEmpty() ? null : screens.peek().get();
		Dialog dialog = topDialog(top);
		// With no screen open, only steps that need no activity are run.
		if (top == null && !parts[0].matches("ring|clock|cmd|launch|restart")) {
			System.out.println("(no screen of the app is open)");
			return;
		}
		// TimePickerDialog is an AlertDialog, so this one check also covers "time".
		if (parts[0].matches("yes|no|choose|time") && !(dialog instanceof AlertDialog)) {
			System.out.println("(no prompt is open)");
			return;
		}
		switch (parts[0]) {
		case "tap":
			int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
			// An open dialog is searched first, so an id found in both goes to the dialog.
			View view = dialog != null ? dialog.findViewById(id) : null;
			view = view != null ? view : top.findViewById(id);
			// A view inside a collapsed panel is reported, not clicked, as a user could not reach
			// it.
			if (view == null || !view.isShown()) {
				System.out.println("(" + arg + " is not on the screen)");
				return;
			}
			view.performClick();
			break;
		case "menu":
			shadowOf(top).clickMenuItem(top.getResources().getIdentifier(arg, "id", top.getPackageName()));
			break;
		case "yes":
		case "no":
			((AlertDialog) dialog).getButton(parts[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			break;
		case "choose":
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(arg));
			break;
		case "time":
			String[] hm = arg.split(":");
			((TimePickerDialog) dialog).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
			((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			break;
		case "row":
			// Rows are counted among those laid out, as in ContactConfigTest.
			AbsListView list = top.findViewById(android.R.id.list);
			list.getChildAt(Integer.parseInt(arg)).performClick();
			break;
		case "back":
			// Back closes the top dialog first and reaches the activity only when none is open.
			if (dialog != null) {
				dialog.cancel();
			} else {
				top.onBackPressed();
			}
			break;
		case "ring":
			// "private" stands for a caller with no number; Phone.ring then tells whether the app
			// ended the call.
			boolean ended = Phone.ring(arg.equals("private") ? null : arg);
			System.out.println("call from " + arg + (ended ? ": ended by the app" : ": rings on"));
			break;
		case "clock":
			String[] clock = arg.split(":");
			Phone.setClock(Integer.parseInt(clock[0]), Integer.parseInt(clock[1]));
			break;
		case "cmd":
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mivivex.app.dc233.MyService").putExtra("cmd", Integer.parseInt(arg)));
			break;
		case "restart":
			// Tears down the whole stack, resets the default locale so the stored language must be
			// used, and launches afresh; the return skips the navigation check below.
			while (!screens.isEmpty()) {
				screens.pop().pause().stop().destroy();
			}
			Locale.setDefault(Locale.US);
			launch();
			return;
		case "launch":
			if (screens.isEmpty()) {
				launch();
			}
			return;
		default:
			System.out.println("unknown step " + step);
		}
		// Settled before the navigation check, so a screen started or finished by the step is
		// seen.
		Phone.settle();
		// Any started intent is built as a ContactConfig on top of the stack, and the screen under
		// it is paused and stopped first.
		Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
		if (next != null) {
			screens.peek().pause().stop();
			screens.push(Robolectric.buildActivity(ContactConfig.class, next).setup());
		} else if (top != null && top.isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty()) {
				screens.peek().restart().resume();
			}
		}
		Phone.settle();
	}

	private Dialog topDialog(Activity activity) {
		Dialog top = null;
		// Of the showing dialogs owned by this activity, the last one found is taken as the top.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == activity) {
				top = dialog;
			}
		}
		return top;
	}

	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		// A dialog's context may wrap its activity in one or more ContextWrapper layers; they are
		// peeled off until an Activity or a plain context remains, and a plain context never
		// matches a screen.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private void show() {
		Phone.settle();
		if (ShadowProcess.wasKilled(Process.myPid())) {
			System.out.println("(the app's process has ended)");
			return;
		}
		if (screens.isEmpty()) {
			System.out.println("(no screen of the app is open)");
			return;
		}
		Activity top = screens.peek().get();
		System.out.println("== " + top.getClass().getSimpleName());
		print(top.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && owner(dialog) == top) {
				System.out.println("== dialog: " + shadowOf(dialog).getTitle());
				print(dialog.getWindow().getDecorView(), "  ");
			}
		}
		// Prints at most one toast per call: if toasts is 2 and four have been shown, only the
		// latest is printed and toasts becomes 4.
		for (; toasts < ShadowToast.shownToastCount(); toasts = ShadowToast.shownToastCount()) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void print(View view, String indent) {
		// A view that is not visible is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String state = view.isEnabled() ? "" : " (disabled)";
		// Resource ids whose top byte is 1 belong to the platform, so only the app's own ids are
		// printed by name.
		String name = view.getId() > 0 && view.getId() >>> 24 != 1 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
		// Checkable text views, such as the radio buttons, print as (*) or ( ) with their label.
		if (view instanceof Checkable && view instanceof TextView) {
			System.out.println(indent + (((Checkable) view).isChecked() ? "(*) " : "( ) ") + ((TextView) view).getText() + state);
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(indent + name + ((TextView) view).getText() + state + drawn(view.getBackground()));
		} else if (view instanceof ImageView && !name.isEmpty()) {
			System.out.println(indent + name + drawn(((ImageView) view).getDrawable()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private String drawn(Drawable drawable) {
		int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		// Appends the name of the resource a drawable was made from, such as [red] for a light, or
		// nothing when there is none.
		return id > 0 && id >>> 24 != 1 ? " [" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + "]" : "";
	}
}
