/*
 * Checks the main screen's list, tree, search, menu and large-screen layout against the eight
 * sample items of a new vault. rows renders every adapter row and reads its label view, so checks
 * see the shown text in display order. Editor results are handed back by hand with receiveResult,
 * using the Intent editName returns.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MainScreenTest extends AppTestCase {

	private static List<String> rows(MainTabletActivity main) {
		ListView list = main.getMasterFragment().getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convert view builds each row afresh, so rows off screen are read
			// too.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.label)).getText().toString());
		}
		return names;
	}

	/** Edits a name through the TextActivity that {@code from} started, and returns its result. */
	private static Intent editName(Activity from, String name) {
		TextActivity text = follow(from, TextActivity.class);
		type(text, R.id.value, name);
		menu(text, TextActivity.DONE_ID);
		// Done must run first; the result Intent is read from the TextActivity, and the caller
		// delivers it.
		return shadowOf(text).getResultIntent();
	}

	@Test
	public void sampleItemsAreListedByName() throws Exception {
		assertEquals(Arrays.asList("Checking Account (sample)", "Driver License (sample)", "Email (sample)",
				"Frequent Flyer (sample)", "Login (sample)", "Master Card (sample)", "Membership (sample)", "Visa (sample)"),
				rows(setupVault()));
	}

	@Test
	public void treeShowsCategoriesTypesItemsAndTapClosesCategory() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.TREE_ID);
		List<String> tree = rows(main);
		int personal = tree.indexOf("Personal");
		// Business lists its types, then their items; its Bank Accounts type has no items here, so
		// Credit Cards follows it at once.
		assertEquals(Arrays.asList("Business", "Bank Accounts", "Credit Cards", "Master Card (sample)"), tree.subList(0, 4));
		assertEquals(Arrays.asList("Personal", "Bank Accounts", "Checking Account (sample)"), tree.subList(personal, personal + 3));
		// Unfiled ends the tree as both a category and a type.
		assertEquals(Arrays.asList("Unfiled", "Unfiled"), tree.subList(tree.size() - 2, tree.size()));

		ListView list = main.getMasterFragment().getListView();
		shadowOf(list).performItemClick(personal);
		tree = rows(main);
		// Tapping Personal closes it: the row after it is now the Unfiled category, and Visa, one
		// of Personal's items, is gone.
		assertEquals("Unfiled", tree.get(personal + 1));
		assertEquals(-1, tree.indexOf("Visa (sample)"));

		menu(main, MainTabletActivity.TREE_ID);	// list view and back: Personal stays closed
		menu(main, MainTabletActivity.TREE_ID);
		idle();
		assertEquals(tree, rows(main));
	}

	@Test
	public void collapseAllInTreeLeavesOnlyTheCategories() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.TREE_ID);
		shadowOf(main.getMasterFragment().getListView()).performItemClick(0);	// Business closed
		menu(main, MainTabletActivity.EXPAND_ID);	// ListExpanded starts "0": Expand All
		idle();
		// With everything open the tree has 25 rows; the second EXPAND_ID press closes all down to
		// the three categories.
		assertEquals(25, rows(main).size());
		menu(main, MainTabletActivity.EXPAND_ID);
		idle();
		assertEquals(Arrays.asList("Business", "Personal", "Unfiled"), rows(main));
	}

	@Test
	public void searchFindsByValueOnlyWhenValuesAreSearched() throws Exception {
		MainTabletActivity main = setupVault();
		Menu menu = shadowOf(main).getOptionsMenu();
		SearchView search = (SearchView) menu.findItem(MainTabletActivity.SEARCH_ID).getActionView();

		search.setQuery("visa", false);	// QuickSearch is off: typing alone does not search
		assertEquals(8, rows(main).size());
		search.setQuery("visa", true);
		assertEquals(Arrays.asList("Visa (sample)"), rows(main));

		search.setQuery("information", true);	// every sample value is "Your Information Here"
		assertEquals(0, rows(main).size());
		search.setQuery("", false);	// clearing a query lists everything again
		assertEquals(8, rows(main).size());
		search.setQuery("information", true);
		// With SearchInValues and QuickSearch on, typing "info" without submitting matches every
		// item through its values.
		DataController.getInstance().updateOption("SearchInValues", "1");
		DataController.getInstance().updateOption("QuickSearch", "1");
		search.setQuery("info", false);
		assertEquals(8, rows(main).size());
		search.setQuery("", false);
		assertEquals(8, rows(main).size());
	}

	@Test
	public void newItemMadeInDetailsIsListed() throws Exception {
		MainTabletActivity main = setupVault();
		main.findViewById(R.id.fab).performClick();
		Intent started = shadowOf(main).peekNextStartedActivity();
		// The fab starts DetailActivity with no item extra, the case of a new item.
		assertFalse(started.hasExtra("item"));
		DetailActivity detail = follow(main, DetailActivity.class);

		detail.findViewById(R.id.label).performClick();
		shadowOf(detail).receiveResult(new Intent(detail, TextActivity.class), Activity.RESULT_OK, editName(detail, "Alarm code"));
		// Back on the details screen sets its result, which is delivered to main with the same
		// Intent main started.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(main).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// "Alarm code" sorts before "Checking Account (sample)", so it becomes the first row.
		assertEquals("Alarm code", rows(main).get(0));
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void largeScreenShowsAndEditsTheItemBesideTheList() throws Exception {
		// Under the sw600dp qualifier the item opens in frag_detail beside the list rather than in
		// DetailActivity. Row 7 is the last of the eight sorted items, Visa.
		MainTabletActivity main = setupVault();
		ListView list = main.getMasterFragment().getListView();
		shadowOf(list).performItemClick(7);
		DetailFragment detail = (DetailFragment) main.getFragmentManager().findFragmentById(R.id.frag_detail);
		TextView name = detail.getView().findViewById(R.id.label);
		assertEquals("Visa (sample)", name.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());	// no DetailActivity

		name.performClick();	// quick actions: edit, copy
		ViewGroup actions = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		// The first popup action is Edit; its TextActivity result goes to main, which then shows
		// the new name in both the fragment and the list.
		actions.getChildAt(0).performClick();
		shadowOf(main).receiveResult(new Intent(main, TextActivity.class), Activity.RESULT_OK, editName(main, "Amex"));
		assertEquals("Amex", name.getText().toString());
		// "Amex" now sorts first in the list.
		assertEquals("Amex", rows(main).get(0));
	}

	@Test
	public void eachMenuEntryOpensItsScreen() throws Exception {
		MainTabletActivity main = setupVault();
		Menu menu = shadowOf(main).getOptionsMenu();
		// Each row holds a menu id, the screen it must start, and the mode extra expected, null
		// where none is set.
		Object[][] screens = {
			{MainTabletActivity.SETTINGS_ID, SettingsActivity.class, null},
			{MainTabletActivity.BACKUP_ID, BackupActivity.class, null},
			{MainTabletActivity.SYNC_ID, SyncOptionsActivity.class, null},
			{MainTabletActivity.CATEGORIES_ID, ManageActivity.class, "0"},
			{MainTabletActivity.TYPES_ID, ManageActivity.class, "1"},
			{MainTabletActivity.TEMPLATES_ID, ManageActivity.class, "2"},
			{MainTabletActivity.CHANGE_PWD_ID, SetupActivity.class, "change"},
			{MainTabletActivity.SECURITY_LEVEL_ID, SecurityLevelActivity.class, null},
			{MainTabletActivity.GENERATOR_ID, PwdGenActivity.class, null},
			{MainTabletActivity.SUBSCRIBE_ID, IapActivity.class, null},
			{MainTabletActivity.LOCK_ID, PwdActivity.class, null}};
		for (Object[] screen : screens) {
			main.onOptionsItemSelected(menu.findItem((Integer) screen[0]));
			Intent started = shadowOf(main).peekNextStartedActivity();
			// peekNextStartedActivity leaves the intent in place so follow can still take it.
			assertEquals(screen[2], started.getStringExtra("mode"));
			// Only the lock entry disables the idle timeout.
			assertEquals(screen[1] == PwdActivity.class, ((DataVaultApp) main.getApplication()).isDisabledTimeout());
			follow(main, (Class<? extends Activity>) screen[1]);
		}

		// Back on the main screen finishes it with RESULT_OK.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
	}
}
