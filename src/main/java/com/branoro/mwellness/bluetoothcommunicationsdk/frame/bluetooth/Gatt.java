/*
 * Packs a service UUID, a characteristic UUID and a raw byte payload into a Parcelable, so the
 * three can travel inside a Bundle or Intent. writeToParcel and the Parcel constructor must keep
 * the same field order (service, characteristic, data). Changing the order on one side only would
 * read the strings into the wrong fields.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @desc gatt bean
 */
public class Gatt implements Parcelable {
    String serviceUuid;
    String characteristicUuid;
    byte[] data;

    public Gatt(String serviceUuid, String characteristicUuid, byte[] data) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.data = data;
    }

    protected Gatt(Parcel in) {
        serviceUuid = in.readString();
        characteristicUuid = in.readString();
        data = in.createByteArray();
    }

    public static final Creator<Gatt> CREATOR = new Creator<Gatt>() {
        @Override
        public Gatt createFromParcel(Parcel in) {
            return new Gatt(in);
        }

        @Override
        public Gatt[] newArray(int size) {
            return new Gatt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serviceUuid);
        parcel.writeString(characteristicUuid);
        parcel.writeByteArray(data);
    }
}
