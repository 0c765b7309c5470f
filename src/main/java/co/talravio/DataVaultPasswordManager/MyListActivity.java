/*
 * Base list activity that sets up its window from stored options and takes part in the
 * application's idle lock. onCreate reads the DisplayTheme and ScreenCapture options from
 * DataController before and after super.onCreate, adjusts the window flags and tints the action
 * bar from the theme's colorPrimary. onPause records a pause timestamp and suspends the app.
 * onResume measures the time away against the app's lock time and opens PwdActivity when it is
 * exceeded. Every user interaction is reported to DataVaultApp.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class MyListActivity extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate to take effect. "1" picks the dark device
        // default; any other value, including null, picks the light theme with a dark action bar.
        // Without a DataController instance the manifest theme stays.
        if (DataController.getInstance() != null) {
            String displayTheme = DataController.getInstance().getOption("DisplayTheme");

            if (displayTheme != null && displayTheme.equals("1")) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else {
                setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
            }
        }

        super.onCreate(savedInstanceState);

        // Clearing the translucent, fullscreen and no-limits flags keeps content laid out below a
        // normal status bar, whose background the window then draws itself.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        if (DataController.getInstance() != null) {
            String screenCapture = DataController.getInstance().getOption("ScreenCapture");
            // ScreenCapture "1" means capture is blocked. FLAG_SECURE keeps the window out of
            // screenshots and non-secure displays.
            if (screenCapture != null && screenCapture.equals("1")) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            // colorPrimary is read from the theme chosen above, with black as the fallback when it
            // is unset. recycle must follow getColor.
            TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
            int color = a.getColor(0, Color.BLACK);
            a.recycle();
            ab.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Resolves a drawable id by field name through reflection on R.drawable; for example,
     * "appicon" returns the value of R.drawable.appicon. An unknown name or any access failure
     * prints the trace and returns -1, so callers must test for -1.
     */
    public int getResId(String resName) {

        try {
            Field idField = R.drawable.class.getField(resName);
            return idField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The OK listener is empty because an AlertDialog button already dismisses the dialog when
     * pressed.
     */
    void showMessage(String msg) {

        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("DataVault");
        ad.setMessage(msg);
        ad.setIcon(R.drawable.appicon);

        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }


    @Override
    public void onUserInteraction() {
        // The framework calls this for every touch, key or trackball event before dispatching it.
        super.onUserInteraction();
        ((DataVaultApp) this.getApplication()).touch(this);
    }

    @Override
    public void onPause() {
        // The stored timestamp is what onResume subtracts from the current time.
        super.onPause();

        ((DataVaultApp) this.getApplication()).setPauseTime(System.currentTimeMillis());
        ((DataVaultApp) this.getApplication()).suspend();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: with a lock time of 30000 ms, a resume 45000 ms after the pause gives delay
        // 45000 > 30000, and the password screen opens.
        long ptime = ((DataVaultApp) this.getApplication()).getPauseTime();
        long lockTime = ((DataVaultApp) this.getApplication()).getLockTime();
        long delay = System.currentTimeMillis() - ptime;

        // A pause time of 0 means no pause was recorded, so resuming never locks. disableTimeout
        // runs before startActivity, so later resumes skip the launch for as long as
        // isDisabledTimeout reports that flag.
        if (ptime != 0 && delay > lockTime) {
            if (!((DataVaultApp) this.getApplication()).isDisabledTimeout()) {
                ((DataVaultApp) this.getApplication()).disableTimeout();
                Intent intent = new Intent(this, PwdActivity.class);
                startActivity(intent);
            }
        }

        ((DataVaultApp) this.getApplication()).resume();
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, and the method
     * then returns 0.
     */
    private int getStatusBarHeight(){
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0){
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
