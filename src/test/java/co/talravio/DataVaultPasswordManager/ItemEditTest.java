/*
 * Drives item editing end to end. open taps a row of the main list and follows DetailActivity.
 * Each field is changed through edit, the editor it opens, done and reply. unlock(PWD) then
 * reloads the vault so item reads what was stored. The value rows are found by the numeric view
 * ids 1 and 2, which match the indexes into getValues() and the bits of getMask().
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Item editing in DetailActivity, opened from the main screen's list; the changes read back from the database. */
public class ItemEditTest extends EditSteps {

	static DetailActivity open(MainTabletActivity main, String name) {
		tap(main.getMasterFragment().getListView(), name);
		return follow(main, DetailActivity.class);
	}

	/** Picks a template in the list DetailActivity shows. */
	static void pick(String template) {
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The template is found by its title among the dialog's items, so the click lands on its
		// position whatever the list order.
		list.clickOnItem(Arrays.asList(list.getItems()).indexOf(template));
	}

	@Test
	public void editsSurviveAReload() throws Exception {
		DetailActivity detail = open(setupVault(), "Login (sample)");
		edit(detail.findViewById(R.id.label));
		TextActivity name = follow(detail, TextActivity.class);
		done(name, R.id.value, "Bank login");
		// Each editor's result is replied before the next field is tapped, since reply is what
		// passes the edit to DetailActivity.
		reply(detail, name);

		edit(detail.findViewById(2));
		ValueActivity value = follow(detail, ValueActivity.class);
		((CheckBox) value.findViewById(R.id.checkbox)).setChecked(true);
		done(value, R.id.value, "s3cret!");
		reply(detail, value);
		// The masked row shows seven stars. The next test shows the same seven stars for the
		// four-letter "pin1", so the masked text does not follow the value's length.
		assertEquals("* * * * * * *", ((TextView) detail.findViewById(2)).getText().toString());

		edit(detail.findViewById(R.id.memo));
		MemoActivity memo = follow(detail, MemoActivity.class);
		done(memo, R.id.value, "note");
		reply(detail, memo);

		detail.findViewById(R.id.icon).performClick();
		IconMatrixActivity icons = follow(detail, IconMatrixActivity.class);
		icons.findViewById(42).performClick();
		reply(detail, icons);

		edit(detail.findViewById(R.id.category));
		ManageActivity categories = follow(detail, ManageActivity.class);
		tap(categories.getListView(), "Personal");
		reply(detail, categories);
		edit(detail.findViewById(R.id.type));
		ManageActivity types = follow(detail, ManageActivity.class);
		tap(types.getListView(), "Travel");
		reply(detail, types);

		unlock(PWD);
		Item item = item("Bank login");
		assertEquals("s3cret!", item.getValues()[2]);
		// Only row 2 had its checkbox set, so the mask holds bit 2 alone: 1 << 2 = 4.
		assertEquals(1 << 2, item.getMask());
		assertEquals("note", item.getMemo());
		assertEquals(42, item.getIconID());
		assertTrue(item.getTypeUID().equals(DataController.TRAVEL_TYPE.id));
	}

	@Test
	public void unmaskShowsTheChosenRowAndTheMemoOpensItsLink() throws Exception {
		DetailActivity detail = open(setupVault(), "Login (sample)");
		for (int row = 1; row <= 2; row++) {
			edit(detail.findViewById(row));
			ValueActivity value = follow(detail, ValueActivity.class);
			((CheckBox) value.findViewById(R.id.checkbox)).setChecked(true);
			done(value, R.id.value, "pin" + row);
			reply(detail, value);
		}
		act(detail.findViewById(1), R.string.unmask_title);
		act(detail.findViewById(2), R.string.unmask_title);
		// Unmasking row 1 and then row 2 leaves row 2 showing its value, and masking row 1
		// afterwards brings back the seven stars.
		assertEquals("pin2", ((TextView) detail.findViewById(2)).getText().toString());
		act(detail.findViewById(1), R.string.mask_title);
		assertEquals("* * * * * * *", ((TextView) detail.findViewById(1)).getText().toString());

		edit(detail.findViewById(R.id.memo));
		MemoActivity memo = follow(detail, MemoActivity.class);
		done(memo, R.id.value, "https://example.org");
		reply(detail, memo);
		act(detail.findViewById(R.id.memo), R.string.open_browser_title);
		// Opening the memo as a link starts an ACTION_VIEW intent with the memo text as its data,
		// read here without launching it.
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.org", browser.getAction() + " " + browser.getData());
	}

