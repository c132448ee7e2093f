/*
 * Holds one property's identifiers, names, grouping, area, data type, access, change mode, enum
 * options, user note and source generation in a form that can be written to and read from a
 * Parcel. Two fields, aliases and enumOptions, are string lists. The public constructor turns a
 * null for either list into an empty list, so readers of these fields never get null.
 * writeToParcel and the private constructor walk the seventeen values in the same order.
 * EvccPropertyRecord nests instances of this class, both singly and as a list.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Full property descriptor with metadata.
 * 
 */
public final class EvccPropertyDescriptor implements Parcelable {

    /** Data source */
    public final String source;
    /** Canonical property identifier */
    public final long canonicalId;
    /** Native property identifier */
    public final String nativeId;
    /** Alternative identifiers */
    public final List<String> aliases;
    /** Hexadecimal representation of ID */
    public final String hexId;
    /** Human-readable name */
    public final String name;
    /** Property description */
    public final String description;
    /** Property group/category */
    public final String group;
    /** Area type classification */
    public final String areaType;
    /** Area identifier */
    public final int areaId;
    /** Human-readable area name */
    public final String areaName;
    /** Data type */
    public final String dataType;
    /** Access permissions */
    public final String access;
    /** Change mode */
    public final String changeMode;
    /** Enumeration options (if applicable) */
    public final List<String> enumOptions;
    /** User notes */
    public final String userNote;
    /** Source generation */
    public final long sourceGeneration;

    private EvccPropertyDescriptor(Parcel in) {
        // Reads in the order writeToParcel writes. First come source, canonicalId as a long,
        // nativeId and the aliases list. Then come hexId, name, description, group and areaType,
        // followed by areaId as an int. Four more strings follow, ending with changeMode. Last
        // come the enumOptions list, userNote and sourceGeneration as a long. A list that was
        // written as null comes back from createStringArrayList as null, and the public
        // constructor then replaces it with an empty list.
        this(
                ParcelUtil.string(in), 
                in.readLong(), 
                ParcelUtil.string(in), 
                in.createStringArrayList(),
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                in.readString(), 
                ParcelUtil.string(in),
                ParcelUtil.string(in), 
                in.readInt(), 
                ParcelUtil.string(in), 
                ParcelUtil.string(in),
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                in.createStringArrayList(), 
                in.readString(), 
                in.readLong());
    }

    public EvccPropertyDescriptor(
            String source,
            long canonicalId,
            String nativeId,
            List<String> aliases,
            String hexId,
            String name,
            String description,
            String group,
            String areaType,
            int areaId,
            String areaName,
            String dataType,
            String access,
            String changeMode,
            List<String> enumOptions,
            String userNote,
            long sourceGeneration) {
        this.source = source;
        this.canonicalId = canonicalId;
        this.nativeId = nativeId;
        // A null list is replaced by a new empty ArrayList. A non-null list is stored as the same
        // object, so later changes the caller makes to it show through this field.
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
        this.hexId = hexId;
        this.name = name;
        this.description = description;
        this.group = group;
        this.areaType = areaType;
        this.areaId = areaId;
        this.areaName = areaName;
        this.dataType = dataType;
        this.access = access;
        this.changeMode = changeMode;
        this.enumOptions = enumOptions == null ? new ArrayList<>() : enumOptions;
        this.userNote = userNote;
        this.sourceGeneration = sourceGeneration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeLong(canonicalId);
        dest.writeString(nativeId);
        dest.writeStringList(aliases);
        dest.writeString(hexId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(group);
        dest.writeString(areaType);
        dest.writeInt(areaId);
        dest.writeString(areaName);
        dest.writeString(dataType);
        dest.writeString(access);
        dest.writeString(changeMode);
        dest.writeStringList(enumOptions);
        dest.writeString(userNote);
        dest.writeLong(sourceGeneration);
    }

    /**
     * CREATOR is also what EvccPropertyRecord passes when it reads a nested descriptor or its
     * candidates list.
     */
    public static final Parcelable.Creator<EvccPropertyDescriptor> CREATOR = new Parcelable.Creator<EvccPropertyDescriptor>() {
        @Override
        public EvccPropertyDescriptor createFromParcel(Parcel source) {
            return new EvccPropertyDescriptor(source);
        }

        @Override
        public EvccPropertyDescriptor[] newArray(int size) {
            return new EvccPropertyDescriptor[size];
        }
    };
}
