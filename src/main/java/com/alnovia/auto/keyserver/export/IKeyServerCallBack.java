/*
 * Carries knob-key events back from the key server to a registered listener over Binder. A
 * listener subclasses Stub and implements onEvent, and the other side turns the listener's binder
 * into an IKeyServerCallBack with Stub.asInterface, which gives either the local object or a
 * Proxy. Proxy.onEvent writes the interface token and a nullable EventResponse into a parcel and
 * transacts code 1. Stub.onTransact checks the token, reads the response back in the same order
 * and calls onEvent. Default does nothing.
 */
package com.alnovia.auto.keyserver.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.alnovia.auto.keyserver.export.model.EventResponse;

public interface IKeyServerCallBack extends IInterface {
    String DESCRIPTOR = "com.alnovia.auto.keyserver.export.IKeyServerCallBack";

    public void onEvent(EventResponse eventResponse) throws RemoteException;

    public static abstract class Stub extends Binder implements IKeyServerCallBack {
        /**
         * Code 1 equals IBinder.FIRST_CALL_TRANSACTION, and Proxy and Stub must agree on it
         * because onTransact dispatches on this number alone.
         */
        static final int TRANSACTION_onEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKeyServerCallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder in the same process returns itself here and is used directly, with no
            // parceling. A binder from another process, or a local one of another type, is wrapped
            // in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IKeyServerCallBack)) {
                return new IKeyServerCallBack.Stub.Proxy(iBinder);
            }
            return (IKeyServerCallBack) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION is the descriptor query. It lies outside the call range, so it
            // skips the token check and replies with DESCRIPTOR.
            if (i != IBinder.INTERFACE_TRANSACTION) {
                switch (i) {
                    case TRANSACTION_onEvent:
                        onEvent(_Parcel.readTypedObject(parcel, EventResponse.CREATOR));
                        parcel2.writeNoException();
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IKeyServerCallBack {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onEvent(EventResponse eventResponse) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(obtain, eventResponse, 0);
                    // Flags 0 makes this a two-way call, so the caller blocks until onEvent
                    // returns on the other side. readException then rethrows any exception the
                    // receiver wrote into the reply.
                    this.mRemote.transact(TRANSACTION_onEvent, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    public static class Default implements IKeyServerCallBack {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onEvent(EventResponse eventResponse) throws RemoteException {
        }
    }

    class _Parcel {

        private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Reads the marker int written by writeTypedObject. A 0 yields null without calling the
         * creator, and any other value hands the rest of the parcel to it.
         */
        private static <T> T readTypedObject(Parcel in, android.os.Parcelable.Creator<T> c) {
            if (in.readInt() != 0) {
                return c.createFromParcel(in);
            }
            return null;
        }
    }
}
