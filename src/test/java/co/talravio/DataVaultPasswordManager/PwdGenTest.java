/*
 * Drives PwdGenActivity from a value's editor and from the main menu. The first test passes the
 * generated password back through ValueActivity by hand and matches the field against a pattern
 * for each set of options. The second test regenerates many times and then clears every set. check
 * sets a CheckBox's state directly instead of clicking it. Character sets are inferred from the
 * patterns: with checkbox1 and checkbox2 off only digits remain, and adding checkbox4 and
 * checkbox5 widens the password to printable ASCII.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The password generator, from a value's editor and from the main menu. */
public class PwdGenTest extends AppTestCase {

	private static void check(PwdGenActivity gen, int id, boolean checked) {
		((CheckBox) gen.findViewById(id)).setChecked(checked);
	}

	@Test
	public void numbersOnlyPasswordLandsInTheValueField() throws Exception {
		// The row is found by its toString text, and every matching row is clicked.
		MainTabletActivity main = setupVault("0");
		ListView list = main.getMasterFragment().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals("Login (sample)")) {
				list.performItemClick(null, i, i);
			}
		}
		DetailActivity detail = follow(main, DetailActivity.class);
		detail.findViewById(3).performClick(); // the empty row after the item's three fields
		ValueActivity value = follow(detail, ValueActivity.class);
		type(value, R.id.value, "old-secret");
		value.findViewById(R.id.gen_button).performClick();
		PwdGenActivity gen = follow(value, PwdGenActivity.class);
		menu(gen, PwdGenActivity.DONE_ID);	// Done at once: a password from the default options
		// The parent does not get the result on its own here. The intent that value started is
		// paired with gen's result code and data and delivered to value.
		shadowOf(value).receiveResult(shadowOf(value).getNextStartedActivityForResult().intent, shadowOf(gen).getResultCode(), shadowOf(gen).getResultIntent());
		String pwd = ((EditText) value.findViewById(R.id.value)).getText().toString();
		// With the default options, 12 letters and digits replace "old-secret".
		assertTrue(pwd, pwd.matches("[a-zA-Z0-9]{12}"));

		value.findViewById(R.id.gen_button).performClick();
		gen = follow(value, PwdGenActivity.class);
		check(gen, R.id.checkbox1, false);
		check(gen, R.id.checkbox2, false);
		// With both letter sets off and the length kept at 12, only digits remain, which the
		// pattern below checks.
		type(gen, R.id.len, "12");
		// Pressed before Done so that the password handed back is built with the new options.
		gen.findViewById(R.id.gen_button).performClick();
		menu(gen, PwdGenActivity.DONE_ID);
		shadowOf(value).receiveResult(shadowOf(value).getNextStartedActivityForResult().intent, shadowOf(gen).getResultCode(), shadowOf(gen).getResultIntent());
		pwd = ((EditText) value.findViewById(R.id.value)).getText().toString();
		assertTrue(pwd, pwd.matches("[0-9]{12}"));
	}

	@Test
	public void passwordHoldsOnlyCheckedSetsAndNoSetGivesNone() throws Exception {
		MainTabletActivity main = setupVault("0");
		menu(main, MainTabletActivity.GENERATOR_ID);
		PwdGenActivity gen = follow(main, PwdGenActivity.class);
		TextView pwd = gen.findViewById(R.id.value);
		check(gen, R.id.checkbox4, true);
		check(gen, R.id.checkbox5, true);
		type(gen, R.id.len, "16");
		// Twenty draws make it unlikely that a character outside printable ASCII goes unnoticed.
		for (int i = 0; i < 20; i++) {
			gen.findViewById(R.id.gen_button).performClick();
			// lowercase, uppercase, digits, punctuation and space: printable ASCII
			assertTrue(pwd.getText().toString(), pwd.getText().toString().matches("[ -~]{16}"));
		}
		String last = pwd.getText().toString();
		for (int id : new int[] {R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4, R.id.checkbox5}) {
			check(gen, id, false);
		}
		gen.findViewById(R.id.gen_button).performClick();
		// With no set checked, generating leaves the shown password as it was and shows a toast
		// instead.
		assertEquals(last, pwd.getText().toString());
		assertNotNull(ShadowToast.getLatestToast());
	}
}
