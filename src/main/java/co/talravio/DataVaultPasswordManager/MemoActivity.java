/*
 * Edits one text value for a caller that passes "caption" and "value" extras. The value goes into
 * an editable field and the keyboard is shown on every resume. Done returns the text as
 * "LabelResult" with `RESULT_OK`, and the Up button returns `RESULT_CANCELED`. Theme,
 * screen-capture and lock handling come from `MyActivity`.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class MemoActivity extends MyActivity {
    public final static int DONE_ID = 111;
    private EditText     _labelField;
    private TextView _captionField;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  	  	// Without a `DataController` instance it finishes before inflating any view.
  	  	if (DataController.getInstance() == null) {
    		finish();
    		return;
    	}

        setContentView(R.layout.edit_memo);

        final Bundle bundle = getIntent().getExtras();
        _captionField = findViewById(R.id.caption);
        _captionField.setText(bundle.getString("caption"));
        
        _labelField = findViewById(R.id.value);
        _labelField.setText(bundle.getString("value"));
        // `IME_FLAG_NO_EXTRACT_UI` stops the keyboard from switching to full-screen extract
        // editing in landscape.
        _labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
    	if (getActionBar() != null) {
    		getActionBar().setDisplayShowHomeEnabled(false);
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard(_labelField);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch(item.getItemId()) {
        	case android.R.id.home:
               	hideKeyboard(_labelField);
        		setResult(RESULT_CANCELED, new Intent());
        		finish();
        	    break;
        	// `DONE_ID` is the menu item added in `onCreateOptionsMenu`.
        	case DONE_ID: 
        		final Intent intent = new Intent();
                hideKeyboard(_labelField);
                intent.putExtra("LabelResult", _labelField.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
        		break;
        }
    	// Returns true for any item id, so unmatched items are consumed as well.
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return super.onCreateOptionsMenu(menu);
    }
}
