/*
 * Lists the ".dvx" backups in the Dropbox "/DataVault" folder and restores the one the user taps
 * into DataController. onCreate wires the link/unlink and reload buttons. onResume checks on a
 * background thread whether a Dropbox client exists and, once the account name arrives, calls
 * onConnect to fill listContent, which ManageAdapter displays. onListItemClick downloads the
 * chosen file on a worker thread, checks its size and XML envelope, and parses it with the current
 * master password, asking for another password if that fails. The single _dialog field is shared
 * by whichever listing or download is running, and worker threads post most UI changes through
 * runOnUiThread.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class RestoreDropBoxActivity extends MyListActivity
{
    private Button _reloadButton;
    private Button _logoutButton;
    /**
     * One spinner dialog reused by onConnect and onListItemClick; each call replaces it with a new
     * instance, and the worker threads dismiss whichever instance is current.
     */
    private ProgressDialog _dialog;
    private TextView _logoutText;


    /**
     * Backing list shared with ManageAdapter, which receives it in its constructor, so clearing or
     * filling it and then calling notifyDataSetChanged changes the visible rows; it is only
     * modified on the UI thread.
     */
    private Vector<String> listContent = new Vector<String>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a DataController instance there is nothing to restore into, so the activity
        // closes before inflating its layout.
        if (DataController.getInstance() == null)
        {
            finish();
            return;
        }
        this.setContentView(R.layout.dropbox_restore);

        _logoutText = this.findViewById(R.id.logout_label);
        _logoutButton = this.findViewById(R.id.logout_button);
        _logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts as a toggle. When linked, unlinking also empties the listed backups so
                // names from the old account don't linger. When not linked, startAuth begins
                // linking and the button label is switched at once; onResume later rewrites both
                // labels according to whether a client exists.
                if (DropboxClientFactory.isLogged(RestoreDropBoxActivity.this))
                {
                    DropboxClientFactory.stopAuth(RestoreDropBoxActivity.this);
                    listContent.removeAllElements();
                    ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                    _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                    _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                }
                else
                {
                    DropboxClientFactory.startAuth(RestoreDropBoxActivity.this);
                    _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));
                }
            }
        });

        this._reloadButton = findViewById(R.id.reload_button);
        this._reloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reload only lists the folder when linked; otherwise it just shows the not-logged
                // message.
                if (DropboxClientFactory.isLogged(RestoreDropBoxActivity.this))
                    onConnect();
                else
                    showMessage(getResources().getString(R.string.not_logged_dropbox));

            }
        });


        this.setListAdapter(new ManageAdapter());

        ListView lv = getListView();
        lv.setSelector(R.drawable.selector);
        lv.setItemsCanFocus(true);
    }

    /**
     * Refreshes the backup list. With no active network it offers to open wireless settings and
     * returns before creating any dialog or thread. Otherwise it shows the spinner and lists the
     * folder on a new thread. It must be called on the UI thread because it builds dialogs.
     */
    public void onConnect()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.no_connection));
                builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
                builder.show();

                return;
            }

            {
                this._dialog = new ProgressDialog(RestoreDropBoxActivity.this);
                this._dialog.setCancelable(true);
                this._dialog.setMessage(getResources().getString(R.string.connecting_message));
                this._dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this._dialog.show();
            }

            new Thread(new Runnable()
            {
                public void run()
                {
                    // A null client means no linked account; showAlert with refresh false then
                    // finishes the activity once OK is pressed.
                    if (DropboxClientFactory.getClient(RestoreDropBoxActivity.this) == null)
                    {
                        _dialog.dismiss();
                        showAlert(getResources().getString(R.string.not_logged_dropbox), false);
                        return;
                    }

                    // The list is built here and handed to the UI thread, which alone changes
                    // what the adapter shows.
                    final Vector<String> names = new Vector<String>();

                    try
                    {
                        String path = "/DataVault";

                        // The listed folder is the same one onListItemClick downloads from, so
                        // every name shown can be fetched as "/DataVault/" + name.
                        ListFolderResult result = DropboxClientFactory.getClient(RestoreDropBoxActivity.this).files().listFolder(path);

                        // Only names ending in ".dvx" are kept; for example entries "b.dvx",
                        // "notes.txt" and "a.dvx" become ["a.dvx", "b.dvx"] after the sort.
                        for (Metadata metadata : result.getEntries())
                        {
                            if (metadata.getName().endsWith(".dvx"))
                                names.add(metadata.getName());
                        }

                        // ComparatorByName compares toString values, so this is plain
                        // case-sensitive String ordering: "Z.dvx" sorts before "a.dvx".
                        Collections.sort(names, new ComparatorByName());

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                listContent.removeAllElements();
                                listContent.addAll(names);
                                ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                                getListView().invalidateViews();
                            }
                        });
                    } catch (final Exception e)
                    {
                        // On any failure the list is emptied rather than left showing stale names,
                        // and the exception text is shown.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                listContent.removeAllElements();
                                ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                                showMessage("DropBox Error:" + e);
                            }
                        });
                    }

                    // Reached after both the success and the failure path, so the spinner always
                    // closes once listing ends.
                    _dialog.dismiss();
                }
            }).start();
        } catch (final Exception e)
        {
            // Covers only the connectivity check and dialog setup on the calling thread; failures
            // inside the worker are handled by its own catch.
            showMessage("DropBox Error:" + e);
        }


    }

    /**
     * The tapped position indexes listContent directly because the adapter is backed by that list.
     * The network check mirrors onConnect's.
     */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
        // The name is captured before the thread starts, so a later list refresh cannot change
        // which file is downloaded.
        final String fileName = listContent.get(position);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.no_connection));
            builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {

                }
            });
            builder.show();

            return;
        }

        {
            this._dialog = new ProgressDialog(RestoreDropBoxActivity.this);
            this._dialog.setCancelable(true);
            this._dialog.setMessage(getResources().getString(R.string.connecting_message));
            this._dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this._dialog.show();
        }


        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    DbxDownloader<FileMetadata> result = DropboxClientFactory.getClient(RestoreDropBoxActivity.this).files().download("/DataVault/" + fileName);

                    if (result != null)
                    {
                        FileMetadata metadata = result.download(outputStream);
                        // The whole file is buffered, then accepted only if the reported size is
                        // nonzero and equals the bytes received. For example, metadata of 2048
                        // with 2048 buffered bytes passes, while an empty file or a short read
                        // falls through to incorrect_format.
                        if (metadata.getSize() > 0 && metadata.getSize() == outputStream.size())
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    _dialog.setMessage("Downloading... ");
                                }
                            });
                            // ByteArrayOutputStream.toString decodes with the platform default
                            // charset.
                            final String xml = outputStream.toString();

                            // The text must begin exactly with "<datavault", so leading whitespace
                            // or an XML declaration fails; trailing whitespace is tolerated
                            // because of the trim before endsWith.
                            if (xml.startsWith("<datavault") && xml.trim().endsWith("</datavault>"))
                            {
                                // The backup is first tried with the current master password.
                                // Success finishes with refresh "yes" so the caller reloads.
                                // Failure prompts, on the UI thread, for the password the backup
                                // was made with.
                                if (DataController.getInstance().parseXml(xml, DataController.getInstance().getPwd()))
                                    showAlert(getResources().getString(R.string.backup_restored), true);
                                else
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(RestoreDropBoxActivity.this);

                                            final EditText input = new EditText(RestoreDropBoxActivity.this);
                                            input.setTransformationMethod(PasswordTransformationMethod.getInstance());


                                            TextView label = new TextView(RestoreDropBoxActivity.this);
                                            label.setText(getResources().getString(R.string.enter_password));


                                            LinearLayout main = new LinearLayout(RestoreDropBoxActivity.this);
                                            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                                            main.setOrientation(LinearLayout.VERTICAL);
                                            main.addView(label);
                                            main.addView(input);

                                            alert.setView(main);

                                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    // Leading and trailing spaces in the entered
                                                    // password are dropped before parsing.
                                                    final String pwd = input.getText().toString().trim();

                                                    // The same _dialog is shown again because the
                                                    // download thread dismisses it as soon as it has
                                                    // queued this prompt.
                                                    _dialog.setMessage("Decrypting... ");
                                                    _dialog.show();

                                                    new Thread(new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            try
                                                            {
                                                                // The second parse runs off the UI thread. A wrong
                                                                // password reports password_mismatch through
                                                                // showError, which leaves the activity open so the
                                                                // user can try again or pick another file.
                                                                boolean restored = DataController.getInstance().parseXml(xml, pwd);

                                                                _dialog.dismiss();

                                                                if (restored)
                                                                    showAlert(getResources().getString(R.string.backup_restored), true);
                                                                else
                                                                    showError(getResources().getString(R.string.password_mismatch));
                                                            } catch (final Exception e)
                                                            {
                                                                _dialog.dismiss();
                                                                showError("Error:" + e);
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            });

                                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    dialog.cancel();
                                                }
                                            });

                                            alert.show();
                                        }
                                    });
                            }
                            else
                                showError(getResources().getString(R.string.incorrect_format));
                        }
                        else
                            showError(getResources().getString(R.string.incorrect_format));
                    }
                } catch (final Exception e)
                {
                    showError("Error:" + e);
                }
                // Runs on every path, including right after the password prompt has been queued.
                _dialog.dismiss();

            }
        }).start();


    }

    /**
     * Shows a message whose OK only closes the dialog, keeping the user on the list; showAlert, by
     * contrast, ends the activity.
     */
    void showError(final String text)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog alertDialog = new AlertDialog.Builder(RestoreDropBoxActivity.this).create();
                alertDialog.setTitle("DataVault");
                alertDialog.setMessage(text);
                alertDialog.setIcon(R.drawable.appicon);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alertDialog.show();
            }
        });
    }


    /**
     * OK returns RESULT_OK with a "refresh" extra of "yes" or "no" and finishes. The isFinishing
     * check skips the dialog entirely once the activity is already closing.
     */
    void showAlert(final String text, final boolean refresh)
    {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog alertDialog = new AlertDialog.Builder(RestoreDropBoxActivity.this).create();
                alertDialog.setTitle("DataVault");
                alertDialog.setMessage(text);
                alertDialog.setIcon(R.drawable.appicon);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("refresh", refresh ? "yes" : "no");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * On every resume a background thread checks for a client. With one, it blanks the account
     * label and fetches the account. A returned name fills the labels and calls onConnect, so
     * returning from linking lists backups without pressing reload. A failed lookup is only
     * logged. Without a client, the labels are reset to the unlinked state.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        new Thread(new Runnable()
        {
            public void run()
            {
                if (DropboxClientFactory.getClient(RestoreDropBoxActivity.this) != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            _logoutText.setText("");
                        }
                    });
                    GetDropboxAccountTask task = new GetDropboxAccountTask(DropboxClientFactory.getClient(RestoreDropBoxActivity.this), new GetDropboxAccountTask.Callback()
                    {
                        @Override
                        public void onComplete(final FullAccount result)
                        {

                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (result != null && result.getName() != null)
                                    {
                                        _logoutText.setText(getResources().getString(R.string.logged_as) + " " + result.getName().getDisplayName());
                                        _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));

                                        // Runs inside runOnUiThread, which onConnect needs for its
                                        // dialogs.
                                        onConnect();

                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            Log.e(getClass().getName(), "Failed to get account details.", e);
                        }
                    });
                    task.execute();
                }
                else
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                            _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                        }
                    });
            }
        }).start();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the activity; every item is reported as handled.
        if (item.getItemId() == android.R.id.home)
            finish();

        return true;
    }


    /**
     * Adapter over listContent. getView reuses convertView when one is given, otherwise inflates
     * R.layout.row, and sets the label from the same list.
     */
    class ManageAdapter extends ArrayAdapter<String>
    {
        ManageAdapter()
        {
            super(RestoreDropBoxActivity.this, R.layout.row, listContent);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.row, parent, false);
            }
            TextView label = row.findViewById(R.id.label);
            label.setText(listContent.get(position));

            return (row);
        }
    }

    /**
     * Orders by toString, which for the Strings sorted in onConnect is their natural lexicographic
     * order.
     */
    public class ComparatorByName implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            return (o1.toString().compareTo(o2.toString()));
        }
    }
}
