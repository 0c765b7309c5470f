/*
 * Shows a five-row settings list and routes each row tap to an action. Rows 0 to 2 open
 * PreferencesActivity with request code 777, and a RESULT_OK reply recreates this screen. Rows 3
 * and 4 go through confirmation dialogs, either to erase the local database after a password check
 * or to delete a file from Dropbox. listContent supplies the adapter's row count, while getView
 * picks each label and icon by position and by the DisplayTheme option. Up and Back finish with
 * RESULT_OK.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;

import java.util.Vector;

public class SettingsActivity extends MyListActivity {
	/**
	 * Holds the five label strings in row order. The adapter takes its row count from here, but
	 * getView rebuilds each label from its position rather than reading these values.
	 */
	private Vector listContent = new Vector();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.manage);
		
		// The order of these adds fixes positions 0 to 4, which onListItemClick and getView both
		// branch on. Inserting or moving a row here means changing both of those chains as well.
		listContent.add(getResources().getString(R.string.search_settings));
		listContent.add(getResources().getString(R.string.security_settings));
		listContent.add(getResources().getString(R.string.display_settings));
		listContent.add(getResources().getString(R.string.reset_local_database_menu));
		listContent.add(getResources().getString(R.string.reset_dropbox_database_menu));
		
		// The list is filled before the adapter is attached, so the first layout already sees all
		// five rows.
		setListAdapter(new ManageAdapter());
		ListView lv = getListView();
		lv.setSelector(R.drawable.selector);
		
		lv.setItemsCanFocus(true);
	    final ActionBar actionBar = getActionBar();
	    
	    // getActionBar returns null when the window has no action bar, so the up arrow is only set
	    // up when one exists.
	    if(actionBar != null){
	    	actionBar.setDisplayShowHomeEnabled(false);
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions 0 to 2 differ only in the "mode" extra, which is the position written as text;
		// for example, row 2 sends "2". All three use request code 777, the only code
		// onActivityResult acts on.
		if(position == 0){
			Intent myIntent = new Intent(this, PreferencesActivity.class);
			myIntent.putExtra("mode", "0");
			startActivityForResult(myIntent, 777);
		}else if(position == 1){
			Intent myIntent = new Intent(this, PreferencesActivity.class);
			myIntent.putExtra("mode", "1");
			startActivityForResult(myIntent, 777);
		}else if(position == 2){
			Intent myIntent = new Intent(this, PreferencesActivity.class);
			myIntent.putExtra("mode", "2");
			startActivityForResult(myIntent, 777);
		}else if(position == 3){
			resetDatabase();
		}else if(position == 4){
			resetDropboxDatabase();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// On RESULT_OK, recreating rebuilds the rows, and getView reads DisplayTheme again, so
		// a changed theme shows at once.
		if(resultCode==RESULT_OK){
			if(requestCode == 777){
				recreate();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			Intent data = new Intent();
			// Up and Back both finish with RESULT_OK. Keep the two paths in step.
			setResult(RESULT_OK, data);
			finish();
		}

		return true;
	}

	/**
	 * Back finishes the screen with an empty result Intent and consumes the key; every other key
	 * goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent data = new Intent();
        	setResult(RESULT_OK, data);
        	finish();
        	return true;
		}else{
			return super.onKeyDown(keyCode, event);	
		}
	}

	class ManageAdapter extends ArrayAdapter {
	    ManageAdapter() {
	      super(SettingsActivity.this, R.layout.row, listContent);
	    }

	    /**
	     * Reuses convertView when one is passed and inflates R.layout.row only when it is null. A
	     * DisplayTheme value of "1" selects white icon names and any other value selects black
	     * ones. A position past 4 gets an empty label and an empty icon name.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View row = convertView;

	      if (row == null) {
	        LayoutInflater inflater = getLayoutInflater();

	        row = inflater.inflate(R.layout.row, parent, false);
	      }

	      ImageView icon = row.findViewById(R.id.icon);
	      TextView label = row.findViewById(R.id.label);
	      
	      String iconImage;
	      String labelText;
	      
	      // The option is read again on every row bind, so a recreated activity picks up a changed
	      // theme without any cached state.
	      if(DataController.getInstance().getOption("DisplayTheme").equals("1")){
	    	  if(position == 0){
	    		  labelText = getResources().getString(R.string.search_settings);
	    		  iconImage = "ic_search_white_24dp";
	    	  }else if(position == 1){
	    		  labelText = getResources().getString(R.string.security_settings);
	    		  iconImage = "ic_security_white_24dp";
	    	  }else if(position == 2){
	    		  labelText = getResources().getString(R.string.display_settings);
	    		  iconImage = "ic_smartphone_white_24dp";
	    	  }else if(position == 3){
	    		  labelText = getResources().getString(R.string.reset_local_database_menu);
	    		  iconImage = "ic_delete_sweep_white_24dp";
	    	  }else if(position == 4){
	    		  labelText = getResources().getString(R.string.reset_dropbox_database_menu);
	    		  iconImage = "ic_delete_sweep_white_24dp";
	    	  }else{
	    		  labelText = "";
	    		  iconImage = "";
	    	  }
	      }else{
	    	  if(position == 0){
	    		  labelText = getResources().getString(R.string.search_settings);
	    		  iconImage = "ic_search_black_24dp";
	    	  }else if(position == 1){
	    		  labelText = getResources().getString(R.string.security_settings);
	    		  iconImage = "ic_security_black_24dp";
	    	  }else if(position == 2){
	    		  labelText = getResources().getString(R.string.display_settings);
	    		  iconImage = "ic_smartphone_black_24dp";
	    	  }else if(position == 3){
	    		  labelText = getResources().getString(R.string.reset_local_database_menu);
	    		  iconImage = "ic_delete_sweep_black_24dp";
	    	  }else if(position == 4){
	    		  labelText = getResources().getString(R.string.reset_dropbox_database_menu);
	    		  iconImage = "ic_delete_sweep_black_24dp";
	    	  }else{
	    		  labelText = "";
	    		  iconImage = "";
	    	  }
	      }
	      
	      label.setText(labelText);
	      
	      // The icon is chosen by a name string rather than an R.drawable constant. The string
	      // goes through getResId, and its result is set on the ImageView.
	      icon.setImageResource(getResId(iconImage));
	      // View.setPadding takes pixels, so the spacing here does not scale with screen density.
	      icon.setPadding(12, 0, 40, 0);
	     
	      row.setPadding(2, 25, 0, 25);
	      
	      return (row);
	    }
	}
	
	/**
	 * Asks for confirmation first, and No only closes the dialog. On Yes, it checks for an active
	 * connected network. If one is found, it deletes "/DataVault.dvx" on a background thread.
	 * Otherwise it offers a dialog that opens the system wireless settings.
	 */
	private void resetDropboxDatabase(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getResources().getString(R.string.reset_dropbox_warning));

		builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active, so the null test
				// must come before isConnected.
				boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
				
				if(isConnected){
					// The delete is a network call, and Android forbids network calls on the main
					// thread, so it runs on its own thread. Nothing reports success back to the
					// screen.
					Thread t = new Thread(new Runnable(){
						public void run(){
							try{
								DbxClientV2 dbxClient = DropboxClientFactory.getClient(SettingsActivity.this);
								
								// When the factory returns no client, the delete is skipped
								// without any message.
								if(dbxClient != null){
									dbxClient.files().delete("/DataVault.dvx");
								}
							}catch(Exception ex){
								showMessage("Reset Dropbox error " + ex.getMessage());
							}
						}});
					t.start();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					
					builder.setMessage(getResources().getString(R.string.no_connection));
					
					builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
					builder.show();
				}
		   }
		});

		builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.show();
	}
	
	/**
	 * Runs in two steps: a yes/no confirmation, then a password prompt built from a TextView above
	 * an EditText. Nothing is erased unless the typed password matches DataController.getPwd().
	 */
	void resetDatabase(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.erase_local_db_message));
		builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
				final EditText input = new EditText(SettingsActivity.this);
				TextView messageText = new TextView(SettingsActivity.this);
				messageText.setText(getResources().getString(R.string.enter_password_reset));
				LinearLayout ll = new LinearLayout(SettingsActivity.this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(messageText);
				ll.addView(input);
				alert.setView(ll);
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  // The input is trimmed before comparing, so " abc " matches a stored "abc".
					  // A mismatch only shows the incorrect-password message and leaves the data
					  // untouched.
					  String passwordToMatch = input.getText().toString().trim();
					  if(DataController.getInstance().getPwd().equals(passwordToMatch)){
						  final ProgressDialog progress = new ProgressDialog(SettingsActivity.this);
						  // The spinner cannot be cancelled, so the user cannot dismiss it while
						  // the reset thread is still running.
						  progress.setCancelable(false);
						  progress.setMessage(getResources().getString(R.string.reseting));
						  progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						  progress.show();
						  Thread t = new Thread(new Runnable() {
						        public void run() {
						            final String resetSuccessMessage = getResources().getString(R.string.reset_success);
						            
						            try{
						            	// The steps run in this order: wipe, create the database
						            	// again, load it, then clear LastSyncDate.
						            	DataController.getInstance().wipe();
							        	DataController.getInstance().initDatabase();
							        	DataController.getInstance().loadDatabase();
							        	DataController.getInstance().updateOption("LastSyncDate", "");
						            }catch(Exception e){
						            	final String errorMessage = "Error: " + e;
						            	progress.dismiss();
						            	runOnUiThread(new Runnable() {
						            		public void run() {
						            			showMessage(errorMessage);
						            		}
						            	});
						            	return;
						            }
						            
						            // On success, the spinner is closed and the screen finishes
						            // without showing any message.
						            progress.dismiss();
						            Intent data = new Intent();
						            // Ends with RESULT_CANCELED, unlike the RESULT_OK returned
						            // by Up and Back.
						            setResult(RESULT_CANCELED, data);
						          	finish();
				        }});

						t.start();
					  }else{
						  showMessage(getResources().getString(R.string.incorrect_password));
					  }
				  }});

				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog,int whichButton) {
				    // Cancel closes the password prompt; no data has been touched at this point.
				    dialog.cancel();
				  }
				});
				
				alert.show();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		
		builder.show();
	}
}
