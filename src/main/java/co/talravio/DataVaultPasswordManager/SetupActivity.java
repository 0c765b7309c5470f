/*
 * Collects a new master password, its confirmation and an optional hint question and answer,
 * either for first-time setup or, after the current password is re-entered, to change it. Edits to
 * the first field re-rate the StrengthBar, and the mask and keyboard buttons rebuild both password
 * fields from shared flags. The Done menu item validates the input before SetupTask runs.
 * SetupTask copies the field texts on the UI thread, writes the password data and hint options
 * through the DataController singleton in the background, then returns RESULT_OK and may store a
 * fingerprint-protected copy of the password. The "mode" extra decides whether back leaves the
 * screen or only hides the task.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mtramin.rxfingerprint.EncryptionMethod;
import com.mtramin.rxfingerprint.RxFingerprint;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Activity which sets the password and hint question/answer. The hint
 * question/answer is allowed to be empty string.
 */

public class SetupActivity extends MyActivity {
	/**
	 * Id of the Done menu item added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int DONE_ID = 111;
	/**
	 * Value of the "mode" extra: "setup" means first-time setup, and any other value means a
	 * password change that must first pass confirmPwd.
	 */
	private String _mode;
	private EditText _pwdField1;
	private EditText _pwdField2;
	private EditText hintQuestionField;
	private EditText hintAnswerField;
	private ImageView _maskButton1, _maskButton2;
	/**
	 * True while the matching field hides its characters; each touch on a mask button flips
	 * exactly one of these flags.
	 */
	private boolean _isMasked1 = true, _isMasked2 = true;
	private Button _keyboardTypeButton1, _keyboardTypeButton2;
	/**
	 * Shared by both fields: true selects the phone-class digit keyboard in maskAction1 and
	 * maskAction2, false the text keyboard.
	 */
	private boolean _isDigitKeyboard;
	private StrengthBar _strengthBar;
	/**
	 * Starts as an empty disposable, so onStop can dispose it even when no fingerprint encryption
	 * was ever started.
	 */
	private Disposable fingerprintDisposable = Disposables.empty();

	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);

	    // The singleton is created by SplashActivity; without it no option can be read, so the
	    // screen closes before inflating anything.
	    if (DataController.getInstance() == null) {
	        finish();
            return;
        }

	    setContentView(R.layout.setup);
	    // getExtras() must be non-null and hold "mode"; SplashActivity sets it to "setup".
	    _mode = getIntent().getExtras().getString("mode");
		if (_mode.equals("setup")) {
			// Auto-lock stays off during first setup; it is switched back on when a change is
			// cancelled or SetupTask succeeds.
			disableTimeOut();
		}
	    _pwdField1 = findViewById(R.id.pwd1);
	    _pwdField1.setHint(getResources().getString(R.string.choose_password_hint));
	    _pwdField1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //don't use 'full screen' input mode
	    // Re-rates the strength bar after every edit of the first field; the confirmation field
	    // never affects the rating.
	    _pwdField1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged (Editable s) {
				_strengthBar.changeStatusBarStatus(_pwdField1.getText().toString());
			} //end of afterTextChanged
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		});      
	
	    _pwdField2 = findViewById(R.id.pwd2);
	    _pwdField2.setHint(getResources().getString(R.string.confirm_password_hint));
	    _pwdField2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //don't use 'full screen' input mode
	    
	    hintQuestionField = findViewById(R.id.q_field);
	    hintQuestionField.setHint(getResources().getString(R.string.hint_question_hint));
	    hintQuestionField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //don't use 'full screen' input mode
	    
	    hintAnswerField = findViewById(R.id.a_field);
	    hintAnswerField.setHint(getResources().getString(R.string.hint_answer_hint));
	    hintAnswerField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //don't use 'full screen' input mode
	
	    // Prefills the stored hint question; the answer field is left empty, so the answer is
	    // always typed again.
	    String q = DataController.getInstance().getOption("HintQuestion");
	    hintQuestionField.setText(q, TextView.BufferType.EDITABLE);
	    
	    _strengthBar = findViewById(R.id.prog);
	    // StrengthBar shows weak ratings as primary progress and good or strong ratings as
	    // secondary progress, so the layers of this drawable give each rating its look.
	    _strengthBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
	    _strengthBar.setProgress(0);
	    // Lets the bar's centered label use the same font and size as the password field.
	    _strengthBar.setTypeface(_pwdField1.getTypeface(), _pwdField1.getTextSize());
	   
	    _maskButton1 = findViewById(R.id.maskButton1);
	    _maskButton1.setOnTouchListener(new ImageView.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                    // Only ACTION_DOWN toggles; every other event is consumed as well, so one
                    // touch flips the mask once rather than on both press and release.
                    if (e.getAction() != MotionEvent.ACTION_DOWN)
                            return true;
                    _isMasked1 = !_isMasked1;
                    maskAction1();
                    return true;
            }
	    });
	
	
	    _maskButton2 = findViewById(R.id.maskButton2);  
	    _maskButton2.setOnTouchListener(new ImageView.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                    if (e.getAction() != MotionEvent.ACTION_DOWN)
                            return true;
                    _isMasked2 = !_isMasked2;
                    maskAction2();
                    return true;
            }
	    });
	    // Applies the initial masked state and text keyboard before the user touches anything.
	    maskAction1();
	    maskAction2();
	    
	    _keyboardTypeButton1 = findViewById(R.id.btn1);  
	    // A keyboard button changes the input type, which maskAction1 and maskAction2 rebuild from
	    // both flags, so both fields are reapplied without changing their mask state.
	    _keyboardTypeButton1.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) { 
	                  _isDigitKeyboard = false;
					maskAction1();
					maskAction2();
					}
	    });
	    
	    _keyboardTypeButton2 = findViewById(R.id.btn2);  
	    _keyboardTypeButton2.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
	            _isDigitKeyboard = true;
	            maskAction1();
		        maskAction2();
				}
	    });	
	    // Home-as-up is delivered to onOptionsItemSelected as android.R.id.home, which treats it
	    // like the back key.
	    final ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	} 	
	  
	/**
	 * Guards a password change: the typed text is compared with DataController.getPwd(), the
	 * password held in memory, and only an exact match runs setup(). A mismatch shows a message
	 * and leaves the new password unsaved.
	 */
	void confirmPwd() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod
				.getInstance());

		TextView tv = new TextView(this);
		tv.setPadding(40, 10, 40, 20);
		tv.setText(getResources().getString(R.string.enter_current_password));

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(tv);
		ll.addView(input);

		builder.setView(ll);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String pwd = DataController.getInstance().getPwd();
						// A null in-memory password is reported as an error instead of being
						// treated as a mismatch.
						if (pwd == null)
							showMessage("Database error #1! Please report about this error to Acme support.");
						else if (pwd.equals(input.getText().toString()))
							setup();
						else
							showMessage(getResources().getString(
									R.string.incorrect_password));
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.show();

		// Opens the soft keyboard on the dialog's input right after the dialog is shown.
		showKeyboard(input);
	} // end of confirmPwd
		
	/**
	 * Starts a new SetupTask on each call; the first field's text is passed as the task argument
	 * and read again in onPreExecute. A failure to start the task is shown as a message instead of
	 * being thrown.
	 */
	void setup() {
		try {
			(new SetupTask()).execute(_pwdField1.getText().toString());
		}
		catch (Exception e) {
			showMessage("Setup Error:" + e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // In setup mode back only moves the task to the background, because finishing would hand a
        // non-OK result to SplashActivity, which acts only on RESULT_OK. In change mode it
        // re-enables auto-lock and returns RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	if (!_mode.equals("setup")) {
	    		enableTimeOut();
	    		hideKeyboard(_pwdField1);
	    		setResult(RESULT_CANCELED,new Intent());
	    		finish();	
	    	}
	    	else {
	    		moveTaskToBack(true);
	    	}
	    	return true; 
        }
        return super.onKeyDown(keyCode, event);
	} // end of onKeyDown
	
	/**
	 * These two switch the application-wide auto-lock kept by DataVaultApp on and off.
	 */
	void enableTimeOut() {
		((DataVaultApp)getApplication()).enableTimeout();
	} 
	
	void disableTimeOut() {
		((DataVaultApp)getApplication()).disableTimeout();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// Focuses the first password field every time the screen comes back to the front.
		_pwdField1.requestFocus();
		// The immediate request can arrive before the window has input focus; the delayed Runnable
		// below repeats it after 300 ms.
		showKeyboard(_pwdField1);
		
		//Show the soft keyboard again after a short delay
		_pwdField1.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(_pwdField1, 0);
		    }
		}, 300);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Done runs the checks in order and stops at the first failure, each failure showing a
	    // message and returning true. Example: "abc" typed in both fields passes the empty and
	    // match checks but fails the 4-character minimum.
	    switch (item.getItemId()) {
	    case DONE_ID:
	    	if (_pwdField1.getText().toString().equals("")) {
	    		showMessage(getResources().getString(R.string.type_password));
	    		return true;
	    	}

	    	// Reached only with a non-empty first field, so this catches an empty confirmation.
	    	if (_pwdField1.getText().toString().equals("") ||
	    		_pwdField2.getText().toString().equals("")	) {
	    		showMessage(getResources().getString(R.string.confirm_password));
	    		return true;
	    	}

	    	if (!_pwdField1.getText().toString().equals(_pwdField2.getText().toString())) {
	    		showMessage(getResources().getString(R.string.password_not_match));
	    		return true;
	    	}
	    	
	    	int len = _pwdField1.getText().toString().length();
	    	if (len<4) {
	    		showMessage(getResources().getString(R.string.password_len));
	    		return true;
	    	}
	    	
	    	// In LogMode "0" the password is also capped at 16 characters; other modes have no
	    	// upper limit here. A 17-character password is rejected only in mode "0".
	    	if (DataController.getInstance().getOption("LogMode").equals("0")) {
	    		if (len>16) {
	    			showMessage("The password must be less 16 characters long!");
	    			return true;
	    		}
	    	}

	    	// A first setup needs no old password, while a change must pass confirmPwd before
	    	// setup() runs.
	    	if (_mode.equals("setup"))
	    		setup();
	    	else
	    		confirmPwd();
	        return true;
	    // Same handling as the back key in onKeyDown.
	    case android.R.id.home:
	    	if (!_mode.equals("setup")) {
	    		enableTimeOut();
	    		hideKeyboard(_pwdField1);	
	    		setResult(RESULT_CANCELED,new Intent());
	    		finish();
	    	}
	    	else {
	    		moveTaskToBack(true);
	    	}
	    }
	    
	    // Every item, unknown ids included, is reported as handled.
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Done is always shown in the action bar and carries DONE_ID so onOptionsItemSelected can
		// recognise it.
		MenuItem done=menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done");
		 done.setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp));
		done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return(super.onCreateOptionsMenu(menu));
	} 
	
	public void onItemSelected(AdapterView<?> parent, View v,
            int position, long id) {
		
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
    }
  
    /**
     * Rebuilds the first field from _isMasked1 and _isDigitKeyboard. Both branches set the same
     * input type, phone class for digits and text otherwise, with the visible-password variation,
     * so only the transformation method differs: PasswordTransformationMethod hides characters and
     * SingleLineTransformationMethod shows them. The icon follows the state and the "DisplayTheme"
     * option, with "1" choosing white icons.
     */
    public void maskAction1() {
            if (_isMasked1) {
                 	if (_isDigitKeyboard) {
    	        		_pwdField1.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    	        	} else {
    	        		_pwdField1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    	        	}
            _pwdField1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (DataController.getInstance().getOption("DisplayTheme").equals("1")) {
                    _maskButton1.setBackgroundResource(R.drawable.ic_visibility_white_24dp);
            }
            else {
                    _maskButton1.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
            }
            } else {
                if (_isDigitKeyboard) {
	        		_pwdField1.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	        	} else {
	        		_pwdField1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	        	}
            _pwdField1.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            if (DataController.getInstance().getOption("DisplayTheme").equals("1")) {
                   _maskButton1.setBackgroundResource(R.drawable.ic_visibility_off_white_24dp);
            }
            else {
                   _maskButton1.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
            }
       }
    }

	/**
	 * Mirror of maskAction1 for the confirmation field, driven by _isMasked2 and the shared
	 * _isDigitKeyboard.
	 */
	public void maskAction2() {
        if (_isMasked2) {
             	if (_isDigitKeyboard) {
	        		_pwdField2.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	        	} else {
	        		_pwdField2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	        	}
                _pwdField2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                if (DataController.getInstance().getOption("DisplayTheme").equals("1")) { 
                        _maskButton2.setBackgroundResource(R.drawable.ic_visibility_white_24dp);
                }
                else {
                        _maskButton2.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
                }
     	} else {
         	if (_isDigitKeyboard) {
        		_pwdField2.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        	} else {
        		_pwdField2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        	}
        	
                _pwdField2.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                if (DataController.getInstance().getOption("DisplayTheme").equals("1")) { 
                       _maskButton2.setBackgroundResource(R.drawable.ic_visibility_off_white_24dp);
                }
                else {
                       _maskButton2.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
                }
       }
}
    
    
    /**
     * Runs the password and hint writes off the UI thread behind a progress dialog; the single
     * String argument is the new password.
     */
    private class SetupTask extends AsyncTask <String, Void, Void> {
		/**
		 * Stays null unless doInBackground fails; it then holds the exception message that
		 * onCancelled shows.
		 */
		private String  error = null;
		private String pwd, hintQuestion, hintAnswer;
    	/**
    	 * Created with the activity as its context when the task object is constructed, before
    	 * execute runs.
    	 */
    	private ProgressDialog progressDialog = new ProgressDialog(SetupActivity.this);
		
    	/**
    	 * Runs on the UI thread, so the field texts are copied here and doInBackground never
    	 * touches views.
    	 */
    	protected void onPreExecute() {
			pwd = _pwdField1.getText().toString();
			hintQuestion = hintQuestionField.getText().toString();
			hintAnswer = hintAnswerField.getText().toString();
    		progressDialog.setMessage(getResources().getString(R.string.init_database));	    		
    		progressDialog.show();
        }
        
		protected Void doInBackground(String... pwds) {
            try {
          	    // LogMode "0" stores a SHA-256 hash in the "Pwd" option and clears "Key"; any
          	    // other mode stores an encrypted check value in "Key" and clears "Pwd".
          	    // SplashActivity treats either option being non-empty as an existing password.
          	    String logMode = DataController.getInstance().getOption("LogMode");
				if (logMode.equals("0")) {
          	    	// The hash is taken over pwds[0], the task argument, which holds the same text
          	    	// as pwd.
          	    	MessageDigest digest = MessageDigest.getInstance("SHA256");
          	    	byte[] hashBytes = digest.digest(pwds[0].getBytes());				//create hash value from passowrd
          	    	String hash = new String(Base64.encode(hashBytes));				//convert to the string to save to the database
          	    	DataController.getInstance().setPwd(pwd, null, null); 		//store password
          	  
          	    	// During setup the tables are created and loaded before "Pwd" is written;
          	    	// during a change "Pwd" is written first and changePwd follows.
          	    	if (_mode.equals("setup")) {	
          	    		DataController.getInstance().initDatabase();			//initialize database tables
          	    		DataController.getInstance().loadDatabase();			//work on the stored rows, not on the shared samples
          	    		DataController.getInstance().updateOption("Pwd", hash);	//update password
          	    	}
          	    	else {
          	    		DataController.getInstance().updateOption("Pwd", hash);	//update password
          	    		DataController.getInstance().changePwd();					//change user's password in database 
          	    	}			  
          	    	DataController.getInstance().updateOption("Key", ""); 		//clear out key column
        		}
				else {
        			//init salt
            		byte[] saltBytes = new byte[32];
            		// A new random 32-byte salt and 16-byte IV are made on every run,
            		// base64-encoded and stored as options, so the same key can be derived again
            		// from the password.
            		SecureRandom random = new SecureRandom();
            		random.nextBytes(saltBytes);
            		String salt = new String(Base64.encode(saltBytes));
            		DataController.getInstance().updateOption("salt", salt);
        			
            		//init iv
            		byte[] ivBytes = new byte[16];
            		random = new SecureRandom();
            		random.nextBytes(ivBytes);
            		String iv = new String(Base64.encode(ivBytes));
            		DataController.getInstance().updateOption("iv", iv);

            		// Kept as text because options are strings; it is parsed back to 2000 for the
            		// key derivation.
            		String iterationCount = "2000";
            		DataController.getInstance().updateOption("IterationCount", iterationCount);
            		
            		byte[] cryptKey = AES.getKey(pwd, saltBytes, Integer.parseInt(iterationCount)); //derive key from password
            		
        			// Put the first and last characters of the password together and encode this value.
            		String xpwd = pwd.substring(0, 1) + pwd.substring(pwd.length()-1);
        			// xpwd joins the first and last characters: for the password "abcd" it is
        			// "ad". The 4-character minimum checked in onOptionsItemSelected guarantees
        			// both substrings exist.
        			String encodedKey = AES.encode(xpwd, pwd, cryptKey, ivBytes); //encode this value
        			
        			//save encoded key to database
        			DataController.getInstance().updateOption("Key", encodedKey);
        			// The in-memory password now carries the derived key and IV, and it is set
        			// before initDatabase or changePwd run.
        			DataController.getInstance().setPwd(pwd, cryptKey, ivBytes);
        			if (_mode.equals("setup")) {
        				DataController.getInstance().initDatabase();				//initialize database tables
        				DataController.getInstance().loadDatabase();				//work on the stored rows, not on the shared samples
        			}
        			else {
        				DataController.getInstance().changePwd();					//change user's password in database
          	    }	
        			DataController.getInstance().updateOption("Pwd", ""); 		//clear out pwd column 
        			
        		}
        		
          	    // save question
      			DataController.getInstance().updateOption("HintQuestion", hintQuestion);	

      			// An empty answer is stored unchanged; any other answer is encrypted before it is
      			// stored.
      			if (hintAnswer.equals(""))  //if no answer, update hint answer with emtpy string
      				DataController.getInstance().updateOption("HintAnswer", hintAnswer); 
      			
      			else { //encode 
      				// Reads the salt and IV back from the options; outside mode "0" these are the
      				// values written earlier in this run.
      				byte[] iv = Base64.decode(DataController.getInstance().getOption("iv"));
      				byte[] salt = Base64.decode(DataController.getInstance().getOption("salt"));
      				
      				// Mode "0" passes no key or IV to AES.encode.
      				if (logMode.equals("0")) {
      					String encodedHintAnswer = AES.encode(pwd, hintAnswer, null, null);
                		DataController.getInstance().updateOption("HintAnswer", encodedHintAnswer);
      				}
      				else {
            			// The key here is derived from the answer text itself with the stored salt
            			// and AES.NEW_ITERATION_COUNT, not from the password, and the stored IV is
            			// reused.
            			String encodedHintAnswer =  AES.encode(pwd, hintAnswer, AES.getKey(hintAnswer, salt, AES.NEW_ITERATION_COUNT), iv);
            			DataController.getInstance().updateOption("HintAnswer", encodedHintAnswer);
      				}
      			}
      			// save keyboard type
      			
            	DataController.getInstance().updateOption("Keyboard", _isDigitKeyboard ? "1" : "0"); 
      			
      	   } //end of try
           catch (Exception e) {
        	   // Any failure skips the remaining writes, and options already updated keep their
        	   // new values; cancel(true) sends completion to onCancelled.
        	   error = e.getMessage();
        	   cancel(true);
        	 } 
			return null;
        }	 //end of doInBackground
		
		/**
		 * On success the fingerprint copy is attempted and RESULT_OK is returned, which makes
		 * SplashActivity open MainTabletActivity. Auto-lock is then re-enabled and the keyboard
		 * hidden.
		 */
		protected void onPostExecute(Void v){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
	    	}
			if (error == null){
				saveTouchKey();
				Intent intent = new Intent();
  				setResult(RESULT_OK,intent);
  				finish();
				enableTimeOut() ;
				hideKeyboard(_pwdField1);		
			}
			else
				showMessage("SetupActivity:" + "Error:" + error);
		}

		// The task cancels itself on an error, which skips onPostExecute.
		protected void onCancelled() {
			// Dismisses the progress dialog only if it is still showing, then reports the stored
			// error.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
	    	}
			showMessage("SetupActivity:" + "Error:" + error);
		}
	} // end of setupTask class

    /**
     * Runs only when the "TouchID" option is "1" and fingerprint hardware is available. It wraps
     * the in-memory password in Utils.randomString filler, split after its third character, and
     * encrypts it with an RSA key under the alias "DataVault_Key". The substrings need at least 3
     * characters, which the 4-character minimum ensures.
     */
    private void saveTouchKey() {
        String keyOption = DataController.getInstance().getOption("TouchID");
        if (keyOption.equals("1") && RxFingerprint.isAvailable(this)) {
            String key = Utils.randomString(30) + DataController.getInstance().getPwd().substring(0, 3) + Utils.randomString(20)
                                        + DataController.getInstance().getPwd().substring(3) + Utils.randomString(25);


            fingerprintDisposable = RxFingerprint.encrypt(EncryptionMethod.RSA, this, "DataVault_Key", key)
                    .subscribe(result ->  { switch (result.getResult()) {
                                            case HELP:
                                                showMessage(result.getMessage());
                                                break;
                                            case AUTHENTICATED:
                                                String encrypted = result.getEncrypted();
                                                DataController.getInstance().updateOption("TouchKey", encrypted);
                                                break;
                                            }

                                            },
                                e -> {
                                            // an unrecoverable error occurred
                                            RxFingerprint.keyInvalidated(e);
                                            // After the error is passed to
                                            // RxFingerprint.keyInvalidated, its message is shown
                                            // to the user.
                                            showMessage("Error: " + e.getMessage());
                                        }
                    );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing ends any pending fingerprint encryption whenever the activity stops.
        if(fingerprintDisposable != null) {
            fingerprintDisposable.dispose();
        }
    }
}
