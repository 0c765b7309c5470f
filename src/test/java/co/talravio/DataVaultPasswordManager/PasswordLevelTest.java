package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Change of the master password and of the security level, each followed by a new start. */
public class PasswordLevelTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		// background tasks finish before execute() returns, however busy the machine is
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A new start unlocked with pwd: the main screen, or null if the lock screen stays. */
	static MainTabletActivity unlock(String pwd) {
		SplashActivity splash = launch();
		PwdActivity lock = follow(splash, PwdActivity.class);
		type(lock, R.id.pwd, pwd);
		lock.findViewById(R.id.ok_button).performClick();
		if (!lock.isFinishing())
			return null;
		shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, shadowOf(lock).getResultCode(), null);
		return follow(splash, MainTabletActivity.class);
	}

	/** The vault's items, each as its name and values, sorted. */
	static List<String> names() {
		List<String> names = new ArrayList<>();
		for (Item item : DataController.getInstance().getItemList())
			names.add(item.getCaption() + Arrays.toString(item.getValues()));
		Collections.sort(names);
		return names;
	}

	/** Types text into the latest dialog's field and presses its OK button. */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText findEdit(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void changePasswordAsksTheCurrentOneAndUnlocksWithTheNew() throws Exception {
		MainTabletActivity main = setupVault();
		List<String> before = names();
		menu(main, MainTabletActivity.CHANGE_PWD_ID);
		SetupActivity setup = follow(main, SetupActivity.class);
		type(setup, R.id.pwd1, "newpass9");
		type(setup, R.id.pwd2, "newpass9");
		menu(setup, SetupActivity.DONE_ID);
		answer("wrong");
		assertEquals(setup.getString(R.string.incorrect_password), lastAlert());
		menu(setup, SetupActivity.DONE_ID);
		answer(PWD);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		assertNull(unlock(PWD));
		assertNotNull(unlock("newpass9"));
		assertEquals(before, names());
	}

	@Test
	public void securityLevelSwitchKeepsItemsAndUnlock() throws Exception {
		MainTabletActivity main = setupVault();
		List<String> before = names();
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
