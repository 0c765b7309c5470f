/*
 * Holds the vault's in-memory state (options, items, categories with their child types, and
 * templates) and mirrors every change into the DBHelper store, so the lists and the store stay in
 * step. setPwd must run first: it fixes the password, key and IV that the encoding methods and
 * getSyncKey rely on. After that, loadOptions and loadDatabase, or initDatabase for an empty
 * store, fill the lists. toSyncXml writes the whole vault as an XML document with encrypted names,
 * fields and notes. parseXml reads such a document back, checks its signature against a password,
 * and merges it in, where the newer or deleted record wins.
 */
package co.talravio.DataVaultPasswordManager;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class DataController {
	public static final String PWD_KEY = "Talravio DataVault Exchange";
	/**
	 * Every label array holds exactly ten entries, padded with empty strings, because items and
	 * templates always carry ten field slots and toSyncXml writes slots 0 to 9 without checking
	 * length.
	 */
	public static final String [] LABELS0 = {"Bank", "Account Number", "Routing Number", "SWIFT Number", "PIN", "Customer Service", "", "", "", ""};
    public static final String [] LABELS1 = {"Type", "Number", "Expiration Date", "PIN", "CVC Code", "If Lost", "", "", "", ""};
    public static final String [] LABELS2 = {"State", "Number", "Expires", "Class", "DMV Telephone #", "", "", "", "", ""};
    public static final String [] LABELS3 = {"Address", "Username", "Password","Incoming mail (POP3)", "Outgoing mail (SMTP)", "", "", "", "", ""};
    public static final String [] LABELS4 = {"Airline", "Membership #", "Web Site","Username", "Password", "Customer Service", "", "", "", ""};
    public static final String [] LABELS12 = {"Company","Subscriber #", "Group #","Member #", "Plan", "Telephone", "Primary Physician", "Telephone", "", ""};
    public static final String [] LABELS5 = {"Type","Code1", "Code2","", "", "", "", "", "", ""};
    public static final String [] LABELS11 = {"Type","Member #", "Expiration Date","Phone", "", "", "", "", "", ""};
    public static final String [] LABELS6 = {"Address","Username", "Password","", "", "", "", "", "", ""};
    public static final String [] LABELS7 = {"Type", "License Plate #", "VIN", "Insurance Type", "Registration #", "", "", "", "", ""};
    public static final String [] LABELS10 = {"Doctor","Name","Rx #","Pharmacy", "Telephone", "", "", "", "", ""};
    public static final String [] LABELS13 = {"Type","Name","Membership Number","Code", "Points", "Telephone", "", "", "", ""};
    public static final String [] LABELS14 = {"Product","Serial Number","Key","Name", "Company", "", "", "", "", ""};
    public static final String [] LABELS15 = {"Bank","Account Number","PIN", "SWIFT Number", "Routing Number", "IBAN Number", "", "", "", ""};
    public static final String [] LABELS16 = {"Name","Telephone Number","Email", "", "", "", "", "", "", ""};
    public static final String [] LABELS17 = {"Subject","", "", "", "", "", "", "", "", ""};
    public static final String [] LABELS18 = {"Blood Type","Allergies","Vaccinations","Height", "Weight", "Blood Pressure", "Physician", "Telephone", "", ""};
	public static final String [] LABELS19 = {"Bank","Number", "Expires","PIN", "Security Code", "Credit Card ID", "Customer Service", "", "", ""};
	public static final String [] LABELS20 = {"Type","Name", "Date","", "", "", "", "", "", ""};
	public static final String [] LABELS21 = {"Access #","PIN", "Recharge PIN","", "", "", "", "", "", ""};
	public static final String [] LABELS22 = {"Access #","PIN", "","", "", "", "", "", "", ""};
    public static final String [] LABELS23 = {"Alarm Company", "Alarm Telephone", "Alarm Password", "Home Insurance", "Insurance Telephone", "Insurance Policy #", "", "", "", ""};
    
    /**
     * Each template pairs a fixed ID, a display name, a ten-entry label array and an icon number.
     * Some label arrays are shared: LABELS1 by two templates, LABELS5 by two, LABELS16 by two.
     * Changing one of those arrays in place therefore changes every template that uses it.
     */
    public static final Template CHECKING_TEMPLATE = new Template(new ID(22), "Checking Account", LABELS0, 0);
    public static final Template VISA_TEMPLATE = new Template(new ID(23), "Visa", LABELS1, 23);
    public static final Template MASTERCHARGE_TEMPLATE = new Template(new ID(24), "Mastercard", LABELS1, 24);
    public static final Template DRIVER_LICENSE_TEMPLATE = new Template(new ID(25), "Driver License", LABELS2, 5);
    public static final Template EMAIL_TEMPLATE = new Template(new ID(26), "Email", LABELS3, 7);
    public static final Template FREQUENT_FLYER_TEMPLATE = new Template(new ID(27), "Frequent Flyer", LABELS4, 8);
    public static final Template INSURANCE_TEMPLATE = new Template(new ID(28), "Insurance", LABELS12, 12);
    public static final Template FINANCIAL_TEMPLATE = new Template(new ID(29), "Financial", LABELS5, 11);
    public static final Template BUSINESS_TEMPLATE = new Template(new ID(30), "Business", LABELS5, 15);
    public static final Template MEMBERSHIP_TEMPLATE = new Template(new ID(31), "Membership", LABELS11, 4);
    public static final Template LOGIN_TEMPLATE = new Template(new ID(32), "Login", LABELS6, 10);
    public static final Template VEHICLE_TEMPLATE = new Template(new ID(33), "Vehicle Information", LABELS7, 5);
    public static final Template PRESRIPTION_TEMPLATE = new Template(new ID(34), "Prescription", LABELS10, 9);
    public static final Template TRAVEL_CLUB_TEMPLATE = new Template(new ID(35), "Travel Club", LABELS13, 1);
    public static final Template REGISTRATION_KEY_TEMPLATE = new Template(new ID(36), "Registration Key", LABELS14, 31);
    public static final Template BANK_ACCOUNT_TEMPLATE = new Template(new ID(37), "Bank Account", LABELS15, 65);
    public static final Template BUSINESS_CONTACT_TEMPLATE = new Template(new ID(38), "Business Contact", LABELS16, 15);
    public static final Template PERSONAL_CONTACT_TEMPLATE = new Template(new ID(39), "Personal Contact", LABELS16, 33);
    public static final Template NOTE_TEMPLATE = new Template(new ID(40), "Note", LABELS17, 29);
    public static final Template HEALTH_TEMPLATE = new Template(new ID(41), "Health Information", LABELS18, 37);
    public static final Template CREDIT_CARD_TEMPLATE = new Template(new ID(42), "Credit Card", LABELS19, 63);
    public static final Template EVENT_TEMPLATE = new Template(new ID(43), "Event", LABELS20, 35);
    public static final Template CALLING_CARD_TEMPLATE = new Template(new ID(44), "Calling Card", LABELS21, 45);
    public static final Template VOICE_MAIL_TEMPLATE = new Template(new ID(45), "Voice Mail", LABELS22, 34);
    public static final Template HOME_TEMPLATE = new Template(new ID(46), "Home Information", LABELS23, 6);
    
    // 'Unfiled' - Category
    public static final Category UNFILED_CATEGORY = new Category("Unfiled", new ID(21));
    
    // 'Business' - Category
    public static final Category BUSINESS_CATEGORY = new Category("Business", new ID(1));
      
    // 'Personal' - Category
    public static final Category PERSONAL_CATEGORY = new Category("Personal", new ID(2));
    
    // 'Business' - Bank Accounts Type
    public static final Category BUSINESS_BANK_ACCOUNT_TYPE = new Category("Bank Accounts", new ID(3), BUSINESS_CATEGORY.id);
    
    // 'Business' - Logins Type
    public static final Category BUSINESS_LOGINS_TYPE = new Category("Logins", new ID(6), BUSINESS_CATEGORY.id);
    
    // 'Business' - Registration Numbers Type
    public static final Category SERIAL_NUMBERS_TYPE = new Category("Registration Numbers", new ID(8), BUSINESS_CATEGORY.id);
    
    // 'Business' - Memberships Type
    public static final Category MEMBERSHIP_TYPE = new Category("Memberships", new ID(9), BUSINESS_CATEGORY.id);
    
    // 'Business' - Inventory Type
    public static final Category IVENTORY_TYPE = new Category("Inventory", new ID(10), BUSINESS_CATEGORY.id);
    
    // 'Unfiled' - Unfiled Type
    public static final Category UNFILED_TYPE = new Category("Unfiled", new ID(11), UNFILED_CATEGORY.id);
    
    // 'Personal' - Credit Cards Type
    public static final Category PERSONAL_CREDIT_CARDS_TYPE = new Category("Credit Cards", new ID(13), PERSONAL_CATEGORY.id);

    // 'Personal' - Insurance Type
    public static final Category INSURANCE_TYPE = new Category("Insurance", new ID(14), PERSONAL_CATEGORY.id);
  
    // 'Personal' - Travel Type
    public static final Category TRAVEL_TYPE = new Category("Travel", new ID(16), PERSONAL_CATEGORY.id);
  
    // 'Personal' - Health Type
    public static final Category PRESCRIPTION_TYPE = new Category("Health", new ID(18), PERSONAL_CATEGORY.id);
    
	// 'Personal' - Bank Accounts Type
    public static final Category PERSONAL_BANK_ACCOUNT_TYPE = new Category("Bank Accounts", new ID(47), PERSONAL_CATEGORY.id);

    // 'Business' - Credit Cards Type
    public static final Category BUSINESS_CREDIT_CARDS_TYPE = new Category("Credit Cards", new ID(48), BUSINESS_CATEGORY.id);
        
    // 'Personal' - ID Type
    public static final Category IDENTIFICATION_TYPE = new Category("Identification", new ID(49), PERSONAL_CATEGORY.id);
    
    // 'Personal' - Logins Type
    public static final Category PERSONAL_LOGINS_TYPE = new Category("Logins", new ID(50), PERSONAL_CATEGORY.id);
    
	/**
	 * Static, so every DataController instance shares the same key material. setPwd replaces all
	 * three at once.
	 */
	private static byte [] _key;
	private static byte [] _iv;
	/**
	 * Cache for getSyncKey. It is null until first use and reset by setPwd, so a new password or
	 * IV is never paired with an old derived key.
	 */
	private static byte [] _syncKey;
	private String _pwd;
	
	private DBHelper _db;
	
	/**
	 * In-memory copies of the store. The add and update methods change a list and the store
	 * together, and the lookups below read only these lists.
	 */
	private ArrayList <Option> _options = new ArrayList <Option>();
	private ArrayList <Item> _items = new ArrayList <Item>();
	private ArrayList <Category> _categories = new ArrayList <Category>();
	private ArrayList <Template> _templates = new ArrayList <Template>();
    
	/**
	 * Stays null until setInstance is called, so getInstance callers must run after that.
	 */
	private static DataController _instance = null;
	public static DataController getInstance() {
		return _instance;
	}
	
	public static void setInstance(DataController dc) {
		_instance = dc;
	}

	public void setDB(DBHelper db) {
		_db = db;
	}
	
	/**
	 * Must come before any method that uses _pwd, _iv or _db. Clearing _syncKey makes the next
	 * getSyncKey derive a fresh key from the new password and IV, and _db.init gets the same
	 * values so the store and the sync encoding agree.
	 */
	void setPwd(String pwd, byte [] key, byte [] iv) throws Exception {
		_pwd = pwd;
		_key = key;
		_iv = iv;
		_syncKey = null;
		_db.init(pwd, key, iv);
	}
	
	String getPwd() {
		return _pwd;
	}
	
	byte [] getKey() {
		return _key;
	}
	
	/**
	 * Derives the key used for sync encoding once per password and caches it. _iv and _pwd must
	 * already be set by setPwd, or this throws on a null.
	 */
	byte [] getSyncKey() throws Exception {
		if(_syncKey == null) {
			// The salt is a fixed 8-byte word, then the IV, then a fixed 9-byte word. The 8 and 9
			// are the UTF-8 lengths of the two literals copied below. With a 16-byte IV the salt
			// is 8 + 16 + 9 = 33 bytes, with the IV at offsets 8 to 23. parseXml builds the same
			// layout from the IV stored in the file, so both sides derive the same key from the
			// same password.
			byte syncSalt[] = new byte[8 + _iv.length + 9];
			System.arraycopy("Talravio".getBytes("UTF-8"), 0, syncSalt, 0, "Talravio".getBytes("UTF-8").length);
			System.arraycopy(_iv, 0, syncSalt, "Talravio".getBytes("UTF-8").length, _iv.length);
			System.arraycopy("DataVault".getBytes("UTF-8"), 0, syncSalt, "Talravio".getBytes("UTF-8").length + _iv.length, "DataVault".getBytes("UTF-8").length);
			_syncKey = AES.getKey(_pwd, syncSalt, AES.SYNC_ITERATION_COUNT);
		}
		
		return _syncKey;
	}
	
	/**
	 * An empty string is returned as-is, so empty fields stay empty in the XML and decode back to
	 * empty without calling AES. When _key is set, the cached sync key and _iv are used; otherwise
	 * only the password is passed, with null key and IV.
	 */
	String getDVXEncoded(String text) throws Exception {
        if(text.equals("")) {
            return "";
        }
        
        if(_key != null) {
        	return AES.encode(text, _pwd, getSyncKey(), _iv);
        } else {
        	return AES.encode(text, _pwd, null, null);
        }
	}
	
	/**
	 * Reverses getDVXEncoded using whatever key and IV the caller found. parseXml passes nulls for
	 * the older signature format and parseItems always passes nulls. Empty input short-circuits to
	 * empty, matching the encoder.
	 */
	String getDVXDecoded(String text, String pwd, byte [] key, byte [] iv) throws Exception {
		if(text.equals("")) {
			return "";
		}
		
		return AES.decode(text, pwd, key, iv);
	}
	
	/**
	 * Replaces the option list with the stored one, then adds a default for each listed name that
	 * is missing, so stores written before an option existed get one. Each default goes through
	 * addOption and is therefore also written to the store. Existing values are never overwritten.
	 */
	void loadOptions() throws Exception {
		_options = _db.getOptions();
		
		if(getOption("LastSyncDate") == null) {
			addOption("LastSyncDate", "");
		}
		
		if(getOption("DropboxAutoSync") == null) {
			addOption("DropboxAutoSync", "0");
		}
		
		if(getOption("LogMode") == null) {
			addOption("LogMode", "1");
		}
		
		if(getOption("iv") == null) {
			addOption("iv", "");
		}
		
		if(getOption("Key") == null) {
			addOption("Key", "");
		}
		
		if(getOption("salt") == null) {
			addOption("salt", "");
		}
		
		if(getOption("iap") == null) {
			addOption("iap", "0");
		}
		
		if(getOption("AutoBackup") == null) {
			addOption("AutoBackup", "1");
		}
		
		if(getOption("SearchInCaption") == null) {
			addOption("SearchInCaption", "1");
		}
		
		if(getOption("SearchInLabels") == null) {
			addOption("SearchInLabels", "0");
		}
		
		if(getOption("SearchInValues") == null) {
			addOption("SearchInValues", "0");
		}
		
		if(getOption("SearchInMemo") == null) {
			addOption("SearchInMemo", "0");
		}
		
		if(getOption("QuickSearch") == null) {
			addOption("QuickSearch", "0");
		}
		
		if(getOption("IterationCount") == null) {
			addOption("IterationCount", "10000");
		}
		
		if(getOption("RateCount") == null) {
			addOption("RateCount", "7");
		}
		
		if(getOption("AppVersion") == null) {
			addOption("AppVersion", "");
		}
		
		if(getOption("TouchID") == null) {
			addOption("TouchID", "0");
		}
        
        if(getOption("ScreenCapture") == null) {
            addOption("ScreenCapture", "0");
        }
        
        if(getOption("ListExpanded") == null) {
            addOption("ListExpanded", "0");
        }
        
        if(getOption("DisplayTheme") == null) {
            addOption("DisplayTheme", "0");
        }
        
        if(getOption("TouchKey") == null) {
            addOption("TouchKey", "");
        }
        
        if(getOption("DefaultTemplate") == null) {
            addOption("DefaultTemplate", "");
        }
	}
	
	/**
	 * Replaces all three lists from the store. It then restores the Unfiled category and the
	 * Unfiled type if either is absent, because deleteItem and parseItems move items into
	 * UNFILED_TYPE and deleteCategory assumes those two IDs exist.
	 */
	void loadDatabase() throws Exception {
		_items = _db.getItems();
		_categories = _db.getCategories();
		_templates = _db.getTemplates();
		
		if(getCategory(UNFILED_CATEGORY.id) == null) {
			addCategory(UNFILED_CATEGORY);
		}
		
		if(getType(UNFILED_TYPE.id) == null) {
			addType(UNFILED_TYPE);
		}
	}
	
	/**
	 * Seeds a new vault. The add methods do not check for existing IDs or option names, so this
	 * expects an empty store; running it on a filled one creates duplicates.
	 */
	protected void initDatabase() throws Exception {
		addCategory(UNFILED_CATEGORY);
		addCategory(PERSONAL_CATEGORY);
		addCategory(BUSINESS_CATEGORY);
		
		// Types are added after the three top-level categories, so each parentId already names a
		// category in the list.
		addType(IVENTORY_TYPE);
		addType(MEMBERSHIP_TYPE);
		addType(SERIAL_NUMBERS_TYPE);
		addType(UNFILED_TYPE);
		addType(BUSINESS_LOGINS_TYPE);
		addType(BUSINESS_BANK_ACCOUNT_TYPE);
		addType(PRESCRIPTION_TYPE);
		addType(TRAVEL_TYPE);
		addType(INSURANCE_TYPE);
		addType(PERSONAL_CREDIT_CARDS_TYPE);
		
		addType(PERSONAL_BANK_ACCOUNT_TYPE);
        addType(BUSINESS_CREDIT_CARDS_TYPE);
        addType(IDENTIFICATION_TYPE);
        addType(PERSONAL_LOGINS_TYPE);

		// Only the first of the ten values is filled; the other nine are empty, like the padding
		// in the label arrays.
		String [] sampleValues = {"Your Information Here", "", "", "", "", "", "", "", "", ""};
        String [] emailLabels = {"URL","Username", "Password","Incoming mail (POP3)", "Outgoing mail (SMTP)", "", "", "", "", ""};
        addItem(new ID(19), PERSONAL_LOGINS_TYPE, 7, "Email (sample)", emailLabels, sampleValues, "");
        String [] cardLabels = {"Bank","Number", "Expires","PIN", "Security Code", "Credit Card ID", "Customer Service", "", "", ""};
		addItem(new ID(20), PERSONAL_CREDIT_CARDS_TYPE, 23, "Visa (sample)", cardLabels, sampleValues, "");
		
        addItem(new ID(51), PERSONAL_BANK_ACCOUNT_TYPE, 0, "Checking Account (sample)", LABELS0, sampleValues, "");
        addItem(new ID(52), BUSINESS_CREDIT_CARDS_TYPE, 24, "Master Card (sample)", LABELS19, sampleValues, "");
        addItem(new ID(53), IDENTIFICATION_TYPE, 5, "Driver License (sample)", LABELS2, sampleValues, "");
        addItem(new ID(54), TRAVEL_TYPE, 8, "Frequent Flyer (sample)", LABELS4, sampleValues, "");
        
		String [] loginLabels = {"Web Site", "Username", "Password","", "", "", "", "", "", ""};
        addItem(new ID(55), BUSINESS_LOGINS_TYPE, 10, "Login (sample)", loginLabels, sampleValues, "");
		// This sample has ten empty labels, so it shows values without captions.
		addItem(new ID(56), MEMBERSHIP_TYPE, 44, "Membership (sample)", new String[] {"", "", "", "", "", "", "", "", "", ""}, sampleValues, "");
		
		addTemplate(CHECKING_TEMPLATE);
	    addTemplate(VISA_TEMPLATE);
	    addTemplate(MASTERCHARGE_TEMPLATE);
	    addTemplate(DRIVER_LICENSE_TEMPLATE);
	    addTemplate(EMAIL_TEMPLATE);
	    addTemplate(FREQUENT_FLYER_TEMPLATE);
	    addTemplate(INSURANCE_TEMPLATE);
	    addTemplate(FINANCIAL_TEMPLATE);
	    addTemplate(BUSINESS_TEMPLATE);
	    addTemplate(MEMBERSHIP_TEMPLATE);
	    addTemplate(LOGIN_TEMPLATE);
	    addTemplate(VEHICLE_TEMPLATE);
	    addTemplate(PRESRIPTION_TEMPLATE);
	    addTemplate(TRAVEL_CLUB_TEMPLATE);
	    addTemplate(REGISTRATION_KEY_TEMPLATE);
	    addTemplate(BANK_ACCOUNT_TEMPLATE);
	    addTemplate(BUSINESS_CONTACT_TEMPLATE);
	    addTemplate(PERSONAL_CONTACT_TEMPLATE);
	    addTemplate(NOTE_TEMPLATE);
	    addTemplate(HEALTH_TEMPLATE);
	    addTemplate(CREDIT_CARD_TEMPLATE);
	    addTemplate(EVENT_TEMPLATE);
	    addTemplate(CALLING_CARD_TEMPLATE);
	    addTemplate(VOICE_MAIL_TEMPLATE);
	    addTemplate(HOME_TEMPLATE);
	    
		// These options are written unconditionally here, while loadOptions only fills gaps. Some
		// names appear in both with different defaults (DropboxAutoSync, iv, AutoBackup), so a new
		// vault starts with the values below, not the loadOptions ones. The Icons value is stored
		// verbatim.
		addOption("HintQuestion", "");
		addOption("HintAnswer", "");
		addOption("Pwd", "");
		addOption("TimeOut", "3");
		addOption("LockTime", "5");
		addOption("TimeOutAction", "0");
		addOption("Att", "0");
		addOption("MaxAtt", "10");
		addOption("HintAtt", "0");
		addOption("MaxHintAtt", "10");
		addOption("Keyboard", "0");
		addOption("Addr", "192.168.0.1");
		addOption("Theme", "0");
		addOption("TreeView", "0");
		addOption("Port", "8008");
		addOption("MaskPwd", "1");
		addOption("SyncMethod", "0");
		addOption("WebDavServer", "0");
        addOption("WebDavName", "");
        addOption("WebDavPwd", "");
        addOption("LastSyncDate", "");
        addOption("DropboxAutoSync", "");
        addOption("LogMode", "1");
        addOption("iv", "0");
        addOption("Key", "");
        addOption("Search", "1");
        addOption("AutoBackup", "0");
        addOption("DbVer", "1");
        addOption("SelectedItem", "0");
        addOption("Icons", "0,21,11,65,66,67,23,24,63,64,10,38,92,94,7,43,58,48,52,54,50,51,49,53,8,5,6,9,37,20,59,62,61,60,34,45,44,41,42,1,40,28,27,15,36,35,46,47,31,22,2,39,18,19,73,55,56,57,16,30,33,32,17,25,26,14,4,29,68,69,70,71,72,3,74,75,76,77,78,79,80,81,82,90,84,85,86,87,88,89,83,91,12,93,13,95,96,97,98,99");
	}
	
	//-----------------------------------------------------------------------------------------------
	// OPTIONS
	//-----------------------------------------------------------------------------------------------	
	String getOption(String name) {
		// Linear search that returns the first option with that name, or null if there is none.
		// loadOptions relies on the null to detect missing names.
		for(int i = 0; i < _options.size(); i++) {
			Option o = _options.get(i);
			if(o.name.equals(name)) {
				return o.value;
			} else {
				continue;
			}
		}
		return null;
	}
	
	/**
	 * Appends without checking for an existing name. A duplicate name would be shadowed by the
	 * earlier entry in getOption and updateOption.
	 */
	void addOption(String name, String value) throws Exception {
		Option o = new Option();
		o.name = name;
		o.value = value;
		_options.add(o);
		_db.addOption(o);
	}
	
	/**
	 * Categories and types share one list and one store table. They differ only in parentId: null
	 * for a top-level category, the parent's ID for a type. addType is identical to addCategory.
	 */
	void addCategory(Category category) throws Exception {
		_categories.add(category);
		_db.addCategory(category);
	}
	
	void addType(Category type) throws Exception {
		_categories.add(type);
		_db.addCategory(type);
	}
	
	void addTemplate(Template template) throws Exception {
		_templates.add(template);
		_db.addTemplate(template);
	}
	
	void addItem(Item item) throws Exception {
		_items.add(item);
		_db.addItem(item);
	}
	
	/**
	 * Builds an item stamped with the current Unix time in seconds for both timestamps (for
	 * example 1700000000123 ms becomes 1700000000). The two zero arguments sit in the slots that
	 * readItem fills with deleteTime and mask.
	 */
	void addItem(ID uid, Category type, int iconID, String caption, String [] labels, String [] values, String memo) throws Exception {
		Item item = new Item(uid, caption, type.id, values, labels, iconID, memo, 0, 0, System.currentTimeMillis()/1000, System.currentTimeMillis()/1000);
		addItem(item);
	}
	
	/**
	 * Changes only the first matching option and writes it. An unknown name is silently ignored
	 * rather than added, so new names must go through addOption first.
	 */
	void updateOption(String name, String value) throws Exception {
		for(int i = 0; i < _options.size(); i++) {
			Option o = _options.get(i);
			if(o.name.equals(name)) {
				o.value = value;
				_db.updateOption(o);
				return;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * Copies the incoming fields into the instance already held in the list instead of replacing
	 * it, so references handed out earlier stay current. Arrays are assigned by reference, not
	 * copied. An item whose ID is not in the list is neither added nor stored.
	 */
	void updateItem(Item item) throws Exception {
		for(int i = 0; i < _items.size(); i++) {
			Item existing = _items.get(i);
			if(item == null) {
				continue;
			}
			if(existing.getID().equals(item.getID())) {
				existing._caption = item._caption;
				existing._iconID = item._iconID;
				existing._labels = item._labels;
				existing._values = item._values;
				existing._mask = item._mask;
				existing._memo = item._memo;
				existing._typeUID = item._typeUID;
				existing._deleteTime = item._deleteTime;
				existing._modifiedTime = item._modifiedTime;
				existing._createdTime = item._createdTime;
				_db.updateItem(existing);
				return;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * Works like updateItem for categories and types: fields are copied onto the held instance,
	 * then that instance is written. An unknown ID does nothing.
	 */
	void updateCategory(Category category) throws Exception {
		for(int i = 0; i < _categories.size(); i++) {
			Category c = _categories.get(i);
			if(category == null) {
				continue;
			}
			if(c.id.equals(category.id)) {
				c.name = category.name;
				c.parentId = category.parentId;
				c.deleteTime = category.deleteTime;
				c.modifiedTime = category.modifiedTime;
				c.createdTime = category.createdTime;
                c.expanded = category.expanded;
				_db.updateCategory(c);
				return;
			} else {
				continue;
			}
		}
	}
    
    /**
     * Writes the given object straight to the store without touching the list. To keep memory and
     * store in step, the caller should pass the instance already held in the list, for example one
     * from getCategory.
     */
    void saveCategory(Category category) throws Exception {
        _db.updateCategory(category);
    }
	
	/**
	 * Copies name, field values, icon and times onto the held template and writes it. An ID not in
	 * the list is ignored.
	 */
	void updateTemplate(Template template) throws Exception {
		for(int i = 0; i < _templates.size(); i++) {
			Template t = _templates.get(i);
			if(template == null) {
				continue;
			}
			if(t.id.equals(template.id)) {
				t.name = template.name;
				t.values = template.values;
				t.iconId = template.iconId;
				t.deleteTime = template.deleteTime;
				t.modifiedTime = template.modifiedTime;
				t.createdTime = template.createdTime;
				_db.updateTemplate(t);
				return;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * With markDeleted true the item is kept but stamped with deleteTime and modifiedTime.
	 * getItemList and hasNestedItems then skip it, and toSyncXml still writes it so other copies
	 * learn of the deletion. With false the item only moves to the Unfiled type, its times
	 * unchanged.
	 */
	void deleteItem(ID id, boolean markDeleted) throws Exception {
		for(int i = 0; i < _items.size(); i++) {
			Item item = _items.get(i);
			if(id == null) {
				continue;
			}
			if(item.getID().equals(id)) {
				if(markDeleted) {
					item.setDeleteTime(System.currentTimeMillis()/1000);
					item.setModifiedTime(System.currentTimeMillis()/1000);
				} else {
					item.setTypeUID(UNFILED_TYPE.id);
				}
				_db.updateItem(item);
				return;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * Soft-deletes a category or type by stamping its times, then cascades. The two Unfiled IDs
	 * are refused with an exception so there is always a place for moved items. deleteItems is
	 * passed down as deleteItem's markDeleted flag: true deletes the items, false moves them to
	 * Unfiled.
	 */
	void deleteCategory(ID id, boolean deleteItems) throws Exception {
		if(id.equals(UNFILED_TYPE.id)) {
			throw new Exception("You can not delete 'Unfiled' type!");
		}
		
		if(id.equals(UNFILED_CATEGORY.id)) {
			throw new Exception("You can not delete 'Unfiled' category!");
		}
		
		for(int i = 0; i < _categories.size(); i++) {
			Category category = _categories.get(i);
			if(id == null) {
				continue;
			}
			if(category.id.equals(id)) {
				category.deleteTime = System.currentTimeMillis()/1000;
				category.modifiedTime = System.currentTimeMillis()/1000;
				_db.updateCategory(category);
				
				// A top-level category recurses into every child type; getTypeList also returns
				// types already deleted, so their times are stamped again. A type handles its
				// items, and getItemList returns only items not yet deleted.
				if(category.parentId == null) {
					ArrayList <Category> typeList = getTypeList(category.id);
					for(int j = 0; j < typeList.size(); j++) {
						Category type = typeList.get(j);
						deleteCategory(type.id, deleteItems);
					}
				} else {
					ArrayList <Item> itemList = getItemList(category.id);
					for(int j = 0; j < itemList.size(); j++) {
						Item item = itemList.get(j);
						deleteItem(item.getID(), deleteItems);
					}
				}
				
				break;
			} else {
				continue;
			}
		}
	}
	
	void deleteTemplate(ID id) throws Exception {
		for(int i = 0; i < _templates.size(); i++) {
			Template template = _templates.get(i);
			if(id == null) {
				continue;
			}
			if(template.id.equals(id)) {
				template.deleteTime = System.currentTimeMillis()/1000;
				template.modifiedTime = System.currentTimeMillis()/1000;
				_db.updateTemplate(template);
				break;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * Returns the direct children of a category, deleted ones included, in list order.
	 */
	ArrayList <Category> getTypeList(ID categoryId) {
		ArrayList <Category> list = new ArrayList <Category>();
		for(int i = 0; i < _categories.size(); i++) {
			Category t = _categories.get(i);
			if(t.parentId != null && t.parentId.equals(categoryId)) {
				list.add(t);
			}
		}
		
		return list;
	}
	
	/**
	 * Matches only entries with a parent, so a top-level category's ID returns null here.
	 */
	Category getType(ID uid) {
		for(int i = 0; i < _categories.size(); i++) {
			Category t = _categories.get(i);
			if(t.parentId != null && t.id.equals(uid)) {
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * The counterpart of getType: it matches only entries with no parent.
	 */
	Category getCategory(ID uid) {
		for(int i = 0; i < _categories.size(); i++) {
			Category t = _categories.get(i);
			if(t.parentId == null && t.id.equals(uid)) {
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Matches regardless of parent. parseXml uses it because incoming categories and types are
	 * merged through the same list.
	 */
	Category getCategoryOrType(ID id) {
		for(int i = 0; i < _categories.size(); i++) {
			Category t = _categories.get(i);
			if(t.id.equals(id)) {
				return t;
			}
		}
		
		return null;
	}
	
	Item getItem(ID uid) {
		for(int i = 0; i < _items.size(); i++) {
			Item item = _items.get(i);
			if(item.getID().equals(uid)) {
				return item;
			}
		}
		
		return null;
	}
	
	Template getTemplate(ID id) {
		for(int i = 0; i < _templates.size(); i++) {
			Template t = _templates.get(i);
			if(t.id.equals(id)) {
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns only items that are not deleted and whose type matches; items with a null type are
	 * skipped.
	 */
	ArrayList <Item> getItemList(ID typeId) {
		ArrayList <Item> iList = new ArrayList <Item>();
		for(int i = 0; i < _items.size(); i++) {
			Item item = _items.get(i);
			if(item.getDeleteTime() == 0 && item.getTypeUID() != null && item.getTypeUID().equals(typeId)) {
				iList.add(item);
			}
		}
		
		return iList;
	}
	
	/**
	 * A type has nested items if any live item points at it. A top-level category has them if any
	 * of its live types does, checked by recursing once into each child type. Deleted types are
	 * skipped even if they still hold live items.
	 */
	boolean hasNestedItems(Category category) {
		if(category.parentId == null) {
			for(int i = 0; i < _categories.size(); i++) {
				Category c = _categories.get(i);
				if(c.parentId != null && c.deleteTime == 0) {
					if(c.parentId.equals(category.id)) {
						if(hasNestedItems(c)) {
							return true;
						}
					}
				}
			}
		} else {
			for(int i = 0; i < _items.size(); i++) {
				Item item = _items.get(i);
				if(item.getDeleteTime() == 0 && item.getTypeUID() != null && item.getTypeUID().equals(category.id)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * These return the live lists, not copies. Changes made through them skip the store until
	 * something writes the affected entries.
	 */
	ArrayList <Item> getItemList() {
		return _items;
	}
	
	ArrayList <Category> getCategoryList() {
		return _categories;
	}
	
	ArrayList <Template> getTemplateList() {
		return _templates;
	}
	
	/**
	 * Clears the store and re-adds every item, category and template from memory, so the in-memory
	 * lists must hold the full vault when this runs. Options are not re-added by this method. If
	 * an add throws partway, the store holds only the records written so far.
	 */
	void changePwd() throws Exception {
		_db.deleteData();
		
		for(int i = 0; i < _items.size(); i++) {
			Item item = _items.get(i);
			_db.addItem(item);
		}
		
		for(int i = 0; i < _categories.size(); i++) {
			Category category = _categories.get(i);
			_db.addCategory(category);
		}
		
		for(int i = 0; i < _templates.size(); i++) {
			Template template = _templates.get(i);
			_db.addTemplate(template);
		}
	}
	
	void wipe() throws Exception {
		_db.deleteData();
	}
	
	/**
	 * Escapes the five XML-reserved characters, so text can sit in attributes or element bodies.
	 * For example a<b&c becomes a&lt;b&amp;c. Null becomes an empty string. Only template names
	 * and fields use this; other names are encoded by getDVXEncoded.
	 */
	private String xmlEncode(String v) throws Exception {
		if(v == null) {
			return "";
		}
		
        int len = v.length();
        StringBuffer answer = new StringBuffer(len);
        
        for (int i = 0; i < len; i++) {
            char ch = v.charAt(i);
            
            switch (ch) {            
                case '<':
                    answer.append("&lt;");
                    break;
                    
                case '>':
                    answer.append("&gt;");
                    break;
                    
                case '&':
                    answer.append("&amp;");
                    break;
                    
                case '"':
                    answer.append("&quot;");
                    break;
                    
                case '\'':
                    answer.append("&apos;");
                    break;
                    
                default:
                    answer.append(ch);
                    break;
            }
        }
        
        return answer.toString();
	}
	
	/**
	 * Builds the opening root tag that parseXml checks. With LogMode "1" it holds the password's
	 * first three characters encrypted under the sync key and _iv, plus the Base64 IV so the
	 * reader can derive the same key. Otherwise it holds the MD5 of the whole password.
	 */
	String getSignature() throws Exception {
		if(getOption("LogMode").equals("1")) {
			byte [] syncKey = getSyncKey();
			// A password of "abcdef" gives the prefix "abc"; one of three characters or fewer,
			// such as "ab", is used whole.
			String pwdPrefix = (_pwd.length() > 3) ? _pwd.substring(0, 3) : _pwd;
			String sig = AES.encode(pwdPrefix, _pwd, syncKey, _iv);
			StringBuffer answer = new StringBuffer("<datavault signature2=\"");
			answer.append(sig).append("\" iv=\"").append(Base64.encode(_iv)).append("\">");
			return answer.toString();
		} else {
			StringBuffer answer = new StringBuffer("<datavault signature=\"");
			answer.append(Utils.md5(_pwd)).append("\">");
			return answer.toString();
		}
	}
	
	/**
	 * Writes the vault as nested category, type and item elements followed by templates. Deleted
	 * records are included with their deleteTime, so a parseXml on another copy can apply the
	 * deletion. History text is appended unescaped.
	 */
	String toSyncXml() throws Exception {
		StringBuffer xml = new StringBuffer(getSignature()).append('\n');
		
		// All lists are walked from last to first, so the output order is the reverse of the list
		// order. The loop starts from top-level entries and reaches each type through getTypeList,
		// so a type whose parent is missing from the list is never written.
		for(int i = _categories.size() - 1; i >= 0; i--) {
			Category category = _categories.get(i);
			if(category.parentId != null) {
				continue;
			} else {
				xml.append("<category name=\"").append(getDVXEncoded(category.name)).append("\" id=\"")
					.append(category.id.toHexString()).append("\" deleteTime=\"").append(category.deleteTime)
					.append("\" modifiedTime=\"").append(category.modifiedTime)
					.append("\" createdTime=\"").append(category.createdTime)
					.append("\">\n<history>").append(category.history).append("</history>\n");
			}
			
			ArrayList <Category> typeList = getTypeList(category.id);
			for(int j = typeList.size() - 1; j >= 0; j--) {
				Category type = typeList.get(j);
				xml.append("<type name=\"").append(getDVXEncoded(type.name)).append("\" id=\"")
				.append(type.id.toHexString()).append("\" deleteTime=\"")
				.append(type.deleteTime).append("\" modifiedTime=\"")
				.append(type.modifiedTime).append("\" createdTime=\"")
				.append(type.createdTime).append("\">\n<history>").append(type.history).append("</history>\n");
				
				// Every item is checked against each type, so an item appears under its own type
				// only; its typeUID must be non-null here.
				for(int z = _items.size() - 1; z >= 0; z--) {
					Item item = _items.get(z);
					if(!item.getTypeUID().equals(type.id)) {
						continue;
					} else {
						xml.append("<item name=\"").append(getDVXEncoded(item.getCaption())).append("\" icon=\"")
						.append(item.getIconID()).append("\" id=\"")
						.append(item.getID().toHexString()).append("\" deleteTime=\"")
						.append(item.getDeleteTime()).append("\" modifiedTime=\"")
						.append(item.getModifiedTime()).append("\" createdTime=\"")
						.append(item.getCreatedTime()).append("\">\n");
						
						// Exactly ten fields are written, each with its encrypted label, a mask
						// flag from isMasked, and the encrypted value. Label and value arrays must
						// therefore have at least ten entries.
						for(int w = 0; w < 10; w++) {
							xml.append("<field name=\"").append(getDVXEncoded(item.getLabels()[w])).append("\" mask=\"").append((isMasked(item.getMask(), w))? "1" : "0").append("\">")
							.append(getDVXEncoded(item.getValues()[w])).append("</field>\n");
						}
						
						xml.append("<notes>").append(getDVXEncoded(item.getMemo())).append("</notes>\n<history>");
						xml.append(item.getHistory()).append("</history>\n</item>\n");
					}
				}
				
				xml.append("</type>\n");
			}
			
			xml.append("</category>\n");
		}
		
		// Template names and fields are only XML-escaped, not encrypted, and all of their values
		// are written.
		for(int i = _templates.size() - 1; i >= 0; i--) {
			Template template = _templates.get(i);
			xml.append("<template name=\"").append(xmlEncode(template.name)).append("\" icon=\"")
			.append(template.iconId).append("\" id=\"")
			.append(template.id.toHexString()).append("\" deleteTime=\"")
			.append(template.deleteTime).append("\" modifiedTime=\"")
			.append(template.modifiedTime).append("\" createdTime=\"")
			.append(template.createdTime).append("\">\n");

			for(int z = 0; z < template.values.length; z++) {
				xml.append("<field>").append(xmlEncode(template.values[z])).append("</field>\n");
			}
			
			xml.append("<history>").append(template.history).append("</history>\n</template>\n");
		}
		
		xml.append("</datavault>");
		return xml.toString();
	}
	
	/**
	 * Reads a document written by toSyncXml with the given password and returns false without
	 * changing anything if the signature does not match. Everything is parsed into local lists
	 * first and merged only after the closing root tag is confirmed. A parse error thrown earlier
	 * therefore leaves the vault untouched.
	 */
	boolean parseXml(String xml, String pwd) throws Exception {
		Log.d("DataVault", "Started xml parsing....");
		String sig = null;
		ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new InputStreamReader(stream));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "datavault");
		byte [] iv = null;
		byte [] key = null;
		
		// The format is decided on the raw text, so the signature attribute must be the very first
		// thing in the document. Any leading declaration or whitespace falls through to the final
		// else and returns false.
		if(xml.startsWith("<datavault signature=")) {
			sig = "<datavault signature=\"";
            StringBuffer sb = new StringBuffer(sig);
			sb.append(Utils.md5(pwd)).append("\"");
			sig = sb.toString();
			
            // Compared case-insensitively, so an MD5 hex digest written in either case matches.
            if (!xml.toLowerCase().startsWith(sig.toLowerCase()))  {
            	return false;
            }
		} else if(xml.startsWith("<datavault signature2=")) {
			// Derives the key from this password and the IV found in the file, with the same salt
			// layout as getSyncKey. It then re-encrypts the prefix and requires the exact stored
			// string. Only this branch sets key and iv; the older branch leaves them null for
			// getDVXDecoded.
			String sig2 = parser.getAttributeValue(null, "signature2");
			iv = Base64.decode(parser.getAttributeValue(null, "iv"));
            byte syncSalt[] = new byte[8 + iv.length + 9];
            System.arraycopy("Talravio".getBytes("UTF-8"), 0, syncSalt, 0, "Talravio".getBytes("UTF-8").length);
            System.arraycopy(iv, 0, syncSalt, "Talravio".getBytes("UTF-8").length, iv.length);
            System.arraycopy("DataVault".getBytes("UTF-8"), 0, syncSalt, "Talravio".getBytes("UTF-8").length + iv.length, "DataVault".getBytes("UTF-8").length);			
			key = AES.getKey(pwd, syncSalt, AES.SYNC_ITERATION_COUNT);
			
			String pwdPrefix = (pwd.length() > 3) ? pwd.substring(0, 3) : pwd;
			sig = AES.encode(pwdPrefix, pwd, key, iv);
			
			if(!sig2.equals(sig)) {
				return false;
			}
		} else {
			return false;
		}
		
		// Parsed records are collected here and are not applied until the whole document has been
		// read.
		ArrayList <Item> items = new ArrayList <Item>();
		ArrayList <Category> categories = new ArrayList <Category>();
		ArrayList <Template> templates = new ArrayList <Template>();
		parser.nextTag();

		// An optional history element directly under the root is read and discarded.
		if(parser.getName().equals("history")) {
			parser.require(XmlPullParser.START_TAG, null, "history");
			parser.nextText();
			parser.require(XmlPullParser.END_TAG, null, "history");
			parser.nextTag();
		}
		
		// Each category element must hold a history element, then zero or more types, each with a
		// history and zero or more items. Missing modifiedTime or createdTime attributes default
		// to 0, while a missing deleteTime makes Long.parseLong throw.
		while(parser.getName().equals("category")) {
			parser.require(XmlPullParser.START_TAG, null, "category");
			String nm = getDVXDecoded(parser.getAttributeValue(null, "name"), pwd, key, iv);
			ID id = new ID(parser.getAttributeValue(null, "id"));
			ID categoryUID = id;
			long dt = Long.parseLong(parser.getAttributeValue(null, "deleteTime"));
			long mt = (parser.getAttributeValue(null, "modifiedTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "modifiedTime"));
			long ct = (parser.getAttributeValue(null, "createdTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "createdTime"));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "history");
			String hs = parser.nextText();
			parser.require(XmlPullParser.END_TAG, null, "history");
			Category category = new Category(nm, id, null, dt, hs, mt, ct);
			categories.add(category);
			parser.nextTag();
			
			while(parser.getName().equals("type")) {
				parser.require(XmlPullParser.START_TAG, null, "type");
				String name = getDVXDecoded(parser.getAttributeValue(null, "name"), pwd, key, iv);
				id = new ID(parser.getAttributeValue(null, "id"));
				ID typeUID = id;
				dt = Long.parseLong(parser.getAttributeValue(null, "deleteTime"));
				mt = (parser.getAttributeValue(null, "modifiedTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "modifiedTime"));
				ct = (parser.getAttributeValue(null, "createdTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "createdTime"));
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "history");
				hs = parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, "history");
				// The type's parent is taken from the enclosing category element, not from an
				// attribute.
				Category type = new Category(name, typeUID, categoryUID, dt, hs, mt, ct);
				categories.add(type);
				parser.nextTag();

				// readItem leaves the parser on the tag after the item's end tag, which is what
				// this loop tests next.
				while(parser.getName().equals("item")) {
					items.add(readItem(parser, pwd, key, iv, typeUID));
				}
				
				parser.require(XmlPullParser.END_TAG, null, "type");
				parser.nextTag();
			}
			
			parser.require(XmlPullParser.END_TAG, null, "category");
			parser.nextTag();
		}
		
		// Template names and fields are taken as plain text, matching the unencrypted form
		// toSyncXml writes. History may come before or after the fields, and if both are present
		// the later one wins.
		while(parser.getName().equals("template")) {
			parser.require(XmlPullParser.START_TAG, null, "template");
			String nm = new String(parser.getAttributeValue(null, "name").getBytes(), "UTF-8");
			short iconId = Short.parseShort(parser.getAttributeValue(null, "icon"));
			ID id = new ID(parser.getAttributeValue(null, "id"));
			long dt = Long.parseLong(parser.getAttributeValue(null, "deleteTime"));
			long mt = (parser.getAttributeValue(null, "modifiedTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "modifiedTime"));
			long ct = (parser.getAttributeValue(null, "createdTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "createdTime"));
			parser.nextTag();
			String hs = "";
			if(parser.getName().equals("history")) {
				parser.require(XmlPullParser.START_TAG, null, "history");
				hs = parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, "history");
				parser.nextTag();
			}
			
			// Unlike readItem, unfilled slots stay null rather than empty strings when a template
			// has fewer than ten fields.
			String [] values = new String [10];
			int counter = 0;

			while(parser.getName().equals("field") && counter < 10) {
				parser.require(XmlPullParser.START_TAG, null, "field");
				values[counter++] = new String(parser.nextText().getBytes(), "UTF-8");
				parser.require(XmlPullParser.END_TAG, null, "field");
				parser.nextTag();
			}
			
			// skip up to two surplus fields
			if(parser.getName().equals("field")) {
				parser.require(XmlPullParser.START_TAG, null, "field");
				parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, "field");
				parser.nextTag();
				
				if(parser.getName().equals("field")) {
					parser.require(XmlPullParser.START_TAG, null, "field");
					parser.nextText();
					parser.require(XmlPullParser.END_TAG, null, "field");
					parser.nextTag();
				}
			}
			
			if(parser.getName().equals("history")) {
				parser.require(XmlPullParser.START_TAG, null, "history");
				hs = parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, "history");
				parser.nextTag();
			}
			
			// A template with more than twelve fields fails here, because the thirteenth field is
			// not the expected end tag.
			parser.require(XmlPullParser.END_TAG, null, "template");
			parser.nextTag();
			Template template = new Template(id, nm, values, iconId, dt, hs, mt, ct);
			templates.add(template);
		}
		
		parser.require(XmlPullParser.END_TAG, null, "datavault");
		
		Log.d("DataVault", "Resolving conflicts....");
		// Merge rule for all three kinds: an unknown ID is added, and a known one is overwritten
		// only when the incoming copy is strictly newer or carries any deleteTime. For example,
		// local modifiedTime 100 against incoming 100 with deleteTime 0 keeps the local copy,
		// while incoming deleteTime 50 overwrites it. Categories go first so types and items land
		// under entries that exist.
		for(int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			Category c = getCategoryOrType(category.id);
			if(c == null) {
				addCategory(category);
			} else if(category.modifiedTime > c.modifiedTime || category.deleteTime > 0) {
				updateCategory(category);
			}
		}
		
		for(int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			Item existing = getItem(item.getID());
			if(existing == null) {
				addItem(item);
			} else if(item.getModifiedTime() > existing.getModifiedTime() || item.getDeleteTime() > 0) {
				updateItem(item);
			}
		}
		
		for(int i = 0; i < templates.size(); i++) {
			Template template = templates.get(i);
			Template t = getTemplate(template.id);
			if(t == null) {
				addTemplate(template);
			} else if(template.modifiedTime > t.modifiedTime || template.deleteTime > 0) {
				updateTemplate(template);
			}
		}
		
		Log.d("DataVault", "Sync is finished!");
		return true;
	}
	
	// reads one <item> element (the parser is on its start tag) and moves past its end tag
	private Item readItem(XmlPullParser parser, String pwd, byte [] key, byte [] iv, ID typeUID) throws Exception {
		parser.require(XmlPullParser.START_TAG, null, "item");
		String iName = getDVXDecoded(parser.getAttributeValue(null, "name"), pwd, key, iv);
		short iIcon = Short.parseShort(parser.getAttributeValue(null, "icon"));
		ID iId = new ID(parser.getAttributeValue(null, "id"));
		long dt = Long.parseLong(parser.getAttributeValue(null, "deleteTime"));
		long mt = (parser.getAttributeValue(null, "modifiedTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "modifiedTime"));
		long ct = (parser.getAttributeValue(null, "createdTime") == null)? 0 : Long.parseLong(parser.getAttributeValue(null, "createdTime"));
		parser.nextTag();
		String iHs = "";
		if(parser.getName().equals("history")) {
			parser.require(XmlPullParser.START_TAG, null, "history");
			iHs = parser.nextText();
			parser.require(XmlPullParser.END_TAG, null, "history");
			parser.nextTag();
		}
		
		String [] labels = new String [10];
		String [] values = new String [10];
		// a file may hold fewer than ten fields; the rest stay empty, as the database keeps them
		Arrays.fill(labels, "");
		Arrays.fill(values, "");
		// Bit n of mask is set when field n has mask="1". Masks on fields 0 and 2 give 1 | 4 = 5.
		// The mask attribute must be present on every field, since its value is compared directly.
		int mask = 0;
		int counter = 0;

		// At most ten fields are read. An eleventh is neither notes nor history, so the end-tag
		// check below throws.
		while(parser.getName().equals("field") && counter < 10) {
			parser.require(XmlPullParser.START_TAG, null, "field");
			String n = parser.getAttributeValue(null, "name");

			if(n == null || n.equals("")) {
				labels[counter] = "";
			} else {
				labels[counter] = getDVXDecoded(n, pwd, key, iv);
			}
			
			if(parser.getAttributeValue(null, "mask").equals("1")) {
				mask |= (1 << counter);
			} else {
				mask &= ~(1 << counter);
			}
			
			// nextText leaves the parser on the field's end tag, which the next line confirms
			// before moving on.
			values[counter] = getDVXDecoded(parser.nextText(), pwd, key, iv);
			parser.require(XmlPullParser.END_TAG, null, "field");
			counter++;
			parser.nextTag();
		}
		
		String memo = "";
		if(parser.getName().equals("notes")) {
			parser.require(XmlPullParser.START_TAG, null, "notes");
			memo = getDVXDecoded(parser.nextText(), pwd, key, iv);
			parser.require(XmlPullParser.END_TAG, null, "notes");
			parser.nextTag();
		}
		
		if(parser.getName().equals("history")) {
			parser.require(XmlPullParser.START_TAG, null, "history");
			iHs = parser.nextText();
			parser.require(XmlPullParser.END_TAG, null, "history");
			parser.nextTag();
		}
		
		// Consumes the item's end tag and moves to the next tag, so callers can loop on the
		// element name.
		parser.require(XmlPullParser.END_TAG, null, "item");
		parser.nextTag();
		return new Item(iId, iName, typeUID, values, labels, iIcon, memo, dt, mask, iHs, mt, ct);
	}
	
	/**
	 * Imports a root element holding only item elements, all placed in the Unfiled type and
	 * decoded with the password alone (null key and IV). The whole input is parsed before anything
	 * changes.
	 */
	void parseItems(String xml, String pwd) throws Exception {
		ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new InputStreamReader(stream));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "dvx");
		
		ArrayList <Item> items = new ArrayList <Item>();
		parser.nextTag();
		
		while(parser.getName().equals("item")) {
			items.add(readItem(parser, pwd, null, null, UNFILED_TYPE.id));
		}
		
		parser.require(XmlPullParser.END_TAG, null, "dvx");
		
		// Unlike parseXml there is no time comparison: a known ID is always overwritten, and since
		// updateItem copies typeUID the existing item also moves to Unfiled.
		for(int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if(getItem(item.getID()) == null) {
				addItem(item);
			} else {
				updateItem(item);
			}
		}
	}
	
	/**
	 * The password is stored in the form _db.getEncoded returns, and getWebDavPwd reverses it. The
	 * option must already exist, because updateOption does not create names.
	 */
	void setWebDavPwd(String pwd) throws Exception {
		updateOption("WebDavPwd", _db.getEncoded(pwd));
	}
	
	String getWebDavPwd() throws Exception {
		return _db.getDecoded(getOption("WebDavPwd"));
	}
	
	/**
	 * Tests bit i of the mask. With mask 5 (binary 101), slots 0 and 2 are masked and slot 1 is
	 * not. This is the inverse of the bit setting in readItem.
	 */
	boolean isMasked(int mask, int i) {
		if((mask & (1 << i)) != 0) {
			return true;
		} else {
			return false;
		}
	}
}
