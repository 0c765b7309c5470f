/*
 * Sends the vault to a sync service on the local network over HTTP and loads the service's reply
 * as the new data. The address and port fields are filled from the "Addr" and "Port" options and
 * saved back when the sync button is pressed. The button handler checks Wi-Fi, then a worker
 * thread posts toSyncXml() and parses a well-formed reply with the current password. The result
 * travels in a Bundle through _progressHandler to the UI thread, where showAlert displays it. On
 * OK the activity finishes with a "refresh" extra that the caller reads.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SyncWiFiActivity extends MyActivity {
    private Button _okButton;

    /**
     * Created on the UI thread, so handleMessage runs there. It expects the Bundle keys "msg" and
     * "refresh" that the worker thread fills in.
     */
    Handler _progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("msg");
            boolean refresh = msg.getData().getString("refresh").equals("yes");

            showAlert(message, refresh);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DataController.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.wifi_sync);

        String addr = DataController.getInstance().getOption("Addr");
        String port = DataController.getInstance().getOption("Port");

        final EditText addrField = findViewById(R.id.address);
        // Keeps the keyboard from switching to a full-screen editor, for example in landscape, so
        // the fields stay visible.
        addrField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addrField.setText(addr);

        final EditText portField = findViewById(R.id.port);
        portField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        portField.setText(port);

        _okButton = findViewById(R.id.sync_button);
        _okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ConnectivityManager connManager = (ConnectivityManager) SyncWiFiActivity.this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A Wi-Fi network that is still connecting counts as available.
                    Boolean isWiFi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

                    // Without Wi-Fi the user is offered the system Wi-Fi settings, and no sync is
                    // started.
                    if (!isWiFi) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SyncWiFiActivity.this);
                        builder.setMessage(getResources().getString(R.string.no_connection));
                        builder.setPositiveButton(getResources().getString(R.string.yes_button_name),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // We clicked yes, start a new settings activity

                                                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                            }
                                        });
                        builder.setNegativeButton(getResources().getString(R.string.no_button_name),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // User clicked Cancel.  Do nothing.
                                            }
                                        });

                        builder.show();

                        return;
                    }

                    // Disabled so a second tap cannot start a parallel sync; the OK handler in
                    // showAlert enables it again.
                    _okButton.setEnabled(false);

                    // The typed address and port are saved before the attempt, so they are kept
                    // even when the sync fails.
                    DataController.getInstance().updateOption("Addr", addrField.getText().toString());
                    DataController.getInstance().updateOption("Port", portField.getText().toString());

                    final ProgressDialog progressDialog = new ProgressDialog(SyncWiFiActivity.this);
                    // Cancelling the spinner only hides it; the worker thread keeps running and
                    // still reports through the handler.
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage(getResources().getString(R.string.synchronizing));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        public void run() {
                            // The outcome defaults to success; every failure branch below replaces
                            // the message and sets rc to false.
                            String message = getResources().getString(R.string.sync_completed);
                            boolean rc = true;

                            try {
                                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                if (!wm.isWifiEnabled())
                                    wm.setWifiEnabled(true);

                                URL url = new URL("http://" +  addrField.getText().toString() + ":" +  portField.getText().toString());

                                URLConnection conn = url.openConnection();

                                conn.setRequestProperty("METHOD", "POST");
                                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                                // With setDoOutput(true), HttpURLConnection sends the request as a
                                // POST carrying the body written below.
                                conn.setDoOutput(true);
                                conn.setDoInput(true);

                                HttpURLConnection httpurlConnection = (HttpURLConnection) conn;

                                OutputStream out = httpurlConnection.getOutputStream();

                                out.write(DataController.getInstance().toSyncXml().getBytes());

                                // getResponseCode sends the request and waits for the reply; any
                                // status other than 200 is treated as the wrong kind of service.
                                if (httpurlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    InputStream inputStream = httpurlConnection.getInputStream();

                                    byte[] BUFFER = new byte[512];
                                    ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

                                    // Reads the reply in 512-byte chunks until read returns -1 at
                                    // end of stream.
                                    while( true ) {
                                        int l = inputStream.read( BUFFER );

                                        if( -1 == l )
                                            break;

                                        byteArrayBuffer.write(BUFFER, 0, l);
                                    }

                                    out.close();
                                    inputStream.close();

                                    String strResult = byteArrayBuffer.toString();

                                    // The reply counts as vault data only if it starts with
                                    // "<datavault" and, after trimming whitespace, ends with the
                                    // closing tag.
                                    if (strResult.startsWith("<datavault") &&
                                            strResult.trim().endsWith("</datavault>")) {
                                        // parseXml is given the current password; a false result
                                        // is reported as a password mismatch.
                                        if (!DataController.getInstance().parseXml(strResult, DataController.getInstance().getPwd())) {

                                            message = getResources().getString(R.string.sync_password_mismatch);
                                            rc = false;
                                        }
                                    }
                                    else {
                                        message = getResources().getString(R.string.incorrect_sync_service);
                                        rc = false;
                                    }
                                }
                                else {
                                    message = getResources().getString(R.string.incorrect_sync_service);
                                    rc = false;
                                }
                            }
                            catch(Exception e)  {
                                // Any failure, from building the URL to reading the reply, is
                                // reported as a connection failure.
                                message = getResources().getString(R.string.unable_to_connection);
                                rc = false;
                            }

                            progressDialog.dismiss();
                            Message msg = _progressHandler.obtainMessage();
                            Bundle b = new Bundle();

                            b.putString("msg", message);
                            // "yes" only on full success; the caller refreshes only then.
                            b.putString("refresh", rc ? "yes" : "no");
                            msg.setData(b);
                            _progressHandler.sendMessage(msg);
                        }
                    }).start();


                }
                catch(Exception e)  {
                    // Covers failures raised on the UI thread while preparing the sync, before the
                    // worker thread starts.
                    showMessage(getResources().getString(R.string.unable_to_connection));
                }

            }
        });

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    void showAlert(String message, boolean refresh) {
        // Skips the dialog if the activity is already closing, since the worker may report after
        // the user has left.
        if (isFinishing()) return;

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DataVault");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.appicon);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _okButton.setEnabled(true);
                    Intent intent = new Intent();
                    // The result is always RESULT_OK, and the flag tells the caller whether data
                    // changed; SyncOptionsActivity forwards only "yes".
                    intent.putExtra("refresh", refresh ? "yes" : "no");
                    setResult(RESULT_OK, intent);
                    finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            // RESULT_CANCELED makes the caller skip its refresh handling.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return true;
    }
}
