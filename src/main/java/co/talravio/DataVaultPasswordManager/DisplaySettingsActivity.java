/*
 * Lets the user pick one of two app themes from a single-choice list and applies the choice at
 * once by recreating the activity. The choice lives in the application's shared theme field.
 * onCreate reads it to set the theme and preselect the row, and a tap writes it and then
 * recreates. Done stores it as the DisplayTheme option and resets the field to -1. An ad banner is
 * loaded and shown only while the iap option is "0".
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Vector;

/*  
 *  When the user closes the dialog using the back button or the DONE button the result code is set to -1.
 */
	public class DisplaySettingsActivity extends MyListActivity {

		public static final int DONE_ID = 111;
		/**
		 * Row labels. Index 0 is the light theme and index 1 the default theme, the same numbering
		 * the application's theme field and selectTheme use.
		 */
		private Vector<String> listContent = new Vector<String>();
		 
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			// Without a DataController instance the option reads below cannot run, so the activity
			// closes straight away.
			if (DataController.getInstance() == null) {
				finish();
			} else {
				int theme = ((DataVaultApp)this.getApplication()).theme;
				// Any value other than 0 or 1, such as the -1 left after Done, keeps whatever
				// theme the activity already has.
				if (theme == 0) {
					setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
				} else if (theme == 1) {
					setTheme(android.R.style.Theme_DeviceDefault);
				}
				
				setContentView(R.layout.display_settings);
				
				listContent.add(getResources().getString(R.string.device_default_light2_theme));
				listContent.add(getResources().getString(R.string.device_default_theme));
				
		    	DisplaySettingsAdapter mAdapter = new DisplaySettingsAdapter();
	
		    	this.setListAdapter(mAdapter);
				
			    // Ads
			 	String iapOption = DataController.getInstance().getOption("iap");
				if (iapOption.equals("0")) {
				 	AdView mAdView = findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().addTestDevice("C02DBA456C288F32874540DC2B8E8437").build();
				    mAdView.loadAd(adRequest);				 	
				}
			    
				getActionBar().setDisplayShowHomeEnabled(false);
				getActionBar().setDisplayHomeAsUpEnabled(true);      
		    	
				// Deferred by 100 ms so the list is attached and populated before focus, selection
				// and the checked row are set. For example, theme 1 checks the second row.
				Handler handler = new Handler();
				Runnable r = new Runnable()
			    {
			      public void run() 
			      {
			    	  getListView().requestFocus();
			    	  getListView().requestFocusFromTouch();
			    	  getListView().setSelection(theme);
			    	  getListView().setItemChecked(theme, true);
			      }
			    };
				handler.postDelayed(r, 100);
			}
		}
		
		/**
		 * Supplies the rows from listContent. getView inflates R.layout.row only when no recycled
		 * view is passed, then always rewrites the label for the position.
		 */
		class DisplaySettingsAdapter extends ArrayAdapter<String> {

			DisplaySettingsAdapter() {
				super(DisplaySettingsActivity.this, R.layout.row, listContent);
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.row, parent, false);
				}
				TextView label = row.findViewById(R.id.label);
				label.setText(listContent.get(position));
				
				return(row);
			}
		}	
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			  ((DataVaultApp)this.getApplication()).theme = position;
			  // recreate reruns onCreate, which reads the field written just above, so the new
			  // theme carries across the restart.
			  selectTheme(position);
		}
		
		public void selectTheme(int theme) {
			// If setTheme throws, the message is shown and the method returns without recreating.
			if (theme == 0) {
				try { setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar); } catch (Exception e) {
					showMessage(e.getMessage()); return;
				}
			} else if (theme == 1) {
				try { setTheme(android.R.style.Theme_DeviceDefault); } catch (Exception e) {
					showMessage(e.getMessage()); return;
				}				
			}		
			try { recreate(); } catch (Exception e) { showMessage(e.getMessage()); }
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back reports RESULT_OK, the same as Done. It neither saves the theme nor resets
			// the app-level value.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				// There is no break here: after saving, control falls into the home case, which
				// resets the field and finishes with RESULT_OK.
				case DONE_ID:
					try {
						DataController.getInstance().updateOption("DisplayTheme", "" + ((DataVaultApp)this.getApplication()).theme);
						((DataVaultApp)this.getApplication()).theme = -1;
					} catch (Exception e)  {
						showMessage(e.getMessage());
					}
				// Reached from both Done and the Up button. Up alone stores nothing but still
				// clears the theme field to -1.
				case android.R.id.home:
			    	((DataVaultApp)this.getApplication()).theme = -1;
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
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
			// Runs on every start, so the banner hides or shows again whenever the iap option has
			// changed since the last visit.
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
