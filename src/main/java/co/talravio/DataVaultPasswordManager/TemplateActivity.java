/*
 * Lets the user view and edit one template: a name, an icon and up to ten labelled value rows, all
 * stored through DataController. onCreate fills the screen from an optional "Template" parcel
 * extra, and each tap opens TextActivity or IconMatrixActivity for a result. onActivityResult
 * writes the returned text back into the matching view and calls save, which rebuilds a Template
 * from the views and adds or updates it. The _needRefresh flag set by save is reported back as the
 * "refresh" extra when the screen is left by Back or Up; delete reports its own flag.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TemplateActivity  extends MyActivity {

	public static final String VALUE = "ValueResult";
	public static final String LABEL = "LabelResult";
	/**
	 * Null until the template is stored; save uses this to choose between adding and updating, and
	 * delete uses it to choose between just leaving and deleting.
	 */
	private ID _templateID;
	private int _iconID;
	private TextView _templateNameField;
	/**
	 * One slot per value row, indexed by row number 0 to 9; a slot stays null until addRow creates
	 * that row.
	 */
	private TextView _valueArray[] = new TextView[10];
	private ImageView _iconField;
	/**
	 * Set by every save call, even one that fails, and returned to the caller so it knows to
	 * reload.
	 */
	private boolean _needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing can be loaded or saved without the controller, so the screen closes before any
		// view is set up.
		if(DataController.getInstance() == null){
			finish();return;}
		setContentView(R.layout.temp);
		try{
			Template template = getIntent().getParcelableExtra("Template");
			if(template != null){
				_templateID = template.id;}
			_iconID = (template != null) ? template.iconId : 0;
			_iconField = findViewById(R.id.icon);
			// The drawable is looked up by a name built from "icon" and the icon number, for
			// example "icon0" for a new template.
			_iconField.setImageResource(getResId("icon" + _iconID));
			_iconField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("value", ""+_iconID);
					intent.setClass(TemplateActivity.this, IconMatrixActivity.class);
					// Request code 300 marks the icon picker reply in onActivityResult.
					startActivityForResult(intent, 300);					
				}
			});
			_templateNameField = findViewById(R.id.label);
			_templateNameField.setText(template != null ? template.name : "");
			_templateNameField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("caption", getResources().getString(R.string.template_name_hint));
					intent.putExtra("value", _templateNameField.getText().toString());
					intent.setClass(TemplateActivity.this, TextActivity.class);
					// Request code 100 marks the name editor reply; value rows use codes 0 to 9,
					// so neither collides with a row index.
					startActivityForResult(intent, 100);			
				}
			});
			TableLayout table = findViewById(R.id.table2);
			table.removeAllViewsInLayout();
			// Finds the last non-empty value so trailing empty slots get no rows. For values a, b,
			// then eight empty, i ends at 1: rows 0 and 1 are filled and one blank row 2 follows.
			// With no template, or all values empty, i ends at -1 and only blank row 0 is shown.
			int i = 9;
			while(i >= 0){
				String s = template != null ? template.values[i] : "";
				if(!s.equals("")){
					break;}
				i--;}
			for(int j=0; j<=i; j++){
				addRow(j, template != null ? template.values[j] : "");}
			if(i < 9){
				addRow(i + 1, "");}
			Switch defaultTemplateField = findViewById(R.id.defaultTemp);
			defaultTemplateField.setOnClickListener(new OnClickListener(){
				// Click on Default Template switch	
				@Override
				public void onClick(View v) {
					try{
						DataController dataController = DataController.getInstance();
						// The option holds this template's hex ID only while it is checked and the
						// template has been saved; unchecking, or checking an unsaved template,
						// clears the option.
						if((_templateID != null) && defaultTemplateField.isChecked()){
							dataController.updateOption("DefaultTemplate", _templateID.toHexString());} // Update settings
						else{
							dataController.updateOption("DefaultTemplate", "");}} // Update settings
					catch(Exception e){
						showMessage(e.getMessage());}}});
			String defaultTemp = DataController.getInstance().getOption("DefaultTemplate");
			// The switch starts checked only when the stored option equals this template's ID.
			defaultTemplateField.setChecked((_templateID != null) && (defaultTemp.equals(_templateID.toHexString())));

			Button delButton = findViewById(R.id.del_button);
			delButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					delete();}});}
		catch(Exception e){
			showMessage("Error:" + e);}
		if(getActionBar() != null){
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * _index must be 0 to 9 to fit _valueArray; the view ID is set to the index so the shared
	 * click handler can find its slot.
	 */
	public void addRow(int _index, String _value){
		TableLayout table = findViewById(R.id.table2);
		Resources r = getResources();
		// 100 dp converted to pixels for the current screen density, so the label column has the
		// same physical width on every device.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
		TableRow tableRow = new TableRow(this);
		TextView labelTV = new TextView(this);
		labelTV.setWidth(width);
		labelTV.setText("Label" + (_index + 1) + ":");
		labelTV.setTypeface(Typeface.DEFAULT_BOLD);
		labelTV.setPadding(10, 1, 1, 3);
		labelTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
		labelTV.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()));
		TextView valueTV = new TextView(this);
		valueTV.setText(_value);
		valueTV.setPadding(1, 1, 1, 1);
		valueTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector2));
		valueTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		valueTV.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()));
		valueTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		valueTV.setId(_index);
		_valueArray[_index] = valueTV;
		valueTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int k = v.getId();
				editValue(_valueArray[k].getText().toString(), k);
			}});
		// A grey 1-pixel divider goes before every row except the first.
		if(_index > 0){
			View horizontalLine = new View(this);
			horizontalLine.setLayoutParams(new TableRow.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
			horizontalLine.setBackgroundColor(Color.rgb(128, 128, 128));
			table.addView(horizontalLine);}
		tableRow.addView(labelTV);
		tableRow.addView(valueTV);
		table.addView(tableRow, new TableLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void editValue(String _label, int _index){
		Intent intent = new Intent();
		intent.putExtra("caption", getResources().getString(R.string.label_name_hint));
		intent.putExtra("value", _label);
		intent.setClass(this, TextActivity.class);
		// The row index is the request code, which onActivityResult uses to find the TextView to
		// update.
		startActivityForResult(intent, _index);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent){	
		super.onActivityResult(requestCode, resultCode, returnIntent); 
		// Cancelled editors change nothing and cause no save.
		if(resultCode == RESULT_OK){
			Bundle extras = returnIntent.getExtras();
			if(requestCode == 100){
				_templateNameField.setText(extras.getString(LABEL));
				save();}
			else{
				if(requestCode == 300){
					// The picker returns the icon number as text under LABEL, and it is parsed to
					// an int here.
					_iconID = Integer.parseInt(extras.getString(LABEL));
					_iconField.setImageResource(getResId("icon" + extras.getString(LABEL)));
					save();}
				else{
					_valueArray[requestCode].setText(extras.getString(LABEL));
					save();
					// Find the last existing row and add an empty one after it
					int i = 9;
					while(i >= 0){
						TextView view = _valueArray[i];
						if(view != null){
							break;}
						i--;}
					if(i < 0){
						i = 9;}
					if(i < 9){
						i++;
						addRow(i, "");}}}}
	}
	
	void save(){
		_needRefresh = true;
		DataController dataController = DataController.getInstance();
		try{
			Template template = new Template();
			template.name = _templateNameField.getText().toString();
			template.iconId = _iconID;
			template.modifiedTime = System.currentTimeMillis() / 1000;	
			// All ten slots are always written; rows that were never created are stored as empty
			// strings.
			template.values = new String[10];
			for(int i = 0; i < 10; i++){
				if(_valueArray[i] != null){
					template.values[i] = _valueArray[i].getText().toString();}
				else{
					template.values[i] = "";}}
			if(_templateID == null){//New template
				// The new ID is kept in _templateID so later saves from this screen update the
				// same template.
				_templateID = template.id = Utils.getUniqueID();
				template.createdTime = System.currentTimeMillis() / 1000;									
				dataController.addTemplate(template);}
			else{
				template.id = _templateID;
				dataController.updateTemplate(template);}
			Intent intent = new Intent("");
			// Other screens are told through a local broadcast that template data changed.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);}
		catch(Exception e){
			showMessage("Save template error:" + e);}
	}
	
	void delete(){
		if(_templateID == null){
			// An unsaved template has nothing in storage to delete, so the screen just closes and
			// reports that no reload is needed.
			Intent intent = new Intent();
			intent.putExtra("refresh", "no");
			setResult(Activity.RESULT_OK, intent);
			finish();}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.delete_warning));
			builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try{
						DataController dataController = DataController.getInstance();
						dataController.deleteTemplate(_templateID);
						Intent intent = new Intent();
						intent.putExtra("refresh", "yes");
						setResult(Activity.RESULT_OK, intent);
						finish();}
					catch(Exception e){
						showMessage("TemplateActivity: Error:" + e.getMessage());}}});
			builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}});
			builder.show();}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			// Back always ends the screen with RESULT_OK; the "refresh" extra tells the caller
			// whether anything was saved.
			intent.putExtra("refresh", _needRefresh ? "yes" : "no");
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		// Up returns whether anything was saved, as the back key does.
		if(menuItem.getItemId() == android.R.id.home){
			onKeyDown(KeyEvent.KEYCODE_BACK, null);}
		return true;
	}	

}
