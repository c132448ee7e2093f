/*
 * Returns one page of property records, carried through a Parcel, together with paging tokens, a
 * status, a message and per-source states. The two lists, items and sourceStates, are written as
 * typed lists. Each element writes itself with its own writeToParcel and is rebuilt with its own
 * CREATOR. Neither list field is ever null, because the constructor swaps null for an empty list.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of property results with pagination support.
 * 
 */
public final class EvccPropertyPage implements Parcelable {

    /** Request identifier for this page */
    public final String requestId;
    /** List of property records in this page */
    public final List<EvccPropertyRecord> items;
    /** Token for fetching next page */
    public final String nextPageToken;
    /** Snapshot token for consistent pagination */
    public final String snapshotToken;
    /** Operation status */
    public final String status;
    /** Status message */
    public final String message;
    /** Per-source states */
    public final List<EvccSourceState> sourceStates;

    private EvccPropertyPage(Parcel in) {
        // createTypedArrayList needs the element's CREATOR. Records are read right after requestId
        // and source states last, the same two positions where writeToParcel writes them.
        this(
                ParcelUtil.string(in), 
                in.createTypedArrayList(EvccPropertyRecord.CREATOR),
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                ParcelUtil.string(in), 
                in.createTypedArrayList(EvccSourceState.CREATOR));
    }

    public EvccPropertyPage(
            String requestId,
            List<EvccPropertyRecord> items,
            String nextPageToken,
            String snapshotToken,
            String status,
            String message,
            List<EvccSourceState> sourceStates) {
        this.requestId = requestId;
        // A null list becomes empty, so code that iterates items or sourceStates needs no null
        // check; for example, a page built with items == null reports items.size() as 0.
        this.items = items == null ? new ArrayList<>() : items;
        this.nextPageToken = nextPageToken;
        this.snapshotToken = snapshotToken;
        this.status = status;
        this.message = message;
        this.sourceStates = sourceStates == null ? new ArrayList<>() : sourceStates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeTypedList(items);
        dest.writeString(nextPageToken);
        dest.writeString(snapshotToken);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeTypedList(sourceStates);
    }

    public static final Parcelable.Creator<EvccPropertyPage> CREATOR = new Parcelable.Creator<EvccPropertyPage>() {
        @Override
        public EvccPropertyPage createFromParcel(Parcel source) {
            return new EvccPropertyPage(source);
        }

        @Override
        public EvccPropertyPage[] newArray(int size) {
            return new EvccPropertyPage[size];
        }
    };
}
