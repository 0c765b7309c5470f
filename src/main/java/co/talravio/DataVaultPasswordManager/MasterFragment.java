/*
 * Shows the vault's entries in a list fragment, either as a flat sorted list of items whose
 * `_deleteTime` is 0, or as a three-level tree of top-level categories, their types and their
 * items. `onCreateView` reads timeout and display options through `DataController` and installs
 * one `ItemAdapter` bound to `filteredListContent`. It then calls `buildTree` to fill `tree` and
 * `refresh` to fill the visible rows by the list or the tree path. `tree` holds the whole
 * hierarchy, `listContent` the rows reachable through expanded nodes, and `filteredListContent`
 * the rows the adapter shows. A selected item goes to the `DetailFragment` when it is in the
 * layout, otherwise to `DetailActivity`.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MasterFragment extends ListFragment {
	/**
	 * Top-level category nodes, each holding type nodes that hold item nodes, with every level
	 * sorted by `ComparatorByName`; only `buildTree` rebuilds it, so `refreshTree` shows the data
	 * as of the last `buildTree` call.
	 */
	private ArrayList <TreeItem> tree = new ArrayList<TreeItem>();
	/**
	 * Scratch list for `refreshTree`: every row under expanded nodes in display order, hidden ones
	 * included, before filtering.
	 */
	private ArrayList <TreeItem> listContent = new ArrayList<TreeItem>();
    /**
     * The adapter is constructed on this very list, so clearing or adding here changes the
     * `ListView` once `notifyDataSetChanged` runs; click positions and `getCurrentItem` index into
     * it.
     */
    private ArrayList <TreeItem> filteredListContent = new ArrayList<TreeItem>();

	/**
	 * Static, so each `onCreateView` replaces the adapter that every instance of this class refers
	 * to.
	 */
	protected static ItemAdapter itemAdapter;

	public boolean isTreeState = false;
	public boolean isListExpanded = true;
	/**
	 * An empty string means no filter; both refresh paths let every row through when it is empty.
	 */
	private String _lastSearchQuery = "";

	/**
	 * Reloaded from the `SearchIn*` options on each `search` call; `isItemContainsSearchText` only
	 * tests fields whose flag is true.
	 */
	private boolean searchInCaptionState = false;
	private boolean searchInLabelsState = false;
	private  boolean searchInValuesState = false;
	private boolean searchInMemoState = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.main, container, false);
        // Retaining the instance keeps these lists and flags across configuration changes such as
        // rotation.
        this.setRetainInstance(true);

	    try {
	    	// A non-numeric `TimeOut` or `LockTime` value makes `parseInt` throw, which skips
	    	// every later step, adapter setup included, and lands in the alert below. `LockTime`
	    	// is read as seconds and stored in milliseconds, so "30" becomes 30000.
	    	String timeOut = DataController.getInstance().getOption("TimeOut");
	    	if (timeOut != null && !timeOut.equals("")) {
	    		((DataVaultApp)this.getActivity().getApplication()).setTimeout(Integer.parseInt(timeOut));
			}
	    	
        	String timeOutAction = DataController.getInstance().getOption("TimeOutAction");
        	// Only the exact value "0" turns the lock action on; a missing or other value turns it
        	// off.
        	if (timeOutAction != null && timeOutAction.equals("0")) {
        		((DataVaultApp)this.getActivity().getApplication()).setLockAction(true);
        	} else {
        		((DataVaultApp)this.getActivity().getApplication()).setLockAction(false);
        	}
        	
        	String lockTime = DataController.getInstance().getOption("LockTime");
        	if (lockTime != null && !lockTime.equals("")) {
        		((DataVaultApp)this.getActivity().getApplication()).setLockTime(Integer.parseInt(lockTime) * 1000);
        	}
        	
        	// "1" starts in tree mode; any other value or a missing option gives the flat list.
        	String treeView = DataController.getInstance().getOption("TreeView");
        	if (treeView != null && treeView.equals("1")) {
        		isTreeState = true;
        	} else {
        		isTreeState = false;
        	}

        	// In list mode this flag picks the two-line row layout; in tree mode it is the state
        	// `expandTree` writes into every category.
        	String listExpanded = DataController.getInstance().getOption("ListExpanded");
        	if (listExpanded != null && listExpanded.equals("1")) {
        		isListExpanded = true;
        	} else {
        		isListExpanded = false;
        	}
	    	
	    	// The adapter must exist before `refresh`, which calls `notifyDataSetChanged` on it;
	    	// `buildTree` must run before `refresh` because `refreshTree` walks `tree`.
	    	itemAdapter = new ItemAdapter();
	    	setListAdapter(itemAdapter);
	    	
	    	buildTree();
	        refresh();
	    	
		} catch (Exception e) {
    		showAlert("MasterFeagment.onCreate: Error:" + e.getMessage());
		}
        
        return view;
    }

	/**
	 * Orders nodes by their lowercased `toString`, so "apple" sorts before "Banana"; it is used
	 * for items, types and categories alike.
	 */
	public class ComparatorByName implements Comparator<TreeItem> {

        public int compare(TreeItem o1, TreeItem o2) {
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());      
        }
    }
    
	/**
	 * Returns `ListView.INVALID_POSITION` (-1) when nothing is checked; `setCurrentItem` clamps
	 * that to 0.
	 */
	public int getCurrentItem() {
		return getListView().getCheckedItemPosition();
	}

	/**
	 * Clamps the index into the visible rows, resets the list's choices, and checks and shows the
	 * row in a posted task. With no rows and a detail pane present it only hides the pane. With no
	 * rows and no pane the clamp yields -1, and the lookup in the posted task throws into its
	 * empty catch, so nothing is selected.
	 */
	public void setCurrentItem(int currentItem) {
		try {
			final DetailFragment detailFragment = (DetailFragment)getFragmentManager().findFragmentById(R.id.frag_detail);
			
			if (detailFragment != null) {
				if (filteredListContent.size() <= 0) {
					detailFragment.hide(true);
					return;
				}
			}
			// With 5 rows, a request for 7 becomes 4 and a request for -3 becomes 0.
			if (currentItem < 0) currentItem = 0;
			if (currentItem >= filteredListContent.size()) currentItem = filteredListContent.size() - 1;

			// Reattaching the adapter after `clearChoices` resets the `ListView`, so the new check
			// is the only one.
			getListView().clearChoices();
			getListView().setAdapter(getListAdapter());
			final int index = currentItem;
        	    
			// Posted so the selection runs after the list has handled the adapter reset; `index`
			// is a final copy for this anonymous class.
			getListView().post(new Runnable() {
        		public void run() {
					try {
						getListView().requestFocusFromTouch();
						getListView().setSelection(index);
						getListView().setItemChecked(index, true);

						if (filteredListContent != null) {
							TreeItem item = filteredListContent.get(index);

							// Category and type rows carry no `item`, so landing on one hides the
							// detail pane instead of showing it.
							if (item == null || item.item == null) {
								if (detailFragment != null) {
									detailFragment.hide(true);
								}
							} else {
								// `isInLayout` is true only for a fragment declared in the layout
								// XML, which is the two-pane case.
								if (detailFragment != null && detailFragment.isInLayout()) {
									detailFragment.setCurrentItem(item.item);
								}
							}
						}
					} catch (Exception e) {
					}
        		}
        	    });
		} catch (Exception e) {
			showAlert("MasterFeagment.setCurrentItem: " + e.getMessage());
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	// The rows were filled in `onCreateView`, so the first row can be checked once the
    	// activity exists.
    	setCurrentItem(0);
    }
    
	/**
	 * Rebuilds the rows for the new mode and stores "TreeView" as "0" or "1". It then reattaches
	 * the adapter, which drops recycled rows inflated with the other mode's layout, and returns to
	 * the first row.
	 */
	public void setTreeState(boolean state) {
		isTreeState = state;
		
		try {
			if (!state) {
				refreshList();
				DataController.getInstance().updateOption("TreeView", "0");
			} else {
				refreshTree();
				DataController.getInstance().updateOption("TreeView", "1");
			}
			
	        getListView().setAdapter(itemAdapter);
	        itemAdapter.notifyDataSetChanged();
	        getListView().invalidateViews();
	        
	        setCurrentItem(0);
			
		} catch (Exception e) {
    		showAlert("MasterFragment.onClick: Error: " + e);
		}
	}
	

	public boolean isTreeView() {
		return isTreeState;
	}

    /**
     * Re-reads the four `SearchIn*` options on every call, so changed settings apply to the next
     * search.
     */
    public void search(String text) {
    	Log.d("DataVault","Read search settings....");
        String searchInCaption = DataController.getInstance().getOption("SearchInCaption");
    	if (searchInCaption != null && searchInCaption.equals("1")) {
    		searchInCaptionState = true;
    	} else {
    		searchInCaptionState = false;
    	}

        String searchInLabels = DataController.getInstance().getOption("SearchInLabels");
    	if (searchInLabels != null && searchInLabels.equals("1")) {
			searchInLabelsState = true;
    	} else {
    		searchInLabelsState = false;
    	}

        String searchInValues = DataController.getInstance().getOption("SearchInValues");
    	if (searchInValues != null && searchInValues.equals("1")) {
    		searchInValuesState = true;
    	} else {
    		searchInValuesState = false;
    	}
    	
        String searchInMemo = DataController.getInstance().getOption("SearchInMemo");
    	if (searchInMemo != null && searchInMemo.equals("1")) {
    		searchInMemoState = true;
    	} else {
    		searchInMemoState = false;
    	}
    	
    	try {
    		_lastSearchQuery = text;
    		// `refreshTree` only tests items under expanded nodes, so tree mode first expands and
    		// saves every category and type; otherwise matches in collapsed branches could never
    		// show.
    		if (isTreeView()) {
    			isListExpanded = true;
        		expandTree();
    		}
            refresh();
            // In tree mode row 0 is always a category (an item match also unhides its category),
            // so the detail update below only takes effect in list mode.
            if (filteredListContent.size() > 0) {
                TreeItem item = filteredListContent.get(0);
                if (item.item != null) {
            		DetailFragment  detailFragment = (DetailFragment)getFragmentManager().findFragmentById(R.id.frag_detail);
            		if (detailFragment != null && detailFragment.isInLayout()) {
            			detailFragment.setCurrentItem(item.item);
            		}
                }
            }
    	} catch	(Exception e) {
    		showAlert("MasterFragment.search: Error: " + e);
    	}
    }
    
	/**
	 * Case-insensitive substring test: `isEquals("Mailbox", "BOX")` is true.
	 */
	public boolean isEquals(String left, String right) {
		return left.toLowerCase().indexOf(right.toLowerCase()) != -1;
	}
	
	public void onListItemClick(ListView listView, View view, int position, long id) {
		try {
			
			DetailFragment detailFragment = (DetailFragment)getFragmentManager().findFragmentById(R.id.frag_detail);
			
			// `position` indexes `filteredListContent`, the same list the adapter renders.
			TreeItem item = filteredListContent.get(position);
			
			// Item rows open the item in either mode and return before any tree handling.
			if (item.item != null) {
				if (detailFragment != null && detailFragment.isInLayout()) {
		    		detailFragment.hide(false);
		    	}
		    	viewAction(item.item);
		    	return;
			}
			
	    	if (isTreeView()) {
		    	if (detailFragment != null && detailFragment.isInLayout()) {
		    		detailFragment.hide(true);
		    	}
				// Flips the node's `expanded` flag, saves it, and rebuilds the visible rows so the
				// node's children appear or vanish; the current search filter still applies to
				// them.
				if (item.category != null) {
					if (item.category.expanded) {
						item.category.expanded = false;
					} else {
						item.category.expanded = true;
					}
					
					DataController.getInstance().saveCategory(item.category);
					refreshTree();
					
					itemAdapter.notifyDataSetChanged();
			        listView.invalidateViews();
				}
	    	}

		} catch (Exception e) {
    		showAlert("MasterFragment.onListItemClick: Error: " + e);
		}
	}	
	
	/**
	 * Uses the detail pane in two-pane layouts. Otherwise it starts `DetailActivity` with the item
	 * under "item" and request code 100, through the activity, so the result reaches the
	 * activity's `onActivityResult` rather than this fragment's.
	 */
	public void viewAction(Item item) throws Exception {
    	DetailFragment detailFragment = (DetailFragment)getFragmentManager().findFragmentById(R.id.frag_detail);
    	if (detailFragment != null && detailFragment.isInLayout()) {
    		detailFragment.setCurrentItem(item);
    	} else {
    	   	Intent intent = new Intent(getActivity(), DetailActivity.class);
    		intent.putExtra("item", item);
    		getActivity().startActivityForResult(intent, 100);
    	}
	}
	
	/**
	 * Clears the search, flips `isListExpanded` and stores it as "ListExpanded". In list mode the
	 * flag only changes the row layout, so the adapter is reattached to discard recycled rows. In
	 * tree mode the flag is first written into every category and type.
	 */
	public void expandAction() throws Exception {
		_lastSearchQuery = "";
		if (isListExpanded) {
			isListExpanded = false;
			DataController.getInstance().updateOption("ListExpanded", "0");
		} else {
			isListExpanded = true;
			DataController.getInstance().updateOption("ListExpanded", "1");
		}
		if (!isTreeView()) {
			refreshList();
	    	getListView().setAdapter(itemAdapter);
	        itemAdapter.notifyDataSetChanged();
		} else {
			expandTree();
			refreshTree();
	    	getListView().setAdapter(itemAdapter);
	        itemAdapter.notifyDataSetChanged();			
		}
	}
	
	/**
	 * Saves each top-level category and each type once: three categories with four types each
	 * means 15 `saveCategory` calls. Item nodes have no category and are skipped.
	 */
	public void expandTree() throws Exception {
		for (int i = 0; i < tree.size(); i++) {
			TreeItem categoryNode = tree.get(i);

			categoryNode.category.expanded = isListExpanded;
			DataController.getInstance().saveCategory(categoryNode.category);
			
			for (int j = 0; j < categoryNode.children.size(); j++) {
				TreeItem typeNode = categoryNode.children.get(j);
				
				typeNode.category.expanded = isListExpanded;
				DataController.getInstance().saveCategory(typeNode.category);
			}
		}
	}
    
	/**
	 * Does not rebuild `tree`, so in tree mode new stored data needs `buildTree` first.
	 */
	public void refresh() {
		if (!isTreeView()) {
			refreshList();
		} else {
			refreshTree();
		}
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Re-selecting the checked row reattaches the adapter and pushes that row to the detail pane
	 * again.
	 */
	public void refreshDetails() {
		setCurrentItem(getCurrentItem());
	}
	
	/**
	 * Tests the enabled fields in the order caption, labels, values, memo, returning at the first
	 * case-insensitive substring hit. With all four flags off it is false for any text.
	 */
	boolean isItemContainsSearchText(Item i, String text) {
		if (searchInCaptionState && i.getCaption().toLowerCase().contains(text.toLowerCase())) {
			return true;
		}
		
		if (searchInLabelsState) {
			String [] labels = i.getLabels();
			for (int j = 0; j < labels.length; j++) {
				if (labels[j].toLowerCase().contains(text.toLowerCase())) {
					return true;
				}
			}
		}

		if (searchInValuesState) {
			String[] values = i.getValues();
			for (int j = 0; j < values.length; j++) {
	    		if (values[j].toLowerCase().contains(text.toLowerCase())) {
					return true;
				}
			}
		}
		
		if (searchInMemoState && i.getMemo().toLowerCase().contains(text.toLowerCase())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds a flat list straight from `getItemList`, not from `tree`, wrapping each live item in
	 * a fresh `TreeItem` with no category, so the rows reflect the currently stored items.
	 */
	public void refreshList() {
		filteredListContent.clear();

		ArrayList <Item> list = DataController.getInstance().getItemList();
    	for (int i = 0; i < list.size(); i++) {
    		Item item = list.get(i);
    		if (item._deleteTime == 0) {
    			TreeItem treeItem = new TreeItem();
    			treeItem.item = item;
       			// An empty query passes through the second test; the search test still runs first.
       			if (isItemContainsSearchText(item, _lastSearchQuery) || _lastSearchQuery.equals("")) {
   					filteredListContent.add(treeItem);
				}
    		}
		}
        
        Collections.sort(filteredListContent, new ComparatorByName());
	}
	
	/**
	 * Walks `tree` depth-first: category, then its types if it is expanded, then each type's items
	 * if that type is expanded. With a query, every node starts hidden and a matching item unhides
	 * itself, its type and its category. For example, with caption search on and the query "bank",
	 * items "Bank card" and "Email" show the category, the type and "Bank card" only.
	 */
	public void refreshTree() {
		listContent.clear();
		filteredListContent.clear();

		for (int i = 0; i < tree.size(); i++) {

			TreeItem categoryNode = tree.get(i);
			if (_lastSearchQuery.equals("")) {
				categoryNode.isHidden = false;
			} else {
				categoryNode.isHidden = true;
			}
			listContent.add(categoryNode);
			
			if (categoryNode.category.expanded) {
				for (int j = 0; j < categoryNode.children.size(); j++) {
					TreeItem typeNode = categoryNode.children.get(j);
					if (_lastSearchQuery.equals("")) {
						typeNode.isHidden = false;
					} else {
						typeNode.isHidden = true;
					}
					listContent.add(typeNode);
	
					if (typeNode.category.expanded) {
						for (int k = 0; k < typeNode.children.size(); k++) {
							TreeItem itemNode = typeNode.children.get(k);
	
							// Items always start hidden and are unhidden below only on a match or
							// an empty query.
							itemNode.isHidden = true;
							listContent.add(itemNode);

							if (isItemContainsSearchText(itemNode.item, _lastSearchQuery) || _lastSearchQuery.equals("")) {
								categoryNode.isHidden = false;
								typeNode.isHidden = false;
								itemNode.isHidden = false;
							}
						}
					}
				}
			}
		}

		// A second pass is needed because a category's visibility is known only after all its
		// items are tested; it keeps display order.
		for (int i = 0; i < listContent.size(); i++) {
			TreeItem item = listContent.get(i);
			if (!item.isHidden) {
				filteredListContent.add(item);
			}
		}
	}
	
    /**
     * Roots are categories with no `parentId` and `deleteTime` 0. Their types come from
     * `getTypeList(category.id)`, skipping deleted ones, and items come from
     * `getItemList(type.id)`. Items and types are sorted under their parent, then the roots are
     * sorted.
     */
    public void buildTree() {
    	tree.clear();
		ArrayList<Category> categories = DataController.getInstance().getCategoryList();
		for	(int i = 0;	i <	categories.size(); i++) {
			Category category = categories.get(i);
			
			if (category.parentId == null && category.deleteTime == 0) {
	    		TreeItem categoryNode = new TreeItem();
	    		categoryNode.children = new ArrayList <TreeItem>();
	    		categoryNode.category = category;
	    		
				ArrayList<Category> types = DataController.getInstance().getTypeList(category.id);
		    	for (int j = 0; j < types.size(); j++) {
		    		Category type = types.get(j);
		    		if (type.deleteTime == 0) {
			    		TreeItem typeNode = new TreeItem();
			    		typeNode.children = new ArrayList <TreeItem>();
			    		typeNode.category = type;
			    		
			    		ArrayList<Item> items = DataController.getInstance().getItemList(type.id);
						for	(int k = 0;	k <	items.size(); k++) {
							Item item = items.get(k);
							TreeItem itemNode = new TreeItem();
							itemNode.item = item;
							typeNode.children.add(itemNode);
						}
						
						Collections.sort(typeNode.children, new ComparatorByName());
						categoryNode.children.add(typeNode);
		    		}
				}
		    	
				Collections.sort(categoryNode.children, new ComparatorByName());
				tree.add(categoryNode);
			}
    	}
		Collections.sort(tree, new ComparatorByName());
    }    

    
    /**
     * Looks up an `R.drawable` field by name via reflection, e.g. "icon" plus icon ID 5 gives
     * "icon5". It returns -1 and prints the stack trace when no such field exists.
     */
    static public int getResId(String name){
    	int drawableResourceId = -1;  
    	try{
    		drawableResourceId = R.drawable.class.getField(name).getInt(null);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return drawableResourceId;
    }	
    
	/**
	 * Backed directly by `filteredListContent`; the constructor calls `getActivity()`, so the
	 * adapter is only created while the fragment is attached.
	 */
	class ItemAdapter extends ArrayAdapter<TreeItem> {
		ItemAdapter() {
			super(getActivity(), R.layout.row, filteredListContent);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            // The layout is chosen only for a new row, and a recycled `convertView` keeps its old
            // layout; mode changes therefore reattach the adapter.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (!isTreeView() && isListExpanded) {
                    row = inflater.inflate(R.layout.row2, parent, false);
                } else {
                    row = inflater.inflate(R.layout.row, parent, false);
                }
            } else {
                row = convertView;
            }
            row.setPadding(0, 2, 0, 2);
            ImageView icon = row.findViewById(R.id.icon);
            
            TreeItem treeItem = filteredListContent.get(position);
    		String caption = "";
    		String iconName = "";
    		
    		// Top-level categories get yellow folder icons and types blue ones, open or closed by
    		// `expanded`. Left icon padding sets the indent: 1 for categories, 32 for types, and
    		// for items 64 in the tree or 2 in the list.
    		if (treeItem.category != null) {
    			caption = treeItem.category.toString();
    			
    		    if (!treeItem.category.expanded) {
    		    	if (treeItem.category.parentId != null) {
    		    		iconName = "blueclosed";
    		    	} else {
    		    		iconName = "yellowclosed";
    		    	}
    		    } else {
    		    	if (treeItem.category.parentId != null) {
    		    		iconName = "blueopen";
    		    	} else {
    		    		iconName = "yellowopen";
    		    	}
    		    }
    		    
    		    if (treeItem.category.parentId == null) {
    		    	icon.setPadding(1, 0, 20, 0);
    		    } else {
    		    	icon.setPadding(32, 0, 20, 0);
    		    }
    		    
    		} else {
    			caption = treeItem.item.getCaption();
    			iconName = "icon" + treeItem.item.getIconID();
    			if (!isTreeView()) {
        			icon.setPadding(2, 0, 20, 0);
    			} else {
    				icon.setPadding(64, 0, 20, 0);
    			}
    		}

    		TextView label = row.findViewById(R.id.label);
    		if (label != null) {
        		label.setText(caption);
    		}
    		
    		// Both extra labels are null-checked because a row layout may lack them. `label2`
    		// shows the first label/value pair and `label3` the second; `_mask` bit 1 masks the
    		// first value and bit 2 the second, so a mask of 3 masks both and 2 masks only the
    		// second. The text goes in as a hint.
    		TextView label2 = row.findViewById(R.id.label2);
    		if (label2 != null) {
    			if (treeItem.item != null) {
	    			if ((treeItem.item._mask&1) != 0)
		    			label2.setHint(" " + treeItem.item._labels[0] + ": * * * * *");
		    		else
		    			label2.setHint(" " + treeItem.item._labels[0] + ": " + treeItem.item._values[0]);
    			}
    			// The first pair is hidden in tree mode even when the row has the view.
    			if (isTreeView()) {
    				label2.setVisibility(View.GONE);
    			} else {
    				label2.setVisibility(View.VISIBLE);
    			}
    		}
    		
    		TextView label3 = row.findViewById(R.id.label3);
    		if (label3 != null && treeItem.item != null) {
    			if ((treeItem.item._mask&2) != 0)
	    			label3.setHint(" " + treeItem.item._labels[1] + ": * * * * *");
	    		else
	    			label3.setHint(" " + treeItem.item._labels[1] + ": " + treeItem.item._values[1]);
    		}
    		
    		icon.setImageResource(getResId(iconName));

    		return row;
		}
	}
	
    /**
     * Shows a dialog with one OK button that only closes it; the catch blocks use it to report
     * exception messages.
     */
    void showAlert(String	mess) {
		AlertDialog	alert = new AlertDialog.Builder(getActivity()).create();
    	alert.setTitle("DataVault");
    	alert.setMessage(mess);
    	alert.setIcon(R.drawable.appicon);

    	alert.setButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface	dialog,	int	which) {
    		}
    	});
		
    	alert.show();
    }        
}