	@Test
	public void templatesFillTheLabels() throws Exception {
		MainTabletActivity main = setupVault();
		open(main, "Membership (sample)").findViewById(R.id.templateButton).performClick();
		pick("Email");
		// DefaultTemplate is set before the fab is tapped, so the new item gets NOTE_TEMPLATE's
		// labels, LABELS17, and the Unfiled type.
		DataController.getInstance().updateOption("DefaultTemplate", DataController.NOTE_TEMPLATE.id.toHexString());
		main.findViewById(R.id.fab).performClick();
		DetailActivity detail = follow(main, DetailActivity.class);
		detail.findViewById(R.id.label).performClick();
		TextActivity name = follow(detail, TextActivity.class);
		done(name, R.id.value, "Diary");
		reply(detail, name);

		unlock(PWD);
		// After the pick, Membership (sample) carries the Email template's labels, LABELS3, and
		// icon 7.
		assertArrayEquals(DataController.LABELS3, item("Membership (sample)").getLabels());
		assertEquals(7, item("Membership (sample)").getIconID());
		assertArrayEquals(DataController.LABELS17, item("Diary").getLabels());
		assertTrue(item("Diary").getTypeUID().equals(DataController.UNFILED_TYPE.id));
	}

	@Test
	public void duplicateAndDelete() throws Exception {
		MainTabletActivity main = setupVault();
		DetailActivity detail = open(main, "Login (sample)");
		detail.findViewById(R.id.copyButton).performClick();
		// The copy is confirmed first, so the delete that follows acts on the copy, as the checks
		// after unlock show.
		yes();
		detail.findViewById(R.id.deleteButton).performClick();
		yes();
		reply(main, detail);
		// The copy is marked deleted rather than removed: the list is back to the eight sample
		// items, the copy's deleteTime is above zero and the original's stays 0.
		assertEquals(8, main.getMasterFragment().getListView().getAdapter().getCount());
		unlock(PWD);
		assertTrue(item("Login (sample) Copy").getDeleteTime() > 0);
		assertEquals(0, item("Login (sample)").getDeleteTime());
	}

	@Test
	public void editingACopyLeavesTheOriginal() throws Exception {
		DetailActivity detail = open(setupVault(), "Login (sample)");
		edit(detail.findViewById(R.id.memo));
		MemoActivity memo = follow(detail, MemoActivity.class);
		done(memo, R.id.value, "saved before the copy");
		reply(detail, memo);
		detail.findViewById(R.id.copyButton).performClick();
		// After the copy the screen holds the copy, so the row 1 edit leaves the original's
		// values[1] empty.
		yes();
		edit(detail.findViewById(1));
		ValueActivity value = follow(detail, ValueActivity.class);
		done(value, R.id.value, "copy only");
		reply(detail, value);
		assertEquals("", item("Login (sample)").getValues()[1]);
	}

	@Test
	public void aCategoryChoiceSkipsItsDeletedTypes() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.TYPES_ID);
		ManageActivity types = follow(main, ManageActivity.class);
		tap(types.getListView(), "Health");
		TypeActivity health = follow(types, TypeActivity.class);
		// Health is deleted first, so the category choice below has a deleted type to pass over.
		health.findViewById(R.id.del_button).performClick();
		yes();
		reply(types, health);

		DetailActivity detail = open(main, "Login (sample)");
		edit(detail.findViewById(R.id.category));
		ManageActivity categories = follow(detail, ManageActivity.class);
		tap(categories.getListView(), "Personal");
		reply(detail, categories);
		// The type given to the item must still be live, with deleteTime 0.
		assertEquals(0, DataController.getInstance().getType(item("Login (sample)").getTypeUID()).deleteTime);
	}
}
