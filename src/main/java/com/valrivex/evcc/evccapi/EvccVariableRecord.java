/*
 * Pairs a named variable's EvccValue with its own status, message, update time and mutable flag,
 * and serializes it into a Parcel in a fixed field order. The nested value goes through
 * ParcelUtil.optional in both directions, with the record's flags passed along. The other fields
 * use plain Parcel calls or ParcelUtil helpers.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVariableRecord implements Parcelable {
    public final String name;
    public final EvccValue value;
    public final String status;
    public final String message;
    public final long updatedAt;
    public final boolean mutable;

    public EvccVariableRecord(String name, EvccValue value, String status, String message, long updatedAt, boolean mutable) {
        this.name = name;
        this.value = value;
        this.status = status;
        this.message = message;
        this.updatedAt = updatedAt;
        this.mutable = mutable;
    }

    /**
     * The reads mirror writeToParcel. The nested EvccValue is decoded by its own CREATOR inside
     * ParcelUtil.optional, so its fields sit between name and status in the stream.
     */
    private EvccVariableRecord(Parcel in) {
        this(ParcelUtil.string(in), ParcelUtil.optional(in, EvccValue.CREATOR), ParcelUtil.string(in), ParcelUtil.string(in), in.readLong(), ParcelUtil.bool(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        ParcelUtil.optional(dest, value, flags);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeLong(updatedAt);
        ParcelUtil.bool(dest, mutable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVariableRecord> CREATOR = new Creator<EvccVariableRecord>() {
        public EvccVariableRecord createFromParcel(Parcel in) {
            return new EvccVariableRecord(in);
        }

        public EvccVariableRecord[] newArray(int size) {
            return new EvccVariableRecord[size];
        }
    };
}
