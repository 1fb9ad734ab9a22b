/*
 * Binder plumbing that lets one process tell another whether settings are available. A receiver
 * subclasses the stub and implements onAvailabilityChanged, and the stub decodes incoming
 * transaction 1 into that call. Callers use asInterface, which gives back the local object in the
 * same process or a proxy that encodes the call into a Parcel. Both sides must use the same
 * descriptor string and transaction code, or the call is rejected or not recognised.
 */
package garteto.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SettingsAvailabilityListener extends IInterface {
  void onAvailabilityChanged(boolean enabled) throws RemoteException;


  abstract class SettingsAvailabilityListenerStub extends Binder implements SettingsAvailabilityListener {

    public SettingsAvailabilityListenerStub() {
      // attachInterface registers this object under the descriptor, so queryLocalInterface in
      // asInterface finds it for callers in the same process.
      this.attachInterface(this, "com.renlenex.analytics.service.SettingsAvailabilityListener");
    }

    /**
     * Returns null for a null binder. A binder in the same process yields the local object and
     * skips parceling; any other binder is wrapped in a new proxy.
     */
    public static SettingsAvailabilityListener asInterface(IBinder binder) {
      Object result;
      if (binder == null) {
        result = null;
      } else {
        IInterface localInterface = binder.queryLocalInterface("com.renlenex.analytics.service.SettingsAvailabilityListener");
        if (localInterface != null && localInterface instanceof SettingsAvailabilityListener) {
          result = (SettingsAvailabilityListener) localInterface;
        } else {
          result = new SettingsAvailabilityListenerProxy(binder);
        }
      }

      return (SettingsAvailabilityListener) result;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case 1:
          // enforceInterface checks the token the proxy wrote first and throws SecurityException
          // if it does not match the descriptor.
          data.enforceInterface("com.renlenex.analytics.service.SettingsAvailabilityListener");
          // The boolean travels as an int: the proxy writes 1 or 0, and any nonzero value is read
          // as true.
          this.onAvailabilityChanged(data.readInt() != 0);
          // Marks the reply as exception-free so that readException on the proxy side returns
          // normally.
          reply.writeNoException();
          return true;
        // Answers the system's descriptor query with this interface's descriptor string.
        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.renlenex.analytics.service.SettingsAvailabilityListener");
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class SettingsAvailabilityListenerProxy implements SettingsAvailabilityListener {

      private IBinder remote;

      SettingsAvailabilityListenerProxy(IBinder iBinder) {
        remote = iBinder;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onAvailabilityChanged(boolean enabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsAvailabilityListener");
          data.writeInt(enabled ? 1 : 0);
          // Flag 0 makes the call synchronous: the caller blocks until the stub has replied, and
          // readException then rethrows any error the remote side reported.
          this.remote.transact(1, data, reply, 0);
          reply.readException();
        } finally {
          // Both parcels go back to the pool in finally, so they are recycled even when transact
          // throws.
          reply.recycle();
          data.recycle();
        }

      }
    }
  }
}
