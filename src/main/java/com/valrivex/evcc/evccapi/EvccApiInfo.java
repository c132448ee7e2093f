/*
 * Packs the API version pair, a contract hash, the service's version name and code, and a
 * capabilities revision into a Parcel so they can be passed between processes. writeToParcel
 * writes the six values in declaration order, and CREATOR rebuilds them through the private
 * constructor, which reads them back in that same order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable metadata about the API and service versions.
 */
public final class EvccApiInfo implements Parcelable {

    /** Major API version for compatibility */
    public final int apiMajor;

    /** Minor API version for compatibility */
    public final int apiMinor;

    /** Contract hash */
    public final String contractHash;

    /** Service version name */
    public final String serviceVersionName;

    /** Service version code */
    public final long serviceVersionCode;

    /** Capabilities revision */
    public final long capabilitiesRevision;

    public EvccApiInfo(
            int apiMajor,
            int apiMinor,
            String contractHash,
            String serviceVersionName,
            long serviceVersionCode,
            long capabilitiesRevision) {
        this.apiMajor = apiMajor;
        this.apiMinor = apiMinor;
        this.contractHash = contractHash;
        this.serviceVersionName = serviceVersionName;
        this.serviceVersionCode = serviceVersionCode;
        this.capabilitiesRevision = capabilitiesRevision;
    }

    private EvccApiInfo(Parcel in) {
        // Argument order must mirror writeToParcel: two ints, two string values, then two longs. A
        // mismatch leaves later fields holding data that was written for other fields.
        this(
                in.readInt(),
                in.readInt(),
                ParcelUtil.string(in),
                ParcelUtil.string(in),
                in.readLong(),
                in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(apiMajor);
        dest.writeInt(apiMinor);
        dest.writeString(contractHash);
        dest.writeString(serviceVersionName);
        dest.writeLong(serviceVersionCode);
        dest.writeLong(capabilitiesRevision);
    }

    /**
     * Android looks up this public static field by the exact name CREATOR to unmarshal the class;
     * newArray only allocates an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<EvccApiInfo> CREATOR = new Parcelable.Creator<EvccApiInfo>() {
        @Override
        public EvccApiInfo createFromParcel(Parcel source) {
            return new EvccApiInfo(source);
        }

        @Override
        public EvccApiInfo[] newArray(int size) {
            return new EvccApiInfo[size];
        }
    };
}
