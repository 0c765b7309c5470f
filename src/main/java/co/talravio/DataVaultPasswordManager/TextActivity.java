/*
 * Single-line text editor opened for a result by other screens. It prefills the field from the
 * "value" extra and shows the "caption" extra as the hint. Done returns the text with RESULT_OK,
 * and Up returns RESULT_CANCELED. The soft keyboard is requested when the screen resumes and
 * hidden when it pauses.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TextActivity extends MyActivity{
	
	private EditText _labelField;
	public static final int DONE_ID = 111;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes the screen at once when the controller is not available.
        if(DataController.getInstance() == null){
			finish();return;}
        setContentView(R.layout.edit_text);
        Bundle extras = getIntent().getExtras();
        setTitle("                  ");
        _labelField = findViewById(R.id.value);
        _labelField.setText(extras.getString("value"));
        _labelField.setHint(extras.getString("caption"));
        // Keeps the keyboard from switching to a full-screen extract editor in landscape, so the
        // field stays in view.
        _labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if(getActionBar() != null){
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
	
	@Override
	public void onResume(){
		super.onResume();
		_labelField.requestFocus();
		showKeyboard(_labelField);
		// Asks for the keyboard a second time 300 ms later, in case the first request came before
		// the window could accept input.
		_labelField.postDelayed(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	            InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputMethodManager.showSoftInput(_labelField, 0);
	        }
	    }, 300);
	}

	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before leaving, so it does not stay over the screen that comes next.
		imm.hideSoftInputFromWindow(_labelField.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		switch(menuItem.getItemId()){
			case DONE_ID:
				hideKeyboard(_labelField);
				Intent returnIntent = new Intent();
				// The key must match the LABEL constant that TemplateActivity reads in
				// onActivityResult.
				returnIntent.putExtra("LabelResult",_labelField.getText().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
			case android.R.id.home:
				hideKeyboard(_labelField);
				setResult(RESULT_CANCELED, new Intent());
				finish();}
		return true;
	}

}
