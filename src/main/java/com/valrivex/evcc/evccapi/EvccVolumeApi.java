/*
 * Runs volume operations on a raw IBinder without a generated proxy. The constructor accepts only
 * protocol 1 with a volume interface version of at least 2. Each public method passes a fixed
 * method index to call. call writes the IEvccApiSession interface token, an optional bare group id
 * and an optional flagged request. It then transacts and decodes a flagged, possibly null, result
 * with the given CREATOR.
 */
package com.valrivex.evcc.evccapi;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public final class EvccVolumeApi {
    private static final int PROTOCOL_VERSION = 1;
    private final IBinder binder;

    public EvccVolumeApi(IBinder binder, int protocolVersion, int volumeInterfaceVersion) {
        // For example, (1, 2) and (1, 5) pass, while (1, 1) and (2, 3) throw
        // IllegalArgumentException.
        if (protocolVersion != PROTOCOL_VERSION || volumeInterfaceVersion < 2) {
            throw new IllegalArgumentException("UNSUPPORTED");
        }
        this.binder = binder;
    }

    public EvccVolumeGroupsResult query() throws RemoteException {
        // Index 24 goes out as transaction 25 with only the interface token, since neither a group
        // id nor an item is given.
        return call(24, null, null, EvccVolumeGroupsResult.CREATOR);
    }

    public EvccVolumeGroupState read(int groupId) throws RemoteException {
        return call(25, Integer.valueOf(groupId), null, EvccVolumeGroupState.CREATOR);
    }

    public EvccVolumeWriteResult set(EvccVolumeSetRequest request) throws RemoteException {
        return call(26, null, request, EvccVolumeWriteResult.CREATOR);
    }

    public EvccVolumeWriteResult adjust(EvccVolumeAdjustRequest request) throws RemoteException {
        return call(27, null, request, EvccVolumeWriteResult.CREATOR);
    }

    private <T> T call(int code, Integer groupId, Parcelable item, Parcelable.Creator<T> creator) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.valrivex.evcc.evccapi.IEvccApiSession");
            // The group id is written as a bare int with no presence marker, unlike item, which is
            // preceded by 1.
            if (groupId != null) data.writeInt(groupId);
            if (item != null) {
                data.writeInt(1);
                item.writeToParcel(data, 0);
            }
            // Binder transaction codes start at 1, the method index at 0
            if (!binder.transact(code + 1, data, reply, 0)) {
                // transact returns false when the remote side does not handle the code; that case
                // is reported as RemoteException.
                throw new RemoteException("UNSUPPORTED");
            }
            // Rethrows any exception the remote side wrote, so the presence flag and payload are
            // read only after a normal return.
            reply.readException();
            return reply.readInt() == 0 ? null : creator.createFromParcel(reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
