/*
 * Holds one parameter definition, with a type, text fields, numeric limits and optional key-value
 * choices, and travels between Android components as a Parcelable. writeToParcel flattens the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package app.tracker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParamDef implements Parcelable {
    // Data fields
    public String type;
    public String name;
    public String hint;
    public int min;
    public int max;
    public int width;
    public int dfault;
    public String format;
    public ArrayList<KeyValuePair> options;

    public ParamDef() {
        type = "";
        name = "";
        hint = "";
        min = -1;
        max = -1;
        width = -1;
        dfault = -1;
        format = "";
        options = null;
    }

    public int describeContents() {
        return 0;  // No special objects
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(hint);
        dest.writeInt(min);
        dest.writeInt(max);
        dest.writeInt(width);
        dest.writeInt(dfault);
        dest.writeString(format);
        // writeTypedList records a null list as a marker, so an unset options list comes back as
        // null.
        dest.writeTypedList(options);
    }

    public static final Parcelable.Creator<ParamDef> CREATOR
            = new Parcelable.Creator<ParamDef>() {
        public ParamDef createFromParcel(Parcel in) {
            return new ParamDef(in);
        }

        public ParamDef[] newArray(int size) {
            return new ParamDef[size];
        }
    };

    // Need to exactly match fill order of writeToParcel method above
    public ParamDef(Parcel in) {  // This is called by the CREATOR defined above to recreate the object
        type = in.readString();
        name = in.readString();
        hint = in.readString();
        min = in.readInt();
        max = in.readInt();
        width = in.readInt();
        dfault = in.readInt();
        format = in.readString();
        // Depends on KeyValuePair.CREATOR to rebuild each option; it must read the same layout
        // that KeyValuePair writes.
        options = in.createTypedArrayList(KeyValuePair.CREATOR);
    }
}
