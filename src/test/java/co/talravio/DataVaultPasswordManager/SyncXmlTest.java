/*
 * Backs up to a document, restores into a freshly created vault at both LogMode settings, imports
 * a .dvx file, and checks the quick actions on a masked field. pick registers a single content Uri
 * as both an output and an input stream, opens BackupActivity from the main menu, clicks a button
 * and answers its document picker with that Uri. Backup therefore writes into the returned buffer,
 * while restore and import read the given content. Records added by addData use fixed IDs, so they
 * can be fetched by id after the database is deleted and rebuilt. item builds the expected form of
 * describe, so one string compares caption, type, icon, labels, values, mask and memo.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Backup to a file and restore, import of a .dvx file (BackupActivity), and an item's quick actions. */
public class SyncXmlTest extends AppTestCase {
	/**
	 * Fixed ids 90 to 93 let a restored or imported record be fetched without searching by name.
	 */
	private static final ID CAT = new ID(90), TYPE = new ID(91), ITEM = new ID(92), TEMPLATE = new ID(93);

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Opens BackupActivity from the main menu, taps button and answers its document picker with a
	 * document that holds content; returns what the app wrote to it.
	 */
	private static String pick(MainTabletActivity main, int button, String content) {
		// The same Uri answers every picker, so whichever stream the app opens, it gets this
		// document.
		Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Avault.dvx");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(main.getContentResolver()).registerOutputStream(doc, out);
		shadowOf(main.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(content.getBytes()));
		menu(main, MainTabletActivity.BACKUP_ID);
		BackupActivity backup = follow(main, BackupActivity.class);
		backup.findViewById(button).performClick();
		// The picker's answer goes back to the very intent that backup started, with RESULT_OK and
		// the document as its data.
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
		// Holds whatever the app wrote, which stays empty for restore and import.
		return out.toString();
	}

	private static String backup(MainTabletActivity main) {
		String xml = pick(main, R.id.backup_button, "");
		assertEquals(text(R.string.backup_saved), lastAlert());
		return xml;
	}

	private static String[] fields(String a, String b) {
		// Ten slots, of which only the first two are used.
		return new String[] {a, b, "", "", "", "", "", "", "", ""};
	}

	/** A category, a type, an item (field 1 masked, a memo) and a template of its own. */
	private static void addData() throws Exception {
		DataController dc = DataController.getInstance();
		dc.addCategory(new Category("Work", CAT));
		dc.addType(new Category("Keys", TYPE, CAT));
		dc.addItem(new Item(ITEM, "Aardvark", TYPE, fields("ann", "12 34"), fields("User", "Pin"), 7, "memo\nline", 0, 2, 5, 5));
		dc.addTemplate(new Template(TEMPLATE, "Wi-Fi & <Router>", fields("SSID", "Key"), 9));
	}

	private static String item(String name, ID type) {
		// Matches addData: icon 7, labels User and Pin, values ann and "12 34", mask 2 and a
		// two-line memo.
		return name + "|" + type.toHexString() + "|7|User,Pin|ann,12 34|2|memo\nline";
	}

	private static String describe(Item i) {
		return i.getCaption() + "|" + i.getTypeUID().toHexString() + "|" + i.getIconID() + "|" + i.getLabels()[0] + "," + i.getLabels()[1]
			+ "|" + i.getValues()[0] + "," + i.getValues()[1] + "|" + i.getMask() + "|" + i.getMemo();
	}

	private void restoresIntoFreshVault(String logMode) throws Exception {
		MainTabletActivity main = setupVault(logMode);
		addData();
		String xml = backup(main);
		// Removing the database file makes the next setupVault start an empty vault.
		RuntimeEnvironment.getApplication().deleteDatabase(DBHelper.dbName);
		main = setupVault(logMode);
		pick(main, R.id.restore_button, xml);
		// A wrong password is refused with password_mismatch and restores nothing. The disabled
		// timeout is switched back on afterwards.
		answer("wrong123");
		assertEquals(text(R.string.password_mismatch), lastAlert());
		assertNull(DataController.getInstance().getItem(ITEM));
		assertFalse(((DataVaultApp) RuntimeEnvironment.getApplication()).isDisabledTimeout());
		// With the root element stripped of its attributes, even the right password is refused, so
		// the check depends on those attributes.
		pick(main, R.id.restore_button, xml.replaceFirst("<datavault[^>]*>", "<datavault>"));
		answer(PWD);
		assertEquals(text(R.string.password_mismatch), lastAlert());
		assertNull(DataController.getInstance().getItem(ITEM));
		pick(main, R.id.restore_button, xml);
		answer(PWD);
		assertEquals(text(R.string.backup_restored), lastAlert());
		DataController dc = DataController.getInstance();
		assertEquals("Work", dc.getCategory(CAT).name);
		// The type comes back together with its parent category.
		assertEquals("Keys " + CAT.toHexString(), dc.getType(TYPE).name + " " + dc.getType(TYPE).parentId.toHexString());
		assertEquals(item("Aardvark", TYPE), describe(dc.getItem(ITEM)));
		Template t = dc.getTemplate(TEMPLATE);
		// The ampersand and the angle brackets in the name survive the trip through XML.
		assertEquals("Wi-Fi & <Router>|9|SSID,Key", t.name + "|" + t.iconId + "|" + t.values[0] + "," + t.values[1]);
	}

