/*
 * Exercises the category, type and template lists behind ManageActivity, each opened from
 * MainTabletActivity's menu through manage and starting from the sample vault that setupVault
 * builds. Each edit happens in a child screen (CategoryActivity, TypeActivity or TemplateActivity)
 * and reaches the list only after reply hands that screen's result back to its parent, so every
 * change is followed by reply before anything is checked. The screen's own tally, read through
 * info, is compared with counts taken from the samples. Deleted records stay in DataController
 * with a deleteTime above zero, so later lookups after unlock(PWD) still find them.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Categories, types and templates through ManageActivity, opened from the main screen's menu. */
public class ManageTest extends EditSteps {

	/**
	 * One helper serves all three lists, which differ only by the menuId picked; it returns the
	 * ManageActivity that the menu entry started.
	 */
	static ManageActivity manage(MainTabletActivity main, int menuId) {
		menu(main, menuId);
		return follow(main, ManageActivity.class);
	}

	/**
	 * The INFO_ID entry shows its tally in an alert, so the result is the latest alert's text,
	 * newline separated, such as "Categories: 3\nTypes: 14\nTemplates: 25\nItems: 8".
	 */
	static String info(ManageActivity screen) {
		menu(screen, ManageActivity.INFO_ID);
		return lastAlert();
	}

	/**
	 * Linear search by name that returns the first match, or null, in which case the caller's
	 * field access throws instead of failing an assertion. The tests also find types such as
	 * "Pets" here, so getCategoryList must hold types as well.
	 */
	static Category category(String name) {
		for (Category c : DataController.getInstance().getCategoryList()) {
			if (c.name.equals(name)) return c;
		}
		return null;
	}

	@Test
	public void categoriesAddRenameDeleteAndCount() throws Exception {
		ManageActivity categories = manage(setupVault(), MainTabletActivity.CATEGORIES_ID);
		menu(categories, ManageActivity.ADD_ID);
		CategoryActivity add = follow(categories, CategoryActivity.class);
		done(add, R.id.value, "Home");
		reply(categories, add);
		tap(categories.getListView(), "Home");
		CategoryActivity rename = follow(categories, CategoryActivity.class);
		done(rename, R.id.value, "House");
		reply(categories, rename);
		// The samples hold 3 categories and adding "Home" makes 4. Renaming it to "House" adds
		// nothing, and types, templates and items keep their sample counts.
		assertEquals("Categories: 4\nTypes: 14\nTemplates: 25\nItems: 8", info(categories));

		tap(categories.getListView(), "House");
		CategoryActivity empty = follow(categories, CategoryActivity.class);
		empty.findViewById(R.id.del_button).performClick();
		// Even an empty category asks for confirmation with delete_warning, and nothing happens
		// until yes answers it.
		assertEquals(empty.getString(R.string.delete_warning), lastAlert());
		yes();
		reply(categories, empty);
		assertEquals(3, categories.getListView().getAdapter().getCount());
		unlock(PWD);
		// The renamed and deleted category is still stored, now with a delete time, even though
		// the list dropped back to 3 rows.
		assertTrue(category("House").deleteTime > 0);
	}

	@Test
	public void typesAddRenameAndMove() throws Exception {
		ManageActivity types = manage(setupVault(), MainTabletActivity.TYPES_ID);
		menu(types, ManageActivity.ADD_ID);
		TypeActivity add = follow(types, TypeActivity.class);
		done(add, R.id.value, "Pets");
		reply(types, add);
		// No parent was picked, so a new type falls under UNFILED_CATEGORY.
		assertTrue(category("Pets").parentId.equals(DataController.UNFILED_CATEGORY.id));

		tap(types.getListView(), "Pets");
		TypeActivity move = follow(types, TypeActivity.class);
		Spinner parents = move.findViewById(R.id.spinner);
		// The row is chosen by its text. If "Personal" were absent the selection would not move
		// and the final parentId check would fail.
		for (int i = 0; i < parents.getCount(); i++) {
			if (parents.getItemAtPosition(i).equals("Personal")) parents.setSelection(i);
		}
		done(move, R.id.value, "Animals");
		reply(types, move);
		unlock(PWD);
		assertTrue(category("Animals").parentId.equals(DataController.PERSONAL_CATEGORY.id));
	}

