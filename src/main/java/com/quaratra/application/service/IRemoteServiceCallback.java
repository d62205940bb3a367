/*
 * Defines the binder interface that a service uses to notify its bound clients, and the code that
 * carries each call across processes. A caller passes an IBinder to Stub.asInterface. It gets back
 * the local object when one is attached in the same process, and otherwise a Proxy wrapping the
 * binder. Each Proxy method writes the interface token and its arguments into a Parcel and sends
 * them under a fixed transaction code. Stub.onTransact checks the token, reads the arguments back
 * in the same order and calls the real implementation. When a transaction returns false, the Proxy
 * passes the call to the default implementation set through setDefaultImpl, if one exists.
 */
package com.quaratra.application.service;

import android.os.RemoteException;

import com.quaratra.application.model.FileObject;

import java.util.List;

/**
 * Callback interface used by the service to send notifications back to
 * its bound clients.
 */
public interface IRemoteServiceCallback extends android.os.IInterface
{
    /** Default implementation for IRemoteServiceCallback. */
    public static class Default implements IRemoteServiceCallback
    {
        /**
         * Every method here does nothing, so an instance can act as a no-op receiver, for example
         * as the fallback given to setDefaultImpl.
         */
        @Override public void authFinished() throws RemoteException {}
        @Override public void updateFileList(List<FileObject> fileObjectList) throws RemoteException {}
        @Override public void updateShareToMeList(List<FileObject> fileObjectList) throws RemoteException {}
        @Override public void updateCloudSpace() throws RemoteException {}
        @Override public void logOutApp() throws RemoteException {}

