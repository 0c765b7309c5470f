/*
 * Shows one of three lists from the DataController singleton: top-level categories (Category with
 * no parentId), types (Category with a parentId) or templates, chosen by the "mode" extra. The
 * "type" extra decides whether tapping a row hands that entry back to the caller or opens an
 * editor for it. Editors and add screens report back through onActivityResult, which writes
 * changes to DataController, refills listContent in place, redraws the list and sends a local
 * broadcast. _needRefresh records whether anything changed, and it is returned as the "refresh"
 * extra when the user leaves by the up button or the back key.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Mode picks which records are listed and type picks what a row click does; the request codes 100,
 * 200 and 300 edit and 101, 201 and 301 add categories, types and templates respectively.
 */
public class ManageActivity extends MyListActivity {
    public static final int VIEW_TYPE = 0;
    public static final int SELECT_TYPE = 1;
    public static final int MANAGE_CATEGORIES_MODE = 0;
    public static final int MANAGE_TYPES_MODE = 1;
    public static final int MANAGE_TEMPLATES_MODE = 2;	
	/**
	 * Ids of the two menu items, matched in onOptionsItemSelected; they share a number space with
	 * request codes but travel through a separate channel.
	 */
	public static final int ADD_ID = 101;
	public static final int INFO_ID = 102;
	private int type;
	private int mode;
	/**
	 * Index of the last clicked row, read back for request codes 100 and 200 to find the edited
	 * entry, so listContent must keep its order between the click and the result.
	 */
	private int _position;
	/**
	 * Set whenever an add returns, or an edit returns with "refresh" set to "yes", and never
	 * cleared afterwards.
	 */
	private boolean _needRefresh = false;
	/**
	 * Only set when selecting a type; it limits the list to that category's types and is otherwise
	 * null.
	 */
	private ID _parentID;
    /**
     * ManageAdapter wraps this same Vector, so buildList refills it in place rather than replacing
     * it.
     */
    private Vector  listContent = new Vector();

