/*
 * Shows the security options as spinners, loads each stored option into its spinner position, and
 * writes them all back when Done is pressed. Most options are stored as the spinner position
 * itself. The two attempt counts are offset by 3, and the lock time is stored in seconds and
 * mapped onto seven buckets. After saving, the lock time, timeout and timeout action are also
 * pushed into the application object. The fingerprint row is shown only when hardware is detected,
 * and turning it on without iap set to "1" blocks the whole save. Up cancels without writing.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

	public class SecuritySettingsActivity extends MyActivity implements AdapterView.OnItemSelectedListener {
		public static final int DONE_ID = 111;
		 
		/**
		 * The spinners are read only when Done is pressed, because the selection callbacks do
		 * nothing.
		 */
		private Spinner lockTimeField = null;
		private Spinner timeoutField = null;
		private Spinner maxAttemptsField = null;
		private Spinner maxHintAttemptsField = null;
		private Spinner maskPwdField = null;
		private Spinner screenCaptureField = null;
		private Spinner touchIdField = null;
		
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
		
			// Without a DataController instance no option can be loaded, so the activity closes
			// immediately.
			if (DataController.getInstance() == null) {
				finish();
			} else {
				setContentView(R.layout.security_settings);

				// set timeout layout
				String timeoutArray[] = new String[11];
				timeoutArray[0] = getResources().getString(R.string.disabled_option);
				for (int i=1; i< timeoutArray.length; i++) {
					// Entry i reads "i" followed by the minutes label, so the stored TimeOut
					// position equals the number of minutes, with 0 meaning disabled.
					timeoutArray[i] = i + " " + getResources().getString(R.string.min_option);
				}
				
				timeoutField = findViewById(R.id.time_out);
				timeoutField.setOnItemSelectedListener(this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeoutArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				timeoutField.setAdapter(adapter);
				
				// Assumes TimeOut holds an integer from 0 to 10. A non-numeric value makes
				// parseInt throw NumberFormatException.
				int sel = Integer.parseInt(DataController.getInstance().getOption("TimeOut"));
				timeoutField.setSelection(sel);
								
				// set lock time lock layout
				String lockTimeArray[] = new String[7];
				lockTimeArray[0] = "5 " + getResources().getString(R.string.sec_option);
				lockTimeArray[1] = "10 " + getResources().getString(R.string.sec_option);
				lockTimeArray[2] = "30 " + getResources().getString(R.string.sec_option);
				lockTimeArray[3] = "1 " + getResources().getString(R.string.min_option);
				lockTimeArray[4] = "2 " + getResources().getString(R.string.min_option);
				lockTimeArray[5] = "5 " + getResources().getString(R.string.min_option);
				lockTimeArray[6] = "10 " + getResources().getString(R.string.min_option);
				
				lockTimeField = findViewById(R.id.lock_time);
				lockTimeField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lockTimeArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				lockTimeField.setAdapter(adapter);
				
				int lsel = Integer.parseInt(DataController.getInstance().getOption("LockTime"));
				
				// LockTime is in seconds and lands in the first bucket whose threshold it is
				// under. For example, 45 is under 70 and selects 1 min, and 300 is under 310 and
				// selects 5 min. A value of 610 or more sets no selection.
				if (lsel < 10) {
					lockTimeField.setSelection(0);
				} else if (lsel < 20) {
					lockTimeField.setSelection(1);
				} else if (lsel < 40) {
					lockTimeField.setSelection(2);
				} else if (lsel < 70) {
					lockTimeField.setSelection(3);
				} else if (lsel < 130) {
					lockTimeField.setSelection(4);
				} else if (lsel < 310) {
					lockTimeField.setSelection(5);
				} else if (lsel < 610) {
					lockTimeField.setSelection(6);
				}
				
				
				// set max attempts layout
				String maxAttemptsArray[] = new String[8];			
				// Fills the eight entries "3" to "10", so position equals attempts minus 3.
				for (int i=3; i< maxAttemptsArray.length+3; i++) {
					maxAttemptsArray[i-3] = "" + i;
				}
				maxAttemptsField = findViewById(R.id.max_att);
				maxAttemptsField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, maxAttemptsArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				maxAttemptsField.setAdapter(adapter);
				
				// For example, MaxAtt 7 gives position 4. Results below 0 or above 7 are clamped
				// to the first or last entry.
				int ssel = Integer.parseInt(DataController.getInstance().getOption("MaxAtt")) - 3;
				if (ssel < 0) {
					ssel=0;
				}
				if (ssel>7) {
					ssel=7;
				}
				maxAttemptsField.setSelection(ssel);

				// set max hint attempts layout
				String maxHintAttemptsArray[] = new String[8];			
				for (int i=3; i< maxHintAttemptsArray.length+3; i++) {
					maxHintAttemptsArray[i-3] = "" + i;
				}
				maxHintAttemptsField = findViewById(R.id.hmax_att);
				maxHintAttemptsField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, maxHintAttemptsArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				maxHintAttemptsField.setAdapter(adapter);
				
				// Uses the same offset and clamping as MaxAtt, so MaxHintAtt 12 gives 9, which is
				// clamped to position 7 ("10").
				int hsel = Integer.parseInt(DataController.getInstance().getOption("MaxHintAtt")) - 3;
				if (hsel < 0) {
					hsel=0;
				}
				if (hsel>7) {
					hsel=7;
				}
				maxHintAttemptsField.setSelection(hsel);
				
				// set mask password layout
				String maskPwdArray[] = new String[2];			
				// Position 0 unmasks and position 1 masks, and that position is what MaskPwd
				// stores.
				maskPwdArray[0] = getResources().getString(R.string.unmask_option);
				maskPwdArray[1] = getResources().getString(R.string.mask_option);
				
				maskPwdField = findViewById(R.id.mask_pwd);
				maskPwdField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, maskPwdArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				maskPwdField.setAdapter(adapter);
				
				int msel = Integer.parseInt(DataController.getInstance().getOption("MaskPwd"));
				maskPwdField.setSelection(msel);	
				
				// set screen capture layout
				String screenCaptureArray[] = new String[2];			
				// Position 0 allows screen capture and position 1 blocks it, which is the reverse
				// of the off/on order used for the fingerprint spinner.
				screenCaptureArray[0] = getResources().getString(R.string.enabled_option);
				screenCaptureArray[1] = getResources().getString(R.string.disabled_option);
				
				screenCaptureField = findViewById(R.id.screen_capture);
				screenCaptureField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, screenCaptureArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				screenCaptureField.setAdapter(adapter);
				
				int dsel = Integer.parseInt(DataController.getInstance().getOption("ScreenCapture"));
				screenCaptureField.setSelection(dsel);	
				
				// set touchId
				
				//SetSpinner value for FP
				String touchIdArray[] = new String[2];		
				// Position 0 means off and position 1 means on, the values the TouchID option
				// holds.
				touchIdArray[0] = getResources().getString(R.string.off_option);
				touchIdArray[1] = getResources().getString(R.string.on_option);
				
				touchIdField = findViewById(R.id.touch_id);
				touchIdField.setOnItemSelectedListener(this);
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, touchIdArray); 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				touchIdField.setAdapter(adapter);
				
				int tsel = Integer.parseInt(DataController.getInstance().getOption("TouchID"));
				touchIdField.setSelection(tsel);	
				
				LinearLayout touchIdBox = findViewById(R.id.touch_id_box);
				
				boolean isFingerPrintAvailable = false;
				
				// On API 23 and later, the support library reports whether fingerprint hardware
				// exists. Any exception leaves the flag false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
						if (fingerprintManager.isHardwareDetected()) {
							isFingerPrintAvailable = true;
						} else {
							isFingerPrintAvailable = false;
						}
					} catch (Exception ie) {}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {							
					// On API 21 and 22 the Samsung Pass SDK is asked instead. Its unsupported,
					// invalid-state and illegal-state exceptions all leave the flag false.
					try {
						Spass spass = new Spass();
						spass.initialize(this);
						if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
							isFingerPrintAvailable = true;
						} else {
							isFingerPrintAvailable = false;
						}
					} catch (SsdkUnsupportedException e) {								
					} catch (SpassInvalidStateException se) {
					} catch (IllegalStateException is) {}
				}
				
				// Hiding the box makes touchIdField.isShown() false at Done, so the stored TouchID
				// value is then left untouched.
				if (isFingerPrintAvailable) {
					touchIdBox.setVisibility(View.VISIBLE);
				} else {
					touchIdBox.setVisibility(View.GONE);
				}
					
				// Ads
				String iapOption = DataController.getInstance().getOption("iap");
				if (iapOption.equals("0")) {
				 	AdView mAdView = findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().addTestDevice("C02DBA456C288F32874540DC2B8E8437").build();
				    mAdView.loadAd(adRequest);				 	
				} 
				getActionBar().setDisplayShowHomeEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);      
			}
		}
	
		/**
		 * Empty on purpose, since spinner values are read only in onOptionsItemSelected.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		}
	
		public void onNothingSelected(AdapterView<?> parent) {}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
			    case DONE_ID:
			    	try {
						// update timeout value
				    	int selection = timeoutField.getSelectedItemPosition();	
				    	
				    	// update fingerprint
				    	if (touchIdField.isShown()) {							
					    	// The fingerprint choice is checked before any option is written, so a
					    	// refused change saves nothing at all.
					    	String iapOption = DataController.getInstance().getOption("iap");
					    	if (iapOption.equals("1")) {
			    				DataController.getInstance().updateOption("TouchID", "" + touchIdField.getSelectedItemPosition());
			    			} else {
			    				// Without iap "1", turning the fingerprint option on is refused.
			    				// The break leaves the switch, skips every write and finish, and
			    				// the method returns true with the activity still open. Choosing
			    				// off stores "0".
			    				if (touchIdField.getSelectedItemPosition() == 1) {
				    				String message = getResources().getString(R.string.fingerprint_require_subscription);
				    				showMessage(message);
				    				break;
			    				} else {
			    					DataController.getInstance().updateOption("TouchID", "0");
			    				}
			    			}			    		
				    	}
				    				    		
				    	DataController.getInstance().updateOption("TimeOut", "" + selection);
		    			selection = maxAttemptsField.getSelectedItemPosition();
		    			// Adding 3 undoes the offset from onCreate, so position 0 stores 3
		    			// attempts.
		    			selection += 3;
		    			DataController.getInstance().updateOption("MaxAtt", "" + selection);
				    	
				    	selection = maxHintAttemptsField.getSelectedItemPosition();
				    	selection += 3;
				    	DataController.getInstance().updateOption("MaxHintAtt", "" + selection);
	
		    			selection = maskPwdField.getSelectedItemPosition();
				    	DataController.getInstance().updateOption("MaskPwd", "" + selection);

		    			selection = screenCaptureField.getSelectedItemPosition();
				    	DataController.getInstance().updateOption("ScreenCapture", "" + selection);				    	
				    	
		    			// Maps the position back to seconds, the unit onCreate buckets. The
		    			// application receives milliseconds, so position 4 gives 120 seconds and
		    			// 120000.
		    			int lockTime = 5;
		    			selection = lockTimeField.getSelectedItemPosition();
		    			switch (selection) {
		    				case 0 : lockTime = 5; break;
		    				case 1 : lockTime = 10; break;
		    				case 2 : lockTime = 30; break;
		    				case 3 : lockTime = 60; break;
		    				case 4 : lockTime = 120; break;
		    				case 5 : lockTime = 300; break;
		    				case 6 : lockTime = 600; break;
		    			}
		    			DataController.getInstance().updateOption("LockTime", "" + lockTime);
		    			((DataVaultApp)this.getApplication()).setLockTime(lockTime*1000);
		    			
		    			// update timeout 		
		    			String value = DataController.getInstance().getOption("TimeOut");
		    			// The TimeOut just written is read back and passed to the application as
		    			// an int so it takes effect at once. An empty or null value skips this
		    			// step.
		    			if (value != null && !value.equals("")) {
		    				((DataVaultApp)this.getApplication()).setTimeout(Integer.parseInt(value));
		    			}
		    			
		    			value = DataController.getInstance().getOption("TimeOutAction");
		    			// TimeOutAction is not edited on this screen. Only the exact value "0"
		    			// enables the lock action, and null or anything else disables it.
		    			if (value != null && value.equals("0")) {
		    				((DataVaultApp)this.getApplication()).setLockAction(true);
		    			} else {
		    				((DataVaultApp)this.getApplication()).setLockAction(false);
		    			}
		    			
				    	Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
				    } catch (Exception e) {
				    	// If anything throws, the message is shown and the activity stays open.
				    	// Options already written are not rolled back here.
				    	showMessage("Error: " + e.getMessage());
				    }
					return true;
				// Up leaves every stored option and the application values unchanged.
				case android.R.id.home:
							    	
				    	Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
						return true;
			}
			return true;
		}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuItem item = menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onStart() {
			// Checked on every start so the banner matches the current iap option. A value of "0"
			// shows it and anything else hides it.
			super.onStart();
			// Ads
			AdView mAdView = findViewById(R.id.adView);
			String iapOption = DataController.getInstance().getOption("iap");
			if (iapOption.equals("0")) {
				mAdView.setVisibility(View.VISIBLE);              
			} else {
				mAdView.setVisibility(View.GONE);              
			}			
		}
	}
