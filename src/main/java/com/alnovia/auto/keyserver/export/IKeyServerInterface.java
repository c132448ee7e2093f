/*
 * Defines the Binder calls a client uses to subscribe and unsubscribe a listener for knob-key
 * events. A client obtains an IKeyServerInterface through Stub.asInterface and calls
 * registerKnobKeyEvent or unRegisterKnobKeyEvent with an EventConfigBean and an
 * IKeyServerCallBack. Proxy parcels the token, the nullable bean and the callback's binder, and
 * the server's Stub.onTransact reads them back in that order and passes them to its own
 * implementation. Events then come back through the callback's onEvent. Default does nothing for
 * either call.
 */
package com.alnovia.auto.keyserver.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.alnovia.auto.keyserver.export.model.EventConfigBean;

public interface IKeyServerInterface extends IInterface {
    String DESCRIPTOR = "com.alnovia.auto.keyserver.export.IKeyServerInterface";

    void registerKnobKeyEvent(EventConfigBean bean, IKeyServerCallBack callback) throws RemoteException;

    void unRegisterKnobKeyEvent(EventConfigBean bean, IKeyServerCallBack callback) throws RemoteException;

    // Stub 用于供服务端使用，自身业务响应远程调用
    public static abstract class Stub extends Binder implements IKeyServerInterface {
        /**
         * Codes 1 and 2 must match on both sides. Reusing a number would route a call to the wrong
         * method.
         */
        static final int TRANSACTION_registerKnobKeyEvent = 1;
        static final int TRANSACTION_unRegisterKnobKeyEvent = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKeyServerInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IKeyServerInterface)) {
                return new IKeyServerInterface.Stub.Proxy(iBinder);
            }
            return (IKeyServerInterface) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only codes in the user call range carry a token. enforceInterface throws when the
            // token written by Proxy differs from DESCRIPTOR.
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i != IBinder.INTERFACE_TRANSACTION) {
                switch (i) {
                    case TRANSACTION_registerKnobKeyEvent:
                        // The callback arrives as a raw binder and is wrapped by
                        // IKeyServerCallBack.Stub.asInterface. A listener from another process
                        // becomes a new Proxy on every transaction, so register and unregister
                        // hand over different Java objects for the same listener. A null binder
                        // becomes null.
                        registerKnobKeyEvent(_Parcel.readTypedObject(parcel, EventConfigBean.CREATOR), IKeyServerCallBack.Stub.asInterface(parcel.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_unRegisterKnobKeyEvent:
                        unRegisterKnobKeyEvent(_Parcel.readTypedObject(parcel, EventConfigBean.CREATOR), IKeyServerCallBack.Stub.asInterface(parcel.readStrongBinder()));
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Unrecognised codes fall through to Binder's default handling.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IKeyServerInterface {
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
            public void registerKnobKeyEvent(EventConfigBean eventConfigBean, IKeyServerCallBack callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(obtain, eventConfigBean, 0);
                    // Sends the callback's binder so the server can call back into this process.
                    // onTransact reads it with readStrongBinder right after the bean.
                    obtain.writeStrongInterface(callback);
                    // Blocks until the server's registerKnobKeyEvent returns. readException
                    // rethrows any exception the server wrote into the reply.
                    this.mRemote.transact(TRANSACTION_registerKnobKeyEvent, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void unRegisterKnobKeyEvent(EventConfigBean eventConfigBean, IKeyServerCallBack callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(obtain, eventConfigBean, 0);
                    obtain.writeStrongInterface(callback);
                    // Same parcel layout as registration, sent under code 2.
                    this.mRemote.transact(TRANSACTION_unRegisterKnobKeyEvent, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    public static class Default implements IKeyServerInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void registerKnobKeyEvent(EventConfigBean eventConfigBean, IKeyServerCallBack callback) throws RemoteException {
        }

        @Override
        public void unRegisterKnobKeyEvent(EventConfigBean eventConfigBean, IKeyServerCallBack callback) throws RemoteException {
        }
    }

    // Helpers for writing and reading nullable Parcelable values.
    class _Parcel {

        /**
         * Prefixes the value with 1, or for null writes only 0. readTypedObject relies on this
         * marker, so a null bean costs one int and never reaches the creator.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel in, android.os.Parcelable.Creator<T> c) {
            if (in.readInt() != 0) {
                return c.createFromParcel(in);
            }
            return null;
        }
    }
}
