/*
 * Stores the vault in a SQLite database with four tables: options, categories, templates and
 * items. Category, template and item text is encrypted with the AES instance set by init and
 * stored as blobs, while ids, icons, masks, history and times are stored as they are. Each method
 * opens the database, does its work and closes it, and is synchronized so calls on one helper run
 * one at a time. The read methods use SELECT * and fetch columns by position, so they depend on
 * the column order in onCreate.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Cipher used by every category, template and item method; it is null until init runs, so
	 * those calls need init first.
	 */
	private AES _aes;
	
	static final String dbName = "DataVault";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases.
	 */
	static final int dbVersion = 2;
	static final String categoriesTable = "categories";
	static final String itemsTable = "items";
	static final String templatesTable = "templates";
	static final String optionsTable = "options";
	
	//constructor
	public DBHelper(Context context) {
		super(context, dbName, null, dbVersion);

	}
	
	//called ONLY WHEN DB is created
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE options (name TEXT NOT NULL, value TEXT NOT NULL)");
		// Column order here is what getItems reads by index: uid 0, parent 1, name 2, icon 3, mask
		// 4, memo 5, deleteTime 6, history 7, then label and value pairs at 8 to 27, modifiedTime
		// 28 and createdTime 29.
		db.execSQL("CREATE TABLE items (uid TEXT NOT NULL, parent TEXT NOT NULL, name TEXT, icon INTEGER, mask INTEGER, memo TEXT, deleteTime TEXT, history TEXT, label1 TEXT, value1 TEXT, label2 TEXT, value2 TEXT, label3 TEXT, value3 TEXT, label4 TEXT, value4 TEXT, label5 TEXT, value5 TEXT, label6 TEXT, value6 TEXT, label7 TEXT, value7 TEXT, label8 TEXT, value8 TEXT, label9 TEXT, value9 TEXT, label10 TEXT, value10 TEXT, modifiedTime TEXT DEFAULT '0', createdTime TEXT DEFAULT '0')");
		db.execSQL("CREATE TABLE categories (uid TEXT NOT NULL, parent TEXT, name TEXT, deleteTime TEXT, history TEXT, expanded INTEGER, modifiedTime TEXT DEFAULT '0', createdTime TEXT DEFAULT '0')");
		// getTemplates reads by index too: uid 0, name 1, icon 2, deleteTime 3, history 4, label1
		// to label10 at 5 to 14, modifiedTime 15 and createdTime 16.
		db.execSQL("CREATE TABLE templates (uid TEXT NOT NULL, name TEXT, icon INTEGER, deleteTime TEXT, history TEXT, label1 TEXT, label2 TEXT, label3 TEXT, label4 TEXT, label5 TEXT, label6 TEXT, label7 TEXT, label8 TEXT, label9 TEXT, label10 TEXT, modifiedTime TEXT DEFAULT '0', createdTime TEXT DEFAULT '0')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == newVersion)
			return;
		
		else if (oldVersion == 1 && newVersion == 2) { 
			// Only the step from version 1 to 2 is handled. ADD COLUMN appends at the end, so
			// upgraded tables get modifiedTime and createdTime at the same positions as fresh ones
			// and the index-based reads still line up; old rows read both as 0.
			db.execSQL("ALTER TABLE items ADD COLUMN modifiedTime TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE categories ADD COLUMN modifiedTime TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE templates ADD COLUMN modifiedTime TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE items ADD COLUMN createdTime TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE categories ADD COLUMN createdTime TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE templates ADD COLUMN createdTime TEXT DEFAULT '0'");
		}
	}

	/**
	 * Replaces any earlier key material. Everything encrypted afterwards uses this password, key
	 * and iv.
	 */
	void init(String password, byte[] key, byte[] iv) throws Exception {
		if (_aes != null)
			_aes = null;
		_aes = new AES(password, key, iv);
	}
	
	String getEncoded(String value) throws Exception {
		// An empty string returns at once without touching the cipher, so it also works before
		// init.
		if (value.equals(""))
			return "";
		
		return _aes.encode(value);
	}

	String getDecoded(String value) throws Exception {
		if (value.equals(""))
			return "";
		
		return _aes.decode(value);
	}
	
	/**
	 * Clears templates, items and categories but keeps the options table.
	 */
	synchronized void deleteData() throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM " + templatesTable);
		db.execSQL("DELETE FROM " + itemsTable);
		db.execSQL("DELETE FROM " + categoriesTable);
		db.close();
    }
	
	synchronized void addOption(Option option) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("name", option.name); 
		values.put("value", option.value); 
		db.insert(optionsTable, null, values);
		db.close();
	}

	/**
	 * Matches on name, so every option row with that name gets the new value; if none exists
	 * nothing is written, since rows are only created by addOption.
	 */
	synchronized void updateOption(Option option) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("value", option.value); 
		String[] whereArgs = {option.name};
		db.update(optionsTable, values, "name=?", whereArgs);
		db.close();
	}
	
	synchronized ArrayList<Option> getOptions() throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Option> options;
		try {
			options = new ArrayList<Option>();
			cursor = db.rawQuery("SELECT * FROM " + optionsTable, null);
			// The count check avoids moveToFirst on an empty table; the loop then reads a row,
			// advances, and stops once the cursor passes the last row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); 
				while (true) {
					Option o = new Option();
					// Index 0 is name and 1 is value, the column order from onCreate.
					o.name = cursor.getString(0);
					o.value = cursor.getString(1);
					options.add(o);

					cursor.moveToNext();
					if (cursor.isAfterLast())
						break;
				}
			}
		} finally {
			if (cursor != null) 
				cursor.close();
			db.close();
		}
		return options;
	}

	synchronized void addCategory(Category category) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", category.id.toHexString());
		// With no parent the column is left out and stays NULL, which getCategories reads back as
		// a null parentId. The parent is stored as the ID's raw bytes, unlike uid, which is hex
		// text; getCategories reads it back with getBlob.
		if (category.parentId != null)
			values.put("parent", category.parentId.getByteArray());
		// getBytes here and new String in the read methods both use the platform default charset,
		// so encoding and decoding stay paired.
		values.put("name", _aes.encrypt(category.name.getBytes())); 
		values.put("expanded", (category.expanded ? 1 : 0)); 
		values.put("deleteTime", category.deleteTime); 
		values.put("history", category.history); 
		values.put("modifiedTime", category.modifiedTime); 
		values.put("createdTime", category.createdTime); 
		db.insert(categoriesTable, null, values);
		db.close();
	}

	synchronized void updateCategory(Category category) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", category.id.toHexString());
		// Unlike addCategory, a null parent is written explicitly, so a category moved to the top
		// level loses its old parent.
		if (category.parentId != null)
			values.put("parent", category.parentId.getByteArray());
		else
			values.putNull("parent");
		values.put("name", _aes.encrypt(category.name.getBytes())); 
		values.put("expanded", (category.expanded ? 1 : 0)); 
		values.put("deleteTime", category.deleteTime); 
		values.put("history", category.history); 
		values.put("modifiedTime", category.modifiedTime); 
		values.put("createdTime", category.createdTime); 
		// Rows are matched on the hex uid, the same form addCategory writes.
		String[] whereArgs = {category.id.toHexString()};
		db.update(categoriesTable, values, "uid=?", whereArgs);
		db.close();
	}
	
	synchronized ArrayList<Category> getCategories() throws Exception { 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Category> categories;
		try {
			categories = new ArrayList<Category>();
			cursor = db.rawQuery("SELECT * FROM " + categoriesTable, null);
	
			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); 
				while (true) {
					Category category = new Category();
					// Columns read by position: uid 0, parent 1, name 2, deleteTime 3, history 4,
					// expanded 5, modifiedTime 6, createdTime 7.
					category.id = new ID(cursor.getString(0));
					byte[] parentBlob = cursor.getBlob(1);
					if (parentBlob != null)
						category.parentId = new ID(parentBlob);
					category.name = new String(_aes.decrypt(cursor.getBlob(2)));
					// deleteTime and the other times are long values kept in TEXT columns; getLong
					// converts them back.
					category.deleteTime = cursor.getLong(3);
					category.history = cursor.getString(4);
					// Any stored value other than 1 reads as collapsed.
					category.expanded = (cursor.getInt(5) == 1 ? true : false);
					category.modifiedTime = cursor.getLong(6);
					category.createdTime = cursor.getLong(7);

					categories.add(category);

					cursor.moveToNext();
					if (cursor.isAfterLast())
						break;
				}
			}
		} finally {
			if (cursor != null) 
				cursor.close();
			db.close();
		}
		return categories;
	} 

	synchronized void addTemplate(Template template) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", template.id.toHexString());
		values.put("name", _aes.encrypt(template.name.getBytes())); 
		values.put("icon", template.iconId); 
		values.put("deleteTime", template.deleteTime); 
		values.put("history", template.history); 
		for(int i=0; i<10; i++) { 
			String s = template.values[i];
			// A null slot is encrypted as an empty string, so null and empty labels are stored
			// alike and never come back as null.
			values.put("label" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
		}
		values.put("modifiedTime", template.modifiedTime); 
		values.put("createdTime", template.createdTime); 

		db.insert(templatesTable, null, values);
		db.close();
	}	

	synchronized void updateTemplate(Template template) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", template.id.toHexString());
		values.put("name", _aes.encrypt(template.name.getBytes())); 
		values.put("icon", template.iconId); 
		values.put("deleteTime", template.deleteTime); 
		values.put("history", template.history); 
		for(int i=0; i<10; i++) { 
			String s = template.values[i];
			values.put("label" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
		}
		values.put("modifiedTime", template.modifiedTime); 
		values.put("createdTime", template.createdTime); 

		String[] whereArgs = {template.id.toHexString()};
		db.update(templatesTable, values, "uid=?", whereArgs); 
		db.close();
	}	

	synchronized ArrayList<Template> getTemplates() throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Template> templates;
		try {
			templates = new ArrayList<Template>();
			cursor = db.rawQuery("SELECT * FROM " + templatesTable, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); 
				while (true) {
					Template template = new Template();

					int i=0;
					// i is advanced after each read so the fields follow the column order from
					// onCreate; adding a column in the middle would shift every later index.
					template.id = new ID(cursor.getString(i++));
					template.name = new String(_aes.decrypt(cursor.getBlob(i++)));
					template.iconId = cursor.getInt(i++);
					template.deleteTime = cursor.getLong(i++);
					template.history = cursor.getString(i++);
					template.values = new String[10];
					for(int j=0; j<10; j++) 
						template.values[j] = new String(_aes.decrypt(cursor.getBlob(i++)));
					template.modifiedTime = cursor.getLong(i++);
					template.createdTime = cursor.getLong(i++);

					templates.add(template);

					cursor.moveToNext();
					if (cursor.isAfterLast())
						break;
				}
			}
		} finally {
			if (cursor != null) 
				cursor.close();
			db.close();
		}
		return templates;
	}

	synchronized void addItem(Item item) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", item.getID().toHexString());
		// Items always store a parent, the bytes of getTypeUID, since the items table declares
		// parent NOT NULL.
		values.put("parent", item.getTypeUID().getByteArray());
		values.put("name", _aes.encrypt(item.getCaption().getBytes())); 
		values.put("icon", item.getIconID()); 
		values.put("mask", item.getMask()); 
		values.put("memo", _aes.encrypt(item.getMemo().getBytes())); 
		values.put("deleteTime", item.getDeleteTime()); 
		values.put("history", item.getHistory()); 
		for(int i=0; i<10; i++) {
			String s = item.getLabels()[i];
			// Labels and values are written in pairs; a null entry is encrypted as an empty
			// string.
			values.put("label" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
			s = item.getValues()[i];
			values.put("value" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
		}
		values.put("modifiedTime", item._modifiedTime);
		values.put("createdTime", item._createdTime);
		db.insert(itemsTable, null, values);
		db.close();
	}	

	synchronized void updateItem(Item item) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", item.getID().toHexString());
		values.put("parent", item.getTypeUID().getByteArray());
		values.put("name", _aes.encrypt(item.getCaption().getBytes())); 
		values.put("icon", item.getIconID()); 
		values.put("mask", item.getMask()); 
		values.put("memo", _aes.encrypt(item.getMemo().getBytes())); 
		values.put("deleteTime", item.getDeleteTime()); 
		values.put("history", item.getHistory()); 
		for(int i=0; i<10; i++) {
			String s = item.getLabels()[i];
			values.put("label" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
			s = item.getValues()[i];
			values.put("value" + (i+1), _aes.encrypt((s == null ? "" : s).getBytes())); 
		}
		values.put("modifiedTime", item._modifiedTime);
		values.put("createdTime", item._createdTime);
		String[] whereArgs = {item.getID().toHexString()};
		// Every column, including uid and createdTime, is rewritten for the row whose uid matches.
		db.update(itemsTable, values, "uid=?", whereArgs); 
		db.close();
	}

	synchronized ArrayList<Item> getItems() throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Item> items;
		try {
			items = new ArrayList<Item>();
			cursor = db.rawQuery("SELECT * FROM " + itemsTable, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); 
				while (true) {
					Item item = new Item();
					int i=0;
					item.setID(new ID(cursor.getString(i++)));
					item.setTypeUID(new ID(cursor.getBlob(i++)));
					item.setCaption(new String(_aes.decrypt(cursor.getBlob(i++))));
					item.setIconID(cursor.getInt(i++));
					item.setMask(cursor.getInt(i++));
					item.setMemo(new String(_aes.decrypt(cursor.getBlob(i++))));
					item.setDeleteTime(cursor.getLong(i++));
					item.setHistory(cursor.getString(i++));

					String[] labels = new String[10];
					String[] values = new String[10];
					// Labels and values alternate in the table, so each pass reads a label and
					// then its value.
					for(int j=0; j<10; j++) {
						labels[j] = new String(_aes.decrypt(cursor.getBlob(i++)));
						values[j] = new String(_aes.decrypt(cursor.getBlob(i++)));
					}
					item.setValues(values);
					item.setLabels(labels);
					item._modifiedTime = cursor.getLong(i++);
					// The last read uses i without incrementing, since createdTime is the final
					// column, index 29.
					item._createdTime = cursor.getLong(i);

					items.add(item);

					cursor.moveToNext();
					if (cursor.isAfterLast())
						break;
				}
			}
		} finally {
			if (cursor != null) 
				cursor.close();
			db.close();
		}
		return items;
	} 
	
}
