/*
 * Describes one connected session through a Parcel: session id, client package, granted
 * permissions, preset name, a grant revision and a creation time. The permission list is never
 * null after construction, since null becomes an empty list. The string fields keep whatever was
 * passed, including null. writeToParcel and the private constructor move the six values in one
 * fixed order.
 */
package com.valrivex.evcc.evccapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a connected session.
 * 
 */
public final class EvccSessionInfo implements Parcelable {

    /** Unique session identifier */
    public final String sessionId;
    /** Client package name */
    public final String clientPackage;
    /** List of granted permissions */
    public final List<String> grantedPermissions;
    /** Permission preset name */
    public final String preset;
    /** Revision of the grants */
    public final long grantRevision;
    /** Session creation time */
    public final long createdAt;

    private EvccSessionInfo(Parcel in) {
        // Read order is two string values, the permission list, the preset, then grantRevision and
        // createdAt as longs. Swapping the two longs in only one of the two places would silently
        // exchange their values, since both have the same type.
        this(
                ParcelUtil.string(in), 
                ParcelUtil.string(in), 
                in.createStringArrayList(),
                ParcelUtil.string(in), 
                in.readLong(), 
                in.readLong());
    }

    public EvccSessionInfo(
            String sessionId,
            String clientPackage,
            List<String> grantedPermissions,
            String preset,
            long grantRevision,
            long createdAt) {
        this.sessionId = sessionId;
        this.clientPackage = clientPackage;
        // A non-null list is stored as the same object, so the caller's later edits to it show
        // through grantedPermissions.
        this.grantedPermissions = grantedPermissions == null ? new ArrayList<>() : grantedPermissions;
        this.preset = preset;
        this.grantRevision = grantRevision;
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(clientPackage);
        dest.writeStringList(grantedPermissions);
        dest.writeString(preset);
        dest.writeLong(grantRevision);
        dest.writeLong(createdAt);
    }

    public static final Parcelable.Creator<EvccSessionInfo> CREATOR = new Parcelable.Creator<EvccSessionInfo>() {
        @Override
        public EvccSessionInfo createFromParcel(Parcel source) {
            return new EvccSessionInfo(source);
        }

        @Override
        public EvccSessionInfo[] newArray(int size) {
            return new EvccSessionInfo[size];
        }
    };
}
