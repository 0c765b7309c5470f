/*
 * Uploads the serialised vault to the user's Dropbox under /DataVault/ with a file name the user
 * can edit, and links or unlinks the account. Network work runs on plain background threads. The
 * backup button starts one that gets the client, uploads, and posts the outcome through
 * _messageHandler to the main thread, where showAlert ends the screen with refresh "no". onResume
 * starts another thread that checks the login and, if the account is linked, runs
 * GetDropboxAccountTask to show the account name. DropboxClientFactory holds the login state, and
 * all of these paths consult it.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayInputStream;

public class BackupDropBoxActivity extends MyActivity {

    private EditText _nameField;
    private Button _logoutButton;
    private Button _okButton;
    private TextView _logoutText;
    private ProgressDialog _dialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DataController.getInstance() == null) {
            finish();
            return;
        }
        setContentView(R.layout.dropbox_backup);
        _logoutText = findViewById(R.id.logout_label);
        _nameField = findViewById(R.id.name);
        // The default name carries a timestamp and the device model, so backups from different
        // devices get distinct names; an upload with a name that already exists replaces that
        // file.
        _nameField.setText("DataVaultBackup-" + Utils.formatDateTime(System.currentTimeMillis()) + "(" + Build.MODEL + ").dvx");
        _logoutButton = findViewById(R.id.logout_button);
        // When not linked, the label switches to "unlink" right after startAuth, before sign-in
        // completes; onResume later resets both labels from the real client state.
        _logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DropboxClientFactory.isLogged(BackupDropBoxActivity.this)) {
                    DropboxClientFactory.stopAuth(BackupDropBoxActivity.this);
                    _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                    _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                }
                else {
                    DropboxClientFactory.startAuth(BackupDropBoxActivity.this);
                    _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));
                }
            }
        });

        _okButton = findViewById(R.id.backup_button);
        _okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The network is checked before any Dropbox call. Without a connection, the
                    // user is offered the wireless settings screen instead.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
						// Disabled so a second tap cannot start a parallel upload; it is never
						// re-enabled, because every outcome ends in an alert that finishes the
						// screen.
						_okButton.setEnabled(false);
                        _dialog = new ProgressDialog(BackupDropBoxActivity.this);
                        // Cancelling the progress dialog only hides it; the upload thread keeps
                        // running and still reports its result.
                        _dialog.setCancelable(true);
                        _dialog.setMessage(getResources().getString(R.string.connecting_message));
                        _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        _dialog.show();
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
								// This runs on the background thread; showAlert is callable from
								// here because it moves its work to the UI thread with
								// runOnUiThread.
								DbxClientV2 dbxClientV2 = DropboxClientFactory.getClient(BackupDropBoxActivity.this);
								if (dbxClientV2 == null) {
									_dialog.dismiss();
									showAlert(getResources().getString(R.string.not_logged_dropbox), false);
									return;
								}
                                // Starts as the success text and is replaced with the exception
                                // text on any failure; both outcomes go through sendMessage with
                                // refresh false.
                                String returnString = getResources().getString(R.string.dropbox_success_saved);
                                try {
                                    String resultStr = DataController.getInstance().toSyncXml();
                                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(resultStr.getBytes());
                                    // The file name is read when the upload starts, so edits made
                                    // up to the tap are used.
                                    final String fileName = _nameField.getText().toString();
									DropboxClientFactory.getClient(BackupDropBoxActivity.this).files().uploadBuilder("/DataVault/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(byteArrayInputStream);
                                }
                                catch (Exception e) {
                                    returnString = "DropBox Error: " + e;
                                }
                                _dialog.dismiss();
                                sendMessage(returnString, false);
                            }
                        });
                        thread.start();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BackupDropBoxActivity.this);
                        builder.setMessage(getResources().getString(R.string.no_connection));
                        builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
                catch (Exception e) {
                    showMessage("DropBox Error:" + e);
                }
            }
        });

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                BackupDropBoxActivity.this.setResult(RESULT_CANCELED, data);
                finish();
            }
        });
    }

    /**
     * Created without a Looper, so it is bound to the thread that builds the activity, the main
     * thread. It turns the Bundle back into showAlert arguments. The "refresh" key must be present
     * or equals throws; sendMessage always sets it.
     */
    Handler _messageHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            String msg = bundle.getString("msg");
            boolean refresh = bundle.getString("refresh").equals("yes");
            showAlert(msg, refresh);
        }
    };

    /**
     * Replaces the progress dialog's text, so _dialog must already exist when setProgress posts to
     * it.
     */
    Handler _progressHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            String msg = bundle.getString("msg");
            _dialog.setMessage(msg);
        }
    };

    void sendMessage(String msg, boolean refresh) {
        Message message = _messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("refresh", refresh?"yes":"no");
        message.setData(bundle);
        _messageHandler.sendMessage(message);
    }

    void setProgress(String msg) {
        Message message = _progressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        _progressHandler.sendMessage(message);
    }

    /**
     * The isFinishing check skips the alert when the upload result arrives after the screen has
     * begun to close. runOnUiThread lets the background threads call this directly.
     */
    void showAlert(final String message, final boolean refresh) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(BackupDropBoxActivity.this).create();
                alertDialog.setTitle("DataVault");
                alertDialog.setMessage(message);
                alertDialog.setIcon(R.drawable.appicon);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("refresh", refresh?"yes":"no");
                        BackupDropBoxActivity.this.setResult(RESULT_OK, data);
                        finish();
                    }
                });
                alertDialog.show();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The client lookup runs off the main thread, and every label change is posted back with
        // runOnUiThread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
				DbxClientV2 dbxClientV2 = DropboxClientFactory.getClient(BackupDropBoxActivity.this);
				if (dbxClientV2 != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _logoutText.setText("");
                        }
                    });
					// The account name is shown only when the result and its name are non-null.
					// Errors are only logged, which leaves the label empty after the earlier
					// clear.
					new GetDropboxAccountTask(DropboxClientFactory.getClient(BackupDropBoxActivity.this),
							new GetDropboxAccountTask.Callback() {
								@Override
								public void onComplete(final FullAccount result) {
									if (result != null && result.getName() != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _logoutText.setText(getResources().getString(R.string.logged_as) + " " + result.getName().getDisplayName());
                                                _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));
                                            }
                                        });
									}
								}
								@Override
								public void onError(Exception e) {
									Log.e(getClass().getName(), "Failed to get account details.", e);
								}
							}).execute();
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                            _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                        }
                    });
                }
            }
        });
        thread.start();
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
