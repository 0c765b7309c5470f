/*
 * Holds one vault entry: its id, type id, caption, value and label arrays, icon index, memo, mask,
 * history text and time stamps. Its getters and setters give plain field access. It is Parcelable,
 * and writeToParcel must write fields in exactly the order the private Parcel constructor reads
 * them back.
 */
package co.talravio.DataVaultPasswordManager;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
	ID _id;
	String _caption;

	ID _typeUID;
	/**
	 * Arrays are kept by reference; setters, getters and constructors neither copy them nor check
	 * their lengths.
	 */
	String[] _values;
	String[] _labels;
	String _memo;
	int _iconID;
	long _modifiedTime;
	long _createdTime;
	String _history;
	
	long _deleteTime;
	int _mask;
	public String getHistory() { return _history;}
	public void setHistory(String h){ _history = h;}	
	public ID getTypeUID() {
		return _typeUID;
	}
	public void setTypeUID(ID typeUID) {
		this._typeUID = typeUID;
	}
	public void setValues(String[] values) {
		_values = values;
	}
	public String[] getValues() {
		return _values;
	}
	public void setLabels(String[] labels) {
		_labels = labels;
	}
	public String[] getLabels() {
		return _labels;
	}
	public int getIconID() {
		return _iconID;
	}
	public void setIconID(int iconID) {
		this._iconID = iconID;
	}
	public int getMask() {
		return _mask;
	}
	public void setMask(int _mask) {
		this._mask = _mask;
	}
	public String getCaption() {
		return _caption;
	}
	public void setCaption(String caption) {
		this._caption = caption;
	}
	public ID getID() {
		return _id;
	}
	public void setID(ID id) {
		this._id = id;
	}
	public String getMemo() {
		return _memo;
	}
	public void setMemo(String memo) {
		this._memo = memo;
	}
	public long getDeleteTime() {
		return _deleteTime;
	}
	public long getModifiedTime() {
		return _modifiedTime;
	}
	public long getCreatedTime() {
		return _createdTime;
	}
	public void setDeleteTime(long _deleteTime) {
		this._deleteTime = _deleteTime;
	}
	public void setModifiedTime(long _modifiedTime) {
		this._modifiedTime = _modifiedTime;
	}
	
	/**
	 * Only the history starts as an empty string; the other fields keep their Java defaults of
	 * null or 0.
	 */
	public Item() {
		_history="";
	}
	public Item(ID id, String caption, ID typeUID, String[] values, String[] labels, int iconID, String memo, long deleteTime, int mask, String history, long modifiedTime, long createdTime) {
		_id=id;
		_typeUID=typeUID;
		_values=values;
		_labels=labels;
		_iconID=iconID;
		_caption=caption;
		_memo=memo;
		_deleteTime=deleteTime;
		_mask = mask;
		_history=history;
		_modifiedTime=modifiedTime;
		_createdTime=createdTime;
		
	}
	/**
	 * Same as the full constructor, with the history set to an empty string.
	 */
	public Item(ID id, String caption, ID typeUID, String[] values, String[] labels, int iconID, String memo, long deleteTime, int mask, long modifiedTime, long createdTime) {
		this(id, caption, typeUID, values, labels, iconID, memo, deleteTime, mask, "", modifiedTime, createdTime);
	}

	@Override
	public String toString() {
		// Returns the caption as it is, which is null if no caption was set.
		return _caption;
	}
	//Parcel
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Both ids are written as hex strings and rebuilt with ID(String) on read, so _id and
		// _typeUID must not be null. Any new field must be written and read at the same position
		// in both methods.
		out.writeString(_id.toHexString());
		out.writeString(_typeUID.toHexString());
		out.writeInt(_iconID);
		out.writeString(_caption);
		out.writeString(_memo);
		out.writeLong(_deleteTime);
		out.writeStringArray(_values);
		out.writeStringArray(_labels);
		out.writeInt(_mask);
		out.writeLong(_modifiedTime);
		out.writeLong(_createdTime);
		out.writeString(_history);
	}
	public static final Creator<Item> CREATOR
            = new Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in) {
		    return new Item(in);
		}

		@Override
		public Item[] newArray(int size) {
		    return new Item[size];
		}
    };
    
    private Item(Parcel in) {
    	_id = new ID(in.readString());
    	_typeUID = new ID(in.readString());
    	_iconID = in.readInt();
    	_caption = in.readString();
    	_memo = in.readString();
    	_deleteTime = in.readLong();
    	_values=in.createStringArray();
    	_labels=in.createStringArray();
    	_mask= in.readInt();
    	_modifiedTime = in.readLong();
    	_createdTime = in.readLong();
    	_history = in.readString();
    }

}
