/*
 * A Template holds a name, icon id, field values, an ID and its timestamps, and Android can pass
 * it between components as a Parcelable. writeToParcel and the private Parcel constructor must
 * handle the same fields in the same order, and CREATOR is how Android reaches that constructor.
 */
package co.talravio.DataVaultPasswordManager;

import android.os.Parcel;
import android.os.Parcelable;

public final class Template implements Parcelable {

    String name;
    int iconId;
    String[] values;
    ID id;
    long deleteTime;
    String history;
    public long modifiedTime;
    public long createdTime;

    @Override
    public String toString() {
        // Returning the name lets list adapters show a template by its name.
        return name;
    }

    public Template() {
        history = "";
    }

    public Template(ID id, String name, String[] values, int iconId, long deleteTime, String history, long modifiedTime, long createdTime) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.values = values;
        this.deleteTime = deleteTime;
        this.history = history;
        this.modifiedTime = modifiedTime;
        this.createdTime = createdTime;
    }

    /**
     * deleteTime is set to 0 and history to empty, while modifiedTime and createdTime keep Java's
     * default of 0.
     */
    public Template(ID id, String name, String[] values, int iconId) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.values = values;
        this.deleteTime = 0;
        this.history = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The ID is written as a hex string and rebuilt by new ID(String) when read back.
        parcel.writeString(id.toHexString());
        parcel.writeString(name.toString());
        parcel.writeInt(iconId);
        parcel.writeLong(deleteTime);
        parcel.writeStringArray(values);
        parcel.writeLong(modifiedTime);
        parcel.writeLong(createdTime);
    }

    /**
     * Reads in the exact order writeToParcel wrote: id, name, iconId, deleteTime, values,
     * modifiedTime, createdTime.
     */
    private Template(Parcel parcel) {
        id = new ID(parcel.readString());
        name = parcel.readString();
        iconId = parcel.readInt();
        deleteTime = parcel.readLong();
        values = parcel.createStringArray();
        modifiedTime = parcel.readLong();
        createdTime = parcel.readLong();
    }

    //this field is needed for Android to be able to create new objects, individually or as arrays
    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            // The new array holds only nulls; Android fills it with createFromParcel.
            return new Template[size];
        }
    };
}
