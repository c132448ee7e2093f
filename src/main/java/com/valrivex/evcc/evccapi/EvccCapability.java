/*
 * Describes one capability in a form that can go through a Parcel: its id, whether it is
 * available, a reason and the permission it needs. The constructor stores values as given, so null
 * strings stay null, and the Parcel constructor reads the fields back in the order writeToParcel
 * writes them.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a capability and whether it is available.
 * 
 */
public final class EvccCapability implements Parcelable {

    /** Unique capability identifier */
    public final String id;

    /** Whether the capability is available */
    public final boolean available;

    /** Reason if not available */
    public final String reason;

    /** Permission required for this capability */
    public final String requiredPermission;

    private EvccCapability(Parcel in) {
        // The boolean sits second, between id and reason, both here and in writeToParcel. The two
        // orders must stay identical for the strings after it to land in the right fields.
        this(
                ParcelUtil.string(in),
                ParcelUtil.bool(in),
                ParcelUtil.string(in),
                ParcelUtil.string(in));
    }

    public EvccCapability(
            String id,
            boolean available,
            String reason,
            String requiredPermission) {
        this.id = id;
        this.available = available;
        this.reason = reason;
        this.requiredPermission = requiredPermission;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        ParcelUtil.bool(dest, available);
        dest.writeString(reason);
        dest.writeString(requiredPermission);
    }

    public static final Parcelable.Creator<EvccCapability> CREATOR = new Parcelable.Creator<EvccCapability>() {
        @Override
        public EvccCapability createFromParcel(Parcel source) {
            return new EvccCapability(source);
        }

        @Override
        public EvccCapability[] newArray(int size) {
            return new EvccCapability[size];
        }
    };
}
