/*
 * Carries a request to run one action, made of a request id, an action id, JSON argument text and
 * a validate-only flag, in a form that can be written to and read from an Android Parcel. The
 * sender calls writeToParcel, and the receiver rebuilds the object through CREATOR, which passes
 * the parcel to the private constructor.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request to execute an action on the device.
 * 
 */
public final class EvccActionRequest implements Parcelable {

    /** Unique request identifier */
    public final String requestId;
    /** Action identifier to execute */
    public final String actionId;
    /** JSON-encoded arguments */
    public final String argumentsJson;
    /** Whether to only validate without executing */
    public final boolean validateOnly;

    private EvccActionRequest(Parcel in) {
        // Reads the four values in the order writeToParcel writes them. Moving or adding a field
        // means changing both places at the same position, or every later value is read from the
        // wrong slot.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                ParcelUtil.bool(in));
    }

    public EvccActionRequest(
            String requestId,
            String actionId,
            String argumentsJson,
            boolean validateOnly) {
        this.requestId = requestId;
        this.actionId = actionId;
        this.argumentsJson = argumentsJson;
        this.validateOnly = validateOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(actionId);
        dest.writeString(argumentsJson);
        ParcelUtil.bool(dest, validateOnly);
    }

    public static final Parcelable.Creator<EvccActionRequest> CREATOR = new Parcelable.Creator<EvccActionRequest>() {
        @Override
        public EvccActionRequest createFromParcel(Parcel source) {
            return new EvccActionRequest(source);
        }

        @Override
        public EvccActionRequest[] newArray(int size) {
            return new EvccActionRequest[size];
        }
    };
}
