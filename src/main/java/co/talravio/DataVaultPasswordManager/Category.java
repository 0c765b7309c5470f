/*
 * Holds one category of the vault's tree: a name, its own ID, an optional parent ID, expansion
 * state and delete, modified and created times. It can be passed between Android components as a
 * Parcelable, where writeToParcel and the private Parcel constructor must write and read the same
 * fields in the same order.
 */
package co.talravio.DataVaultPasswordManager;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
	
	public String name = "";
	public ID id;
	public ID parentId;
	public long deleteTime;
	public String history;
	public boolean expanded = true;
	public long modifiedTime;
	public long createdTime;
	
	public Category() {
		history = "";
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the int before the parent says
	 * whether a parent string follows, so a null parent stays null.
	 */
	private Category(Parcel in) {
		id = new ID(in.readString());
		if (in.readInt() == 1)
			parentId = new ID(in.readString());
		name = in.readString();
		expanded = (in.readInt() == 1 ? true : false); 
		deleteTime = in.readLong();
		modifiedTime = in.readLong();
		createdTime = in.readLong();
	}

	public Category(String name) {
		this.name = name;
		history = "";
	}
	
	public Category(String name, ID id) {
		this.name = name;
		this.id = id;
		history = "";
	}

	public Category(String name, ID id, ID parentId) {
		this.name = name;
		this.id = id;
		this.parentId = parentId; 
		history = "";
	}

	public Category(String name, ID id, ID parentId, long deleteTime, String history, long modifiedTime, long createdTime) {
		this.name = name;
		this.id = id;
		this.parentId = parentId; 
		this.deleteTime = deleteTime;
		this.history = history;
		this.modifiedTime = modifiedTime;
		this.createdTime = createdTime;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flag) {
		// id must be set before writing, since its hex string is written unconditionally.
		out.writeString(id.toHexString());
		if (parentId != null) {
			out.writeInt(1);
			out.writeString(parentId.toHexString());
		} else
			out.writeInt(0);
		out.writeString(name);
		out.writeInt(expanded ? 1 : 0);
		out.writeLong(deleteTime);
		out.writeLong(modifiedTime);
		out.writeLong(createdTime);
	}

	public static final Parcelable.Creator<Category> CREATOR
	= new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
