/*
 * Reports the outcome of a shell command through a Parcel: request id, status, exit code, standard
 * output and error text, whether output was truncated, and the run time in milliseconds. Nothing
 * here checks that fields agree with each other, for example status with exitCode; they are stored
 * exactly as passed. writeToParcel and the private constructor handle the seven values in one
 * fixed order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a shell command execution.
 * 
 */
public final class EvccShellResult implements Parcelable {

    /** Request identifier */
    public final String requestId;
    /** Execution status */
    public final String status;
    /** Process exit code */
    public final int exitCode;
    /** Standard output text */
    public final String stdout;
    /** Standard error text */
    public final String stderr;
    /** Whether output was truncated */
    public final boolean truncated;
    /** Execution duration in milliseconds */
    public final long durationMs;

    private EvccShellResult(Parcel in) {
        // Read order is two string values, exitCode as an int, stdout and stderr, the truncated
        // flag, then durationMs as a long. Because stdout and stderr are both strings, swapping
        // them in only one of the two places would exchange the texts without any error.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                in.readInt(),
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                ParcelUtil.bool(in), 
                in.readLong());
    }

    public EvccShellResult(
            String requestId,
            String status,
            int exitCode,
            String stdout,
            String stderr,
            boolean truncated,
            long durationMs) {
        this.requestId = requestId;
        this.status = status;
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
        this.truncated = truncated;
        this.durationMs = durationMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(status);
        dest.writeInt(exitCode);
        dest.writeString(stdout);
        dest.writeString(stderr);
        ParcelUtil.bool(dest, truncated);
        dest.writeLong(durationMs);
    }

    public static final Parcelable.Creator<EvccShellResult> CREATOR = new Parcelable.Creator<EvccShellResult>() {
        @Override
        public EvccShellResult createFromParcel(Parcel source) {
            return new EvccShellResult(source);
        }

        @Override
        public EvccShellResult[] newArray(int size) {
            return new EvccShellResult[size];
        }
    };
}
