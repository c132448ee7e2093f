package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Selector for targeting a property in get/set operations.
 * 
 */
public final class EvccPropertySelector implements Parcelable {

    /** Property ID */
    public final Long id;

    /** Property name (alternative to ID) */
    public final String name;

    /** Data source (default: "AUTO") */
    public final String source;

    /** Area ID */
    public final Integer areaId;

    /** Resolution mode (default: "AUTO_PRIORITY") */
    public final String resolutionMode;

    /**
     * Create a basic selector with ID, source, and areaId
     *
     * @param id Property ID
     * @param source Data source
     * @param areaId Area ID
     */
    public EvccPropertySelector(long id, String source, int areaId) {
        // Shortcut with an empty name and AUTO_PRIORITY resolution. id and areaId are boxed from
        // primitives, so on this path they are never null.
        this(Long.valueOf(id), "", source, Integer.valueOf(areaId), "AUTO_PRIORITY");
    }

    /**
     * id and areaId are nullable, so they go through ParcelUtil.nullableLong and nullableInt on
     * both sides. The order must match writeToParcel.
     */
    private EvccPropertySelector(Parcel in) {
        this(
                ParcelUtil.nullableLong(in), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                ParcelUtil.nullableInt(in), 
                ParcelUtil.string(in));
    }

    public EvccPropertySelector(
            Long id,
            String name,
            String source,
            Integer areaId,
            String resolutionMode) {
        this.id = id;
        // A null name, source or resolutionMode becomes "", AUTO or AUTO_PRIORITY, so those three
        // fields are never null. id and areaId stay nullable.
        this.name = name == null ? "" : name;
        this.source = source == null ? EvccApiContract.AUTO : source;
        this.areaId = areaId;
        this.resolutionMode = resolutionMode == null ? "AUTO_PRIORITY" : resolutionMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.nullableLong(dest, id);
        dest.writeString(name);
        dest.writeString(source);
        ParcelUtil.nullableInt(dest, areaId);
        dest.writeString(resolutionMode);
    }

    public static final Parcelable.Creator<EvccPropertySelector> CREATOR = new Parcelable.Creator<EvccPropertySelector>() {
        @Override
        public EvccPropertySelector createFromParcel(Parcel source) {
            return new EvccPropertySelector(source);
        }

        @Override
        public EvccPropertySelector[] newArray(int size) {
            return new EvccPropertySelector[size];
        }
    };
}
