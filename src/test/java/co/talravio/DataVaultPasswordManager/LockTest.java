/*
 * Exercises the lock screen against a freshly set-up vault, reaching PwdActivity from the screen
 * launch opens. A right password finishes the lock with RESULT_OK. A wrong one raises the Att
 * option and the status count. Going past MaxAtt erases the vault, so the next launch leads to
 * setup.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockTest extends AppTestCase {

	private static void enter(PwdActivity lock, String pwd) {
		type(lock, R.id.pwd, pwd);
		lock.findViewById(R.id.ok_button).performClick();
	}

	private static String status(PwdActivity lock) {
		return ((TextView) lock.findViewById(R.id.status_field)).getText().toString();
	}

	/** Hint answered right, then the password opens the vault with its sample items. */
	private void unlocks(String logMode) throws Exception {
		// Run once per level value; both must end in the same eight sample items.
		setupVault(logMode);
		SplashActivity splash = launch();
		PwdActivity lock = follow(splash, PwdActivity.class);

		lock.findViewById(R.id.hint_label).performClick();
		HintActivity hint = follow(lock, HintActivity.class);
		// The hint answer "rex" makes HintActivity show the password in p_field.
		type(hint, R.id.a_field, "rex");
		hint.findViewById(R.id.ok_button).performClick();
		assertEquals("Your Password: " + PWD, ((TextView) hint.findViewById(R.id.p_field)).getText().toString());

		enter(lock, PWD);
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// The lock's result reaches the splash by hand, with an intent naming PwdActivity, before
		// the main screen is followed.
		shadowOf(splash).receiveResult(new Intent(splash, PwdActivity.class), Activity.RESULT_OK, null);
		MainTabletActivity main = follow(splash, MainTabletActivity.class);
		idle();
		ListAdapter rows = main.getMasterFragment().getListAdapter();
		// Eight sample items sorted by name, so "Checking Account (sample)" comes first.
		assertEquals(8, rows.getCount());
		assertEquals("Checking Account (sample)", rows.getItem(0).toString());
	}

	@Test
	public void rightPasswordOpensVaultAtStandardLevel() throws Exception {
		unlocks("0");
	}

	@Test
	public void rightPasswordOpensVaultAtAdvancedLevel() throws Exception {
		unlocks("1");
	}

	@Test
	public void wrongPasswordIsCountedAndBackKeepsTheLock() throws Exception {
		setupVault();
		PwdActivity lock = follow(launch(), PwdActivity.class);
		enter(lock, "secret1");
		assertFalse(lock.isFinishing());
		assertEquals("1", DataController.getInstance().getOption("Att"));
		// With the default limit the status counts out of 10, so one wrong entry shows 1/10.
		assertEquals("Incorrect password.\nAttempt:(1/10)", status(lock));

		// Back does not finish the lock screen; it stays open until the right password.
		lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(lock.isFinishing());

		enter(lock, PWD);
		assertTrue(lock.isFinishing());
		// A right password resets Att to "0".
		assertEquals("0", DataController.getInstance().getOption("Att"));
	}

	@Test
	public void pastMaxAttemptsTheVaultIsErased() throws Exception {
		setupVault();
		// With MaxAtt at 2, two wrong entries bring the last-try warning and the third erases the
		// vault.
		DataController.getInstance().updateOption("MaxAtt", "2");
		PwdActivity lock = follow(launch(), PwdActivity.class);
		enter(lock, "bad");
		enter(lock, "bad");
		assertEquals(lock.getString(R.string.pwd_last_try), status(lock));
		assertFalse(lock.isFinishing());

		enter(lock, "bad");
		// After the erase DataController.getInstance() is null and the items table is empty, so a
		// new launch leads to SetupActivity.
		assertNull(DataController.getInstance());
		assertTrue(lock.isFinishing());
		SplashActivity splash = launch();
		assertEquals(0, DatabaseUtils.queryNumEntries(new DBHelper(splash).getReadableDatabase(), DBHelper.itemsTable));
		follow(splash, SetupActivity.class);
	}

	@Test
	public void backAfterLockTimeShowsTheLockScreen() throws Exception {
		setupVault();
		ActivityController<MainTabletActivity> screen = Robolectric.buildActivity(MainTabletActivity.class).setup();
		DataVaultApp app = (DataVaultApp) screen.get().getApplication();

		screen.pause().stop().restart().start().resume();	// back at once: still open
		assertNull(shadowOf(screen.get()).getNextStartedActivity());

		screen.pause().stop();
		// Moving the pause time 6 s back puts it past the 5 s LockTime without waiting.
		app.setPauseTime(System.currentTimeMillis() - 6000);	// LockTime is 5 s
		screen.restart().start().resume();
		PwdActivity lock = follow(screen.get(), PwdActivity.class);
		enter(lock, PWD);
		assertTrue(lock.isFinishing());
		// Unlocking leaves the idle timeout enabled again.
		assertFalse(app.isDisabledTimeout());
	}

	@Test
	public void idleTimeoutShowsTheLockScreen() throws Exception {
		MainTabletActivity main = setupVault();
		IdleTimeoutThread idle = new IdleTimeoutThread(1000);
		idle.touch(main);
		idle.start();
		// Polls at most 100 times at 100 ms, about 10 s in all, for the lock screen the idle
		// thread starts, so the loop ends even if it never fires.
		for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);	// a tick is 2 s
		}
		// The thread is stopped before the check so it does not keep running after the test.
		idle.stopIdleThread();
		follow(main, PwdActivity.class);
	}
}
