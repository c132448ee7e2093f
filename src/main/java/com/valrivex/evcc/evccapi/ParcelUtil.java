package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every writer here puts an int presence flag (1 or 0) before the value, so a value must be read
 * back by the matching reader in the same order it was written.
 */
final class ParcelUtil {

    private ParcelUtil() {} // no instances.

    /**
     * Read a nullable parcelable string from the <code>parcel</code>.
     */
    static String string(final Parcel parcel) {
        final String nullable = parcel.readString();
        // A written null is read back as "", so null and an empty string cannot be told apart
        // after a round trip.
        return nullable == null ? "" : nullable;
    }

    /**
     * Read a boolean from the <code>parcel</code>.
     */
    static boolean bool(final Parcel parcel) {
        // Any nonzero int counts as true, not only the 1 that the writer puts out.
        return parcel.readInt() != 0;
    }

    /**
     * Read a nullable boolean from the <code>parcel</code>.
     */
    static Boolean nullableBoolean(final Parcel parcel) {
        // The first bool call reads the presence flag and the second reads the value; the
        // condition is evaluated first, so swapping the calls would misread the stream.
        return bool(parcel) ? bool(parcel) : null;
    }

    /**
     * Read a nullable double from the <code>parcel</code>.
     */
    static Double nullableDouble(final Parcel parcel) {
        return bool(parcel) ? parcel.readDouble() : null;
    }

    /**
     * Read a nullable integer from the <code>parcel</code>.
     */
    static Integer nullableInt(final Parcel parcel) {
        return bool(parcel) ? parcel.readInt() : null;
    }

    /**
     * Read a nullable long from the <code>parcel</code>.
     */
    static Long nullableLong(final Parcel parcel) {
        return bool(parcel) ? parcel.readLong() : null;
    }

    /**
     * Read a nullable parcelable instance from the <code>parcel</code>.
     *
     * @param creator The parcelable class creator.
     */
    static <T> T optional(final Parcel parcel, Parcelable.Creator<T> creator) {
        return bool(parcel) ? creator.createFromParcel(parcel) : null;
    }

    /**
     * Write a boolean to the <code>parcel</code>.
     */
    static void bool(final Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * Write a nullable boolean to the <code>parcel</code>.
     */
    static void nullableBoolean(final Parcel parcel, final Boolean val) {
        // Writes 1 and then the value, or only 0 for null; for example TRUE becomes the ints 1, 1
        // and null becomes a single 0.
        bool(parcel, val != null);
        if(val != null) bool(parcel, val);
    }

    /**
     * Write a nullable double to the <code>parcel</code>.
     */
    static void nullableDouble(final Parcel parcel, final Double val) {
        bool(parcel, val != null);
        if(val != null) parcel.writeDouble(val);
    }

    /**
     * Write a nullable integer to the <code>parcel</code>.
     */
    static void nullableInt(final Parcel parcel, final Integer val) {
        bool(parcel, val != null);
        if(val != null) parcel.writeInt(val);
    }

    /**
     * Write a nullable long to the <code>parcel</code>.
     */
    static void nullableLong(final Parcel parcel, final Long val) {
        bool(parcel, val != null);
        if(val != null) parcel.writeLong(val);
    }

    /**
     * Write a nullable parcelable instance to the <code>parcel</code>.
     */
    static void optional(final Parcel parcel, final Parcelable val, final int flags) {
        bool(parcel, val != null);
        if(val != null) val.writeToParcel(parcel, flags);
    }
}
