/*
 * Lets the user pick a file on device storage and then either write the vault's sync XML to it
 * (backup and export) or read XML from it (restore and import); the mode comes from the launching
 * intent's "mode" extra. Browsing keeps currentDirectory and directoryEntries in step: browseTo
 * lists a directory through fill, and tapping a file copies its folder and name into the path and
 * name fields. Those two fields together name the file the OK button acts on. Storage permissions
 * are requested at runtime, with the app timeout paused until onRequestPermissionsResult. A
 * finished operation ends the activity through showAlert, which returns RESULT_OK and a "refresh"
 * extra telling the caller whether vault contents changed.
 */
package co.talravio.DataVaultPasswordManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileManager extends MyListActivity {
    private static final int REQUEST_READ_STORAGE = 111;
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Rows of the list in display order: an optional ".." first, then absolute paths.
     * onListItemClick indexes into this list by position, so it must match the adapter.
     */
    private List<String> directoryEntries = new ArrayList<String>();
    /**
     * Starts at the filesystem root, which is what the browser shows when external storage is not
     * mounted.
     */
    private File currentDirectory = new File("/");
    private EditText _nameField;
    private TextView _pathField;
    private ProgressDialog _dialog;
    /**
     * One of "backup", "export", "restore" or "import"; any other value leaves the title unchanged
     * and makes the OK button do nothing.
     */
    private String _mode;

    /**
     * Handles both runtime permission requests. A granted read starts browsing at external storage
     * when it is mounted, otherwise at currentDirectory; a refusal only shows a toast and leaves
     * the list unfilled. A granted write continues the backup that the OK button started. The
     * timeout paused before either request is turned back on here in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    browseTo(Environment.getExternalStorageDirectory());
                } else {
                    browseTo(currentDirectory);
                }
            } else {
                Toast.makeText(FileManager.this, "The app was not allowed to read your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                backup();
            } else {
                Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
            }
        }
        enableTimeOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every OK path calls DataController.getInstance(), so without an instance the activity
        // closes before any layout or listener is set up.
        if (DataController.getInstance() == null) {
            finish();
            return;
        }
        setContentView(R.layout.fm);
        _nameField = findViewById(R.id.name);
        _pathField = findViewById(R.id.path);
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Paused while the system permission dialog is shown; onRequestPermissionsResult turns
            // it back on.
            disableTimeOut();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE);
        } else {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                browseTo(Environment.getExternalStorageDirectory());
            } else {
                browseTo(currentDirectory);
            }
        }
        Bundle b = getIntent().getExtras();
        _mode = b.getString("mode");
        if (_mode.equals("backup") || _mode.equals("export")) {
            setTitle(getResources().getString(R.string.save_as));
            // Set after browseTo, which blanks the name field when it opens a directory, so the
            // default name survives. The result is DataVaultBackup- plus the formatted current
            // time plus ".dvx", saved in the starting folder.
            _nameField.setText("DataVaultBackup-" + Utils.formatDateTime(System.currentTimeMillis()) + ".dvx");
        } else if (_mode.equals("restore") || _mode.equals("import")) {
            setTitle(getResources().getString(R.string.open_file));
        }

        final Button okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Backup and export write a file, so only they ask for write permission. If the
                // request is granted, backup continues in onRequestPermissionsResult.
                if (_mode.equals("backup") || _mode.equals("export")) {
                    if (ActivityCompat.checkSelfPermission(FileManager.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        disableTimeOut();
                        ActivityCompat.requestPermissions(FileManager.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                    } else {
                        // Export takes the same path as backup and writes the same full sync XML.
                        backup();
                    }
                } else if (_mode.equals("restore")) {
                    // Asks for the backup's password in a masked field; the file itself is read
                    // only when OK is pressed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(FileManager.this);
                    final EditText input = new EditText(FileManager.this);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    TextView tv = new TextView(FileManager.this);
                    tv.setText(getResources().getString(R.string.enter_password));
                    LinearLayout layout = new LinearLayout(FileManager.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layout.setLayoutParams(params);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(tv);
                    layout.addView(input);
                    alert.setView(layout);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                final String pwd = input.getText().toString().trim();
                                // The target is the path field, then "/", then the name field, so
                                // a name typed by hand is used as it stands. A missing file throws
                                // and is reported by the outer catch.
                                FileInputStream fIn = new FileInputStream(_pathField.getText().toString() + "/" + _nameField.getText().toString());
                                InputStreamReader isr = new InputStreamReader(fIn);
                                char[] inputBuffer = new char[512];
                                StringBuffer buffer = new StringBuffer();
                                int charRead;
                                // Reads the whole file in 512-char chunks using the platform
                                // default charset. Only the chars actually read are appended, so a
                                // short last chunk adds no stale buffer data.
                                while (-1 != (charRead = isr.read(inputBuffer))) {
                                    buffer.append(new String(inputBuffer, 0, charRead));
                                }
                                fIn.close();
                                final String xml = buffer.toString();
                                // A quick shape check before parsing. The text must begin exactly
                                // with "<datavault", so leading whitespace fails the check, while
                                // trailing whitespace after "</datavault>" is allowed because of
                                // trim.
                                if (xml.startsWith("<datavault") && xml.trim().endsWith("</datavault>")) {
                                    _dialog = new ProgressDialog(FileManager.this);  // displays message while processing
                                    _dialog.setCancelable(false);
                                    _dialog.setMessage(getResources().getString(R.string.loading));
                                    _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    _dialog.show();
                                    // to do something off the main GUI thread
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String txt = getResources().getString(R.string.backup_restored);
                                            boolean success = false;
                                            try {
                                                // A false result from parseXml is reported as a
                                                // password mismatch. Refresh is "yes" only when
                                                // parseXml returns true; an exception keeps it "no"
                                                // and puts the exception text in the message.
                                                if (!DataController.getInstance().parseXml(xml, pwd)) {
                                                    txt = getResources().getString(R.string.password_mismatch);
                                                } else {
                                                    success = true;
                                                }
                                            } catch (Exception e) {
                                                txt = "Error: " + e;
                                            }
                                            _dialog.dismiss();
                                            // Sends the result back to the UI thread to show it
                                            Message msg = _progressHandler.obtainMessage();
                                            Bundle b = new Bundle();
                                            b.putString("msg", txt);
                                            b.putString("refresh", success ? "yes" : "no");
                                            msg.setData(b);
                                            _progressHandler.sendMessage(msg);
                                        }
                                    }).start();
                                } else {
                                    showMessage(getResources().getString(R.string.incorrect_format));
                                }

                            } catch (Exception e) {
                                showMessage("Error:" + e);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else if (_mode.equals("import")) {
                    // Import asks for the password of the exported items. Unlike restore, it
                    // parses on the UI thread with no progress dialog.
                    AlertDialog.Builder alert = new AlertDialog.Builder(FileManager.this);
                    final EditText input = new EditText(FileManager.this);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    TextView tv = new TextView(FileManager.this);
                    tv.setText(getResources().getString(R.string.enter_password_to_import));

                    LinearLayout layout = new LinearLayout(FileManager.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layout.setLayoutParams(params);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(tv);
                    layout.addView(input);
                    alert.setView(layout);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                String pwd = input.getText().toString().trim();
                                FileInputStream fIn = new FileInputStream(_pathField.getText().toString() + "/" + _nameField.getText().toString());
                                InputStreamReader isr = new InputStreamReader(fIn);
                                char[] inputBuffer = new char[512];
                                StringBuffer buffer = new StringBuffer();
                                int charRead;
                                while (-1 != (charRead = isr.read(inputBuffer))) {
                                    buffer.append(new String(inputBuffer, 0, charRead));
                                }
                                fIn.close();
                                String xml = buffer.toString();
                                // Import files must start with "<dvx"; anything else is rejected
                                // before parsing, and the early return leaves the activity open.
                                if (!xml.startsWith("<dvx")) {
                                    showMessage(getResources().getString(R.string.incorrect_dvx));
                                    return;
                                }
                                DataController.getInstance().parseItems(xml, pwd);
                                // Reached only if parseItems did not throw; it always asks the
                                // caller to refresh.
                                showAlert(getResources().getString(R.string.dvx_imported), true);
                            } catch (Exception e) {
                                showMessage("Error:" + e);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
            }
        });
        final Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Cancel returns RESULT_CANCELED with an empty intent, so no "refresh" extra is
                // present.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

    }

    /**
     * At the root getParent is null, so nothing happens there; fill likewise leaves out the ".."
     * row at the root.
     */
    private void upOneLevel() {
        if (currentDirectory.getParent() != null) {
            browseTo(currentDirectory.getParentFile());
        }
    }

    /**
     * A directory becomes currentDirectory, is listed, and clears the name field. Anything else,
     * whether a file or a path that does not exist, only fills the path and name fields for the OK
     * button and leaves the listing as it is.
     */
    private void browseTo(final File aDirectory) {
        if (aDirectory.isDirectory()) {
            currentDirectory = aDirectory;
            fill(aDirectory.listFiles());
            _pathField.setText(aDirectory.getPath());
            _nameField.setText("");
        } else {
            _pathField.setText(aDirectory.getParent());
            _nameField.setText(aDirectory.getName());
        }
    }

    /**
     * Rebuilds the rows from scratch and installs a new adapter each time. listFiles returns null
     * for a folder that cannot be read, and then only ".." is shown. Entries appear in whatever
     * order listFiles gives.
     */
    private void fill(File[] files) {
        directoryEntries.clear();
        if (currentDirectory.getParent() != null) {
            directoryEntries.add("..");
        }
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    directoryEntries.add(file.getAbsolutePath());
                }
            }
        }
        ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, R.layout.fm_row, directoryEntries);
        setListAdapter(fileList);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String selectedFileString = directoryEntries.get(position);
        if (selectedFileString.equals("..")) {
            upOneLevel();
        } else {
            // Rows hold absolute paths, so a File built from the row text points at the right
            // entry whatever currentDirectory is.
            File selectedFile = new File(selectedFileString);
            browseTo(selectedFile);
        }
    }

    /**
     * Backup, restore and a successful import all end here. Pressing OK sets RESULT_OK with
     * "refresh" set to "yes" or "no" and closes the activity.
     */
    void showAlert(String message, final boolean needRefresh) {
        AlertDialog alertDialog = new AlertDialog.Builder(FileManager.this).create();
        alertDialog.setTitle("DataVault");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.appicon);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("refresh", needRefresh ? "yes" : "no");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The action bar's home button closes the activity without setting a result. Every item is
     * reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Overwrites the chosen file (append is false) with DataController's sync XML in the platform
     * default charset. It runs on the UI thread; any failure, such as a missing folder, is shown
     * as a message and the activity stays open.
     */
    protected void backup() {
        try {
            FileOutputStream fOut = new FileOutputStream(_pathField.getText().toString() + "/" + _nameField.getText().toString(), false);
            OutputStreamWriter outWriter = new OutputStreamWriter(fOut);
            outWriter.write(DataController.getInstance().toSyncXml());
            outWriter.flush();
            fOut.close();
            showAlert(getResources().getString(R.string.backup_saved), false);
        } catch (Exception e) {
            showMessage("Error:" + e);
        }
    }

    void enableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.enableTimeout();
    }

    void disableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.disableTimeout();
    }
    /**
     * A Handler built without a looper binds to the thread constructing the activity, so the
     * restore thread's result is shown from there through showAlert. Each message must carry both
     * "msg" and "refresh" strings, since "refresh" is compared without a null check.
     */
    Handler _progressHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            String message = m.getData().getString("msg");
            boolean needRefresh = m.getData().getString("refresh").equals("yes");
            showAlert(message, needRefresh);
        }
    };
}
