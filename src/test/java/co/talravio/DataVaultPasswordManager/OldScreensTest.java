/*
 * Opens the older settings screens (search options, security, display) directly on an unlocked
 * sample vault and checks what they show and what they store. start builds a screen from an empty
 * Intent through Robolectric's full setup, so it has no parent and returns no result. inlineTasks
 * runs AsyncTasks on the calling thread before each test, so options are already written when the
 * Done menu call returns. Options are read back through DataController as strings.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The old version's settings screens, started directly on an open vault. */
public class OldScreensTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		// Every AsyncTask body runs synchronously inside execute().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static <T extends Activity> T start(Class<T> screen) {
		// setup() takes the activity through create, start and resume, so its views are filled
		// from the stored options before any assertion.
		return Robolectric.buildActivity(screen, new Intent()).setup().get();
	}

	private static String option(String name) {
		return DataController.getInstance().getOption(name);
	}

	@Test
	public void searchOptionsShowAndStore() throws Exception {
		setupVault();
		SearchOptionsActivity screen = start(SearchOptionsActivity.class);
		// The samples open with caption search on and labels search off. Clicking checkbox1 turns
		// caption off, checkbox2 stays off, and clicking checkbox4 turns memo search on, giving
		// "0", "0" and "1".
		assertTrue(((CheckBox) screen.findViewById(R.id.checkbox1)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkbox2)).isChecked());
		screen.findViewById(R.id.checkbox1).performClick();
		screen.findViewById(R.id.checkbox4).performClick();
		menu(screen, SearchOptionsActivity.DONE_ID);
		assertEquals("0", option("SearchInCaption"));
		assertEquals("0", option("SearchInLabels"));
		assertEquals("1", option("SearchInMemo"));
	}

	@Test
	public void securitySettingsShowAndStore() throws Exception {
		setupVault();
		SecuritySettingsActivity screen = start(SecuritySettingsActivity.class);
		// spinner, shown position, position picked, option, value stored
		Object[][] rows = {{R.id.time_out, 3, 5, "TimeOut", "5"}, {R.id.lock_time, 0, 2, "LockTime", "30"},
				{R.id.max_att, 7, 0, "MaxAtt", "3"}, {R.id.hmax_att, 7, 1, "MaxHintAtt", "4"},
				{R.id.mask_pwd, 1, 0, "MaskPwd", "0"}, {R.id.screen_capture, 0, 1, "ScreenCapture", "1"}};
		for (Object[] row : rows) {
			Spinner spinner = screen.findViewById((Integer) row[0]);
			// The option name serves as the failure message, so a wrong starting position names
			// its setting.
			assertEquals((String) row[3], row[1], spinner.getSelectedItemPosition());
			spinner.setSelection((Integer) row[2]);
		}
		menu(screen, SecuritySettingsActivity.DONE_ID);
		// The stored value is the entry's value, not its position. For example, LockTime at
		// position 2 stores "30", MaxAtt at position 0 stores "3", and only TimeOut happens to
		// store "5" at position 5.
		for (Object[] row : rows)
			assertEquals(row[4], option((String) row[3]));
	}

	@Test
	public void displaySettingsShowAndStoreTheTheme() throws Exception {
		setupVault();
		DisplaySettingsActivity screen = start(DisplaySettingsActivity.class);
		// Two themes are listed. Clicking row 1 stores "1" under DisplayTheme and leaves the
		// application's theme field at -1.
		assertEquals(2, screen.getListView().getCount());
		screen.getListView().performItemClick(null, 1, 1);
		// The Done item is passed straight to onOptionsItemSelected as a RoboMenuItem.
		screen.onOptionsItemSelected(new RoboMenuItem(DisplaySettingsActivity.DONE_ID));
		assertEquals("1", option("DisplayTheme"));
		assertEquals(-1, ((DataVaultApp) screen.getApplication()).theme);
	}
}
