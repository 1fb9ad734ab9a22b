/*
 * Holds one named, typed attribute that Gson writes under the keys name, type and value, and that
 * can be passed between Android components as a Parcelable. The value can be any object, so it
 * crosses the parcel as a JSON string. writeToParcel converts it with the shared Gson, and the
 * Parcel constructor parses it back with Object as the target type. The result is therefore
 * whatever that Gson builds for Object, not the class that was written. The transient source name
 * and index are never put into the parcel.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import garteto.analytics.GsonHelper;

public class Attribute implements Parcelable {

    @SerializedName("name") protected String name;
    @SerializedName("type") protected String type;
    @SerializedName("value") protected Object value;

    private transient String sourceName;
    private transient int index;

    public Attribute() {

    }

    public String getSourceName() {
        return sourceName;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        // A null type is reported as "$overwrite", so this getter never returns null, even when no
        // type was set or parsed.
        if (type == null) {
            return "$overwrite";
        }
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * The setters for the serialized fields return this so calls can be chained, for example new
     * Attribute().setName(n).setType(t).setValue(v).
     */
    public Attribute setName(String name) {
        this.name = name;
        return this;
    }

    public Attribute setType(String type) {
        this.type = type;
        return this;
    }

    public Attribute setValue(Object value) {
        this.value = value;
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name, type, then the JSON of value; the Parcel constructor must read them in this
        // same order.
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(GsonHelper.getGson().toJson(this.value));
    }

    protected Attribute(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        this.value = GsonHelper.getGson().fromJson(in.readString(), Object.class);
    }

    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel source) {
            return new Attribute(source);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

}
