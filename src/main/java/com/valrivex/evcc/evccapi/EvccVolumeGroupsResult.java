/*
 * Carries the result of a volume group query: a status, a message and the list of
 * EvccVolumeGroupState entries, as returned by EvccVolumeApi.query. The list is written with
 * writeTypedList and rebuilt with createTypedArrayList using the element's CREATOR.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class EvccVolumeGroupsResult implements Parcelable {
    public final String status;
    public final String message;
    public final List<EvccVolumeGroupState> groups;

    public EvccVolumeGroupsResult(String status, String message, List<EvccVolumeGroupState> groups) {
        this.status = status;
        this.message = message;
        // A null list becomes a new empty ArrayList, so groups is never null and writeTypedList
        // always writes a real count. A non-null list is stored as the same reference, not copied.
        this.groups = groups == null ? new ArrayList<>() : groups;
    }

    private EvccVolumeGroupsResult(Parcel in) {
        this(ParcelUtil.string(in), ParcelUtil.string(in), in.createTypedArrayList(EvccVolumeGroupState.CREATOR));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(message);
        dest.writeTypedList(groups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVolumeGroupsResult> CREATOR = new Creator<EvccVolumeGroupsResult>() {
        public EvccVolumeGroupsResult createFromParcel(Parcel in) {
            return new EvccVolumeGroupsResult(in);
        }

        public EvccVolumeGroupsResult[] newArray(int size) {
            return new EvccVolumeGroupsResult[size];
        }
    };
}
