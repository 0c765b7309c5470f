/*
 * Base activity that applies the `DisplayTheme` option and the screen-capture setting, tints the
 * action bar, and ties pausing and resuming to the app's auto-lock. `onPause` records the pause
 * time and suspends the app. `onResume` starts `PwdActivity` when the pause lasted longer than the
 * lock time, then resumes the app. Every user interaction touches the app, and it also offers
 * keyboard, message and drawable-lookup helpers to subclasses.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.WindowCompat;

public class MyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

	  	// `setTheme` has to run before `super.onCreate` and before any content view for the theme
	  	// to apply. "1" selects the dark device-default theme; any other value selects the light
	  	// one with a dark action bar.
	  	if (DataController.getInstance() != null) {
			String displayTheme = DataController.getInstance().getOption("DisplayTheme");
	    	if (displayTheme != null && displayTheme.equals("1")) {
	    		setTheme(android.R.style.Theme_DeviceDefault);
	    	} else {
	    		setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
	    	}
	  	}
		
        super.onCreate(savedInstanceState);

		// Lets the window draw behind the system bars instead of fitting inside them.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    	// `FLAG_SECURE` blocks screenshots and hides the window's content in the recents screen.
    	// It is set when "ScreenCapture" is "1", and set unconditionally when there is no
    	// `DataController` instance.
    	if (DataController.getInstance() != null) {
        	String screenCapture = DataController.getInstance().getOption("ScreenCapture");
        	if (screenCapture != null && screenCapture.equals("1")) {
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        		                             WindowManager.LayoutParams.FLAG_SECURE);
        	}

        	String displayTheme = DataController.getInstance().getOption("DisplayTheme");
        	if (displayTheme != null && displayTheme.equals("1")) {
        		setTheme(android.R.style.Theme_DeviceDefault);
        	} else {
        		setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
        	}
    	} else {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                     WindowManager.LayoutParams.FLAG_SECURE);
    	}
    	
    	ActionBar actionBar = getActionBar();

		if (actionBar != null) {

			// Tint the action bar with the theme's primary color
			int[] attributes = new int[] { android.R.attr.colorPrimary };
			TypedArray a = obtainStyledAttributes(attributes);
			// Falls back to black when the theme defines no `colorPrimary`; `recycle` returns the
			// `TypedArray` to the system pool after the read.
			int actionBarColor = a.getColor(0, Color.BLACK);
			a.recycle();

			actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));

		}

	}

    /**
     * `restartInput` rebinds the keyboard to the field. The soft keyboard is forced only when the
     * hardware keyboard is hidden, and `toggleSoftInput` flips the current state rather than only
     * showing it.
     */
    public void showKeyboard(EditText editText) {
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.restartInput(editText);
	    int currentHardKeyboardVisibility = getResources().getConfiguration().hardKeyboardHidden;
        
        if (currentHardKeyboardVisibility == Configuration.KEYBOARDHIDDEN_YES) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides the keyboard through the field's window token, so the field must be attached to a
     * window.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.restartInput(editText);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    /**
     * Same one-button dialog as the fragment's `showAlert`, built on this activity.
     */
    void showMessage(String	mess) {
    	AlertDialog	alert = new AlertDialog.Builder(this).create();
    	alert.setTitle("DataVault");
    	alert.setMessage(mess);
    	alert.setIcon(R.drawable.appicon);

    	alert.setButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface	dialog,	int	which) {
    		}
    	});
        
    	alert.show();
    }
    
    /**
     * Resolves a drawable field by name via reflection and returns -1 when it is missing.
     */
    public int getResId(String name) {
    	int drawableResourceId = -1;
    	try {
    		drawableResourceId = R.drawable.class.getField(name).getInt(null);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return drawableResourceId;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return;
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key event is reported to the app through `touch(this)`.
		super.onUserInteraction();
		((DataVaultApp)getApplication()).touch(this);
	}

	@Override
	public void onPause() {
		// The pause time is recorded before `suspend`, and `onResume` measures the gap from it.
		super.onPause();
		((DataVaultApp)getApplication()).setPauseTime(System.currentTimeMillis());
		((DataVaultApp)getApplication()).suspend();
	}

	@Override
    public void onResume() {
        super.onResume();
        
    	long pauseTime = ((DataVaultApp)getApplication()).getPauseTime();
    	long lockTime = ((DataVaultApp)getApplication()).getLockTime();
    	// Elapsed milliseconds since the last pause. With a lock time of 30000 and a 45-second
    	// pause, 45000 > 30000 and the password screen starts. A pause time of 0 means no recorded
    	// pause and never locks. `resume` runs whether or not the password screen was started.
    	long time = System.currentTimeMillis() - pauseTime;
    	if (pauseTime != 0 && time > lockTime& !((DataVaultApp)getApplication()).isDisabledTimeout()) {
    		((DataVaultApp)getApplication()).disableTimeout();
    		startActivity(new Intent(this, PwdActivity.class));
    	}
    	
    	((DataVaultApp)getApplication()).resume();
    }
}
