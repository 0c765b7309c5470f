/*
 * Checks the first-run SetupActivity. refused types both password fields, presses Done and expects
 * the latest alert to hold a given message. The first test covers the empty, mismatch and length
 * checks and then shows that nothing was saved. The second test sets LogMode to "0" before the
 * screen opens and checks the 16-character boundary, then accepts a password of exactly that
 * length.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

/** First run: what SetupActivity refuses, each with its message, and the AES-128 length limit. */
public class SetupTest extends AppTestCase {

	static void refused(SetupActivity setup, String pwd1, String pwd2, String message) {
		type(setup, R.id.pwd1, pwd1);
		type(setup, R.id.pwd2, pwd2);
		menu(setup, SetupActivity.DONE_ID);
		assertEquals(message, lastAlert());
	}

	@Test
	public void setupRefusesEmptyMismatchedAndShortPasswords() throws Exception {
		SetupActivity setup = follow(launch(), SetupActivity.class);
		// The checks fire in order: an empty first field, then an empty confirmation, then a
		// mismatch, then the three-letter "abc" failing the length rule.
		refused(setup, "", PWD, setup.getString(R.string.type_password));
		refused(setup, PWD, "", setup.getString(R.string.confirm_password));
		refused(setup, PWD, "secret13", setup.getString(R.string.password_not_match));
		refused(setup, "abc", "abc", setup.getString(R.string.password_len));
		idle();
		// nothing stored: the next start asks for a new password again
		follow(launch(), SetupActivity.class);
	}

	@Test
	public void aes128TakesAtMost16Characters() throws Exception {
		SplashActivity splash = launch();
		// Set before SetupActivity opens, so the length limit applies from the first Done.
		DataController.getInstance().updateOption("LogMode", "0");
		SetupActivity setup = follow(splash, SetupActivity.class);
		// Seventeen characters are refused with this literal text, while exactly 16 below are
		// accepted.
		refused(setup, "abcdefghijklmnopq", "abcdefghijklmnopq", "The password must be less 16 characters long!");
		type(setup, R.id.pwd1, "abcdefghijklmnop");
		type(setup, R.id.pwd2, "abcdefghijklmnop");
		menu(setup, SetupActivity.DONE_ID);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		// A stored "Pwd" option shows that setup finished.
		assertTrue(DataController.getInstance().getOption("Pwd").length() > 0);
	}
}
