/*
 * Snapshots one volume group: a status and message, plus the group id and its current, min and max
 * levels. EvccVolumeApi.read returns it, and it is the element type of EvccVolumeGroupsResult's
 * list. It is serialized as two strings followed by four ints.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVolumeGroupState implements Parcelable {
    public final String status;
    public final String message;
    public final int groupId;
    public final int current;
    public final int min;
    public final int max;

    public EvccVolumeGroupState(String status, String message, int groupId, int current, int min, int max) {
        this.status = status;
        this.message = message;
        this.groupId = groupId;
        this.current = current;
        this.min = min;
        this.max = max;
    }

    private EvccVolumeGroupState(Parcel in) {
        // The four ints are read by position as groupId, current, min, max. They are taken as
        // sent, with no range relation enforced between current, min and max.
        this(ParcelUtil.string(in), ParcelUtil.string(in), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(message);
        dest.writeInt(groupId);
        dest.writeInt(current);
        dest.writeInt(min);
        dest.writeInt(max);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVolumeGroupState> CREATOR = new Creator<EvccVolumeGroupState>() {
        public EvccVolumeGroupState createFromParcel(Parcel in) {
            return new EvccVolumeGroupState(in);
        }

        public EvccVolumeGroupState[] newArray(int size) {
            return new EvccVolumeGroupState[size];
        }
    };
}
