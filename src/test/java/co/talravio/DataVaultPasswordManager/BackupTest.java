package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Backups to files: auto-backup on save, the old FileManager. */
public class BackupTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static FileManager fileManager(String mode, File file) {
		FileManager screen = Robolectric.buildActivity(FileManager.class, new Intent().putExtra("mode", mode)).setup().get();
		for (int i = 0; file != null && i < screen.getListView().getCount(); i++)
			if (file.getPath().equals(screen.getListView().getItemAtPosition(i)))
				screen.getListView().performItemClick(null, i, i);
		screen.findViewById(R.id.ok_button).performClick();
		return screen;
	}

	@Test
	public void savingAnItemWritesTheAutoBackup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainTabletActivity main = setupVault();
		assertEquals("1", DataController.getInstance().getOption("AutoBackup"));
		main.getMasterFragment().getListView().performItemClick(null, 0, 0);
		DetailActivity detail = follow(main, DetailActivity.class);
		detail.findViewById(R.id.copyButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File[] written = {};
		for (int i = 0; i < 60 && written.length == 0; i++) {
			idle();
			written = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("DataVaultAutoBackup"));
		}
		assertEquals(1, written.length);
		assertTrue(read(written[0]).trim().endsWith("</datavault>"));
	}

	@Test
	public void fileManagerExportsBacksUpRestoresAndImportsThroughItsFileList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setupVault();
		List<String> before = names();
		File dir = Environment.getExternalStorageDirectory();

		FileManager screen = fileManager("export", null);
		assertEquals(screen.getString(R.string.backup_saved), lastAlert());
		File[] saved = dir.listFiles((d, name) -> name.startsWith("DataVaultBackup-"));
		assertEquals(1, saved.length);
		saved[0].delete();

		screen = fileManager("backup", null);
		assertEquals(screen.getString(R.string.backup_saved), lastAlert());
		saved = dir.listFiles((d, name) -> name.startsWith("DataVaultBackup-"));
		assertEquals(1, saved.length);

		emptyVault();
		screen = fileManager("restore", saved[0]);
		answer(PWD);
		for (int i = 0; i < 60 && !screen.getString(R.string.backup_restored).equals(lastAlert()); i++)
			idle();
		assertEquals(before, names());

		File dvx = new File(dir, "items.dvx");
		Files.write(dvx.toPath(), ("<dvx>\n<item name=\"" + AES.encode("Imported", PWD, null, null) + "\" icon=\"3\" id=\"" + new ID(77).toHexString()
				+ "\" deleteTime=\"0\">\n<field mask=\"1\">" + AES.encode("v1", PWD, null, null) + "</field>\n</item>\n</dvx>").getBytes());
		screen = fileManager("import", dvx);
		answer(PWD);
		assertEquals(screen.getString(R.string.dvx_imported), lastAlert());
		Item imported = DataController.getInstance().getItem(new ID(77));
		assertEquals("Imported", imported.getCaption());
		assertEquals("v1", imported.getValues()[0]);
	}
}