	@Test
	public void backupRestoresIntoFreshVaultAtAes128() throws Exception {
		restoresIntoFreshVault("0");
	}

	@Test
	public void backupRestoresIntoFreshVaultAtAes256() throws Exception {
		restoresIntoFreshVault("1");
	}

	@Test
	public void aCancelledPickerLetsTheVaultLockAgain() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.BACKUP_ID);
		BackupActivity backup = follow(main, BackupActivity.class);
		backup.findViewById(R.id.restore_button).performClick();
		DataVaultApp app = (DataVaultApp) backup.getApplication();
		// The lock timeout is disabled while the picker is open.
		assertTrue(app.isDisabledTimeout());
		// Cancelling the picker switches the timeout back on even though no document arrived.
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(app.isDisabledTimeout());
	}

	@Test
	public void backupAfterPasswordChangeRestoresWithTheNewPassword() throws Exception {
		MainTabletActivity main = setupVault("1");
		// The backup taken before the change is discarded. The one restored is made after the
		// change and opens only with "newpass9".
		backup(main);
		menu(main, MainTabletActivity.CHANGE_PWD_ID);
		SetupActivity setup = follow(main, SetupActivity.class);
		type(setup, R.id.pwd1, "newpass9");
		type(setup, R.id.pwd2, "newpass9");
		menu(setup, SetupActivity.DONE_ID);
		answer(PWD);
		idle();
		pick(main, R.id.restore_button, backup(main));
		answer("newpass9");
		assertEquals(text(R.string.backup_restored), lastAlert());
	}

	private static String enc(String s) throws Exception {
		// Encrypts with PWD, as the file's values are stored.
		return AES.encode(s, PWD, null, null);
	}

	private static String dvxItem(ID id, String name) throws Exception {
		// Each field carries its own mask flag. A flag of 1 on the second field comes back as mask
		// 2 in describe, and the name, labels, values and notes are each encrypted.
		return "<item name=\"" + enc(name) + "\" icon=\"7\" id=\"" + id.toHexString() + "\" deleteTime=\"0\" modifiedTime=\"5\" createdTime=\"5\">\n"
			+ "<field name=\"" + enc("User") + "\" mask=\"0\">" + enc("ann") + "</field>\n<field name=\"" + enc("Pin") + "\" mask=\"1\">" + enc("12 34") + "</field>\n"
			+ "<notes>" + enc("memo\nline") + "</notes>\n<history></history>\n</item>\n";
	}

	@Test
	public void importAddsTheFileItemsUnderUnfiledOnlyWithItsPassword() throws Exception {
		MainTabletActivity main = setupVault("1");
		DataController dc = DataController.getInstance();
		int count = dc.getItemList().size();
		// the second item takes the id of a sample item, which it replaces
		String dvx = "<dvx>\n" + dvxItem(ITEM, "Aardvark") + dvxItem(new ID(19), "Mail") + "</dvx>";
		pick(main, R.id.import_button, dvx);
		answer("wrong123");
		// A wrong password adds nothing and leaves the sample item 19 untouched.
		assertTrue(lastAlert().startsWith("Error"));
		assertNull(dc.getItem(ITEM));
		assertEquals("Email (sample)", dc.getItem(new ID(19)).getCaption());
		pick(main, R.id.import_button, dvx);
		answer(PWD);
		assertEquals(text(R.string.dvx_imported), lastAlert());
		assertEquals(count + 1, dc.getItemList().size());
		// Imported items are placed under UNFILED_TYPE, whatever type they had before.
		assertEquals(item("Aardvark", DataController.UNFILED_TYPE.id), describe(dc.getItem(ITEM)));
		assertEquals(item("Mail", DataController.UNFILED_TYPE.id), describe(dc.getItem(new ID(19))));
		// A backup after the import must still report backup_saved.
		backup(main);
	}

	@Test
	public void tapOnMaskedValueOffersItsActionsAndCopyTakesTheValue() throws Exception {
		MainTabletActivity main = setupVault("0");
		addData();
		// Items added straight through DataController appear in the list only after a rebuild.
		main.rebuildList();
		ListView list = main.getMasterFragment().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals("Aardvark")) {
				list.performItemClick(null, i, i);
			}
		}
		DetailActivity detail = follow(main, DetailActivity.class);
		// View id 1 is the second field, Pin, which the item masks.
		detail.findViewById(1).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
		String titles = "";
		for (int i = 0; i < tracks.getChildCount(); i++) {
			titles += ((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText() + ",";
		}
		// A masked value offers four actions in this order: edit, copy, copy with space, unmask.
		assertEquals(text(R.string.edit_title) + "," + text(R.string.copy_title) + "," + text(R.string.copy_space_title) + "," + text(R.string.unmask_title) + ",", titles);
		// Child 1 is Copy. It closes the popup and puts the unmasked value on the clipboard.
		tracks.getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		assertEquals("12 34", ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}
}
