package co.talravio.DataVaultPasswordManager;

import android.content.Context;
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

/**
 * Activity para crear un nuevo label/value
 * */
public class ValueActivity extends MyActivity {
	public static final int DONE_ID = 111;
	private EditText _labelField;
	private EditText _valueField;
	private CheckBox _maskField;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Si no existe la instancia de DataController cierra la activity
		if (DataController.getInstance() == null) {
			finish();
			return;
		}

		setContentView(R.layout.edit_value);
		setTitle("                 ");
		Bundle extras = getIntent().getExtras();
		
		// Recupera los valores si se pasaron por parametro
		_labelField = findViewById(R.id.label);
		_labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Callers must pass extras with "label", "value" and "mask"; without "mask" the equals
		// call fails.
		_labelField.setText(extras.getString("label"));
		_valueField = findViewById(R.id.value);
		_valueField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		_valueField.setText(extras.getString("value"));
		_valueField.requestFocus();
		_maskField = findViewById(R.id.checkbox);
		
		// Revisa para saber si se pasó que el value es una contraseña
		// para marcar el checkbox
		if( extras.getString("mask").equals("yes")) _maskField.setChecked(true);
		else _maskField.setChecked(false);
		
		// Boton de generacion de contraseña
		Button generateButton = findViewById(R.id.gen_button);
		generateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Si da click en generar y el teclado esta abierto se cierra 
				hideKeyboard(_labelField);
				
				// Invoca Activity para crear nueva contraseña
				Intent intent = new Intent(ValueActivity.this, PwdGenActivity.class);
				// Only requestCode 100 is started here, so onActivityResult does not check it.
				startActivityForResult(intent, 100);
			}
		});
		
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			// Muestra flecha hacia la izquierda para indicar que se puede regresar a la activity anterior
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Despues de crear una nueva contraseña pone el string en el field
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			Bundle extras = data.getExtras(); 
			if (extras!=null) {
				// Only a RESULT_OK carrying a "gen" string replaces the value; cancelling keeps
				// the current text.
				String result = extras.getString("gen"); 
				if (result!=null) _valueField.setText(result);
			}
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		showKeyboard(_valueField);
	    // Muestra el teclado tras una breve espera
	    _valueField.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            InputMethodManager keyboard = (InputMethodManager)
	                    getSystemService(Context.INPUT_METHOD_SERVICE);
	            keyboard.showSoftInput(_valueField, 0);
	        }
	    }, 300);
	}

	
	@Override
	public void onPause() {
		InputMethodManager keyboard = (InputMethodManager)
	                    getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard before the window loses focus, so it does not stay over the next
	    // screen.
	    keyboard.hideSoftInputFromWindow(_valueField.getWindowToken(), 0);
		super.onPause();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Revisa la opción realizada por menú
		switch (item.getItemId()) {
		
			case DONE_ID:
				// Cierra el teclado si esta abierto y prepara resultado
				hideKeyboard(_labelField);
				Intent i = new Intent();
				// The caller reads "LabelResult", "ValueResult" and "MaskResult" ("yes" or "no")
				// from this result.
				i.putExtra("LabelResult", _labelField.getText().toString());
				i.putExtra("ValueResult", _valueField.getText().toString());
				if(_maskField.isChecked()) i.putExtra("MaskResult", "yes");
				else i.putExtra("MaskResult", "no");
				setResult(RESULT_OK,i);
				finish();
				return true;
			
			case android.R.id.home:
				// Cierra el teclado si esta abierto y no realiza ninguna acción
				hideKeyboard(_labelField);
				hideKeyboard(_valueField);
				i = new Intent();
				setResult(RESULT_CANCELED,i);
				finish();
				return true;
		}
		// Other items are consumed here too and never reach the superclass.
		return true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// DONE_ID must match the case in onOptionsItemSelected.
		MenuItem menuItem = menu.add(Menu.NONE, DONE_ID, Menu.NONE,"Done");

		menuItem.setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}	
	
}
