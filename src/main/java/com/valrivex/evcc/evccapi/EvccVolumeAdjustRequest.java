/*
 * Asks to change one volume group by a relative delta, with a request id and a validateOnly flag.
 * It crosses Binder as a string, two ints and a boolean, in that order. EvccVolumeApi.adjust sends
 * it after a presence marker of 1.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVolumeAdjustRequest implements Parcelable {
    public final String requestId;
    public final int groupId;
    public final int delta;
    public final boolean validateOnly;

    public EvccVolumeAdjustRequest(String requestId, int groupId, int delta, boolean validateOnly) {
        this.requestId = requestId;
        this.groupId = groupId;
        this.delta = delta;
        this.validateOnly = validateOnly;
    }

    private EvccVolumeAdjustRequest(Parcel in) {
        // groupId is read before delta, matching writeToParcel. Swapping either side would
        // silently exchange the two values, since both are plain ints.
        this(ParcelUtil.string(in), in.readInt(), in.readInt(), ParcelUtil.bool(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeInt(groupId);
        dest.writeInt(delta);
        ParcelUtil.bool(dest, validateOnly);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVolumeAdjustRequest> CREATOR = new Creator<EvccVolumeAdjustRequest>() {
        public EvccVolumeAdjustRequest createFromParcel(Parcel in) {
            return new EvccVolumeAdjustRequest(in);
        }

        public EvccVolumeAdjustRequest[] newArray(int size) {
            return new EvccVolumeAdjustRequest[size];
        }
    };
}
