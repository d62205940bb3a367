/*
 * Defines the service's call surface and the Binder plumbing for both ends. On the calling side,
 * Proxy writes the interface token and the arguments into a Parcel and sends them with a code from
 * the TRANSACTION_ constants. On the service side, Stub.onTransact checks the token, reads the
 * arguments back in the same order, calls the implementation and writes the reply. Calls are sent
 * with flags 0, so the caller waits for the reply, and readException throws on the caller's side
 * any exception the reply carries. The argument order in each Proxy method must match its
 * onTransact case exactly.
 */
package com.quaratra.application.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.quaratra.application.model.FileObject;

import java.util.List;

/**
 * The service's binder interface, written in the same form as IRemoteServiceCallback: the
 * activities bind QuaraTraService and call it through this. In the app's own process asInterface
 * hands back the service's Stub itself; from another process the Proxy parcels each call.
 */
public interface IRemoteService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IRemoteService
    {
        /**
         * The interface token: every Proxy call writes it first, enforceInterface checks it, and
         * queryLocalInterface looks up by it, so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.quaratra.application.service.IRemoteService";
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this same binder
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IRemoteService asInterface(IBinder obj)
        {
            // A null binder gives null, so callers must check the result before use.
            if ((obj==null)) {
                return null;
            }
            // A binder living in the caller's own process answers with the Stub itself, and calls
            // then run as direct method calls without any parcelling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteService))) {
                return ((IRemoteService)iin);
            }
            // Otherwise the binder is wrapped; each asInterface call makes a new Proxy.
            return new Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            // The Stub is its own binder.
            return this;
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // A descriptor query is answered with the token and does not run enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    // enforceInterface reads the token the Proxy wrote and throws
                    // SecurityException if it is not DESCRIPTOR; every case below does this before
                    // reading arguments.
                    data.enforceInterface(descriptor);
                    // The callback binder is turned back into an IRemoteServiceCallback, as a
                    // proxy when it comes from another process; a null binder gives a null
                    // callback.
                    this.registerCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                {
                    data.enforceInterface(descriptor);
                    // Unregistering goes through asInterface as well, so the service receives a
                    // new wrapper around the same binder, not the caller's object.
                    this.unregisterCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signUpUser:
                {
                    data.enforceInterface(descriptor);
                    // The four strings are read in the order the Proxy wrote them: email,
                    // nickName, password, mainPass. Java evaluates arguments left to right, which
                    // keeps the reads in this order.
                    this.signUpUser(data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signInUser:
                {
                    data.enforceInterface(descriptor);
                    // Two strings are read, nickName then password.
                    this.signInUser(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteUser:
                {
                    data.enforceInterface(descriptor);
                    // One string is read, the mainPass the Proxy wrote.
                    this.deleteUser(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addThisDevice:
                {
                    data.enforceInterface(descriptor);
                    // Three strings are read in write order: nickName, password, mainPass.
                    this.addThisDevice(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reAccess:
                {
                    data.enforceInterface(descriptor);
                    // Three strings are read in write order: userId, email, password.
                    this.reAccess(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUserId:
                {
                    data.enforceInterface(descriptor);
                    String _result = this.getUserId();
                    // writeNoException comes before the result, because the Proxy calls
                    // readException first and only then readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLoginData:
                {
                    data.enforceInterface(descriptor);
                    String[] _result = this.getLoginData();
                    reply.writeNoException();
                    // writeStringArray writes the length and then each string; a null array is
                    // written as -1, and createStringArray on the Proxy side returns null for it.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getVerifyUser:
                {
                    data.enforceInterface(descriptor);
                    String[] _result = this.getVerifyUser();
                    reply.writeNoException();
                    // Same layout as getLoginData: an exception marker, then the array.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_isPrivateKeyReady:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isPrivateKeyReady();
                    reply.writeNoException();
                    // The boolean goes over as an int, 1 or 0, and the Proxy treats any nonzero
                    // value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getFileList:
                {
                    data.enforceInterface(descriptor);
                    // For void methods the reply carries only the no-exception marker.
                    this.getFileList(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearLocalMetaDataMap:
                {
                    data.enforceInterface(descriptor);
                    // Takes no arguments; the token check alone guards the call.
                    this.clearLocalMetaDataMap();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logoutFromAllClouds:
                {
                    data.enforceInterface(descriptor);
                    this.logoutFromAllClouds();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isSomeCloudExist:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isSomeCloudExist();
                    reply.writeNoException();
                    // Same int encoding as isPrivateKeyReady.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_initNewClouds:
                {
                    data.enforceInterface(descriptor);
                    // The boolean arrives as the int the Proxy wrote; any nonzero value is true.
                    this.initNewClouds(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateRSAKeyMetaData:
                {
                    data.enforceInterface(descriptor);
                    // One string is read, the mainPass the Proxy wrote.
                    this.updateRSAKeyMetaData(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uploadFile:
                {
                    data.enforceInterface(descriptor);
                    // filePath is read before parentId, matching the Proxy.
                    this.uploadFile(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addFolder:
                {
                    data.enforceInterface(descriptor);
                    // parentId is read before folderName, matching the Proxy.
                    this.addFolder(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadFile:
                {
                    data.enforceInterface(descriptor);
                    this.downloadFile(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_renameFile:
                {
                    data.enforceInterface(descriptor);
                    // fileId is read before newFileName.
                    this.renameFile(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_moveFiles:
                {
                    data.enforceInterface(descriptor);
                    // The list is rebuilt through FileObject.CREATOR before destParent is read,
                    // the order the Proxy wrote them in.
                    this.moveFiles(data.createTypedArrayList(FileObject.CREATOR), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shareFile:
                {
                    data.enforceInterface(descriptor);
                    // A leading int marks presence: 0 means null and no object follows, anything
                    // else means a parcelled FileObject follows. userNickName comes after the
                    // object.
                    this.shareFile(data.readInt() != 0 ? FileObject.CREATOR.createFromParcel(data) : null, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updatePermissions:
                {
                    data.enforceInterface(descriptor);
                    // Same presence-flag layout as shareFile, with no further arguments.
                    this.updatePermissions(data.readInt() != 0 ? FileObject.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteLocalFile:
                {
                    data.enforceInterface(descriptor);
                    // Same presence-flag layout; the object is rebuilt without its randomString.
                    this.deleteLocalFile(data.readInt() != 0 ? FileObject.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeFile:
                {
                    data.enforceInterface(descriptor);
                    // Same presence-flag layout as the other single-FileObject calls.
                    this.removeFile(data.readInt() != 0 ? FileObject.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Any other code goes to Binder's own handling, which serves the framework's
                    // built-in transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * The calling side: each method turns its arguments into a Parcel and blocks in transact
         * until the service's onTransact case has run.
         */
        private static class Proxy implements IRemoteService
        {
            /**
             * The remote service's binder, which every call goes through.
             */
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                // Returns the wrapped binder, not the Proxy, so comparing two proxies' binders
                // shows whether they reach the same service.
                return mRemote;
            }
            @Override public void registerCallback(IRemoteServiceCallback cb) throws RemoteException
            {
                // Both parcels come from the shared pool and are recycled in finally, so they
                // return to the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub side reads as a
                    // null callback.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // flags 0 makes this a two-way call: the thread waits until the service has
                    // registered the callback.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Throws here if the service side reported an exception in the reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The same binder must be sent as in registerCallback for the service to match
                    // it.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void signUpUser(String email, String nickName, String password, String mainPass) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The strings are written in parameter order; onTransact reads them back the
                    // same way.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(email);
                    _data.writeString(nickName);
                    _data.writeString(password);
                    _data.writeString(mainPass);
                    mRemote.transact(Stub.TRANSACTION_signUpUser, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void signInUser(String nickName, String password) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // nickName is written before password.
                    _data.writeString(nickName);
                    _data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_signInUser, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void deleteUser(String mainPass) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument is mainPass.
                    _data.writeString(mainPass);
                    mRemote.transact(Stub.TRANSACTION_deleteUser, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void addThisDevice(String nickName, String password, String mainPass) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // nickName, password, mainPass, in parameter order.
                    _data.writeString(nickName);
                    _data.writeString(password);
                    _data.writeString(mainPass);
                    mRemote.transact(Stub.TRANSACTION_addThisDevice, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void reAccess(String userId, String email, String password) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // userId, email, password, in parameter order.
                    _data.writeString(userId);
                    _data.writeString(email);
                    _data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_reAccess, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public String getUserId() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token.
                    mRemote.transact(Stub.TRANSACTION_getUserId, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException has confirmed the call
                    // succeeded.
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public String[] getLoginData() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLoginData, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service returned a null array.
                    return _reply.createStringArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public String[] getVerifyUser() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVerifyUser, _data, _reply, 0);
                    _reply.readException();
                    // Same reply layout as getLoginData.
                    return _reply.createStringArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public boolean isPrivateKeyReady() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPrivateKeyReady, _data, _reply, 0);
                    _reply.readException();
                    // The reply's int is turned back into a boolean.
                    return _reply.readInt() != 0;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void getFileList(String parentId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // parentId is the only argument; the method returns nothing to the caller.
                    _data.writeString(parentId);
                    mRemote.transact(Stub.TRANSACTION_getFileList, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void clearLocalMetaDataMap() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments; the call still waits for the service's method to return.
                    mRemote.transact(Stub.TRANSACTION_clearLocalMetaDataMap, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void logoutFromAllClouds() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Takes no arguments and waits like every other call.
                    mRemote.transact(Stub.TRANSACTION_logoutFromAllClouds, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public boolean isSomeCloudExist() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSomeCloudExist, _data, _reply, 0);
                    _reply.readException();
                    // Same int-to-boolean reading as isPrivateKeyReady.
                    return _reply.readInt() != 0;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void initNewClouds(boolean isWriteSettings) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean goes over as 1 or 0.
                    _data.writeInt(isWriteSettings ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_initNewClouds, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void updateRSAKeyMetaData(String mainPass) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument is mainPass.
                    _data.writeString(mainPass);
                    mRemote.transact(Stub.TRANSACTION_updateRSAKeyMetaData, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void uploadFile(String filePath, String parentId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // filePath is written before parentId.
                    _data.writeString(filePath);
                    _data.writeString(parentId);
                    mRemote.transact(Stub.TRANSACTION_uploadFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void addFolder(String parentId, String folderName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // parentId is written before folderName.
                    _data.writeString(parentId);
                    _data.writeString(folderName);
                    mRemote.transact(Stub.TRANSACTION_addFolder, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void downloadFile(String fileId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // fileId is the only argument.
                    _data.writeString(fileId);
                    mRemote.transact(Stub.TRANSACTION_downloadFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void renameFile(String fileId, String newFileName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileId);
                    // fileId is written before newFileName.
                    _data.writeString(newFileName);
                    mRemote.transact(Stub.TRANSACTION_renameFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void moveFiles(List<FileObject> fileObjects, String destParent) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Each FileObject is written through its own writeToParcel, so their
                    // randomString values do not reach the service.
                    _data.writeTypedList(fileObjects);
                    // destParent comes after the list, the order onTransact reads.
                    _data.writeString(destParent);
                    mRemote.transact(Stub.TRANSACTION_moveFiles, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void shareFile(FileObject fileObject, String userNickName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag comes first: 1 followed by the object, or 0 with nothing
                    // after it.
                    if (fileObject != null) { _data.writeInt(1); fileObject.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    _data.writeString(userNickName);
                    mRemote.transact(Stub.TRANSACTION_shareFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void updatePermissions(FileObject fileObject) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag layout as shareFile, without a nickname after it.
                    if (fileObject != null) { _data.writeInt(1); fileObject.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_updatePermissions, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void deleteLocalFile(FileObject fileObject) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The object is parcelled without its randomString, like every FileObject
                    // argument here.
                    if (fileObject != null) { _data.writeInt(1); fileObject.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_deleteLocalFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void removeFile(FileObject fileObject) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag layout as the other single-FileObject calls.
                    if (fileObject != null) { _data.writeInt(1); fileObject.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_removeFile, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. Proxy and Stub both depend on
         * this numbering, so inserting a method shifts every later code and both ends must be
         * rebuilt from the same definition.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_signUpUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_signInUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_deleteUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_addThisDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_reAccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getUserId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getLoginData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getVerifyUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_isPrivateKeyReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getFileList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_clearLocalMetaDataMap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_logoutFromAllClouds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_isSomeCloudExist = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_initNewClouds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_updateRSAKeyMetaData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_uploadFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_addFolder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_downloadFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_renameFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_moveFiles = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_shareFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_updatePermissions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_deleteLocalFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        /**
         * The highest code, offset 25, so the table covers 26 methods.
         */
        static final int TRANSACTION_removeFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    }
    /**
     * Every method may throw RemoteException, so callers going through a Proxy must handle
     * transport failures; in-process calls reach the Stub directly.
     */
    public void registerCallback(IRemoteServiceCallback cb) throws RemoteException;
    public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;
    public void signUpUser(String email, String nickName, String password, String mainPass) throws RemoteException;
    public void signInUser(String nickName, String password) throws RemoteException;
    public void deleteUser(String mainPass) throws RemoteException;
    public void addThisDevice(String nickName, String password, String mainPass) throws RemoteException;
    public void reAccess(String userId, String email, String password) throws RemoteException;
    public String getUserId() throws RemoteException;
    public String[] getLoginData() throws RemoteException;
    public String[] getVerifyUser() throws RemoteException;
    public boolean isPrivateKeyReady() throws RemoteException;
    /**
     * Like the other void methods, this returns only after the service's method has returned.
     */
    public void getFileList(String parentId) throws RemoteException;
    public void clearLocalMetaDataMap() throws RemoteException;
    public void logoutFromAllClouds() throws RemoteException;
    public boolean isSomeCloudExist() throws RemoteException;
    public void initNewClouds(boolean isWriteSettings) throws RemoteException;
    public void updateRSAKeyMetaData(String mainPass) throws RemoteException;
    public void uploadFile(String filePath, String parentId) throws RemoteException;
    public void addFolder(String parentId, String folderName) throws RemoteException;
    public void downloadFile(String fileId) throws RemoteException;
    public void renameFile(String fileId, String newFileName) throws RemoteException;
    /**
     * The list is parcelled as a typed list of FileObjects, so the service gets copies, not the
     * caller's objects.
     */
    public void moveFiles(List<FileObject> fileObjects, String destParent) throws RemoteException;
    public void shareFile(FileObject fileObject, String userNickName) throws RemoteException;
    public void updatePermissions(FileObject fileObject) throws RemoteException;
    public void deleteLocalFile(FileObject fileObject) throws RemoteException;
    public void removeFile(FileObject fileObject) throws RemoteException;
}
