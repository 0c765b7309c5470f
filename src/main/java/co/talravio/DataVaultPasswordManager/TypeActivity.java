/*
 * Edits a type's name and the top-level category it belongs to. The "value", "parent" and optional
 * "id" extras fill the screen. Done does not write to storage: it returns the name, the selected
 * parent's hex ID and a refresh flag with RESULT_OK. Only delete writes through DataController,
 * after the user confirms. A missing "id" extra means the type is not saved yet, and delete then
 * refuses.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class TypeActivity extends MyActivity implements OnItemSelectedListener{
	
	private EditText _valueField;
	private Spinner _spinner;
	/**
	 * Only top-level categories that are not deleted, in the same order as the spinner names, so a
	 * spinner position is also an index into this list.
	 */
	private ArrayList<Category> _categories = new ArrayList<Category>();	
	private ID _id;
	public static final int DONE_ID = 111;
	/**
	 * Set by any spinner selection event and returned to the caller as "refresh".
	 */
	private boolean _needRefresh = false;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DataController.getInstance() == null){
			finish();return;}
        setContentView(R.layout.edit_type);
        setTitle("                ");
        
        Bundle extras = getIntent().getExtras();
        _valueField = findViewById(R.id.value);
        _valueField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        _valueField.setText(extras.getString("value"));
        _valueField.setHint(getResources().getString(R.string.enter_type_name));

        // Parent category
        ID parentID = new ID(extras.getString("parent"));
        String id = extras.getString("id");
        if(id != null){
        	_id = new ID(id);}
        ArrayList<Category> categories = DataController.getInstance().getCategoryList();
        int selectedPosition = 0;
        int j = 0;
        // j counts only the kept categories, so selectedPosition indexes the filtered list. For a
        // full list of top-level A, child B, then top-level C, with parent C, selectedPosition is
        // 1. If the parent is not found, the first entry stays selected.
        for(int i=0; i<categories.size(); i++){
          Category c = categories.get(i);
          if((c.parentId == null) && (c.deleteTime == 0)){
        	  _categories.add(c);
              if(c.id.equals(parentID)){
            	  selectedPosition = j;}
              j++;}}
        String[] names = new String[_categories.size()];
        for(int i=0; i<_categories.size(); i++){
          names[i] = _categories.get(i).name;}
        _spinner = findViewById(R.id.spinner);
        _spinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner.setAdapter(adapter);
        _spinner.setSelection(selectedPosition);
        
        if(getActionBar() != null){
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button delButton = findViewById(R.id.del_button);
        delButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();}});
    }
	
	@Override
	public void onResume(){
		super.onResume();
		showKeyboard(_valueField);
		_valueField.requestFocus();
		showKeyboard(_valueField);
		// Asks for the keyboard again 300 ms later, in case the first request came too early to
		// take effect.
		_valueField.postDelayed(new Runnable(){
			@Override
			public void run(){
				InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(_valueField, 0);}}, 300);
	}

	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the screen is left.
		imm.hideSoftInputFromWindow(_valueField.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
		_needRefresh = true;
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent){}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
    //Нажатие на кнопку в меню
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		switch(menuItem.getItemId()){
			case DONE_ID:
				hideKeyboard(_valueField);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("value",_valueField.getText().toString());
				// The spinner position maps straight into _categories because the adapter names
				// were built in the same order.
				returnIntent.putExtra("parent", _categories.get(_spinner.getSelectedItemPosition()).id.toHexString());
				returnIntent.putExtra("refresh", _needRefresh ? "yes" : "no");
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
			case android.R.id.home:
				hideKeyboard(_valueField);
				setResult(RESULT_CANCELED, new Intent());
				finish();}
		return true;
	}
	
	void delete(){
		if(_id == null){
			showMessage("You cannot delete not saved type. Please click 'Discard' button.");}
		else{
			// The stored type is fetched only to check whether it still holds items, which decides
			// the dialog layout.
			final Category type = DataController.getInstance().getType(_id);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The checkbox is always created. When the type has no nested items it is never added
            // to the dialog, so it stays unchecked and deleteCategory receives false.
            final CheckBox checkBox = new CheckBox(this);
            if(DataController.getInstance().hasNestedItems(type)){
				checkBox.setText("Are you sure you want to delete?");
            	TextView textView = new TextView(this);
            	textView.setText("The folder you are about to delete contains items.");
	            LinearLayout layout = new LinearLayout(this);
	            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	            layout.setOrientation(LinearLayout.VERTICAL);
	            layout.addView(textView);
	            layout.addView(checkBox);
	            builder.setView(layout);}
			else{
				builder.setMessage("Are you sure you want to delete?");}
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try{
						DataController dataController = DataController.getInstance();
						// The checkbox state is passed with the ID to deleteCategory, which
						// decides what happens to the nested items.
						dataController.deleteCategory(_id, checkBox.isChecked());
						Intent intent = new Intent();
						intent.putExtra("refresh", "yes");
						// A successful delete always asks the caller to reload.
						setResult(Activity.RESULT_OK, intent);
						finish();}
					catch(Exception e){
						showMessage("TypeActivity: Error:" + e.getMessage());}}});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}});
			builder.show();}
	}

}
