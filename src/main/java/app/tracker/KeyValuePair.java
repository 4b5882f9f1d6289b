/*
 * Holds one text key and value and implements Android's Parcelable so a pair can be passed in a
 * Parcel. writeToParcel writes key then val, and the Parcel constructor reads them back in that
 * same order; the two must stay matched.
 */
package app.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValuePair implements Parcelable
{
 public String key = "";
 public String val = "";

 public KeyValuePair() {}

 public KeyValuePair(String key, String value)
 {
  this.key = key;
  this.val = value;
 }

 public KeyValuePair(Parcel src)
 {
  this.key = src.readString();
  this.val = src.readString();
 }

 @Override
 public int describeContents() {return 0;}

 @Override
 public void writeToParcel(Parcel dest, int flags)
 {
  dest.writeString(this.key);
  dest.writeString(this.val);
 }

 public static final Creator<KeyValuePair> CREATOR = new Creator<KeyValuePair>()
 {
  public KeyValuePair createFromParcel(Parcel src) {return new KeyValuePair(src);}
  public KeyValuePair[] newArray(int size) {return new KeyValuePair[size];}
 };
}
