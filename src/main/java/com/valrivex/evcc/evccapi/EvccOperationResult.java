/*
 * Reports how an operation ended, carried through a Parcel: request id, status string, message,
 * and counts of accepted and failed items. isSuccess turns the status string into a yes or no
 * answer. writeToParcel and the private constructor move the five fields in the same fixed order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an operation.
 * 
 */
public final class EvccOperationResult implements Parcelable {

    /** Request identifier */
    public final String requestId;
    /** Operation status */
    public final String status;
    /** Status message */
    public final String message;
    /** Number of accepted items */
    public final int acceptedCount;
    /** Number of failed items */
    public final int failedCount;

    private EvccOperationResult(Parcel in) {
        // Reads three string values and then the two int counts, matching writeToParcel.
        this(
                ParcelUtil.string(in),
                ParcelUtil.string(in),
                ParcelUtil.string(in),
                in.readInt(),
                in.readInt());
    }

    public EvccOperationResult(
            String requestId,
            String status,
            String message,
            int acceptedCount,
            int failedCount) {
        this.requestId = requestId;
        this.status = status;
        this.message = message;
        this.acceptedCount = acceptedCount;
        this.failedCount = failedCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Check if the operation was successful.
     *
     * @return true if status is "OK" or "ACCEPTED"
     */
    public boolean isSuccess() {
        // Calls equals on the constants, so a null status returns false instead of throwing. The
        // match is exact and case-sensitive: "OK" or "ACCEPTED" give true, while "ok" or any other
        // value gives false.
        return EvccApiContract.OK.equals(status) || EvccApiContract.ACCEPTED.equals(status);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeInt(acceptedCount);
        dest.writeInt(failedCount);
    }

    public static final Parcelable.Creator<EvccOperationResult> CREATOR = new Parcelable.Creator<EvccOperationResult>() {
        @Override
        public EvccOperationResult createFromParcel(Parcel source) {
            return new EvccOperationResult(source);
        }

        @Override
        public EvccOperationResult[] newArray(int size) {
            return new EvccOperationResult[size];
        }
    };
}
