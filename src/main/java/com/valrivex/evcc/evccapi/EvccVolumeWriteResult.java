/*
 * Describes the outcome of a volume set or adjust call: a request id, a status and message, and
 * the group id with the target level and the group's min and max. EvccVolumeApi.set and adjust
 * both decode it with CREATOR, or return null when the reply's presence flag is 0. It travels as
 * three strings, then four ints.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVolumeWriteResult implements Parcelable {
    public final String requestId;
    public final String status;
    public final String message;
    public final int groupId;
    public final int target;
    public final int min;
    public final int max;

    public EvccVolumeWriteResult(String requestId, String status, String message, int groupId, int target, int min, int max) {
        this.requestId = requestId;
        this.status = status;
        this.message = message;
        this.groupId = groupId;
        this.target = target;
        this.min = min;
        this.max = max;
    }

    private EvccVolumeWriteResult(Parcel in) {
        // Reads requestId, status, message, then groupId, target, min, max by position, mirroring
        // writeToParcel exactly.
        this(ParcelUtil.string(in), ParcelUtil.string(in), ParcelUtil.string(in), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeInt(groupId);
        dest.writeInt(target);
        dest.writeInt(min);
        dest.writeInt(max);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVolumeWriteResult> CREATOR = new Creator<EvccVolumeWriteResult>() {
        public EvccVolumeWriteResult createFromParcel(Parcel in) {
            return new EvccVolumeWriteResult(in);
        }

        public EvccVolumeWriteResult[] newArray(int size) {
            return new EvccVolumeWriteResult[size];
        }
    };
}
