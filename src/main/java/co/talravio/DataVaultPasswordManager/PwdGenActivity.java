package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Password generator. It opens with a password made from the default options; Generate makes a
 * password of the given length from the checked character sets and shows its strength. Done
 * returns it as "gen" with RESULT_OK, and Up returns RESULT_CANCELED.
 */
public class PwdGenActivity extends MyActivity {
	public static final int DONE_ID = 111;
	// lowercase letters, uppercase letters, numbers, punctuation marks, spaces
	private static final String [] SETS = {"abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789",
		"!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~", " "};
	private EditText _lenField;
	private CheckBox [] _setFields = new CheckBox [5];
	private TextView _pwdField;
	private StrengthBar _strengthBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DataController.getInstance() == null) {
			finish();
			return;
		}

		setContentView(R.layout.pwd_gen);
		setTitle(R.string.password_generator);

		_lenField = findViewById(R.id.len);
		_setFields[0] = findViewById(R.id.checkbox1);
		_setFields[1] = findViewById(R.id.checkbox2);
		_setFields[2] = findViewById(R.id.checkbox3);
		_setFields[3] = findViewById(R.id.checkbox4);
		_setFields[4] = findViewById(R.id.checkbox5);
		_pwdField = findViewById(R.id.value);

		_strengthBar = findViewById(R.id.prog);
		_strengthBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
		_strengthBar.setProgress(0);
		_strengthBar.setTypeface(_pwdField.getTypeface(), _pwdField.getTextSize());

		Button generateButton = findViewById(R.id.gen_button);
		generateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				generate();
			}
		});

		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		generate();
	}

	private void generate() {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < SETS.length; i++) {
			if (_setFields[i].isChecked()) chars.append(SETS[i]);
		}

		if (chars.length() == 0) {
			Toast.makeText(this, "Check at least one set of characters", Toast.LENGTH_SHORT).show();
			return;
		}

		String lenText = _lenField.getText().toString();
		int len = (lenText.length() > 0) ? Integer.parseInt(lenText) : 0;
		StringBuilder pwd = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			pwd.append(chars.charAt(Utils.random.nextInt(chars.length())));
		}

		_pwdField.setText(pwd.toString());
		_strengthBar.changeStatusBarStatus(pwd.toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case DONE_ID:
				Intent i = new Intent();
				i.putExtra("gen", _pwdField.getText().toString());
				setResult(RESULT_OK, i);
				finish();
				return true;

			case android.R.id.home:
				setResult(RESULT_CANCELED, new Intent());
				finish();
				return true;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done");
		menuItem.setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
}
