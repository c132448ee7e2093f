/*
 * Carries a session API across Android Binder: the interface lists the session calls, Stub
 * receives transactions in the serving process and dispatches them to its own implementation, and
 * Proxy turns each call in a client process into a transaction against a remote IBinder.
 * asInterface chooses between handing back a same-process Stub directly and wrapping the binder in
 * a Proxy. Each call has a fixed transaction code, and a Proxy method must write its arguments in
 * the same order that the matching onTransact case reads them, after an interface token that the
 * Stub checks. _Parcel holds the null-marker encoding that both sides share, and Default is an
 * implementation that does nothing.
 */
package com.valrivex.evcc.evccapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * SessionAPI 运行时对象。
 */
public interface IEvccApiSession extends IInterface {
    /**
     * Identifies this interface on the wire. Proxy writes it as the interface token before every
     * call's arguments, and onTransact checks it with enforceInterface. It is also sent back for
     * INTERFACE_TRANSACTION, and the Stub constructor registers under it so that
     * queryLocalInterface can find a same-process object. Changing it breaks calls between peers
     * that still use the old string.
     */
    String DESCRIPTOR = "com.valrivex.evcc.evccapi.IEvccApiSession";

    /**
     * Takes no arguments: the Proxy sends only the interface token and reads back a single typed
     * object, which is null when the serving side returned null.
     */
    EvccSessionInfo getSessionInfo() throws RemoteException;

    /**
     * Comes back as a typed list. A null list from the implementation is encoded as the count -1,
     * so it reaches the caller as null rather than as an empty list.
     */
    List<EvccCapability> queryCapabilities() throws RemoteException;

    /**
     * The selector crosses with a presence marker, so a null selector arrives at the
     * implementation as null.
     */
    EvccPropertyRecord resolveProperty(EvccPropertySelector selector) throws RemoteException;

    /**
     * forceRefresh travels as an int written after the selector: 1 for true and 0 for false. The
     * Stub treats any nonzero int as true.
     */
    EvccPropertyRecord readProperty(EvccPropertySelector selector, boolean forceRefresh) throws RemoteException;

    /**
     * Selectors go as one typed list followed by the forceRefresh int. Each element carries its
     * own presence marker, so null elements keep their positions across the call.
     */
    List<EvccPropertyRecord> readProperties(
            List<EvccPropertySelector> selectors,
            boolean forceRefresh
    ) throws RemoteException;

    /**
     * Sends the whole selector list in one transaction and gets one EvccOperationResult back,
     * which is null if the implementation returned null.
     */
    EvccOperationResult replaceSubscriptions(List<EvccPropertySelector> selectors) throws RemoteException;

    /**
     * The page request and the page reply are each sent as a single typed object with a presence
     * marker.
     */
    EvccPropertyPage queryPropertyDirectory(EvccPageRequest request) throws RemoteException;

    /**
     * Like queryCapabilities, this sends no arguments and reads a typed list back.
     */
    List<EvccSourceState> querySourceStates() throws RemoteException;

    /**
     * Writes a single request. The result object comes back typed and may be null.
     */
    EvccOperationResult writeProperty(EvccWriteRequest request) throws RemoteException;

    /**
     * Batch form of writeProperty: all requests go in one transaction and the results come back as
     * one typed list. If the call throws a RemoteException, no list is returned at all.
     */
    List<EvccOperationResult> writeProperties(List<EvccWriteRequest> requests) throws RemoteException;

    /**
     * No arguments are sent, and the variables come back as a typed list.
     */
    List<EvccVariableRecord> queryVariables() throws RemoteException;

    /**
     * path is sent as a plain string, not as a typed object, so no presence marker is written for
     * it.
     */
    EvccVariableRecord readVariable(String path) throws RemoteException;

    /**
     * The paths go as a string list, which the serving side reads with createStringArrayList.
     */
    EvccOperationResult replaceVariableSubscriptions(List<String> paths) throws RemoteException;

    /**
     * The write request goes as one typed object with a presence marker.
     */
    EvccOperationResult writeVariable(EvccVariableWriteRequest request) throws RemoteException;

    /**
     * As with readVariable, only the path string is sent.
     */
    EvccOperationResult deleteVariable(String path) throws RemoteException;

