/*
 * Asks for one page of property data and travels through a Parcel. It carries a request id and
 * tokens for paging, a source and query to filter on, a page size, whether values are included,
 * and a mode. The constructor stores every argument unchanged; it does not check limit or replace
 * null strings. writeToParcel and the private constructor handle the eight fields in one fixed
 * order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request a page of property data.
 * 
 */
public final class EvccPageRequest implements Parcelable {

    /** Unique request identifier */
    public final String requestId;
    /** Token for pagination */
    public final String pageToken;
    /** Data source */
    public final String source;
    /** Search/filter query */
    public final String query;
    /** Number of items per page */
    public final int limit;
    /** Whether to include current values */
    public final boolean includeValues;
    /** Page mode */
    public final String mode;
    /** Snapshot token for consistent pagination */
    public final String snapshotToken;

    private EvccPageRequest(Parcel in) {
        // Read order is four string values, the int limit, the boolean, then two more strings.
        // writeToParcel writes the same sequence, and both must change together when a field is
        // added.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                in.readInt(), 
                ParcelUtil.bool(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in));
    }

    public EvccPageRequest(
            String requestId,
            String pageToken,
            String source,
            String query,
            int limit,
            boolean includeValues,
            String mode,
            String snapshotToken) {
        this.requestId = requestId;
        this.pageToken = pageToken;
        this.source = source;
        this.query = query;
        this.limit = limit;
        this.includeValues = includeValues;
        this.mode = mode;
        this.snapshotToken = snapshotToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(pageToken);
        dest.writeString(source);
        dest.writeString(query);
        dest.writeInt(limit);
        ParcelUtil.bool(dest, includeValues);
        dest.writeString(mode);
        dest.writeString(snapshotToken);
    }

    /**
     * Android finds this field by its exact name CREATOR when it reads the class back from a
     * Parcel.
     */
    public static final Parcelable.Creator<EvccPageRequest> CREATOR = new Parcelable.Creator<EvccPageRequest>() {
        @Override
        public EvccPageRequest createFromParcel(Parcel source) {
            return new EvccPageRequest(source);
        }

        @Override
        public EvccPageRequest[] newArray(int size) {
            return new EvccPageRequest[size];
        }
    };
}
