// Stands in for the player library com.garrorel.basslib (not served): an equalizer preset.
package com.garrorel.basslib.player.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named gain per band, EQConfig.EQ_LINES of them.
 */
public class EQPreset implements Parcelable {

    public String name;
    public float[] preset;

    public EQPreset() {
        this("", new float[EQConfig.EQ_LINES]);
    }

    public EQPreset(String name, float[] preset) {
        this.name = name;
        this.preset = preset;
    }

    protected EQPreset(Parcel in) {
        name = in.readString();
        preset = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloatArray(preset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EQPreset> CREATOR = new Creator<EQPreset>() {
        @Override
        public EQPreset createFromParcel(Parcel in) {
            return new EQPreset(in);
        }

        @Override
        public EQPreset[] newArray(int size) {
            return new EQPreset[size];
        }
    };
}
