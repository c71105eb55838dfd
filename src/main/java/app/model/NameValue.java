/*
 * Name/value pair that NameValueDeserializer reads from JSON and that can pass between Android
 * components as a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.parse.NameValueDeserializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = NameValueDeserializer.class)
public class NameValue implements Parcelable {

    public String name;

    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, name then value; changing one order
     * without the other swaps the two fields.
     */
    public NameValue(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<NameValue> CREATOR = new Creator<NameValue>() {
        @Override
        public NameValue createFromParcel(Parcel in) {
            return new NameValue(in);
        }

        @Override
        public NameValue[] newArray(int size) {
            return new NameValue[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }
}
