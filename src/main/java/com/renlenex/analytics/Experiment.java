/*
 * Holds one experiment's name and variant, plus an optional trackable flag and settings list. Gson
 * fills it from JSON using the SerializedName keys, and it moves between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order (variant,
 * name, settings, trackable), or values land in the wrong fields.
 */
package com.renlenex.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Experiment implements Parcelable {

  @SerializedName("name") private String name;

  @SerializedName("variant") private String variant;

  @SerializedName("trackable") private Integer trackable;

  @SerializedName("settings") private List<String> settings;

  public Experiment() {
  }

  public Experiment(String name, String variant) {
    this.name = name;
    this.variant = variant;
  }

  public String getName() {
    return name;
  }

  public String getVariant() {
    return variant;
  }

  public void setTrackable(Integer trackable) {
    this.trackable = trackable;
  }

  public boolean isTrackable() {
    // The null check comes first because comparing with 1 unboxes the Integer; null or any value
    // other than 1 counts as not trackable.
    return trackable != null && trackable == 1;
  }

  public List<String> getSettings() {
    return settings;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.variant);
    dest.writeString(this.name);
    dest.writeStringList(this.settings);
    // writeValue is used because trackable may be null, which writeInt could not carry.
    dest.writeValue(this.trackable);
  }

  protected Experiment(Parcel in) {
    this.variant = in.readString();
    this.name = in.readString();
    // A null list written by writeStringList comes back as null here, not as an empty list.
    this.settings = in.createStringArrayList();
    this.trackable = (Integer) in.readValue(Integer.class.getClassLoader());
  }

  public static final Parcelable.Creator<Experiment> CREATOR =
      new Parcelable.Creator<Experiment>() {
        @Override public Experiment createFromParcel(Parcel source) {
          return new Experiment(source);
        }

        @Override public Experiment[] newArray(int size) {
          return new Experiment[size];
        }
      };
}
