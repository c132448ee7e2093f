/*
 * Holds one source's state, message, generation counter and update time, and flattens it into an
 * Android Parcel so it can cross a Binder call. writeToParcel and the private Parcel constructor
 * mirror each other: three strings, then two longs, and CREATOR rebuilds instances from the same
 * stream.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccSourceState implements Parcelable {
    public final String source;
    public final String state;
    public final String message;
    public final long sourceGeneration;
    public final long updatedAt;

    public EvccSourceState(String source, String state, String message, long sourceGeneration, long updatedAt) {
        this.source = source;
        this.state = state;
        this.message = message;
        this.sourceGeneration = sourceGeneration;
        this.updatedAt = updatedAt;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later field, so sourceGeneration would be read from the updatedAt slot.
     */
    private EvccSourceState(Parcel in) {
        this(ParcelUtil.string(in), ParcelUtil.string(in), ParcelUtil.string(in), in.readLong(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(state);
        dest.writeString(message);
        dest.writeLong(sourceGeneration);
        dest.writeLong(updatedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccSourceState> CREATOR = new Creator<EvccSourceState>() {
        public EvccSourceState createFromParcel(Parcel in) {
            return new EvccSourceState(in);
        }

        public EvccSourceState[] newArray(int size) {
            return new EvccSourceState[size];
        }
    };
}
