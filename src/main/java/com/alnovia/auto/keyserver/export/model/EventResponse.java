/*
 * Parcelable describing one knob-key event delivered to IKeyServerCallBack.onEvent, stored as
 * three ints.
 */
package com.alnovia.auto.keyserver.export.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class EventResponse implements Parcelable {
    public static final android.os.Parcelable.Creator<EventResponse> CREATOR = new android.os.Parcelable.Creator<EventResponse>() {
        public EventResponse createFromParcel(Parcel parcel) {
            return new EventResponse(parcel);
        }

        public EventResponse[] newArray(int i) {
            return new EventResponse[i];
        }
    };
    public int action;
    public int keycode;
    public int step;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order keycode, action, step, matching writeToParcel rather than field order. An
     * event with keycode 5, action 0 and step 2 travels as the ints 5, 0, 2, and changing only one
     * of the two orders would swap fields.
     */
    private EventResponse(Parcel parcel) {
        this.keycode = parcel.readInt();
        this.action = parcel.readInt();
        this.step = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.keycode);
        parcel.writeInt(this.action);
        parcel.writeInt(this.step);
    }

    public EventResponse() {
    }
}
