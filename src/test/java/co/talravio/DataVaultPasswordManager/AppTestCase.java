package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps: the app started through SplashActivity, a vault set up through SetupActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final String PWD = "secret12";

	@Before
	public void freshStart() {
		DataController.setInstance(null);
	}

	/** Runs the main looper until the background tasks have ended and posted their results. */
	static void idle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 5 && i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** The activity that {@code from} started last, created as Android would. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** A new start of the app, as after the process was ended. */
	static SplashActivity launch() {
		DataController.setInstance(null);
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void menu(Activity screen, int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	static String lastAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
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

	/** Wipes the vault's items, categories and templates. */
	static void emptyVault() throws Exception {
		DataController.getInstance().wipe();
		DataController.getInstance().loadDatabase();
	}

	/** First run: sets up a vault with PWD at the given LogMode ("0" AES-128, "1" AES-256) and opens the main screen. */
	static MainTabletActivity setupVault(String logMode) throws Exception {
		SplashActivity splash = launch();
		DataController.getInstance().updateOption("LogMode", logMode);
		SetupActivity setup = follow(splash, SetupActivity.class);
		type(setup, R.id.pwd1, PWD);
		type(setup, R.id.pwd2, PWD);
		type(setup, R.id.q_field, "pet");
		type(setup, R.id.a_field, "rex");
		menu(setup, SetupActivity.DONE_ID);
		idle();
		shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, shadowOf(setup).getResultCode(), null);
		MainTabletActivity main = follow(splash, MainTabletActivity.class);
		idle();
		return main;
	}

	static MainTabletActivity setupVault() throws Exception {
		return setupVault("1");
	}
}
