/*
 * Lets the user rename or delete one category. The caller passes the category's id, current name
 * and a hint as intent extras. Done returns the edited text as LabelResult with RESULT_OK, Up
 * returns RESULT_CANCELED, and a confirmed delete removes the category through DataController and
 * returns RESULT_OK with refresh set. The keyboard is shown on resume and hidden on pause and
 * before each finish from the menu.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CategoryActivity extends MyActivity {
	private EditText _labelField; 
	private ID _id;
	
	/**
	 * Menu item id for the Done action; it must differ from android.R.id.home, which
	 * onOptionsItemSelected also handles.
	 */
	public static final int DONE_ID = 111;   
	
	//---called when the activity is first created---
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DataController dataController = DataController.getInstance();
		// Without a DataController instance the screen cannot load or delete anything, so it
		// closes before any view is inflated.
		if (dataController == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.edit_category);

		Bundle extras = getIntent().getExtras();
		String id = extras.getString("id");
		// _id stays null when no id extra is passed, and delete() then shows an error instead of
		// running.
		if (id != null)
			_id = new ID(id);
		
		setTitle("                ");
		
		_labelField = findViewById(R.id.value);
		_labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		_labelField.setText(extras.getString("value"));
		_labelField.setHint(extras.getString("caption"));
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		Button delBtn = findViewById(R.id.del_button);
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();				
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		_labelField.requestFocus();

		showKeyboard(_labelField);
		
		// A second keyboard request is posted 300 ms later, going to the input method manager
		// directly instead of through showKeyboard.
		_labelField.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(_labelField, 0);
			}
		}, 300);
	}

	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_labelField.getWindowToken(), 0);
		
		super.onPause();
	}

	public boolean onCreateOptionsMenu(Menu menu) { 
		menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		return super.onCreateOptionsMenu(menu);
	} 

	/**
	 * Returns true for every item, including ones not handled here, so none fall through to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DONE_ID:
			hideKeyboard(_labelField);
			
			Intent intent = new Intent();
			intent.putExtra("LabelResult", _labelField.getText().toString() );
			intent.putExtra("refresh", "yes");
			setResult(RESULT_OK, intent);
			finish();
			break;
		case android.R.id.home:
			hideKeyboard(_labelField);

			intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		}
		return true;
	}
	
	/**
	 * Builds a confirmation dialog; when the category has nested items it adds a warning text and
	 * a checkbox whose state becomes the second argument of deleteCategory.
	 */
	void delete() {
		if (_id == null) {
			showMessage(getResources().getString(R.string.delete_error));
			return;
		}
		
		DataController dataController = DataController.getInstance(); 
		final Category category = dataController.getCategory(_id);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CheckBox checkBox = new CheckBox(this);
		
		// Without nested items the checkbox is never added to the dialog, so it stays unchecked
		// and deleteCategory receives false.
		if (dataController.hasNestedItems(category)) {
			checkBox.setText(getResources().getString(R.string.delete_warning));

			TextView textView = new TextView(this);
			textView.setText(getResources().getString(R.string.folder_warning));

			LinearLayout li = new LinearLayout(this);
			li.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			li.setOrientation(LinearLayout.VERTICAL);
			li.addView(textView);
			li.addView(checkBox);
			
			builder.setView(li);
		} else
			builder.setMessage(getResources().getString(R.string.delete_warning));
		
		builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
	        		DataController dataController = DataController.getInstance(); dataController.deleteCategory(_id, checkBox.isChecked());
	        		Intent intent = new Intent();
	    			intent.putExtra("refresh", "yes");
	    			setResult(RESULT_OK, intent);
	    			finish();
				} catch (Exception e) {
					// On failure the message is shown and the activity stays open with no result
					// set.
					showMessage("Error:" + e.getMessage());
				}
			}
		});

		builder.setNegativeButton(R.string.no_button_name, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
        builder.show();
        
	}

}
