/*
 * Edits four search-scope options through checkboxes: SearchInCaption, SearchInLabels,
 * SearchInValues and SearchInMemo. onCreate loads each stored value into its box. Done writes all
 * four back and finishes with RESULT_OK, while Up finishes with RESULT_CANCELED without writing
 * anything. An ad banner is loaded and shown only while the iap option is "0".
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SearchOptionsActivity extends MyActivity {
	
	public static final int DONE_ID = 111;

	private CheckBox _searchInCaptionField;
	private CheckBox _searchInLabelsField;
	private CheckBox _searchInValuesField;
	private CheckBox _searchInMemoField;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a DataController instance none of the options can be read, so the activity
		// closes at once.
		if (DataController.getInstance() == null) {
    		finish();
    	} else {
				setContentView(R.layout.search_settings);
				
				_searchInCaptionField = findViewById(R.id.checkbox1);
				String searchInCaption = DataController.getInstance().getOption("SearchInCaption");
				// Only the exact string "1" checks the box. Null, "0" or any other value leaves it
				// unchecked, and the same rule applies to the three boxes below.
				if (searchInCaption != null && searchInCaption.equals("1")) {
					_searchInCaptionField.setChecked(true);
				} else {
					_searchInCaptionField.setChecked(false);
				}
				
				_searchInLabelsField = findViewById(R.id.checkbox2);
				String searchInLabels = DataController.getInstance().getOption("SearchInLabels");
				if (searchInLabels != null && searchInLabels.equals("1")) {
					_searchInLabelsField.setChecked(true);
				} else {
					_searchInLabelsField.setChecked(false);
				}
				
				_searchInValuesField = findViewById(R.id.checkbox3);
				String searchInValues = DataController.getInstance().getOption("SearchInValues");
				if (searchInValues != null && searchInValues.equals("1")) {
					_searchInValuesField.setChecked(true);
				} else {
					_searchInValuesField.setChecked(false);
				}
				
				_searchInMemoField = findViewById(R.id.checkbox4);
				String searchInMemo = DataController.getInstance().getOption("SearchInMemo");
				if (searchInMemo != null && searchInMemo.equals("1")) {
					_searchInMemoField.setChecked(true);
				} else {
					_searchInMemoField.setChecked(false);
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case DONE_ID:
		    	try {
		    		// Each flag is written as "1" or "0", the same encoding onCreate reads back.
		    		// All four are written every time, even if unchanged.
		    		DataController.getInstance().updateOption("SearchInCaption", _searchInCaptionField.isChecked() ? "1" : "0");
		    		DataController.getInstance().updateOption("SearchInLabels", _searchInLabelsField.isChecked() ? "1" : "0");
		    		DataController.getInstance().updateOption("SearchInValues", _searchInValuesField.isChecked() ? "1" : "0");
		    		DataController.getInstance().updateOption("SearchInMemo", _searchInMemoField.isChecked() ? "1" : "0");
					
			    	Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
					return true;
		    	} catch (Exception e) {
					showMessage("Error: " + e.getMessage());
					return true;
		    	}
		    // Up discards whatever the checkboxes currently show.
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
		// Checked on every start so the banner follows the current iap option. A value of "0"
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
