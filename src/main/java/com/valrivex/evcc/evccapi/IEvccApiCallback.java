/*
 * Declares a six-method Binder callback interface with a receiving Stub, a sending Proxy, a no-op
 * Default and parcel helpers. A holder of an IBinder gets an IEvccApiCallback through
 * Stub.asInterface. Each Proxy call writes the interface token and its arguments into a Parcel and
 * sends it oneway under a transaction code. The Stub's onTransact checks the token, reads the
 * arguments back in the same order and dispatches to the matching abstract method. Nullable
 * Parcelable arguments are framed by _Parcel with a presence flag, so both sides must agree on
 * argument order and types.
 */
package com.valrivex.evcc.evccapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface the service calls back on: events of a session (properties, variables, source
 * states), a gap in the event sequence, finished shell requests and the end of the session. Every
 * call is oneway, so the service never waits on the client.
 */
public interface IEvccApiCallback extends IInterface {
    /**
     * Every proxy call writes this string as the interface token, and the receiver checks it, so
     * both sides must use the identical value or enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "com.valrivex.evcc.evccapi.IEvccApiCallback";

    public void onPropertyEvent(EvccPropertyRecord record, long sequence, String name) throws RemoteException;

    public void onVariableEvent(EvccVariableRecord record, long sequence, String name) throws RemoteException;

    public void onSourceStateChanged(EvccSourceState state, long sequence) throws RemoteException;

    public void onResyncRequired(long expected, long arrived) throws RemoteException;

    public void onShellCompleted(EvccShellResult result) throws RemoteException;

    public void onSessionClosed(EvccOperationResult result) throws RemoteException;

    /**
     * Transaction ids are FIRST_CALL_TRANSACTION plus the method index, in the order above.
     */
    public static abstract class Stub extends Binder implements IEvccApiCallback {
        /**
         * These codes are the wire format: sender and receiver must share the same numbering, or a
         * call is dispatched to the wrong method.
         */
        static final int TRANSACTION_onPropertyEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onVariableEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSourceStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onResyncRequired = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onShellCompleted = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onSessionClosed = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly to in-process callers instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when in-process. Otherwise a proxy.
         */
        public static IEvccApiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the attached object only when the binder lives in this
            // process; a remote binder yields null and falls through to a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEvccApiCallback) {
                return (IEvccApiCallback) iin;
            }
            return new IEvccApiCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range, FIRST_CALL_TRANSACTION (1) to
            // LAST_CALL_TRANSACTION (0xFFFFFF), carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without one.
            if ((code >= 1) && (code <= 0xFFFFFF)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // This is the only case that writes into reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPropertyEvent:
                    // Java evaluates arguments left to right, so the flag and record, then the
                    // long sequence, then the name are read in exactly the order the proxy wrote
                    // them.
                    this.onPropertyEvent(_Parcel.readTypedObject(data, EvccPropertyRecord.CREATOR),
                            data.readLong(), data.readString());
                    // Returning true without writing reply matches the oneway sender, which passes
                    // no reply parcel.
                    return true;
                case TRANSACTION_onVariableEvent:
                    this.onVariableEvent(_Parcel.readTypedObject(data, EvccVariableRecord.CREATOR),
                            data.readLong(), data.readString());
                    return true;
                case TRANSACTION_onSourceStateChanged:
                    this.onSourceStateChanged(_Parcel.readTypedObject(data, EvccSourceState.CREATOR),
                            data.readLong());
                    return true;
                case TRANSACTION_onResyncRequired:
                    this.onResyncRequired(data.readLong(), data.readLong());
                    return true;
                case TRANSACTION_onShellCompleted:
                    this.onShellCompleted(_Parcel.readTypedObject(data, EvccShellResult.CREATOR));
                    return true;
                case TRANSACTION_onSessionClosed:
                    this.onSessionClosed(_Parcel.readTypedObject(data, EvccOperationResult.CREATOR));
                    return true;
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEvccApiCallback {
            private final IBinder mRemote;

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

            /** Sends one oneway call; the data parcel is the only one needed. */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // With FLAG_ONEWAY, transact returns once the data is queued, without waiting
                    // for the callee to run, and no reply parcel is needed.
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws RemoteException.
                    data.recycle();
                }
            }

            /**
             * Every outgoing call starts with the interface token so the receiver's
             * enforceInterface check passes.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onPropertyEvent(EvccPropertyRecord record, long sequence, String name) throws RemoteException {
                Parcel data = start();
                // Example: a null record writes int 0 followed directly by the sequence and name;
                // readTypedObject on the receiving side reads the 0, returns null and leaves the
                // sequence next in the parcel.
                _Parcel.writeTypedObject(data, record, 0);
                data.writeLong(sequence);
                data.writeString(name);
                send(TRANSACTION_onPropertyEvent, data);
            }

            @Override
            public void onVariableEvent(EvccVariableRecord record, long sequence, String name) throws RemoteException {
                Parcel data = start();
                _Parcel.writeTypedObject(data, record, 0);
                data.writeLong(sequence);
                data.writeString(name);
                send(TRANSACTION_onVariableEvent, data);
            }

            @Override
            public void onSourceStateChanged(EvccSourceState state, long sequence) throws RemoteException {
                Parcel data = start();
                _Parcel.writeTypedObject(data, state, 0);
                data.writeLong(sequence);
                send(TRANSACTION_onSourceStateChanged, data);
            }

            @Override
            public void onResyncRequired(long expected, long arrived) throws RemoteException {
                Parcel data = start();
                data.writeLong(expected);
                data.writeLong(arrived);
                send(TRANSACTION_onResyncRequired, data);
            }

            @Override
            public void onShellCompleted(EvccShellResult result) throws RemoteException {
                Parcel data = start();
                _Parcel.writeTypedObject(data, result, 0);
                send(TRANSACTION_onShellCompleted, data);
            }

            @Override
            public void onSessionClosed(EvccOperationResult result) throws RemoteException {
                Parcel data = start();
                _Parcel.writeTypedObject(data, result, 0);
                send(TRANSACTION_onSessionClosed, data);
            }
        }
    }

    /**
     * Every call does nothing.
     */
    public static class Default implements IEvccApiCallback {
        @Override public void onPropertyEvent(EvccPropertyRecord record, long sequence, String name) {}
        @Override public void onVariableEvent(EvccVariableRecord record, long sequence, String name) {}
        @Override public void onSourceStateChanged(EvccSourceState state, long sequence) {}
        @Override public void onResyncRequired(long expected, long arrived) {}
        @Override public void onShellCompleted(EvccShellResult result) {}
        @Override public void onSessionClosed(EvccOperationResult result) {}
        /**
         * With no binder behind it, a Default cannot be passed to another process.
         */
        @Override public IBinder asBinder() { return null; }
    }

    public static class _Parcel {
        /** Writes 1 then the object, or a lone 0 for null. */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any non-zero flag counts as present, and the creator then consumes the bytes
            // writeToParcel produced, leaving the next argument in place.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }
}
