/*
 * Backs up, restores and imports the vault through the system document picker, and hands Dropbox
 * backup and restore to two other screens. Button taps launch activities with request codes 100
 * (create a backup file), 200 (open a backup to restore), 300 (open an import file), 400 and 500
 * (Dropbox screens), and onActivityResult dispatches on those codes. The app's inactivity timeout
 * is turned off before each document picker opens. It is turned back on when the picker is
 * cancelled, when a password dialog is dismissed, whenever showMessage runs, or when the final
 * alert is confirmed. The caller learns the outcome from a "refresh" extra of "yes" or "no".
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BackupActivity extends MyActivity {

    private ToggleButton _autoBackupButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Without a DataController there is no vault to read or write, and every later step calls
    	// getInstance(), so the screen closes before its layout is inflated.
    	if (DataController.getInstance() == null) {
 			finish();
 			return;
    	}
    	setContentView(R.layout.backup);

    	Button button = findViewById(R.id.backup_button);
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The timeout stays off while the system picker is in front. It is turned back on
                // by onActivityResult on cancel, or later by a dialog or message.
                disableTimeOut();
		        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		        intent.addCategory(Intent.CATEGORY_OPENABLE);
		        intent.setType("application/*");
		        // This is only the suggested name; the user can change it in the picker.
		        intent.putExtra(Intent.EXTRA_TITLE, "DataVaultBackup-" + Utils.formatDateTime(System.currentTimeMillis()) + ".dvx");
		        startActivityForResult(intent, 100);
			}
    	});

        Button restoreButton = findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableTimeOut();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, "Select DataVault backup file");
                // Each request code must match a branch in onActivityResult: 100 saves, 200
                // restores, 300 imports.
                startActivityForResult(intent, 200);
            }
        });

        Button importButton = findViewById(R.id.import_button);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableTimeOut();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, "Select DataVault import file");
                startActivityForResult(intent, 300);
            }
        });

        Button dropBoxBackupButton = findViewById(R.id.backup_dropbox_button);
        dropBoxBackupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Dropbox screens leave the timeout alone. Their results come back as 400 or
                // 500 and are checked only for the refresh extra at the end of onActivityResult.
                Intent intent = new Intent(BackupActivity.this, BackupDropBoxActivity.class);
                startActivityForResult(intent, 400);
            }
        });

        Button dropBoxRestoreButton = findViewById(R.id.restore_dropbox_button);
        dropBoxRestoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(BackupActivity.this, RestoreDropBoxActivity.class);
                startActivityForResult(intent, 500);
            }
        });

        _autoBackupButton = findViewById(R.id.toggleButton);
        // The option is stored on every tap as "1" or "0". A failure is reported through
        // showMessage, which also turns the timeout back on.
        _autoBackupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (_autoBackupButton.isChecked()) {
                        DataController.getInstance().updateOption("AutoBackup", "1");
                    }
                    else {
                        DataController.getInstance().updateOption("AutoBackup", "0");
                    }
                }
                catch (Exception e) {
                    showMessage(e.getMessage());
                }
            }
        });

        // Only the exact value "1" counts as on; a missing option or any other value shows the
        // toggle off.
        String autoBackupOption = DataController.getInstance().getOption("AutoBackup");
        if (autoBackupOption != null && autoBackupOption.equals("1")) {
            _autoBackupButton.setChecked(true);
        }
        else {
            _autoBackupButton.setChecked(false);
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    if (resultCode == Activity.RESULT_OK && intent != null){
	    	if (requestCode == 100) {
		        Uri uri = intent.getData();
		        if (uri != null) {
                    try {
                        // The whole vault is serialised by toSyncXml and written as bytes in the
                        // default charset. showAlert with refresh false reports success, and its
                        // OK button finishes the screen and turns the timeout back on.
                        String resultStr = DataController.getInstance().toSyncXml();
                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        outputStream.write(resultStr.getBytes());
                        outputStream.flush();
                        outputStream.close();
                        showAlert(getResources().getString(R.string.backup_saved), false);
                    }
                    catch (Exception e) {
                        showMessage("Error saving backup: " + e.getMessage());
                    }
                }
            }
            else if (requestCode == 200) {
                Uri uri = intent.getData();
                if (uri != null) {
                    processSelectedFile(uri);
                }
            }
            else if (requestCode == 300) {
                Uri uri = intent.getData();
                if (uri != null) {
                    processImportFile(uri);
                }
            }
		}
	    else if (requestCode == 100 || requestCode == 200 || requestCode == 300) {
	        enableTimeOut();
	    }

        // This check runs for every request code. When a child screen returns refresh "yes", that
        // value is passed up to this screen's own caller and the screen closes, so the caller can
        // reload.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.getString("refresh") != null && extras.getString("refresh").equals("yes")) {
                Intent data = new Intent();
                data.putExtra("refresh", "yes");
                this.setResult(RESULT_OK, data);
                finish();
            }
        }
	}

    /**
     * Reads the whole document into memory as text (default charset) in 1024-character chunks. It
     * accepts the file only if it starts with "<datavault" and, after trimming, ends with
     * "</datavault>". Because startsWith runs on the untrimmed string, leading whitespace fails
     * the check.
     */
    private void processSelectedFile(Uri uri) {
        try {
            final InputStream inputStream = getContentResolver().openInputStream(uri);
            InputStreamReader isr = new InputStreamReader(inputStream);
            char[] buffer = new char[1024];
            StringBuilder out = new StringBuilder();
            int len;
            while ((len = isr.read(buffer)) > 0) {
                out.append(buffer, 0, len);
            }
            isr.close();
            inputStream.close();
            final String xmlString = out.toString();
            if (xmlString.startsWith("<datavault") && xmlString.trim().endsWith("</datavault>")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);
                final EditText input = new EditText(BackupActivity.this);
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                LinearLayout container = new LinearLayout(BackupActivity.this);
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(new TextView(BackupActivity.this));
                ((TextView)container.getChildAt(0)).setText(getResources().getString(R.string.enter_password));
                container.addView(input);
                alert.setView(container);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The password is trimmed first. parseXml returning false means a password
                        // mismatch; true leads to an alert with refresh true so the caller
                        // reloads.
                        String codeWord = input.getText().toString().trim();
                        try {
                            if (DataController.getInstance().parseXml(xmlString, codeWord)) {
                                showAlert(getResources().getString(R.string.backup_restored), true);
                            }
                            else {
                                showMessage(getResources().getString(R.string.password_mismatch));
                            }
                        }
                        catch (Exception e) {
                            showMessage("Error: " + e.getMessage());
                        }
                    }
                });
                // Cancel has no handler of its own. The dismiss listener fires after either
                // button, so the timeout is turned back on in both cases.
                alert.setNegativeButton("Cancel", null);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        enableTimeOut();
                    }
                });
                alert.show();
            }
            else {
                showMessage(getResources().getString(R.string.incorrect_format));
            }
        }
        catch (Exception e) {
            showMessage("Error reading file: " + e.getMessage());
        }
    }

    /**
     * Reads the import file in 512-character chunks. Unlike restore, it accepts any text that
     * begins with "<dvx" and has no closing-tag check. parseItems reports failure only by
     * throwing, which ends in the error message.
     */
    private void processImportFile(Uri uri) {
        try {
            final InputStream inputStream = getContentResolver().openInputStream(uri);
            InputStreamReader isr = new InputStreamReader(inputStream);
            char[] buffer = new char[512];
            StringBuffer out = new StringBuffer();
            int len;
            while ((len = isr.read(buffer)) != -1) {
                out.append(new String(buffer, 0, len));
            }
            isr.close();
            inputStream.close();
            final String xmlString = out.toString();

            if (xmlString.startsWith("<dvx")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(BackupActivity.this);
                final EditText input = new EditText(BackupActivity.this);
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                LinearLayout container = new LinearLayout(BackupActivity.this);
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(new TextView(BackupActivity.this));
                ((TextView)container.getChildAt(0)).setText(getResources().getString(R.string.enter_password_to_import));
                container.addView(input);
                alert.setView(container);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String codeWord = input.getText().toString().trim();
                        try {
                            DataController.getInstance().parseItems(xmlString, codeWord);
                            showAlert(getResources().getString(R.string.dvx_imported), true);
                        }
                        catch (Exception e) {
                            showMessage("Error: " + e.getMessage());
                        }
                    }
                });
                alert.setNegativeButton("Cancel", null);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        enableTimeOut();
                    }
                });
                alert.show();
            }
            else {
                showMessage(getResources().getString(R.string.incorrect_dvx));
                return;
            }
        }
        catch (Exception e) {
            showMessage("Error reading file: " + e.getMessage());
        }
    }

    /**
     * Turning the timeout on before every message means each error path restores it, even when no
     * dialog follows.
     */
    @Override
    void showMessage(String mess) {
        enableTimeOut();
        super.showMessage(mess);
    }

    /**
     * The OK button sets RESULT_OK with the refresh flag and finishes; refresh is true after a
     * restore or import so the caller reloads. enableTimeOut still runs after finish(), because
     * finish only schedules the close.
     */
    void showAlert(String message, final boolean refresh) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DataVault");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.appicon);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("refresh", refresh?"yes":"no");
                BackupActivity.this.setResult(RESULT_OK, data);
                finish();
                enableTimeOut();
            }
        });
        alertDialog.show();
    }

    /**
     * The cast requires the application object to be DataVaultApp.
     */
    void enableTimeOut() {
        DataVaultApp app = (DataVaultApp)this.getApplication();
        app.enableTimeout();
    }

    void disableTimeOut() {
        DataVaultApp app = (DataVaultApp)this.getApplication();
        app.disableTimeout();
    }

    /**
     * The Up arrow closes the screen without setting a result; every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