	@Test
	public void deletingKeepsOrDeletesTheItems() throws Exception {
		MainTabletActivity main = setupVault();
		ManageActivity types = manage(main, MainTabletActivity.TYPES_ID);
		// Deleting the Travel type with the dialog left as it opens keeps that type's items.
		// Frequent Flyer is checked below to have moved to UNFILED_TYPE with no delete time.
		tap(types.getListView(), "Travel");
		TypeActivity travel = follow(types, TypeActivity.class);
		travel.findViewById(R.id.del_button).performClick();
		yes();
		reply(types, travel);

		ManageActivity categories = manage(main, MainTabletActivity.CATEGORIES_ID);
		tap(categories.getListView(), "Business");
		CategoryActivity business = follow(categories, CategoryActivity.class);
		business.findViewById(R.id.del_button).performClick();
		// Child 1 of the dialog's view is the CheckBox. Ticking it makes deleting Business delete
		// its items too, so "Login (sample)" gets a delete time.
		ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((CheckBox) box.getChildAt(1)).setChecked(true);
		yes();
		reply(categories, business);
		// The tally counts only records that are not deleted: categories 3 to 2, types 14 to 7 and
		// items 8 to 5, while templates stay at 25.
		assertEquals("Categories: 2\nTypes: 7\nTemplates: 25\nItems: 5", info(categories));
		unlock(PWD);
		assertTrue(item("Frequent Flyer (sample)").getTypeUID().equals(DataController.UNFILED_TYPE.id));
		assertEquals(0, item("Frequent Flyer (sample)").getDeleteTime());
		assertTrue(item("Login (sample)").getDeleteTime() > 0);
	}

	@Test
	public void templatesAddLabelIconDefaultAndDelete() throws Exception {
		ManageActivity templates = manage(setupVault(), MainTabletActivity.TEMPLATES_ID);
		menu(templates, ManageActivity.ADD_ID);
		TemplateActivity add = follow(templates, TemplateActivity.class);
		add.findViewById(R.id.label).performClick();
		TextActivity name = follow(add, TextActivity.class);
		done(name, R.id.value, "Wifi");
		reply(add, name);
		// The new template's first value row is reached by view id 0, and its text becomes
		// values[0], checked below as "SSID".
		add.findViewById(0).performClick();
		TextActivity label = follow(add, TextActivity.class);
		done(label, R.id.value, "SSID");
		reply(add, label);
		add.findViewById(R.id.icon).performClick();
		IconMatrixActivity icons = follow(add, IconMatrixActivity.class);
		// Picking the icon whose view id is 9 stores iconId 9.
		icons.findViewById(9).performClick();
		reply(add, icons);
		// Marking the template as default stores its id in hex under the option "DefaultTemplate".
		add.findViewById(R.id.defaultTemp).performClick();
		// Up, the arrow on the screen, hands the new template back as Back does
		menu(add, android.R.id.home);
		reply(templates, add);
		assertEquals("Categories: 3\nTypes: 14\nTemplates: 26\nItems: 8", info(templates));

		tap(templates.getListView(), "Wifi");
		TemplateActivity wifi = follow(templates, TemplateActivity.class);
		// The list held 25 templates before this one, so the new one sits at index 25.
		ID id = DataController.getInstance().getTemplateList().get(25).id;
		assertEquals(id.toHexString(), DataController.getInstance().getOption("DefaultTemplate"));
		wifi.findViewById(R.id.del_button).performClick();
		yes();
		reply(templates, wifi);
		// The deleted template leaves the list, which returns to 25 rows, but getTemplate below
		// still finds it with deleteTime set.
		assertEquals(25, templates.getListView().getAdapter().getCount());

		unlock(PWD);
		Template t = DataController.getInstance().getTemplate(id);
		assertEquals("SSID", t.values[0]);
		assertEquals(9, t.iconId);
		assertTrue(t.deleteTime > 0);
	}

	@Test
	public void aDeletedDefaultTemplateNoLongerFillsNewItems() throws Exception {
		MainTabletActivity main = setupVault();
		ManageActivity templates = manage(main, MainTabletActivity.TEMPLATES_ID);
		tap(templates.getListView(), "Note");
		TemplateActivity note = follow(templates, TemplateActivity.class);
		// The template is made default and then deleted before the screen is left, so no default
		// remains for the new item that the fab opens.
		note.findViewById(R.id.defaultTemp).performClick();
		note.findViewById(R.id.del_button).performClick();
		yes();
		reply(templates, note);
		main.findViewById(R.id.fab).performClick();
		DetailActivity detail = follow(main, DetailActivity.class);
		// asked for a template, as when there is no default
		assertEquals(detail.getString(R.string.choose_template), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
