/*
 * Pairs the selector a caller asked for with what it resolved to: a source, a descriptor and an
 * optional value. It also holds a status, a message, candidate descriptors and the request id.
 * Selector, descriptor and value may each be null, and they go through ParcelUtil.optional on both
 * the write and the read side. Candidates is a typed list that the constructor never leaves null.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Property record containing descriptor and optional value.
 * 
 */
public final class EvccPropertyRecord implements Parcelable {

    /** Original selector that requested this property */
    public final EvccPropertySelector requestedSelector;
    /** Resolved data source */
    public final String resolvedSource;
    /** Property descriptor */
    public final EvccPropertyDescriptor descriptor;
    /** Property value (optional) */
    public final EvccValue value;
    /** Status of the record */
    public final String status;
    /** Status message */
    public final String message;
    /** List of candidate descriptors */
    public final List<EvccPropertyDescriptor> candidates;
    /** Request identifier */
    public final String requestId;

    private EvccPropertyRecord(Parcel in) {
        // Reads requestId first, then selector, source, descriptor, value, status, message and
        // candidates. This matches both the public constructor's parameter order and
        // writeToParcel; the order in which the fields are declared plays no part.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.optional(in, EvccPropertySelector.CREATOR),
                ParcelUtil.string(in), 
                ParcelUtil.optional(in, EvccPropertyDescriptor.CREATOR),
                ParcelUtil.optional(in, EvccValue.CREATOR), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                in.createTypedArrayList(EvccPropertyDescriptor.CREATOR));
    }

    public EvccPropertyRecord(
            String requestId,
            EvccPropertySelector requestedSelector,
            String resolvedSource,
            EvccPropertyDescriptor descriptor,
            EvccValue value,
            String status,
            String message,
            List<EvccPropertyDescriptor> candidates) {
        this.requestId = requestId;
        this.requestedSelector = requestedSelector;
        this.resolvedSource = resolvedSource;
        this.descriptor = descriptor;
        this.value = value;
        this.status = status;
        this.message = message;
        this.candidates = candidates == null ? new ArrayList<>() : candidates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        // The flags argument is passed on to ParcelUtil.optional for each nested object. The three
        // optional writes sit between plain strings, in the same places where the reader expects
        // them.
        ParcelUtil.optional(dest, requestedSelector, flags);
        dest.writeString(resolvedSource);
        ParcelUtil.optional(dest, descriptor, flags);
        ParcelUtil.optional(dest, value, flags);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeTypedList(candidates);
    }

    public static final Parcelable.Creator<EvccPropertyRecord> CREATOR = new Parcelable.Creator<EvccPropertyRecord>() {
        @Override
        public EvccPropertyRecord createFromParcel(Parcel source) {
            return new EvccPropertyRecord(source);
        }

        @Override
        public EvccPropertyRecord[] newArray(int size) {
            return new EvccPropertyRecord[size];
        }
    };
}
