package com.garrorel.animeradio.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One station. Built-in stations are read by Gson from the bundled playlist, custom ones are made
 * with the four-argument constructor. Two channels are equal when their ids are, so a copy that
 * went through a Parcel still matches the station it was made from.
 */
public class RadioChannel implements Parcelable {
    public int id;
    public String name = "";
    public String stream = "";
    public String type = "";
    public String bitrate = "";
    public String site = "";
    /**
     * Path of the logo in the app's assets, or empty for the placeholder picture.
     */
    public String logo = "";
    public String iconText = "";
    public boolean enabled = true;
    public boolean isFavorite;
    public boolean isCustom;

    /**
     * Gson uses this constructor, so the defaults above stay for fields the JSON leaves out.
     */
    public RadioChannel() {
    }

    /**
     * A custom station, added by the user.
     */
    public RadioChannel(int id, String name, String stream, String type) {
        this.id = id;
        this.name = name;
        this.stream = stream;
        this.type = type;
        this.isCustom = true;
    }

    protected RadioChannel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        stream = in.readString();
        type = in.readString();
        bitrate = in.readString();
        site = in.readString();
        logo = in.readString();
        iconText = in.readString();
        enabled = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        isCustom = in.readByte() != 0;
    }

    public static final Creator<RadioChannel> CREATOR = new Creator<RadioChannel>() {
        @Override
        public RadioChannel createFromParcel(Parcel in) {
            return new RadioChannel(in);
        }

        @Override
        public RadioChannel[] newArray(int size) {
            return new RadioChannel[size];
        }
    };

    public String getStream() {
        return stream;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(stream);
        dest.writeString(type);
        dest.writeString(bitrate);
        dest.writeString(site);
        dest.writeString(logo);
        dest.writeString(iconText);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isCustom ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RadioChannel && ((RadioChannel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return id + " " + name;
    }
}
