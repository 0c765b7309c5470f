package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;

/**
 * Lock screen. Checks the master password the way SetupActivity and SecurityLevelActivity store
 * it, counts wrong attempts in option "Att" and erases the vault past "MaxAtt".
 */
public class PwdActivity extends MyActivity {
	private EditText _pwdField;
	private TextView _statusField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DataController.getInstance() == null) {
			finish();
			return;
		}

		setContentView(R.layout.pwd);
		// the lock screen must not be locked again while it shows
		((DataVaultApp)getApplication()).disableTimeout();

		_statusField = findViewById(R.id.status_field);
		_pwdField = findViewById(R.id.pwd);
		_pwdField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //don't use 'full screen' input mode
		// keyboard type chosen in SetupActivity
		String keyboard = DataController.getInstance().getOption("Keyboard");
		if (keyboard != null && keyboard.equals("1")) {
			_pwdField.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			_pwdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		_pwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());

		final Button okButton = findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkPwd();
			}
		});

		final Button hintButton = findViewById(R.id.hint_label);
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PwdActivity.this, HintActivity.class));
			}
		});
	}

	void checkPwd() {
		String pwd = _pwdField.getText().toString();
		// Attempt counters are stored as option strings, as in HintActivity.
		int attempt = Integer.parseInt(DataController.getInstance().getOption("Att"));
		int maxAttempt = Integer.parseInt(DataController.getInstance().getOption("MaxAtt"));
		boolean isFirstUnlock = DataController.getInstance().getPwd() == null;

		boolean isValid = false;
		byte [] key = null;
		byte [] iv = null;
		try {
			if (DataController.getInstance().getOption("LogMode").equals("0")) {
				MessageDigest digest = MessageDigest.getInstance("SHA256");
				String hash = new String(Base64.encode(digest.digest(pwd.getBytes())));	//hash value of the password
				isValid = hash.equals(DataController.getInstance().getOption("Pwd"));
			}
			else {
				iv = Base64.decode(DataController.getInstance().getOption("iv"));
				byte[] salt = Base64.decode(DataController.getInstance().getOption("salt"));
				int iterationCount = Integer.parseInt(DataController.getInstance().getOption("IterationCount"));
				key = AES.getKey(pwd, salt, iterationCount);	//derive key from password
				// The stored "Key" holds the first and last characters of the password.
				String xpwd = AES.decode(DataController.getInstance().getOption("Key"), pwd, key, iv);
				isValid = xpwd.equals(pwd.substring(0, 1) + pwd.substring(pwd.length()-1));
			}
		}
		catch (Exception e) {
			isValid = false;
		}

		try {
			if (isValid) {
				DataController.getInstance().setPwd(pwd, key, iv);
				if (isFirstUnlock) {
					DataController.getInstance().loadDatabase();
				}
				DataController.getInstance().updateOption("Att", "0");
				((DataVaultApp)getApplication()).enableTimeout();
				hideKeyboard(_pwdField);
				setResult(RESULT_OK, new Intent());
				finish();
				return;
			}

			attempt++;
			_pwdField.setText("");
			// With MaxAtt 3, failures 1 and 2 show "(n/3)", failure 3 shows the last-try warning,
			// and failure 4 erases the vault and closes the app.
			if (attempt < maxAttempt) {
				_statusField.setText(getResources().getString(R.string.incorrect_password)+"\n"+getResources().getString(R.string.attempt)+":("+attempt+"/"+maxAttempt+")");
			}
			else if (attempt == maxAttempt) {
				_statusField.setText(getResources().getString(R.string.pwd_last_try));
			}
			else {
				DataController.getInstance().wipe();
				DataController.getInstance().updateOption("Pwd", "");
				DataController.getInstance().updateOption("Key", "");
				DataController.getInstance().updateOption("Att", "0");
				DataController.setInstance(null);
				finishAffinity();
				return;
			}
			DataController.getInstance().updateOption("Att", attempt + "");
		}
		catch (Exception e) {
			showMessage("Error: " + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the lock is not dismissed by Back
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_pwdField != null) {
			_pwdField.requestFocus();
			showKeyboard(_pwdField);
		}
	}
}
