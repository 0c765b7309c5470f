/*
 * Checks where a launch leads and that the content of each screen starts below the action bar. top
 * walks the view tree for the highest point of any visible leaf, skipping hidden subtrees.
 * assertBelowBar compares that point with the bottom edge of the bar. The screens are reached in
 * the order the app opens them: setup, main, an item's detail, the generator, a preferences mode,
 * and the password screen that appears once a vault exists.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallOpensSetup() {
		follow(launch(), SetupActivity.class);
	}

	@Test
	public void setupFillsTheSampleVault() throws Exception {
		MainTabletActivity main = setupVault();
		// The sample vault lists at least 8 rows.
		assertTrue(main.getMasterFragment().getListView().getAdapter().getCount() >= 8);
	}

	/** The window top of the topmost visible view without children under v. */
	private static int top(View v) {
		// Hidden subtrees return Integer.MAX_VALUE, so they never win the minimum.
		int top = Integer.MAX_VALUE;
		if (v.getVisibility() != View.VISIBLE)
			return top;
		// A visible group without children counts as a leaf and gives its own top.
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				top = Math.min(top, top(((ViewGroup) v).getChildAt(i)));
			return top;
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
	}

	private static void assertBelowBar(Activity screen) {
		// Pending layout work runs first, so positions are read after the views are placed.
		shadowOf(Looper.getMainLooper()).idle();
		// The bar's container is looked up by its resource name in the android package.
		View bar = screen.findViewById(screen.getResources().getIdentifier("action_bar_container", "id", "android"));
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		int content = top(screen.findViewById(android.R.id.content));
		// For example, a bar at y 24 with height 56 requires the content to start at 80 or lower.
		assertTrue(screen.getClass().getSimpleName() + " content at " + content, content >= at[1] + bar.getHeight());
	}

	@Test
	public void screensShowTheirContentBelowTheActionBar() throws Exception {
		assertBelowBar(follow(launch(), SetupActivity.class));
		MainTabletActivity main = setupVault();
		assertBelowBar(main);
		main.getMasterFragment().getListView().performItemClick(null, 0, 0);
		assertBelowBar(follow(main, DetailActivity.class));
		menu(main, MainTabletActivity.GENERATOR_ID);
		assertBelowBar(follow(main, PwdGenActivity.class));
		menu(main, MainTabletActivity.SETTINGS_ID);
		SettingsActivity settings = follow(main, SettingsActivity.class);
		settings.getListView().performItemClick(null, 1, 1);
		assertBelowBar(follow(settings, PreferencesActivity.class));
		// Once setup has run, a new launch opens PwdActivity instead of SetupActivity.
		assertBelowBar(follow(launch(), PwdActivity.class));
	}
}
