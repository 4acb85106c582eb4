/*
 * Holds one blood pressure reading: high and low values, a pulse in bpm, date and time strings, a
 * level byte with its label, and an adverCode. It can be passed between Android components as a
 * Parcelable. A new bean starts with level 0, adverCode 0 and the "not measured" label, while the
 * readings are 0 and date and time are null.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodPressureBean implements Parcelable {

    public String levelName="未测量";
    public byte level=0;
    public int adverCode=0;
    public int high;
    public int low;
    public int bpm;
    public String date;
    public String time;

    public BloodPressureBean() {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, and changing one order
     * without the other shifts every later value.
     */
    protected BloodPressureBean(Parcel in) {
        high = in.readInt();
        low = in.readInt();
        bpm = in.readInt();
        date = in.readString();
        time = in.readString();
        levelName = in.readString();
        level = in.readByte();
        adverCode = in.readInt();
    }

    public static final Creator<BloodPressureBean> CREATOR = new Creator<BloodPressureBean>() {
        @Override
        public BloodPressureBean createFromParcel(Parcel in) {
            return new BloodPressureBean(in);
        }

        @Override
        public BloodPressureBean[] newArray(int size) {
            return new BloodPressureBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(high);
        parcel.writeInt(low);
        parcel.writeInt(bpm);
        parcel.writeString(date);
        parcel.writeString(time);
        parcel.writeString(levelName);
        parcel.writeByte(level);
        parcel.writeInt(adverCode);
    }

    @Override
    public String toString() {
        // Prints only the pulse, date, readings and time, leaving out the level fields and
        // adverCode.
        return "BloodPressureBean{" +
                "bpm=" + bpm +
                ", date='" + date + '\'' +
                ", low=" + low +
                ", high=" + high +
                ", time='" + time + '\'' +
                '}';
    }
}