        @Override public void showDialogOnUI(int messageType) throws RemoteException {}
        @Override public void closeDialogOnUI() throws RemoteException {}
        @Override public void messageOnUI(String message, String additionalInfo) throws RemoteException {}
        @Override
        public android.os.IBinder asBinder() {
            // Returns null because this object is tied to no binder; asInterface never produces a
            // Default.
            return null;
        }
    }
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IRemoteServiceCallback
    {
        /**
         * Each Proxy call writes this token first, and onTransact checks it with enforceInterface.
         * It is also the key under which the Stub attaches itself. Both ends must use the same
         * string or every call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.quaratra.application.service.IRemoteServiceCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Attaching this object under DESCRIPTOR lets queryLocalInterface find it, so callers
            // in the same process get this object from asInterface instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.quaratra.application.service.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when the binder is a local object that attached itself under
            // DESCRIPTOR, that is, when caller and Stub share a process.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback)iin);
            }
            // A remote binder gets a new Proxy on every call; nothing is cached.
            return new Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * Dispatches an incoming transaction by its code. Each case reads arguments in the exact
         * order the matching Proxy method wrote them, runs the method on this object, then calls
         * writeNoException so the Proxy's readException returns normally.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Lets a peer ask which interface this binder implements; it is answered without a
                // token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_authFinished:
                {
                    // Throws if the caller did not write DESCRIPTOR first, so a parcel meant for
                    // another interface is never read as arguments.
                    data.enforceInterface(descriptor);
                    this.authFinished();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateFileList:
                {
                    data.enforceInterface(descriptor);
                    java.util.List<FileObject> _arg0;
                    // Rebuilds the list with FileObject.CREATOR from what writeTypedList produced
                    // on the other side; a list sent as null arrives as null.
                    _arg0 = data.createTypedArrayList(FileObject.CREATOR);
                    this.updateFileList(_arg0);
                    reply.writeNoException();
                    // The list is written back after the call, so changes the implementation makes
                    // to it reach the Proxy, which refills the caller's list from this reply.
                    reply.writeTypedList(_arg0);

                    return true;
                }
                case TRANSACTION_updateShareToMeList:
                {
                    data.enforceInterface(descriptor);
                    java.util.List<FileObject> _arg0;
                    _arg0 = data.createTypedArrayList(FileObject.CREATOR);
                    this.updateShareToMeList(_arg0);
                    reply.writeNoException();
                    // The list goes back to the caller after the call, as in updateFileList.
                    reply.writeTypedList(_arg0);
                    return true;
                }
                case TRANSACTION_updateCloudSpace:
                {
                    data.enforceInterface(descriptor);

                    this.updateCloudSpace();
                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_logOutApp:
                {
                    data.enforceInterface(descriptor);
                    this.logOutApp();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showDialogOnUI:
                {
                    data.enforceInterface(descriptor);

                    int messageType;
                    // The int is passed through unchanged; the sender decides what it means.
                    messageType = data.readInt();

                    this.showDialogOnUI(messageType);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeDialogOnUI:
                {
                    data.enforceInterface(descriptor);
                    this.closeDialogOnUI();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_messageOnUI:
                {
                    data.enforceInterface(descriptor);

                    String messageStr;
                    String additionalInfo;

                    // Reads message first and additionalInfo second, matching the Proxy's writes.
                    // Swapping the order on either side swaps the two values.
                    messageStr = data.readString();
                    additionalInfo = data.readString();

                    this.messageOnUI(messageStr, additionalInfo);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder.onTransact, which handles the system's own
                    // transactions and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements IRemoteServiceCallback
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void authFinished() throws android.os.RemoteException
            {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // even when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // False means the receiver did not handle this code. The call then goes to the
                    // default implementation when one is set; otherwise execution falls through to
                    // readException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_authFinished, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().authFinished();
                        return;
                    }
                    // Rethrows on this side any exception the receiver recorded in the reply;
                    // after writeNoException it returns quietly.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void updateFileList(java.util.List<FileObject> fileObjectList) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a count followed by each FileObject, or as a null marker when the
                    // list is null.
                    _data.writeTypedList(fileObjectList);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateFileList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateFileList(fileObjectList);
                        return;
                    }
                    _reply.readException();

                    // Refills the caller's list with the elements the receiver wrote back. After
                    // this call fileObjectList holds the receiver's version rather than what was
                    // sent.
                    _reply.readTypedList(fileObjectList, FileObject.CREATOR);

                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void updateShareToMeList(java.util.List<FileObject> fileObjectList) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(fileObjectList);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateShareToMeList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateShareToMeList(fileObjectList);
                        return;
                    }
                    _reply.readException();

                    // Same write-back as in updateFileList: the caller's list is refilled from the
                    // reply.
                    _reply.readTypedList(fileObjectList, FileObject.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void updateCloudSpace() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateCloudSpace, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateCloudSpace();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void logOutApp() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logOutApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logOutApp();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void showDialogOnUI(int messageType) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument; onTransact reads it back with readInt.
                    _data.writeInt(messageType);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_showDialogOnUI, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().showDialogOnUI(messageType);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void closeDialogOnUI() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closeDialogOnUI, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().closeDialogOnUI();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void messageOnUI(String message, String additionalInfo) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Must match the reads in onTransact: message first, then additionalInfo. Null
                    // strings are carried as null.
                    _data.writeString(message);
                    _data.writeString(additionalInfo);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_messageOnUI, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().messageOnUI(message, additionalInfo);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback used when a transaction returns false. It is set once through
             * setDefaultImpl and shared by every Proxy.
             */
            public static IRemoteServiceCallback sDefaultImpl;
        }
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one per method. Proxy and Stub in both
         * processes must use the same numbers, or a call runs the wrong method or reaches the
         * default case.
         */
        static final int TRANSACTION_authFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateFileList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateShareToMeList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_updateCloudSpace = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_logOutApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_showDialogOnUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_closeDialogOnUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_messageOnUI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Accepts only the first non-null implementation. A call made after one is set, or with
         * null, returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IRemoteServiceCallback impl)
        {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl succeeds. Until then, a Proxy call that is not handled
         * just reads the reply.
         */
        public static IRemoteServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * ServiceHandler calls this on each client when it handles HANDLER_UI_AUTH_OK.
     */
    public void authFinished() throws android.os.RemoteException;

    /**
     * ServiceHandler sends the contents of the folder the service has open; the list may come back
     * altered through the write-back.
     */
    public void updateFileList(java.util.List<FileObject> fileObjectList) throws android.os.RemoteException;
    public void updateShareToMeList(java.util.List<FileObject> fileObjectList) throws android.os.RemoteException;
    public void updateCloudSpace() throws android.os.RemoteException;

    public void logOutApp() throws android.os.RemoteException;

    /**
     * ServiceHandler passes the message code it handled as messageType, so one method covers every
     * dialog it shows.
     */
    public void showDialogOnUI(int messageType) throws android.os.RemoteException;
    public void closeDialogOnUI() throws android.os.RemoteException;
    public void messageOnUI(String message, String additionalInfo) throws android.os.RemoteException;
}