    @Override
 	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
       // Every list, count and option comes from this singleton, so without it the screen closes
       // at once.
       if (DataController.getInstance() == null) {finish(); return;}
 	   setContentView(R.layout.manage);
       Bundle bundle = getIntent().getExtras();
       // Both numbers arrive as strings; a missing or non-numeric value makes parseInt throw here.
       mode = Integer.parseInt(bundle.getString("mode"));
       this.type = Integer.parseInt(bundle.getString("type"));
       if (mode == MANAGE_TYPES_MODE && type == SELECT_TYPE) {
           _parentID = new ID(bundle.getString("parent"));
       }
       // The list must be filled before the adapter is built on top of it.
       buildList();
	   setListAdapter(new ManageAdapter());
       ListView lv = getListView();
       lv.setSelector(R.drawable.selector); 
       lv.setItemsCanFocus(true);
       if (mode == MANAGE_TYPES_MODE) 
           setTitle(getResources().getString(R.string.manage_types_menu));
       else if (mode == MANAGE_CATEGORIES_MODE) 
           setTitle(getResources().getString(R.string.manage_categories_menu));
       else if (mode == MANAGE_TEMPLATES_MODE) 
           setTitle(getResources().getString(R.string.manage_templates_menu));
       // Turns on the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
       if (this.getActionBar() != null) { this.getActionBar().setDisplayShowHomeEnabled(false); this.getActionBar().setDisplayHomeAsUpEnabled(true);}
	}

	/**
	 * Clears and refills listContent for the current mode, skipping every entry whose deleteTime
	 * is nonzero, then sorts by name; categories and types both come from the category list and
	 * are told apart by whether parentId is null.
	 */
	public void buildList() {
		listContent.removeAllElements();
		if (mode == MANAGE_CATEGORIES_MODE){
		    ArrayList<Category> list = DataController.getInstance().getCategoryList();
            for(int i = 0;i < list.size(); i++) {
                Category c = list.get(i);
                if (c.parentId == null && c.deleteTime == 0)
                    listContent.add(c);              
            }
		} else if (mode == MANAGE_TYPES_MODE){
            ArrayList<Category> list = DataController.getInstance().getCategoryList();
            for(int i = 0; i < list.size(); i++) {
                Category c = list.get(i);
                if (c.parentId != null && c.deleteTime == 0)
                    if (type != SELECT_TYPE) {
                        listContent.add(c);
                    } else {
                        if (c.parentId.equals(_parentID)) listContent.add(c);
                    }
                }
		} else { // templates
            ArrayList<Template> list = DataController.getInstance().getTemplateList();
            for(int i = 0; i < list.size(); i++) {
                Template t = list.get(i);
                if (t.deleteTime == 0)
                    listContent.add(t);            
		    }
		}
		Collections.sort(listContent, new ComparatorByName());	
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		_position = position;
		// In select mode the clicked entry goes back to the caller as an extra keyed "Category",
		// "Type" or "Template" and the activity ends with RESULT_OK.
		if (type == SELECT_TYPE) {
			if (mode == MANAGE_CATEGORIES_MODE){
				Category category = (Category)listContent.elementAt(position);
				Intent i = new Intent();
				i.putExtra("Category", category);
				setResult(RESULT_OK,i);
				finish();
				return;				
			} else if (mode == MANAGE_TYPES_MODE){
				Category type = (Category)listContent.elementAt(position);
				Intent i = new Intent();
				i.putExtra("Type", type);
				setResult(RESULT_OK,i);
				finish();
				return;		
			} else if (mode == MANAGE_TEMPLATES_MODE){
				Template t = (Template) listContent.elementAt(position);
				Intent i = new Intent();
				i.putExtra("Template", t);
				setResult(RESULT_OK,i);
				finish();
				return;	    			    			    
			}
		} else {
			if (mode == MANAGE_CATEGORIES_MODE){
				Category category = (Category)listContent.elementAt(position);
				// The unfiled category cannot be renamed, so a message is shown and no editor
				// opens.
				if (category.id.equals(DataController.UNFILED_CATEGORY.id)) {
					showMessage(getResources().getString(R.string.no_change_unfiled_category));
					return;
				}
				Intent i = new Intent();
				i.putExtra("caption", getResources().getString(R.string.category_name_hint));
				i.putExtra("value", category.name);
				// Ids cross to the editor as hex strings; the result handlers rebuild them with
				// the ID(String) constructor.
				i.putExtra("id", category.id.toHexString());
				i.setClass(this, CategoryActivity.class);
				startActivityForResult(i, 100);
			} else if (mode == MANAGE_TYPES_MODE){
				Category type = (Category)listContent.elementAt(position);
				// The unfiled type is protected in the same way as the unfiled category.
				if (type.id.equals(DataController.UNFILED_TYPE.id)) {
					showMessage(getResources().getString(R.string.no_change_unfiled_type));
					return;
				}
				Intent i = new Intent();
				i.putExtra("value", type.name);
				// The current parent is passed along so the editor can return a different one and
				// move the type.
				i.putExtra("parent", type.parentId.toHexString());
				i.putExtra("id", type.id.toHexString());
				i.setClass(this, TypeActivity.class);
				startActivityForResult(i, 200);
			} else if (mode == MANAGE_TEMPLATES_MODE){
                Template template = (Template)listContent.elementAt(position);
                Intent i = new Intent();
                i.putExtra("Template", template);
                i.setClass(this, TemplateActivity.class);
                startActivityForResult(i, 300);
            }				
		}
	}
	
	/**
	 * Only RESULT_OK results are handled; each branch updates data as needed, then every branch
	 * falls through to the redraw and the broadcast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {   
       super.onActivityResult(requestCode, resultCode, intent);
       if (resultCode == RESULT_OK) {
           try {    	   
        	   Bundle extras = intent.getExtras();  
        	   // The new name is written only when "LabelResult" is present, while the rebuild
        	   // depends separately on "refresh" being "yes".
        	   if (requestCode == 100) { //replace category
        		   Category category = (Category)listContent.elementAt(_position);
        		   String categoryName = extras.getString("LabelResult");
        		   if (categoryName != null){
	            	   category.name = categoryName;
	                   // Times are whole seconds from currentTimeMillis divided by 1000, so 5,999
	                   // ms becomes 5.
	                   category.modifiedTime = System.currentTimeMillis() / 1000;
	                   DataController.getInstance().updateCategory(category);                  
        		   }
                   if (extras.getString("refresh").equals("yes")) {
                       _needRefresh = true;
                       buildList();
                   }
        	   } else if (requestCode == 101) {  // Add category
        		   // A new category gets a fresh unique id and no parentId, which makes buildList
        		   // treat it as top-level.
        		   Category category = new Category();
                   category.id = Utils.getUniqueID();
                   category.name = extras.getString("LabelResult");
                   category.createdTime = System.currentTimeMillis() / 1000;
                   category.modifiedTime = System.currentTimeMillis() / 1000;
                   DataController.getInstance().addCategory(category);
                   _needRefresh = true;
                   buildList();
        	   } else if (requestCode == 200) { //replace type
        		   Category type = (Category)listContent.elementAt(_position);
        		   String typeName = extras.getString("value");
        		   String parentId = extras.getString("parent");
        		   // The type is updated only if both name and parent came back; a changed parent
        		   // moves it to another category.
        		   if (parentId != null && typeName != null){
	            	   type.name = typeName;
	            	   type.parentId = new ID(parentId);
	                   type.modifiedTime = System.currentTimeMillis() / 1000;
	                   DataController.getInstance().updateCategory(type);                  
        		   }
                   if (extras.getString("refresh").equals("yes")) {
                       _needRefresh = true;
                       buildList();
                   }        		   
        	   } else if (requestCode == 201) {  // Add type
                   Category newType = new Category();
                   newType.id = Utils.getUniqueID();
                   newType.name = extras.getString("value");	                   
                   // The parent hex string from the editor becomes the new type's parentId, so
                   // buildList lists it as a type.
                   newType.parentId = new ID(extras.getString("parent"));                	   
            	   newType.createdTime = System.currentTimeMillis() / 1000;
            	   newType.modifiedTime = System.currentTimeMillis() / 1000;
            	   DataController.getInstance().addCategory(newType);
                   _needRefresh = true;
                   buildList();            	   
        	   } else if (requestCode == 300) { //replace template        		   
                   if (extras.getString("refresh").equals("yes")) {
                       _needRefresh = true;
                       buildList();
                   }        		   
        	   } else if (requestCode == 301) {  // Add template      	   
                   _needRefresh = true;
                   buildList();
        	   }        		
        		
        	   // The Vector changed in place, so the rows are redrawn from it.
        	   getListView().invalidateViews();
        	   // Notifies receivers registered with LocalBroadcastManager for this intent in this
        	   // process.
        	   Intent notifyIntent = new Intent("");
        	   LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyIntent);        	   
           } catch (Exception e){
               // Any failure while applying a result is shown to the user instead of ending the
               // activity.
               showMessage("Manage Activity: Error: " + e.getMessage());	
           }
       } 
    }
  
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	    // Add is always shown in the action bar; Info has no action flag set.
	    MenuItem mi = menu.add(Menu.NONE, ADD_ID, Menu.NONE, "Add");
	    mi.setIcon(R.drawable.ic_add_white_24dp);   
	    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    
        mi = menu.add(Menu.NONE, INFO_ID, Menu.NONE, "Info");   
        mi.setIcon(android.R.drawable.ic_menu_info_details);	    
	    
	    return (super.onCreateOptionsMenu(menu));
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {	    
		Intent i;
	    switch (item.getItemId()) {
		    // Each mode opens its editor empty with its add request code, so onActivityResult
		    // creates a new record.
		    case ADD_ID:
				if (mode == MANAGE_CATEGORIES_MODE) {
	                i = new Intent();
	                i.putExtra("caption", getResources().getString(R.string.new_category_name_hint));
	                i.putExtra("value", "");
	                i.setClass(this, CategoryActivity.class);
	                startActivityForResult(i, 101);				
				} else if (mode == MANAGE_TYPES_MODE) {
	                i = new Intent();
	                i.putExtra("value", "");
	                // Outside type selection _parentID is null, so new types default to the
	                // unfiled category.
	                ID cID = _parentID == null ? DataController.UNFILED_CATEGORY.id:_parentID;
	                i.putExtra("parent", cID.toHexString());
	                i.setClass(this, TypeActivity.class);
	                startActivityForResult(i, 201);						
				} else if (mode == MANAGE_TEMPLATES_MODE) {
	                i = new Intent(this, TemplateActivity.class);
	                startActivityForResult(i, 301);						
				}
		    	break;
		    // Counts live records of each kind with the same filters as buildList; for example,
		    // one top-level category plus two types, one deleted, gives Categories 1 and Types 1.
		    case INFO_ID:		       
		    	  ArrayList<Category> categories = DataController.getInstance().getCategoryList();
		          int fCount = 0;
		          for(int i1 = 0; i1 < categories.size(); i1++) {
		              Category c = categories.get(i1);
		              if (c.parentId == null && c.deleteTime == 0)
		                  fCount++;
		              }
		          	// The category list is fetched again, and this time only entries with a
		          	// parentId are counted, as types.
		          	ArrayList<Category> types = DataController.getInstance().getCategoryList();
		          	int tCount = 0;
		            for(int i1 = 0; i1 < types.size(); i1++) {
		                Category t = types.get(i1);
		                if (t.parentId != null && t.deleteTime == 0)
		                    tCount++;
		                }
		            ArrayList<Template> templates = DataController.getInstance().getTemplateList();
		            int tmCount = 0;
		            for(int i1 = 0; i1 < templates.size(); i1++) {
		                  Template tm = templates.get(i1);
		                  if (tm.deleteTime == 0)
		                	  tmCount++;
		                  }		            
		          	//recordCount
					int recordCount = 0;
					ArrayList<Item> items = DataController.getInstance().getItemList();
					for (int j = 0; j < items.size(); j++){
						Item record = items.get(j);
						if (record.getDeleteTime() == 0)
						recordCount++;
					}				            
		          // The OK listener does nothing, so the button only closes the dialog.
		          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which)
		              {
		                 
		              }
		          };
		          String msg = getResources().getString(R.string.categories) + ": " + fCount + "\n" + 
		          getResources().getString(R.string.types) + ": " + tCount + "\n" +
		          getResources().getString(R.string.templates) + ": " + tmCount + "\n" +
		          getResources().getString(R.string.items) + ": " + recordCount;		  
	             AlertDialog dialog = new AlertDialog.Builder(this).create();  
	             dialog.setTitle("DataVault Info");
	             dialog.setMessage(msg);

	             dialog.setIcon(R.drawable.appicon);
	             dialog.setButton("OK", listener);
	             dialog.show();
		    	break;
		    // Up returns the same "refresh" flag that the back key returns.
		    case android.R.id.home:
                i = new Intent();
                i.putExtra("refresh", _needRefresh ? "yes":"no");
                setResult(RESULT_OK,i);
                finish();	    	
		    	break;		    	
	    }
	    return true;
	 } 
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back is handled here instead of the default path so the caller still receives
	        // RESULT_OK and the refresh flag.
	        if (keyCode == KeyEvent.KEYCODE_BACK){
                Intent i = new Intent();
                i.putExtra("refresh", _needRefresh ? "yes":"no");
                setResult(RESULT_OK,i);
                finish();
	        	return true;
	        }
	       return super.onKeyDown(keyCode, event);
	    }   
	 
	/**
	 * Builds each row from listContent by mode, whichever of Category or Template it holds.
	 */
	class ManageAdapter extends ArrayAdapter<Category> {
		ManageAdapter() {
			  super(ManageActivity.this, R.layout.row, listContent);
		}

		public View getView(int position, View convertView,	ViewGroup parent) {
		  View row=convertView;
		  // Reuses a recycled row when the list provides one and inflates a new one otherwise.
		  if (row==null) {
		      LayoutInflater inflater=getLayoutInflater();
		      row=inflater.inflate(R.layout.row, parent, false);
		  }
		  ImageView icon= row.findViewById(R.id.icon);
          String labelText = "";
		  String iconName = "";
		  // The default-template id is read for every row, even outside template mode.
		  String defaultTemplateId = DataController.getInstance().getOption("DefaultTemplate"); 
		  if (mode == MANAGE_CATEGORIES_MODE) {
		      labelText = ((Category) listContent.get(position)).name;
		      iconName = "yellowclosed";
		  } else if (mode == MANAGE_TYPES_MODE) {
              labelText = ((Category) listContent.get(position)).name;
              iconName = "blueclosed";
		  } else if (mode == MANAGE_TEMPLATES_MODE) {
              Template t = (Template) listContent.elementAt(position);
              // The icon name is built from iconId; iconId 3 gives "icon3", which getResId turns
              // into a drawable.
              iconName = "icon" + t.iconId;
              labelText = t.name;
              // Ids are compared as hex strings, the same form used to store the option.
              if (defaultTemplateId.equals(t.id.toHexString()))
                  labelText += "  (Default)";
              }
		  TextView label= row.findViewById(R.id.label);
		  label.setText(labelText);
		  icon.setImageResource(getResId(iconName));
		  icon.setPadding(12, 0, 25, 0);
		  row.setPadding(2, 10, 0, 10);
		  return(row);
		}
		
	}
	
	/**
	 * Orders entries by their toString() text, ignoring case, so "bank" sorts before "Email"
	 * because "bank" comes before "email".
	 */
	public class ComparatorByName implements Comparator {
   	   public int compare(Object o1, Object o2) {
          return((o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase())));
   	   }
	}
}
