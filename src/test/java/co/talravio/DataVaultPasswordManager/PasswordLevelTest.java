/*
 * Changes the master password, and then the security level stored as LogMode, on the sample vault,
 * and after each change starts again to prove that only the right password unlocks and that every
 * item survives. names() is taken before the change and compared afterwards. Because AsyncTasks
 * run inline, idle only has to drain what the main looper posted before the result code is read.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Change of the master password and of the security level, each followed by a new start. */
public class PasswordLevelTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		// background tasks finish before execute() returns, however busy the machine is
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}


	@Test
	public void changePasswordAsksTheCurrentOneAndUnlocksWithTheNew() throws Exception {
		MainTabletActivity main = setupVault();
		// The item names before any change, compared with the names after the new unlock.
		List<String> before = names();
		menu(main, MainTabletActivity.CHANGE_PWD_ID);
		SetupActivity setup = follow(main, SetupActivity.class);
		type(setup, R.id.pwd1, "newpass9");
		type(setup, R.id.pwd2, "newpass9");
		menu(setup, SetupActivity.DONE_ID);
		// The current password is asked for after Done. A wrong answer is refused with
		// incorrect_password and leaves the screen open, so Done can be pressed again.
		answer("wrong");
		assertEquals(setup.getString(R.string.incorrect_password), lastAlert());
		menu(setup, SetupActivity.DONE_ID);
		answer(PWD);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		// unlock returns null when refused, so the old password fails and the new one opens a main
		// screen.
		assertNull(unlock(PWD));
		assertNotNull(unlock("newpass9"));
		assertEquals(before, names());
	}

	@Test
	public void securityLevelSwitchKeepsItemsAndUnlock() throws Exception {
		MainTabletActivity main = setupVault();
		List<String> before = names();
		// Both levels, 0 and 1, are stored as "0" and "1" under LogMode. Each pass replaces main
		// with the screen that unlock returned, so the next menu call goes to the live main
		// screen.
		for (int level = 0; level < 2; level++) {
			menu(main, MainTabletActivity.SECURITY_LEVEL_ID);
			SecurityLevelActivity screen = follow(main, SecurityLevelActivity.class);
			((Spinner) screen.findViewById(R.id.spinner)).setSelection(level);
			screen.findViewById(R.id.ok_button).performClick();
			idle();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals("" + level, DataController.getInstance().getOption("LogMode"));

			assertNull(unlock("wrong123"));
			main = unlock(PWD);
			assertEquals(before, names());
		}
	}
}
