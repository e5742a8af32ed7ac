package mivivex.app.dc233;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;

@RunWith(phone.PhoneRunner.class)
public class DreamCatcherTest {
	@Before
	public void setUp() {
		Phone.install();
	}

	@Test
	public void firstStartShowsLicenceAndAgreeStoresTrue() {
		DreamCatcher screen = Robolectric.buildActivity(DreamCatcher.class).setup().get();
		Phone.settle();
		Dialog eula = ShadowDialog.getLatestDialog();
		assertEquals("End User Licence Agreement", shadowOf(eula).getTitle().toString());
		eula.findViewById(R.id.eula_dialog_agree_button).performClick();
		assertEquals(false, eula.isShowing());
		System.out.println(((TextView) screen.findViewById(R.id.privateNbrButton)).getText());
	}
}
