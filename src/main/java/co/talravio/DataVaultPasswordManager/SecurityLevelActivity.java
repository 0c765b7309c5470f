/*
 * Lets the user switch between two master-password schemes, offered as spinner index 0 and 1, and
 * re-encrypts the stored data in a background SetupTask. onCreate preselects the spinner from the
 * "LogMode" option. The OK button requires a master password of at least 4 characters before
 * calling setup, and SetupTask reads the spinner position in doInBackground to decide which
 * options to write. Success returns RESULT_OK; Cancel and the back key return RESULT_CANCELED.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class SecurityLevelActivity extends MyActivity implements AdapterView.OnItemSelectedListener
{
    private Spinner _securityField;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (DataController.getInstance() == null)
        {
            finish();
            return;
        }
        this.setContentView(R.layout.security);

        this._securityField = findViewById(R.id.spinner);

        _securityField.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Standard AES-128", "Advanced AES-256"});

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _securityField.setAdapter(adapter);

        // Only "1" selects index 1; any other stored value selects index 0.
        if (DataController.getInstance().getOption("LogMode").equals("1"))
            _securityField.setSelection(1);
        else
            _securityField.setSelection(0);

        Button button = this.findViewById(R.id.ok_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (SecurityLevelActivity.this._securityField.getSelectedItemPosition() == 0)
                {
                    // The length check precedes setup in every branch; index 1's xpwd step needs
                    // at least one character to take the first and last.
                    if (DataController.getInstance().getPwd().length() < 4)
                    {
                        showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                        return;
                    }

                    setup();
                }
                else
                {
                    // Both outcomes of the "iap" option run the same length check and setup.
                    if (DataController.getInstance().getOption("iap").equals("1"))
                    {
                        if (DataController.getInstance().getPwd().length() < 4)
                        {
                            showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                            return;
                        }

                        setup();

                    }
                    else
                    {
                        if (DataController.getInstance().getPwd().length() < 4)
                        {
                            showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                            return;
                        }

                        setup();
                    }
                }
            }
        });

        button = this.findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }


    /**
     * Hands the current master password to SetupTask. Exceptions thrown while starting the task
     * are shown here; failures inside the task are reported by onPostExecute.
     */
    void setup()
    {
        try
        {
            new SetupTask().execute(DataController.getInstance().getPwd());
        } catch (Exception e)
        {
            showMessage("Setup Error:" + e);
        }
    }

    /**
     * Back returns RESULT_CANCELED with an empty intent, as the Cancel button does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            super.setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    void enableTimeOut()
    {
        ((DataVaultApp) getApplication()).enableTimeout();
    }

    void disableTimeOut()
    {
        ((DataVaultApp) getApplication()).disableTimeout();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    /**
     * Shows a progress dialog, switches schemes in doInBackground, then finishes or reports. error
     * stays null unless an exception is caught.
     */
    private class SetupTask extends AsyncTask<String, Void, Void>
    {
        private ProgressDialog progressDialog = new ProgressDialog(SecurityLevelActivity.this);

        private String error = null;

        protected void onPreExecute()
        {
            this.progressDialog.setMessage("Encrypting/decrypting data\nPlease wait...");
            this.progressDialog.show();
        }

        protected Void doInBackground(String... params)
        {
            try
            {
                // Index 0 sets LogMode "0" and stores a Base64 SHA-256 hash of the password as
                // "Pwd". setPwd is called with a null key and IV before changePwd, and "Key" is
                // cleared only afterwards.
                if (SecurityLevelActivity.this._securityField.getSelectedItemPosition() == 0)
                {
                    DataController.getInstance().updateOption("LogMode", "0");

                    MessageDigest digester = MessageDigest.getInstance("SHA256");

                    // getBytes uses the platform default charset, so the hash depends on it for
                    // non-ASCII passwords.
                    String hash = new String(Base64.encode(digester.digest(params[0].getBytes())));

                    DataController.getInstance().setPwd(DataController.getInstance().getPwd(), null, null);

                    DataController.getInstance().updateOption("Pwd", hash);

                    DataController.getInstance().changePwd();

                    DataController.getInstance().updateOption("Key", "");
                }
                else
                {
                    // Index 1 sets LogMode "1", then stores a fresh 32-byte salt and 16-byte IV as
                    // Base64 options. It derives a key with AES.getKey from the password, the salt
                    // and the "IterationCount" option.
                    DataController.getInstance().updateOption("LogMode", "1");

                    byte[] saltBytes = new byte[32];
                    new SecureRandom().nextBytes(saltBytes);

                    final String salt = new String(Base64.encode(saltBytes));

                    DataController.getInstance().updateOption("salt", salt);


                    byte[] ivBytes = new byte[16];
                    new SecureRandom().nextBytes(ivBytes);

                    final String iv = new String(Base64.encode(ivBytes));

                    DataController.getInstance().updateOption("iv", iv);

                    // parseInt throws if the option is missing or not numeric; by then LogMode,
                    // salt and iv have already been written, and the exception text becomes error.
                    final int count = Integer.parseInt(DataController.getInstance().getOption("IterationCount"));

                    byte[] key = AES.getKey(DataController.getInstance().getPwd(), saltBytes, count);

                    // Takes the first and last characters of the password; for "secret" this is
                    // "st". It is encoded with the new key and IV and stored as "Key", then setPwd
                    // and changePwd apply the key, and "Pwd" is cleared.
                    String xpwd = DataController.getInstance().getPwd().substring(0, 1) + DataController.getInstance().getPwd().substring(DataController.getInstance().getPwd().length() - 1);

                    DataController.getInstance().updateOption("Key", AES.encode(xpwd, DataController.getInstance().getPwd(), key, ivBytes));

                    DataController.getInstance().setPwd(DataController.getInstance().getPwd(), key, ivBytes);

                    DataController.getInstance().changePwd();

                    DataController.getInstance().updateOption("Pwd", "");
                }
            } catch (Exception e)
            {
                error = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(Void unused)
        {
            // The dialog is dismissed only if still showing. The activity then finishes with
            // RESULT_OK on success, or stays open and shows the error text.
            if (this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            if (error == null)
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            else
                showMessage("SecurityLevelActivity:Error:" + error);
        }
    }
}
