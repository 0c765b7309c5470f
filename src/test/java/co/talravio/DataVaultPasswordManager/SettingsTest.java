/*
 * Walks the settings list: three rows open PreferencesActivity in a different mode, and a fourth
 * row resets the local database. tap finds the PreferenceFragment in the content frame, clicks a
 * preference, and for list preferences picks an entry in the dialog it opens; press clicks a
 * button of the latest dialog. Both then idle the main looper so that listeners have stored their
 * option before it is read. The first test also checks that the theme and the screen-capture
 * setting apply to the next screen opened.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings list: the three preference screens and the reset of the local database. */
public class SettingsTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Taps a preference's row; for a list, picks the entry at choice. */
	private static void tap(PreferencesActivity screen, String key, int choice) {
		PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		// performClick needs the owning PreferenceScreen to open a list dialog or toggle a switch.
		f.findPreference(key).performClick(f.getPreferenceScreen());
		// A negative choice marks a switch, which the click alone toggles.
		if (choice >= 0) {
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(list).clickOnItem(choice);
			// the list posts its dismiss to a window Robolectric does not attach
			list.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSettingIsStoredAndThemeAndCaptureShowOnTheNextScreen() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.SETTINGS_ID);
		SettingsActivity settings = follow(main, SettingsActivity.class);
		// per mode: key, list entry picked (-1 a switch), option, value stored
		String[][][] modes = {
				{{"search_caption_key", "-1", "SearchInCaption", "0"}, {"search_labels_key", "-1", "SearchInLabels", "1"},
						{"search_fields_key", "-1", "SearchInValues", "1"}, {"search_memo_key", "-1", "SearchInMemo", "1"},
						{"quick_search_key", "-1", "QuickSearch", "1"}},
				{{"timeoutKey", "5", "TimeOut", "5"}, {"lockKey", "2", "LockTime", "30"}, {"maxAttemptsKey", "0", "MaxAtt", "3"},
						{"maxHintAttemptsKey", "1", "MaxHintAtt", "4"}, {"mask_key", "-1", "MaskPwd", "0"},
						{"screen_capture_key", "-1", "ScreenCapture", "1"}},
				{{"themeSettingKey", "1", "DisplayTheme", "1"}}};
		for (int mode = 0; mode < 3; mode++) {
			// Rows 0, 1 and 2 open the search, security and display modes in the order of modes.
			settings.getListView().performItemClick(null, mode, mode);
			PreferencesActivity screen = follow(settings, PreferencesActivity.class);
			for (String[] row : modes[mode]) {
				// The option must differ before the tap, so the equality afterwards proves that
				// the tap stored it.
				assertNotEquals(row[0], row[3], DataController.getInstance().getOption(row[2]));
				tap(screen, row[0], Integer.parseInt(row[1]));
				assertEquals(row[0], row[3], DataController.getInstance().getOption(row[2]));
			}
		}

		// DisplayTheme "1" gives the next screen Theme_DeviceDefault, and ScreenCapture "1" sets
		// FLAG_SECURE on its window.
		menu(main, MainTabletActivity.BACKUP_ID);
		BackupActivity next = follow(main, BackupActivity.class);
		assertEquals(android.R.style.Theme_DeviceDefault, next.getThemeResId());
		assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
	}

	@Test
	public void resetAsksThePasswordAndBringsBackTheSamples() throws Exception {
		MainTabletActivity main = setupVault();
		List<String> samples = names();
		// Deleting Travel leaves a mark that the reset should undo.
		DataController.getInstance().deleteCategory(DataController.TRAVEL_TYPE.id, true);
		menu(main, MainTabletActivity.SETTINGS_ID);
		SettingsActivity settings = follow(main, SettingsActivity.class);

		// Row 3 is the reset, which asks for confirmation and then for the password.
		settings.getListView().performItemClick(null, 3, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		answer("wrong");
		assertEquals(settings.getString(R.string.incorrect_password), lastAlert());
		// A wrong password resets nothing, so Travel keeps its delete time.
		assertNotEquals(0, DataController.getInstance().getType(DataController.TRAVEL_TYPE.id).deleteTime);

		settings.getListView().performItemClick(null, 3, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		answer(PWD);
		// The reset may need several passes of the looper, so idle repeats up to 60 times and
		// stops once settings is finishing.
		for (int i = 0; i < 60 && !settings.isFinishing(); i++)
			idle();
		assertTrue(settings.isFinishing());
		assertEquals(samples, names());
		// The reset brings back the sample names and clears Travel's delete time.
		assertEquals(0, DataController.getInstance().getType(DataController.TRAVEL_TYPE.id).deleteTime);
	}
}
