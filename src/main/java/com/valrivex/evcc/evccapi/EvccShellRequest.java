/*
 * Carries a shell command request through a Parcel: request id, command text, a timeout in
 * milliseconds and whether raw output is wanted. The constructor stores the values as given
 * without checking them. writeToParcel writes the four fields in the order in which the private
 * constructor reads them back.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request to execute a shell command.
 * 
 */
public final class EvccShellRequest implements Parcelable {

    /** Unique request identifier */
    public final String requestId;
    /** Shell command to execute */
    public final String command;
    /** Maximum execution timeout in milliseconds */
    public final long timeoutMs;
    /** Whether to include raw output */
    public final boolean includeRawOutput;

    private EvccShellRequest(Parcel in) {
        // Reads two string values, then timeoutMs as a long, then the boolean; any reorder must be
        // made in writeToParcel too.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                in.readLong(),
                ParcelUtil.bool(in));
    }

    public EvccShellRequest(
            String requestId,
            String command,
            long timeoutMs,
            boolean includeRawOutput) {
        this.requestId = requestId;
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.includeRawOutput = includeRawOutput;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(command);
        // timeoutMs is written as a full long, so values above Integer.MAX_VALUE survive the round
        // trip.
        dest.writeLong(timeoutMs);
        ParcelUtil.bool(dest, includeRawOutput);
    }

    public static final Parcelable.Creator<EvccShellRequest> CREATOR = new Parcelable.Creator<EvccShellRequest>() {
        @Override
        public EvccShellRequest createFromParcel(Parcel source) {
            return new EvccShellRequest(source);
        }

        @Override
        public EvccShellRequest[] newArray(int size) {
            return new EvccShellRequest[size];
        }
    };
}