    /**
     * The request goes as a typed object, and the reply is a single EvccOperationResult.
     */
    EvccOperationResult executeAction(EvccActionRequest request) throws RemoteException;

    /**
     * Uses the same wire shape as executeAction, under its own transaction code.
     */
    EvccOperationResult executeShell(EvccShellRequest request) throws RemoteException;

    /**
     * operationId is sent as a plain string. The result comes back the same way as for the other
     * operation calls.
     */
    EvccOperationResult cancel(String operationId) throws RemoteException;

    /**
     * Returns nothing, but the Proxy still waits for the reply and calls readException, so a
     * failure reported by the serving side is still raised to the caller.
     */
    void close() throws RemoteException;

    /**
     * Base class for the serving side. An implementation extends Stub, and Binder calls onTransact
     * for each incoming transaction; onTransact unpacks the arguments and calls the matching
     * method on this object.
     */
    abstract class Stub extends Binder implements IEvccApiSession {
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it. Without this, asInterface would wrap even a same-process Stub in a
            // Proxy, and every call would go through parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a binder handed out by the serving side into this interface. A null binder
         * gives null.
         */
        public static IEvccApiSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When obj is a Stub in this process, queryLocalInterface returns the registered
            // object, and calls then go to it directly with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEvccApiSession) {
                return (IEvccApiSession) iin;
            }
            // Any other binder is wrapped so that each call becomes a transaction on it.
            return new Proxy(obj);
        }

        /**
         * The Stub is itself the binder that is handed to clients.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION and go up by one per method, in
         * declaration order. Proxy and onTransact both use these constants, so renumbering or
         * inserting a code shifts every later one and breaks peers that still use the old
         * numbering. For example, readProperty is FIRST_CALL_TRANSACTION + 3 and close is + 18.
         */
        static final int TRANSACTION_getSessionInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_queryCapabilities = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_resolveProperty = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_readProperty = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_readProperties = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_replaceSubscriptions = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_queryPropertyDirectory = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_querySourceStates = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_writeProperty = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_writeProperties = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_queryVariables = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_readVariable = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_replaceVariableSubscriptions = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_writeVariable = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_deleteVariable = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_executeAction = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_executeShell = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 18);

        /**
         * Dispatches one incoming transaction. It checks the token, reads the arguments in the
         * order the Proxy wrote them, and calls the implementation. It then writes an empty
         * exception header followed by the result. Returns true for every code handled here and
         * defers all other codes to Binder.
         */
        @Override
        public boolean onTransact(
                int code,
                Parcel data,
                Parcel reply,
                int flags
        ) throws RemoteException {
            // Only the method codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION fall outside this range, so they are not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Reads the token the Proxy wrote and throws if it does not match DESCRIPTOR. This
                // also moves the read position past the token, so the arguments can be read next.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query with DESCRIPTOR alone, with no exception header;
                // nothing is read from data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getSessionInfo: {
                    EvccSessionInfo result = getSessionInfo();
                    // Must come before the result, because the Proxy calls readException first and
                    // only then reads the object. If the implementation throws, this line is never
                    // reached and no result is written.
                    reply.writeNoException();
                    // Flag 1 is the value of Parcelable.PARCELABLE_WRITE_RETURN_VALUE and marks
                    // the object as a return value. The Proxy writes arguments with 0 instead.
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_queryCapabilities: {
                    List<EvccCapability> result = queryCapabilities();
                    reply.writeNoException();
                    // Writes the count and then each element with its marker. A null result
                    // becomes the count -1.
                    _Parcel.writeTypedList(reply, result, 1);
                    return true;
                }
                case TRANSACTION_resolveProperty: {
                    // Reads the presence marker and then the selector. A marker of 0 gives null,
                    // and that null is passed on to resolveProperty.
                    EvccPropertySelector selector = _Parcel.readTypedObject(
                            data,
                            EvccPropertySelector.CREATOR
                    );
                    EvccPropertyRecord result = resolveProperty(selector);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_readProperty: {
                    EvccPropertySelector selector = _Parcel.readTypedObject(
                            data,
                            EvccPropertySelector.CREATOR
                    );
                    // Read after the selector because the Proxy writes the flag second. Swapping
                    // the two reads would parse the selector's bytes as the flag.
                    boolean forceRefresh = data.readInt() != 0;
                    EvccPropertyRecord result = readProperty(selector, forceRefresh);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_readProperties: {
                    // createTypedArrayList reads the count and one marker per element, which
                    // matches _Parcel.writeTypedList on the Proxy side. A count of -1 yields a
                    // null list.
                    List<EvccPropertySelector> selectors = data.createTypedArrayList(
                            EvccPropertySelector.CREATOR
                    );
                    // The same ordering rule as readProperty applies here: the list comes first,
                    // then the flag.
                    boolean forceRefresh = data.readInt() != 0;
                    List<EvccPropertyRecord> result = readProperties(selectors, forceRefresh);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, result, 1);
                    return true;
                }
                case TRANSACTION_replaceSubscriptions: {
                    // Selectors are decoded exactly as in readProperties, but no flag follows
                    // them.
                    List<EvccPropertySelector> selectors = data.createTypedArrayList(
                            EvccPropertySelector.CREATOR
                    );
                    EvccOperationResult result = replaceSubscriptions(selectors);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_queryPropertyDirectory: {
                    // A marker of 0 delivers a null page request to queryPropertyDirectory.
                    EvccPageRequest request = _Parcel.readTypedObject(
                            data,
                            EvccPageRequest.CREATOR
                    );
                    EvccPropertyPage result = queryPropertyDirectory(request);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_querySourceStates: {
                    List<EvccSourceState> result = querySourceStates();
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, result, 1);
                    return true;
                }
                case TRANSACTION_writeProperty: {
                    EvccWriteRequest request = _Parcel.readTypedObject(
                            data,
                            EvccWriteRequest.CREATOR
                    );
                    EvccOperationResult result = writeProperty(request);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_writeProperties: {
                    // All write requests are decoded before writeProperties runs, so the
                    // implementation receives the whole batch at once.
                    List<EvccWriteRequest> requests = data.createTypedArrayList(
                            EvccWriteRequest.CREATOR
                    );
                    List<EvccOperationResult> result = writeProperties(requests);
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, result, 1);
                    return true;
                }
                case TRANSACTION_queryVariables: {
                    List<EvccVariableRecord> result = queryVariables();
                    reply.writeNoException();
                    _Parcel.writeTypedList(reply, result, 1);
                    return true;
                }
                case TRANSACTION_readVariable: {
                    // Read as a plain string with no presence marker, mirroring the Proxy's
                    // writeString.
                    String path = data.readString();
                    EvccVariableRecord result = readVariable(path);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_replaceVariableSubscriptions: {
                    // Pairs with writeStringList in the Proxy.
                    List<String> paths = data.createStringArrayList();
                    EvccOperationResult result = replaceVariableSubscriptions(paths);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_writeVariable: {
                    // A marker of 0 delivers a null request to writeVariable.
                    EvccVariableWriteRequest request = _Parcel.readTypedObject(
                            data,
                            EvccVariableWriteRequest.CREATOR
                    );
                    EvccOperationResult result = writeVariable(request);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_deleteVariable: {
                    // Read as a plain string, the same way as in readVariable.
                    String path = data.readString();
                    EvccOperationResult result = deleteVariable(path);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_executeAction: {
                    EvccActionRequest request = _Parcel.readTypedObject(
                            data,
                            EvccActionRequest.CREATOR
                    );
                    EvccOperationResult result = executeAction(request);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_executeShell: {
                    EvccShellRequest request = _Parcel.readTypedObject(
                            data,
                            EvccShellRequest.CREATOR
                    );
                    EvccOperationResult result = executeShell(request);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_cancel: {
                    // operationId is read as a plain string, exactly as the Proxy wrote it.
                    String operationId = data.readString();
                    EvccOperationResult result = cancel(operationId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, 1);
                    return true;
                }
                case TRANSACTION_close: {
                    // close has no result, so only the exception header goes back.
                    close();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation. Each method packs its arguments into a fresh data parcel,
         * makes a blocking transact call on mRemote, rethrows any remote exception and unpacks the
         * result.
         */
        private static class Proxy implements IEvccApiSession {
            /**
             * The remote binder that every call is sent through. asBinder returns it, so the proxy
             * can be passed on as a binder.
             */
            private IBinder mRemote;

            Proxy(IBinder obj) {
                mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token that every call writes. This method is not part of
             * IEvccApiSession.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public EvccSessionInfo getSessionInfo() throws RemoteException {
                // Both parcels come from a shared pool and must be recycled. The finally block
                // does this even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccSessionInfo result;
                try {
                    // The token must be written first, because onTransact's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: transact blocks until the serving side
                    // has filled reply.
                    mRemote.transact(TRANSACTION_getSessionInfo, data, reply, 0);
                    // Rethrows an exception reported by the serving side before any result bytes
                    // are read. On success it consumes the empty header written by
                    // writeNoException.
                    reply.readException();
                    // The result is read before the finally block recycles reply, so it is built
                    // while reply still holds the data.
                    result = _Parcel.readTypedObject(reply, EvccSessionInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EvccCapability> queryCapabilities() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<EvccCapability> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_queryCapabilities, data, reply, 0);
                    reply.readException();
                    // A count of -1 from the serving side gives null here, so callers must handle
                    // a null list as well as an empty one.
                    result = reply.createTypedArrayList(EvccCapability.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccPropertyRecord resolveProperty(EvccPropertySelector selector) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccPropertyRecord result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written with flag 0. writeTypedObject writes a marker first,
                    // so a null selector is sent as 0 with no selector bytes after it.
                    _Parcel.writeTypedObject(data, selector, 0);
                    mRemote.transact(TRANSACTION_resolveProperty, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccPropertyRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccPropertyRecord readProperty(
                    EvccPropertySelector selector,
                    boolean forceRefresh
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccPropertyRecord result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, selector, 0);
                    // The boolean goes as the int 1 or 0 after the selector, in the order
                    // onTransact reads them.
                    data.writeInt(forceRefresh ? 1 : 0);
                    mRemote.transact(TRANSACTION_readProperty, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccPropertyRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EvccPropertyRecord> readProperties(
                    List<EvccPropertySelector> selectors,
                    boolean forceRefresh
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<EvccPropertyRecord> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the count -1 for a null list, otherwise the count followed by one
                    // marked element per entry.
                    _Parcel.writeTypedList(data, selectors, 0);
                    data.writeInt(forceRefresh ? 1 : 0);
                    mRemote.transact(TRANSACTION_readProperties, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(EvccPropertyRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult replaceSubscriptions(List<EvccPropertySelector> selectors) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same list layout as readProperties, but without a trailing flag.
                    _Parcel.writeTypedList(data, selectors, 0);
                    mRemote.transact(TRANSACTION_replaceSubscriptions, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccPropertyPage queryPropertyDirectory(EvccPageRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccPropertyPage result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null request is sent as the marker 0 alone.
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_queryPropertyDirectory, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccPropertyPage.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EvccSourceState> querySourceStates() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<EvccSourceState> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_querySourceStates, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(EvccSourceState.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult writeProperty(EvccWriteRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is written with its marker, and nothing else follows it.
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_writeProperty, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EvccOperationResult> writeProperties(List<EvccWriteRequest> requests) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<EvccOperationResult> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The whole batch goes in one parcel as a single typed list.
                    _Parcel.writeTypedList(data, requests, 0);
                    mRemote.transact(TRANSACTION_writeProperties, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EvccVariableRecord> queryVariables() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<EvccVariableRecord> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_queryVariables, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(EvccVariableRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccVariableRecord readVariable(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccVariableRecord result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written without a marker. Parcel.writeString encodes null itself, so a null
                    // path reaches readVariable as null.
                    data.writeString(path);
                    mRemote.transact(TRANSACTION_readVariable, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccVariableRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult replaceVariableSubscriptions(List<String> paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList writes the count and then each string, which is the layout
                    // the serving side's createStringArrayList reads.
                    data.writeStringList(paths);
                    mRemote.transact(TRANSACTION_replaceVariableSubscriptions, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult writeVariable(EvccVariableWriteRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is written with its marker, and onTransact reads it back with
                    // EvccVariableWriteRequest.CREATOR.
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_writeVariable, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult deleteVariable(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the path is written; it is encoded the same way as in readVariable.
                    data.writeString(path);
                    mRemote.transact(TRANSACTION_deleteVariable, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult executeAction(EvccActionRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is written with its marker, and onTransact reads it back with
                    // EvccActionRequest.CREATOR.
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_executeAction, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult executeShell(EvccShellRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is written with its marker, and onTransact reads it back with
                    // EvccShellRequest.CREATOR.
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_executeShell, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public EvccOperationResult cancel(String operationId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                EvccOperationResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // operationId is written as a plain string, so a null id arrives as null.
                    data.writeString(operationId);
                    mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                    result = _Parcel.readTypedObject(reply, EvccOperationResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_close, data, reply, 0);
                    // There is no result to read, but readException still surfaces a failure
                    // reported by the serving side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * An implementation with no behavior: every method returns null, close does nothing and
     * asBinder returns null, so no binder stands behind it.
     */
    class Default implements IEvccApiSession {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public EvccSessionInfo getSessionInfo() throws RemoteException {
            // Callers holding a Default get null from every value-returning method, so they must
            // treat null as no answer.
            return null;
        }

        @Override
        public List<EvccCapability> queryCapabilities() throws RemoteException {
            return null;
        }

        @Override
        public EvccPropertyRecord resolveProperty(EvccPropertySelector selector) throws RemoteException {
            return null;
        }

        @Override
        public EvccPropertyRecord readProperty(EvccPropertySelector selector, boolean forceRefresh) throws RemoteException {
            return null;
        }

        @Override
        public List<EvccPropertyRecord> readProperties(List<EvccPropertySelector> selectors, boolean forceRefresh) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult replaceSubscriptions(List<EvccPropertySelector> selectors) throws RemoteException {
            return null;
        }

        @Override
        public EvccPropertyPage queryPropertyDirectory(EvccPageRequest request) throws RemoteException {
            return null;
        }

        @Override
        public List<EvccSourceState> querySourceStates() throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult writeProperty(EvccWriteRequest request) throws RemoteException {
            return null;
        }

        @Override
        public List<EvccOperationResult> writeProperties(List<EvccWriteRequest> requests) throws RemoteException {
            return null;
        }

        @Override
        public List<EvccVariableRecord> queryVariables() throws RemoteException {
            return null;
        }

        @Override
        public EvccVariableRecord readVariable(String path) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult replaceVariableSubscriptions(List<String> paths) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult writeVariable(EvccVariableWriteRequest request) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult deleteVariable(String path) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult executeAction(EvccActionRequest request) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult executeShell(EvccShellRequest request) throws RemoteException {
            return null;
        }

        @Override
        public EvccOperationResult cancel(String operationId) throws RemoteException {
            return null;
        }

        @Override
        public void close() throws RemoteException {
        }
    }

    /**
     * Null-aware helpers shared by Stub and Proxy. The marker layout they write is what
     * Parcel.createTypedArrayList and readTypedObject read back, so changing it on one side breaks
     * decoding on the other.
     */
    class _Parcel {
        private static <T> T readTypedObject(
                Parcel parcel,
                Parcelable.Creator<T> creator
        ) {
            // A marker of 0 means the writer had null. Any nonzero marker means an object follows,
            // and the creator reads it. For example, the bytes 0 give null, while 1 followed by
            // the object's fields gives a new object.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * Worked layout for a list [a, null]: it writes 2, then 1 and a's fields, then 0. For a
         * null list only -1 is written, which createTypedArrayList reads back as null. An empty
         * list writes 0 and reads back as an empty list.
         */
        private static <T extends Parcelable> void writeTypedList(
                Parcel parcel,
                List<T> list,
                int parcelableFlags
        ) {
            if (list == null) {
                parcel.writeInt(-1);
            } else {
                int count = list.size();
                parcel.writeInt(count);
                for (int index = 0; index < count; index++) {
                    writeTypedObject(parcel, list.get(index), parcelableFlags);
                }
            }
        }

        /**
         * Writes the marker 1 plus the object, or the marker 0 alone for null. parcelableFlags is
         * passed through to writeToParcel: 0 for arguments and 1 for return values.
         */
        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel,
                T value,
                int parcelableFlags
        ) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
