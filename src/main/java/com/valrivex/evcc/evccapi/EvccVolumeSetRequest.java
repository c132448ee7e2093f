/*
 * Asks to set one volume group to an absolute value, with a request id and a validateOnly flag.
 * EvccVolumeApi.set sends it after a presence marker of 1. It is written as a string, two ints and
 * a boolean, and the private constructor reads them back in that order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVolumeSetRequest implements Parcelable {
    public final String requestId;
    public final int groupId;
    public final int value;
    public final boolean validateOnly;

    public EvccVolumeSetRequest(String requestId, int groupId, int value, boolean validateOnly) {
        this.requestId = requestId;
        this.groupId = groupId;
        this.value = value;
        this.validateOnly = validateOnly;
    }

    private EvccVolumeSetRequest(Parcel in) {
        // Its byte layout matches EvccVolumeAdjustRequest and carries no type tag. Only the
        // transaction code it travels with tells a set from an adjust.
        this(ParcelUtil.string(in), in.readInt(), in.readInt(), ParcelUtil.bool(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeInt(groupId);
        dest.writeInt(value);
        ParcelUtil.bool(dest, validateOnly);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVolumeSetRequest> CREATOR = new Creator<EvccVolumeSetRequest>() {
        public EvccVolumeSetRequest createFromParcel(Parcel in) {
            return new EvccVolumeSetRequest(in);
        }

        public EvccVolumeSetRequest[] newArray(int size) {
            return new EvccVolumeSetRequest[size];
        }
    };
}
