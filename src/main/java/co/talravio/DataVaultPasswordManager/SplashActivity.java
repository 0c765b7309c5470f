/*
 * Starts the app. On first launch it creates the DataController singleton by opening the database
 * through DBHelper and loading the options. It then routes to PwdActivity when a "Pwd" or "Key"
 * option is set, or to SetupActivity in "setup" mode otherwise. Both use request code 1: a
 * RESULT_OK from either opens MainTabletActivity with request code 0, and a RESULT_OK from that
 * closes the splash.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Splash activity. If user has password, PwdActivity will show. IF not, show SetupActivity activity
 */

public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
		// Lets the content draw edge to edge, behind the system bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
	
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.splash);
		 
	    try {
		    // Skipped when the singleton survives from an earlier start in the same process, so
		    // options are loaded only once per process.
		    if (DataController.getInstance() == null) {
				DBHelper dbHelper = new DBHelper(this);//create database object
				// Opens the database now, before any option is read.
				dbHelper.getWritableDatabase(); 	 //load database
				
		    	final ActionBar actionBar = getActionBar();
		    	if (actionBar != null)
		    		actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		    	
				// setDB runs before loadOptions, which reads the settings from that database.
				DataController.setInstance(new DataController());
				DataController.getInstance().setDB( dbHelper);		
				DataController.getInstance().loadOptions();   //load settings from database
		    }
		    
			String pwd = DataController.getInstance().getOption("Pwd");
			String key = DataController.getInstance().getOption("Key");
			// Either option being non-empty means a password already exists; SetupTask leaves one
			// of them empty.
			if ( (pwd!= null && !pwd.equals("")) || (key != null && !key.equals("")) ) {
				startActivityForResult(new Intent(this, PwdActivity.class), 1); 		
			}
			else { //go to setup screen
				Bundle mBundle = new Bundle();
				mBundle.putString("mode", "setup");
				Intent i = new Intent(this, SetupActivity.class);
				i.putExtras(mBundle);	
				startActivityForResult(i , 1);      	
			}
        } catch (Exception e) {
        	showAlert("SplashActivity.onCreate: Error:" + e.getMessage());
        }
	}
	
	/**
	 * Only RESULT_OK is acted on; a cancelled or failed result leaves the splash open.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode==0) { // close
				finish();
			}
			else if (requestCode==1) {
				Intent i = new Intent(this, MainTabletActivity.class);				
				startActivityForResult(i,0);				
			}
		} //if RESULT_OK
	} //end of onActivityResult
	
    /**
     * Builds the license dialog for any id; it cannot be cancelled, so the user must choose. Buy
     * opens the store page for this package and closes the splash, while Quit only closes it.
     */
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
            .setTitle("DataVault")
            .setMessage("You don't have a license, please buy DataVault from Android Market!")
            .setCancelable(false)  
            .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
    						.parse("http://market.android.com/details?id=" + getPackageName()));
    				startActivity(intent);
                    finish();
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .create();
	}
    
    /**
     * Plain message dialog whose OK button only dismisses it; onCreate uses it to report startup
     * failures.
     */
    void showAlert(String msg) {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("DataVault");
        ad.setMessage(msg);
        ad.setIcon(R.drawable.appicon);
        ad.setButton("OK",new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog,int i) {}
        	});
        ad.show();
     }
    
} //end of class
