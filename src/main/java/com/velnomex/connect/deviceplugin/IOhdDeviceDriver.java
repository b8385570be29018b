/*
 * This file is auto-generated.  DO NOT MODIFY.
 * (Written by hand as the Java that aidl generates for IOhdDeviceDriver.aidl: every payload is a JSON string.)
 */
package com.velnomex.connect.deviceplugin;
/**
 * Binder IPC contract between the app and a device driver, where every argument and result is a
 * JSON string. Stub is the driver side: onTransact checks the caller's interface token, picks the
 * method by transaction code, reads the arguments, calls the implementation, and writes an
 * exception header and then the result. Proxy is the caller side: it writes the token and the
 * arguments, makes a blocking transact, and reads back the exception header and the result.
 * asInterface chooses between the two. Both sides rely on DESCRIPTOR, on the TRANSACTION_ codes
 * and on writing and reading each call's strings in the same order, so a change to one side must
 * be made to the other.
 */
public interface IOhdDeviceDriver extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.velnomex.connect.deviceplugin.IOhdDeviceDriver
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so that queryLocalInterface on this binder returns
      // it and asInterface can hand it back without a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.velnomex.connect.deviceplugin.IOhdDeviceDriver interface,
     * generating a proxy if needed.
     */
    public static com.velnomex.connect.deviceplugin.IOhdDeviceDriver asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface rather than a proxy, so callers must check for null
      // before use.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A binder that holds a local implementation of this interface is returned as it is, so
      // calls on it are plain method calls with no parcelling.
      if (((iin!=null)&&(iin instanceof com.velnomex.connect.deviceplugin.IOhdDeviceDriver))) {
        return ((com.velnomex.connect.deviceplugin.IOhdDeviceDriver)iin);
      }
      // Any other binder is wrapped in Proxy, which turns each method call into a transaction on
      // that binder.
      return new com.velnomex.connect.deviceplugin.IOhdDeviceDriver.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only application call codes carry the interface token that Proxy writes first.
      // enforceInterface reads that token and throws SecurityException when it does not match, so
      // system codes such as INTERFACE_TRANSACTION skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a query for the interface name with DESCRIPTOR and returns before the method
        // dispatch below.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        // Each case calls the implementation and writes the no-exception header before the result.
        // Proxy calls readException before readString, so reversing these two writes would garble
        // the reply.
        case TRANSACTION_descriptor:
        {
          java.lang.String _result = this.descriptor();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_discover:
        {
          java.lang.String _result = this.discover();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_pair:
        {
          // The pair arguments are read as candidate first and credentials second, the same order
          // in which Proxy.pair writes them.
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _result = this.pair(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_resume:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.resume(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_sync:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.sync(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_status:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.status(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_disconnect:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          // disconnect returns nothing, so the reply carries only the exception header.
          this.disconnect(_arg0);
          reply.writeNoException();
          break;
        }
        default:
        {
          // Codes that are not listed here fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true tells the binder framework that the call was handled and the reply is
      // filled.
      return true;
    }
    private static class Proxy implements com.velnomex.connect.deviceplugin.IOhdDeviceDriver
    {
      /**
       * The driver's binder, through which every proxied call is made.
       */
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
      @Override public java.lang.String descriptor() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes the call synchronous, so transact blocks until the driver's onTransact
          // has filled the reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_descriptor, _data, _reply, 0);
          // If the driver side wrote an exception, readException rethrows it here, before any
          // result is read.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // The finally block recycles both parcels even when transact or readException throws,
          // returning them to Parcel's pool.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String discover() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_discover, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String pair(java.lang.String candidateJson, java.lang.String credentialsJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The candidate is written before the credentials because Stub's pair case reads them in
          // that order.
          _data.writeString(candidateJson);
          _data.writeString(credentialsJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_pair, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String resume(java.lang.String sessionJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String sync(java.lang.String sessionJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sync, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String status(java.lang.String sessionJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_status, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void disconnect(java.lang.String sessionJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
          // Only the exception header is read, because disconnect has no result.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Each method's code is an offset from FIRST_CALL_TRANSACTION (descriptor is +0 and disconnect
     * is +6). Stub and Proxy both use these constants, so renumbering one would make the other
     * side call a different method.
     */
    static final int TRANSACTION_descriptor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_discover = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_pair = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_resume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_sync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_status = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_disconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }
  /**
   * The interface token that Proxy writes and Stub enforces, and also the key used by
   * queryLocalInterface. It must be identical in the app and in the driver.
   */
  public static final java.lang.String DESCRIPTOR = "com.velnomex.connect.deviceplugin.IOhdDeviceDriver";
  /**
   * Every method takes and returns JSON strings and throws RemoteException when the binder call
   * itself fails.
   */
  public java.lang.String descriptor() throws android.os.RemoteException;
  public java.lang.String discover() throws android.os.RemoteException;
  public java.lang.String pair(java.lang.String candidateJson, java.lang.String credentialsJson) throws android.os.RemoteException;
  public java.lang.String resume(java.lang.String sessionJson) throws android.os.RemoteException;
  public java.lang.String sync(java.lang.String sessionJson) throws android.os.RemoteException;
  public java.lang.String status(java.lang.String sessionJson) throws android.os.RemoteException;
  public void disconnect(java.lang.String sessionJson) throws android.os.RemoteException;
}
