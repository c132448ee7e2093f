package com.valrivex.evcc.evccapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IEvccApi extends IInterface {
    public static final String DESCRIPTOR = "com.valrivex.evcc.evccapi.IEvccApi";

    public EvccApiInfo getApiInfo() throws RemoteException;

    public IEvccApiSession openSession(String clientPackageName, IEvccApiCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IEvccApi {
        /**
         * FIRST_CALL_TRANSACTION is 1, so getApiInfo travels as code 1 and openSession as code 2.
         * Proxy and Stub must agree on these numbers.
         */
        static final int TRANSACTION_getApiInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_openSession = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEvccApi asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in this process returns the Stub itself, so calls skip parceling. A remote
            // binder yields null here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEvccApi))) {
                return ((IEvccApi) iin);
            }
            return new IEvccApi.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes in the user call range 1 through 0xFFFFFF must begin with the matching
            // interface token; enforceInterface throws SecurityException otherwise.
            // INTERFACE_TRANSACTION sits outside this range, so it needs no token.
            if ((code >= 1) && (code <= 0xFFFFFF)) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
            }
            switch (code) {
                case TRANSACTION_getApiInfo: {
                    EvccApiInfo _result = this.getApiInfo();
                    reply.writeNoException();
                    // The flag value 1 is PARCELABLE_WRITE_RETURN_VALUE. The result is prefixed
                    // with 1 when present and 0 when null, which readTypedObject on the Proxy side
                    // expects.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_openSession: {
                    String _arg0;
                    _arg0 = data.readString();
                    IEvccApiCallback _arg1;
                    // The callback arrives as a raw binder and is converted through
                    // IEvccApiCallback.Stub.asInterface before being passed to openSession.
                    _arg1 = IEvccApiCallback.Stub.asInterface(data.readStrongBinder());
                    IEvccApiSession _result = this.openSession(_arg0, _arg1);
                    reply.writeNoException();
                    // writeStrongInterface sends the session's binder, so the caller receives a
                    // reference to the live object; a null session is sent as a null binder.
                    reply.writeStrongInterface(_result);
                    return true;
                }
            }
            // Unhandled codes fall through to Binder's default handling, which covers system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEvccApi {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public EvccApiInfo getApiInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getApiInfo, _data, _reply, 0);
                    // readException rethrows any exception the server wrote instead of
                    // writeNoException. The presence flag and EvccApiInfo are therefore read only
                    // after a normal return.
                    _reply.readException();
                    EvccApiInfo _result = _Parcel.readTypedObject(_reply, EvccApiInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IEvccApiSession openSession(String clientPackageName, IEvccApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientPackageName);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_openSession, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds a binder, not a copy, and IEvccApiSession.Stub.asInterface
                    // turns it into a usable session object.
                    IEvccApiSession _result = IEvccApiSession.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method returns null, including asBinder, so this object has no binder behind it.
     */
    public static class Default implements IEvccApi {
        @Override
        public EvccApiInfo getApiInfo() throws RemoteException {
            return null;
        }

        @Override
        public IEvccApiSession openSession(String clientPackageName, IEvccApiCallback callback) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Frames nullable Parcelables with a presence flag: 1 followed by the object, or a lone 0 for
     * null. readTypedObject treats any nonzero int as present.
     */
    public static class _Parcel {
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            } else {
                return null;
            }
        }
    }
}
