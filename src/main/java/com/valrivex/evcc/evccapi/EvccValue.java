/*
 * Holds one tagged value with a string, long, double or boolean payload, plus its raw and display
 * text, an initialized flag, a status and an observation time. The boxed numeric and boolean
 * fields may be null, so both directions use ParcelUtil's nullable helpers for them. All ten
 * fields stay in one fixed order. Each of the three static factories fills exactly one typed slot,
 * uses the same text for raw and display, and stamps the current time.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class EvccValue implements Parcelable {
    public final String type;
    public final String stringValue;
    /**
     * The boxed types let unused slots stay null; each factory sets only the slot that matches
     * type.
     */
    public final Long longValue;
    public final Double doubleValue;
    public final Boolean booleanValue;
    public final String rawValue;
    public final String displayValue;
    public final boolean initialized;
    public final String status;
    public final long observedAt;

    public EvccValue(String type, String stringValue, Long longValue, Double doubleValue, Boolean booleanValue, String rawValue, String displayValue, boolean initialized, String status, long observedAt) {
        this.type = type;
        this.stringValue = stringValue;
        this.longValue = longValue;
        this.doubleValue = doubleValue;
        this.booleanValue = booleanValue;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.initialized = initialized;
        this.status = status;
        this.observedAt = observedAt;
    }

    /**
     * The read order must match writeToParcel one to one. stringValue and rawValue are read with
     * readString directly, while the other strings go through ParcelUtil.string.
     */
    private EvccValue(Parcel in) {
        this(
                ParcelUtil.string(in),
                in.readString(),
                ParcelUtil.nullableLong(in),
                ParcelUtil.nullableDouble(in),
                ParcelUtil.nullableBoolean(in),
                in.readString(),
                ParcelUtil.string(in),
                ParcelUtil.bool(in),
                ParcelUtil.string(in),
                in.readLong()
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(stringValue);
        ParcelUtil.nullableLong(dest, longValue);
        ParcelUtil.nullableDouble(dest, doubleValue);
        ParcelUtil.nullableBoolean(dest, booleanValue);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        ParcelUtil.bool(dest, initialized);
        dest.writeString(status);
        dest.writeLong(observedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EvccValue> CREATOR = new Creator<EvccValue>() {
        public EvccValue createFromParcel(Parcel in) {
            return new EvccValue(in);
        }

        public EvccValue[] newArray(int size) {
            return new EvccValue[size];
        }
    };

    /**
     * For true, raw becomes "true" and fills both rawValue and displayValue. The result has type
     * "BOOLEAN", initialized true and status "AVAILABLE".
     */
    public static EvccValue ofBoolean(boolean value) {
        String raw = String.valueOf(value);
        return new EvccValue("BOOLEAN", null, null, null, value, raw, raw, true, "AVAILABLE", System.currentTimeMillis());
    }

    public static EvccValue ofLong(long value) {
        String raw = String.valueOf(value);
        return new EvccValue("LONG", null, value, null, null, raw, raw, true, "AVAILABLE", System.currentTimeMillis());
    }

    /**
     * String.valueOf decides the text, so 1.5 gives "1.5" and 1e10 gives "1.0E10" for both raw and
     * display.
     */
    public static EvccValue ofDouble(double value) {
        String raw = String.valueOf(value);
        return new EvccValue("DOUBLE", null, null, value, null, raw, raw, true, "AVAILABLE", System.currentTimeMillis());
    }
}
