/*
 * Parcelable carrying the one setting a client sends when registering for knob-key events: an int
 * type, written and read as a single int. CREATOR rebuilds it through the private parcel
 * constructor, and the public no-argument constructor leaves type at 0 until it is set.
 */
package com.alnovia.auto.keyserver.export.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class EventConfigBean implements Parcelable {
    public static final android.os.Parcelable.Creator<EventConfigBean> CREATOR = new android.os.Parcelable.Creator<EventConfigBean>() {
        public EventConfigBean createFromParcel(Parcel parcel) {
            return new EventConfigBean(parcel);
        }

        public EventConfigBean[] newArray(int i) {
            return new EventConfigBean[i];
        }
    };
    public int type;

    @Override
    public int describeContents() {
        return 0;
    }

    private EventConfigBean(Parcel parcel) {
        this.type = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.type);
    }

    public EventConfigBean() {
    }
}
