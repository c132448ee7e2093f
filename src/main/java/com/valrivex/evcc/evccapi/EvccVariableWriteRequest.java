/*
 * Asks for a write to one named variable, carrying a caller-chosen request id, the new EvccValue
 * and a validateOnly flag, flattened to a Parcel. The value is embedded inline with no presence
 * marker. Serializing therefore needs a non-null value, and deserializing always builds one.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccVariableWriteRequest implements Parcelable {
    public final String requestId;
    public final String name;
    public final EvccValue value;
    public final boolean validateOnly;

    public EvccVariableWriteRequest(String requestId, String name, EvccValue value, boolean validateOnly) {
        this.requestId = requestId;
        this.name = name;
        this.value = value;
        this.validateOnly = validateOnly;
    }

    private EvccVariableWriteRequest(Parcel in) {
        this(ParcelUtil.string(in), ParcelUtil.string(in), EvccValue.CREATOR.createFromParcel(in), ParcelUtil.bool(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(name);
        // Calls the value's own writeToParcel directly, so a null value throws
        // NullPointerException here.
        value.writeToParcel(dest, flags);
        ParcelUtil.bool(dest, validateOnly);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccVariableWriteRequest> CREATOR = new Creator<EvccVariableWriteRequest>() {
        public EvccVariableWriteRequest createFromParcel(Parcel in) {
            return new EvccVariableWriteRequest(in);
        }

        public EvccVariableWriteRequest[] newArray(int size) {
            return new EvccVariableWriteRequest[size];
        }
    };
}
