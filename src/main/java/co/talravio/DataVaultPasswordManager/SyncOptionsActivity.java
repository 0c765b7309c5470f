/*
 * Shows a two-row sync settings list: a Dropbox row with an auto-sync toggle and the signed-in
 * account name, and a Wi-Fi row that opens SyncWiFiActivity. Whenever data may have changed, the
 * screen finishes with a "refresh" extra of "yes" for its caller, either by passing on the Wi-Fi
 * screen's result or after a Dropbox check. onResume fetches the Dropbox account on a worker
 * thread, stores the name in _displayName and redraws the list. If the toggle was just switched
 * on, it then runs checkDropbox, which uploads local data when the remote file is missing.
 * Failures are reported through showError, which sets _syncFailed so the screen stays open.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class SyncOptionsActivity extends MyListActivity {
    public static final int HELP_ID = 101;

    /**
     * Dropbox account name shown in the first row's hint. It is null until onResume finds a
     * client, empty while the account is loading or after sign-out, and the real name once
     * GetDropboxAccountTask returns.
     */
    private String _displayName;

    /**
     * Row titles; index 0 is always Dropbox and index 1 Wi-Fi, and getView and onListItemClick
     * both branch on these positions.
     */
    private Vector<String> listContent = new Vector<String>();
    private SyncOptionAdapter _mAdapter;
    /**
     * Set only when the user switches the toggle on and cleared before checkDropbox runs, so one
     * switch-on leads to at most one automatic check on a later onResume.
     */
    private boolean checkDropbox = false;
    /**
     * Reset at the start of each checkDropbox run and set by showError; the finally block reads it
     * to decide whether to close the screen.
     */
    private boolean _syncFailed;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every row and option read goes through DataController, so without an instance the
        // activity closes before inflating anything.
        if (DataController.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.sync_settings);

        listContent.add(getResources().getString(R.string.dropbox_sync_option));
        listContent.add(getResources().getString(R.string.wifi_sync_option));

        setListAdapter(_mAdapter = new SyncOptionAdapter());
        ListView lv = getListView();
        // Lets the toggle inside a row take focus and clicks of its own, separately from the row
        // click.
        lv.setItemsCanFocus(true);

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {

        }
        else if (position == 1) {
           // Request code 100; the outcome arrives in onActivityResult, which only acts on
           // RESULT_OK.
           startActivityForResult(new Intent(this, SyncWiFiActivity.class), 100);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SyncWiFiActivity returns RESULT_OK with "refresh" set to "yes" or "no"; only "yes" is
        // passed up to this screen's caller, and then this screen closes too.
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String refresh = extras.getString("refresh");
            if (refresh.equals("yes")) {
                Intent intent = new Intent();
                intent.putExtra("refresh", "yes");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult gives the caller RESULT_CANCELED, so it does not
            // refresh.
            finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looking up the Dropbox client happens off the UI thread; every change to _displayName
        // and the list is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DropboxClientFactory.getClient(SyncOptionsActivity.this) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty name makes the first row's hint read as the hint text
                            // followed by " ()." until the account arrives.
                            _displayName = "";
                        }
                    });

                    new GetDropboxAccountTask(DropboxClientFactory.getClient(SyncOptionsActivity.this), new GetDropboxAccountTask.Callback() {
                        @Override
                        public void onComplete(final FullAccount result) {
                            if (result != null && result.getName() != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _displayName = result.getName().getDisplayName();

                                        _mAdapter.notifyDataSetChanged();
                                        getListView().invalidate();
                                    }
                                });

                                // The check runs only when auto-sync is stored as "1" and the
                                // toggle was switched on during this visit. The flag is cleared
                                // first, so a later resume will not trigger it again.
                                String autoSync = DataController.getInstance().getOption("DropboxAutoSync");
                                if (autoSync != null && autoSync.equals("1") &&
                                        checkDropbox) {

                                    if (DropboxClientFactory.getClient(SyncOptionsActivity.this) != null) {
                                        checkDropbox = false;

                                        checkDropbox();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // On failure only a log entry is written; _displayName stays empty and
                            // the list is not redrawn.
                            Log.e(getClass().getName(), "Failed to get account details.", e);
                        }
                    }).execute();
                }
            }
        }).start();
    }

    /**
     * Checks whether the vault file exists on Dropbox and uploads the local data when it does not.
     * A spinner blocks the screen while a worker thread does the network work, and the finally
     * block always dismisses it. The screen then closes with refresh "yes" unless showError was
     * called.
     */
    public void checkDropbox() {
        String autoSync = DataController.getInstance().getOption("DropboxAutoSync");
        // Nothing happens, not even the spinner, when auto-sync is off or the app is in the
        // background.
        if (autoSync == null || !autoSync.equals("1") || ((DataVaultApp)getApplication()).isAppInBackground())
            return;

        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the spinner before the finally block dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.synchronizing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        _syncFailed = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("DataVault", "Loading DataVault.dvx from Dropbox");

                    // Get the reference to the Connectivity Manager
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                    // Get a reference to the ActiveNetworkInfo
                    NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                    // Check if device is connected to network
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        // With no network nothing is sent, and the finally block still closes the
                        // screen with refresh "yes".
                        Log.d("DataVault", "Abort sync: network is not available!");
                    }
                    else {
                        if (DropboxClientFactory.getClient(SyncOptionsActivity.this) != null) {
                            // The Dropbox SDK's getMetadata throws GetMetadataErrorException when
                            // the path lookup fails; that case is handled below as the file being
                            // absent.
                            DropboxClientFactory.getClient(SyncOptionsActivity.this).files().getMetadata("/DataVault.dvx");
                            // When the file already exists, nothing is uploaded; the worker waits
                            // ten seconds before the screen closes.
                            Thread.sleep(10000);
                        }
                    }
                }
                catch (GetMetadataErrorException e) {
                    // The file is not on Dropbox yet: upload the local data
                    try {
                        // The whole vault is serialized by toSyncXml and written over
                        // "/DataVault.dvx".
                        String xml = DataController.getInstance().toSyncXml();

                        ByteArrayInputStream inputStream = new ByteArrayInputStream( xml.getBytes() );

                        //Update and write file
                        FileMetadata fileMetadata = DropboxClientFactory.getClient(SyncOptionsActivity.this).files().uploadBuilder("/DataVault.dvx").withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream);
                        Thread.sleep(1000);
                        // LastSyncDate is stored as the server modification time in milliseconds
                        // since the epoch, as decimal text.
                        DataController.getInstance().updateOption("LastSyncDate", "" + fileMetadata.getServerModified().getTime());
                    }
                    catch (Exception ex) {
                        // showError marks the run as failed, so the finally block leaves the
                        // screen open with the error dialog.
                        showError("SaveToDropbox Error:" + ex);
                        Log.d("oDropbox Error:", "" + ex);
                    }
                }
                catch (Exception e) {
                    Log.d("Dropbox Error:", "" + e);
                    showError("Check Dropbox Error:" + e);

                } finally {
                    // This runs after every outcome: no network, file found, upload done, or
                    // error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // After an error the screen stays open with its message.
                            if (_syncFailed)
                                return;
                            Intent intent = new Intent();
                            intent.putExtra("refresh", "yes");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sets the failure flag at once, on the calling thread, then posts an alert with the message
     * to the UI thread. The OK button only closes the alert.
     */
    void showError(String message) {
        _syncFailed = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(SyncOptionsActivity.this).create();
                alertDialog.setTitle("DataVault");
                alertDialog.setMessage(message);
                alertDialog.setIcon(R.drawable.appicon);

                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Binds each title in listContent to a row3 layout with an icon, a title, a hint line and a
     * toggle.
     */
    class SyncOptionAdapter extends ArrayAdapter<String> {
        SyncOptionAdapter() {
            super(SyncOptionsActivity.this, R.layout.row3, listContent);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused, so every view property below is set on each call,
            // including toggle visibility and state.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.row3, parent, false);
            }

            ImageView icon = row.findViewById(R.id.icon);

            String titleStr = listContent.get(position);
            String resStr = "";
            // DisplayTheme "1" selects white icons for the dark theme; any other value selects
            // black ones.
            boolean darkTheme = DataController.getInstance().getOption("DisplayTheme").equals("1");
            if (darkTheme) {
                if (position == 0) {
                    resStr = "ic_cloud_white_48dp";
                }
                else if (position == 1) {
                    resStr = "ic_wifi_white_48dp";
                }
            }
            else {
                if (position == 0) {
                    resStr = "ic_cloud_black_48dp";
                }
                else if (position == 1) {
                    resStr = "ic_wifi_black_48dp";
                }
            }

            String labelStr = "";
            if (position == 0) {
                // For example, with the name "x" the hint reads as the hint text followed by "
                // (x).". A null name, before any client is found, adds a period and trailing
                // spaces instead.
                labelStr = (_displayName != null)? getResources().getString(R.string.dropbox_sync_hint) + " (" + _displayName + ")." : getResources().getString(R.string.dropbox_sync_hint) + ".              ";
            }
            else if (position == 1) {
                labelStr = getResources().getString(R.string.wifi_sync_hint);
            }

            TextView tv = row.findViewById(R.id.label);
            tv.setText(titleStr);

            tv = row.findViewById(R.id.label2);
            tv.setHint(labelStr);

            icon.setPadding(2, 2, 2, 7);
            icon.setImageResource(getResId(resStr));

            final ToggleButton toggleButton = row.findViewById(R.id.toggleButton);

            // Only the Dropbox row has a toggle. The Wi-Fi row hides it with GONE, which matters
            // because a recycled row may have shown it before.
            if (position == 0) {
                toggleButton.setVisibility(View.VISIBLE);

                toggleButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            if (toggleButton.isChecked()) {
                                // Switching on stores the option as "1" and starts Dropbox
                                // authentication if needed. The flag makes the next onResume run
                                // checkDropbox.
                                checkDropbox = true;

                                DataController.getInstance().updateOption("DropboxAutoSync", "1");

                                if (!DropboxClientFactory.isLogged(SyncOptionsActivity.this))
                                    DropboxClientFactory.startAuth(SyncOptionsActivity.this);

                                ((DataVaultApp) getApplication()).disableTimeout();
                             }
                            else {
                                // Switching off stores "0", ends the Dropbox session and clears
                                // the shown account name at once.
                                checkDropbox = false;

                                DataController.getInstance().updateOption("DropboxAutoSync", "0");

                                DropboxClientFactory.stopAuth(SyncOptionsActivity.this);


                                _displayName = "";

                                _mAdapter.notifyDataSetChanged();
                                getListView().invalidate();
                            }
                        } catch (Exception e) {
                            showMessage(e.getMessage());
                        }
                    }
                });

                // The toggle is always set from the stored option, so a recycled row never keeps
                // an old checked state.
                String autoSync = DataController.getInstance().getOption("DropboxAutoSync");
                if (autoSync != null && autoSync.equals("1"))
                    toggleButton.setChecked(true);
                else
                    toggleButton.setChecked(false);
            }
            else {
                toggleButton.setVisibility(View.GONE);
            }

            return row;
        }
    }
}
