/*
 * Asks for a value to be written to the property chosen by an EvccPropertySelector, with a request
 * id and a validateOnly flag. Selector and value are both embedded inline through their own
 * writeToParcel and CREATOR, with no presence marker. Both must be non-null when written, and
 * reading always yields both objects.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccWriteRequest implements Parcelable {
    public final String requestId;
    public final EvccPropertySelector selector;
    public final EvccValue value;
    public final boolean validateOnly;

    public EvccWriteRequest(String requestId, EvccPropertySelector selector, EvccValue value, boolean validateOnly) {
        this.requestId = requestId;
        this.selector = selector;
        this.value = value;
        this.validateOnly = validateOnly;
    }

    private EvccWriteRequest(Parcel in) {
        // Reads the request id, the selector's fields, the value's fields, then the flag. The
        // selector must consume exactly what its writeToParcel produced, or the value is decoded
        // from the wrong offset.
        this(ParcelUtil.string(in), EvccPropertySelector.CREATOR.createFromParcel(in), EvccValue.CREATOR.createFromParcel(in), ParcelUtil.bool(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        selector.writeToParcel(dest, flags);
        value.writeToParcel(dest, flags);
        ParcelUtil.bool(dest, validateOnly);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccWriteRequest> CREATOR = new Creator<EvccWriteRequest>() {
        public EvccWriteRequest createFromParcel(Parcel in) {
            return new EvccWriteRequest(in);
        }

        public EvccWriteRequest[] newArray(int size) {
            return new EvccWriteRequest[size];
        }
    };
}
