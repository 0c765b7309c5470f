package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import co.talravio.DataVaultPasswordManager.host.DropboxServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DropboxTest extends AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DropboxServer server;

	@Before
	public void startDropbox() throws Exception {
		server = DropboxServer.start(folder.getRoot());
	}

	@After
	public void stopDropbox() {
		DropboxClientFactory.stopAuth(Robolectric.buildActivity(Activity.class).get());
		server.stop();
	}

	/** Idles until done holds, for up to a minute (the app writes its database row by row). */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
			idle();
		}
	}

	/** The latest dialog's message, or null. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** Waits for the alert and checks it says the string res. */
	static void assertAlert(int res) throws Exception {
		String expected = RuntimeEnvironment.getApplication().getString(res);
		await(() -> expected.equals(alert()));
		assertEquals(expected, alert());
	}

	/** As the finished sign-in would. */
	private static void link(String token) {
		RuntimeEnvironment.getApplication().getSharedPreferences("dropbox", 0).edit().putString("access-token", token).commit();
	}

	/** Backup > Dropbox backup or restore, from the main menu. */
	private static <T extends Activity> T open(MainTabletActivity main, int button, Class<T> screen) {
		menu(main, MainTabletActivity.BACKUP_ID);
		BackupActivity backup = follow(main, BackupActivity.class);
		backup.findViewById(button).performClick();
		return follow(backup, screen);
	}

	private static String label(Activity screen) {
		return ((TextView) screen.findViewById(R.id.logout_label)).getText().toString();
	}

	private static boolean has(String caption) {
		for (Item item : DataController.getInstance().getItemList()) {
			if (item.getCaption().equals(caption)) {
				return true;
			}
		}
		return false;
	}


	@Test
	public void backupLandsInDropboxAndRestoresIntoAnEmptiedVault() throws Exception {
		MainTabletActivity main = setupVault();
		link("tok-Alice");
		BackupDropBoxActivity up = open(main, R.id.backup_dropbox_button, BackupDropBoxActivity.class);
		await(() -> label(up).startsWith("Logged"));
		assertEquals(up.getString(R.string.logged_as) + " Alice", label(up));
		type(up, R.id.name, "mine.dvx");
		up.findViewById(R.id.backup_button).performClick();
		assertAlert(R.string.dropbox_success_saved);
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "DataVault/mine.dvx").toPath())).startsWith("<datavault"));

		int count = DataController.getInstance().getItemList().size();
		emptyVault();
		RestoreDropBoxActivity down = open(main, R.id.restore_dropbox_button, RestoreDropBoxActivity.class);
		await(() -> down.getListAdapter().getCount() > 0);
		assertEquals(1, down.getListAdapter().getCount());
		assertEquals("mine.dvx", down.getListAdapter().getItem(0));
		down.getListView().performItemClick(null, 0, 0);
		assertAlert(R.string.backup_restored);
		assertEquals(count, DataController.getInstance().getItemList().size());
	}

	/** Taps the list's only backup and answers the password it asks for. */
	private static void restoreWith(RestoreDropBoxActivity down, String pwd) throws Exception {
		down.getListView().performItemClick(null, 0, 0);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1)).setText(pwd);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void backupOfAnotherPasswordMergesOnlyWithItsPassword() throws Exception {
		MainTabletActivity main = setupVault("0");
		link("tok-Alice");
		DataController dc = DataController.getInstance();
		long now = System.currentTimeMillis() / 1000;
		String[] blank = {"", "", "", "", "", "", "", "", "", ""};
		// the other phone's vault: the samples and Harbor Bank, under another password
		dc.getItemList().add(new Item(new ID(201), "Harbor Bank", DataController.UNFILED_TYPE.id, blank, DataController.LABELS3, 0, "", 0, 0, now, now));
		dc.setPwd("other123", null, null);
		File old = new File(folder.getRoot(), "DataVault/old.dvx");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), dc.toSyncXml().getBytes());
		dc.setPwd(PWD, null, null);
		dc.loadDatabase();
		dc.addItem(new ID(202), DataController.UNFILED_TYPE, 0, "Orchard Key", DataController.LABELS3, blank.clone(), "");
		List<String> before = names();
		int categories = dc.getCategoryList().size(), templates = dc.getTemplateList().size();

		RestoreDropBoxActivity down = open(main, R.id.restore_dropbox_button, RestoreDropBoxActivity.class);
		await(() -> down.getListAdapter().getCount() > 0);
		restoreWith(down, "wrong12");
		assertAlert(R.string.password_mismatch);
		assertEquals(before, names());

		restoreWith(down, "other123");
		assertAlert(R.string.backup_restored);
		dc.loadDatabase();
		assertTrue(has("Orchard Key") && has("Harbor Bank") && has("Visa (sample)"));
		assertEquals(before.size() + 1, names().size());
		assertEquals(categories, dc.getCategoryList().size());
		assertEquals(templates, dc.getTemplateList().size());
	}

	@Test
	public void unlinkingForgetsTheSignInAndTheListedBackups() throws Exception {
		MainTabletActivity main = setupVault();
		File mine = new File(folder.getRoot(), "DataVault/mine.dvx");
		mine.getParentFile().mkdirs();
		Files.write(mine.toPath(), "<datavault/>".getBytes());
		// as the finished sign-in leaves it
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "tok-Alice").putExtra("ACCESS_SECRET", "-").putExtra("UID", "1");
		RestoreDropBoxActivity down = open(main, R.id.restore_dropbox_button, RestoreDropBoxActivity.class);
		await(() -> down.getListView().getCount() > 0);
		assertEquals(1, down.getListView().getCount());
		down.findViewById(R.id.logout_button).performClick();
		assertEquals(0, down.getListView().getCount());
		// what the next screen asks on resume
		assertNull(DropboxClientFactory.getClient(down));
		assertFalse(DropboxClientFactory.isLogged(down));
	}

	@Test
	public void aFailedAutoSyncStaysOpenWithItsError() throws Exception {
		MainTabletActivity main = setupVault();
		link("tok-Bob");
		DataController.getInstance().updateOption("DropboxAutoSync", "1");
		server.stop();
		menu(main, MainTabletActivity.SYNC_ID);
		SyncOptionsActivity sync = follow(main, SyncOptionsActivity.class);
		// as the screen does once the account is known
		sync.checkDropbox();
		await(() -> alert() != null && alert().startsWith("Check Dropbox Error"));
		idle();
		assertFalse(sync.isFinishing());
	}

	@Test
	public void notLinkedScreensSayNotLogged() throws Exception {
		MainTabletActivity main = setupVault();
		BackupDropBoxActivity up = open(main, R.id.backup_dropbox_button, BackupDropBoxActivity.class);
		up.findViewById(R.id.backup_button).performClick();
		assertAlert(R.string.not_logged_dropbox);
		assertEquals(up.getString(R.string.not_logged_dropbox), label(up));

		RestoreDropBoxActivity down = open(main, R.id.restore_dropbox_button, RestoreDropBoxActivity.class);
		down.findViewById(R.id.reload_button).performClick();
		assertEquals(down.getString(R.string.not_logged_dropbox), alert());
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void autoSyncUploadsTheVaultWhenDropboxHasNone() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.SYNC_ID);
		ActivityController<SyncOptionsActivity> controller = Robolectric.buildActivity(SyncOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		SyncOptionsActivity sync = controller.get();
		sync.getListAdapter().getView(0, null, sync.getListView()).findViewById(R.id.toggleButton).performClick();
		assertEquals(AuthActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		link("tok-Bob");
		controller.pause().resume();
		await(sync::isFinishing);

		File copy = new File(folder.getRoot(), "DataVault.dvx");
		assertTrue(new String(Files.readAllBytes(copy.toPath())).startsWith("<datavault"));
		assertEquals("" + copy.lastModified() / 1000 * 1000, DataController.getInstance().getOption("LastSyncDate"));
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
	}

	@Test
	public void settingsResetDeletesTheDropboxCopy() throws Exception {
		MainTabletActivity main = setupVault();
		link("tok-Bob");
		File copy = new File(folder.getRoot(), "DataVault.dvx");
		Files.write(copy.toPath(), "<datavault/>".getBytes());
		menu(main, MainTabletActivity.SETTINGS_ID);
		SettingsActivity settings = follow(main, SettingsActivity.class);
		settings.getListView().performItemClick(null, 4, 4);
		assertEquals(settings.getString(R.string.reset_dropbox_warning), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !copy.exists());
		assertFalse(copy.exists());
	}
}
