/*
 * Binder contract through which a client process reads typed settings values, the available keys,
 * a version string and a list of experiments from a service, and registers a listener for
 * availability changes. The stub is subclassed by the service: onTransact maps transaction codes 1
 * to 10 onto the interface methods in declaration order, from getString to getExperiments. The
 * proxy on the client side writes the descriptor token and any key into a Parcel, calls transact
 * with the matching code, and reads back the value. The codes, the descriptor and the order of
 * values written and read must match exactly on both sides, or calls land on the wrong method or
 * read garbage.
 */
package garteto.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renlenex.analytics.Experiment;

import java.util.List;

public interface SettingsService extends IInterface {
  String getString(String key) throws RemoteException;

  int getInt(String key) throws RemoteException;

  long getLong(String key) throws RemoteException;

  boolean getBoolean(String key) throws RemoteException;

  String getText(String key) throws RemoteException;

  boolean isEnabled() throws RemoteException;

  void registerListener(SettingsAvailabilityListener listener) throws RemoteException;

  List<String> getKeys() throws RemoteException;

  String getVersion() throws RemoteException;

  List<Experiment> getExperiments() throws RemoteException;


  abstract class SettingsServiceStub extends Binder implements SettingsService {

    /**
     * Registers this object under the descriptor so that queryLocalInterface in asInterface
     * returns it to callers in the same process.
     */
    public SettingsServiceStub() {
      this.attachInterface(this, "com.renlenex.analytics.service.SettingsService");
    }

    /**
     * Returns null for a null binder, the local service object when it lives in this process, and
     * otherwise a new proxy that sends each call over Binder.
     */
    public static SettingsService asInterface(IBinder binder) {
      Object result;
      if (binder == null) {
        result = null;
      } else {
        IInterface localInterface = binder.queryLocalInterface("com.renlenex.analytics.service.SettingsService");
        if (localInterface != null && localInterface instanceof SettingsService) {
          result = (SettingsService) localInterface;
        } else {
          result = new SettingsServiceProxy(binder);
        }
      }

      return (SettingsService) result;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Codes 1 to 5 each read one key string and return one typed value: string, int, long,
        // boolean or text.
        case 1:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          String stringValue = this.getString(data.readString());
          reply.writeNoException();
          reply.writeString(stringValue);
          return true;
        case 2:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          int intValue = this.getInt(data.readString());
          reply.writeNoException();
          reply.writeInt(intValue);
          return true;
        case 3:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          long longValue = this.getLong(data.readString());
          reply.writeNoException();
          reply.writeLong(longValue);
          return true;
        case 4:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          boolean boolValue = this.getBoolean(data.readString());
          reply.writeNoException();
          // Booleans travel as ints, 1 or 0; the proxy reads any nonzero value as true.
          reply.writeInt(boolValue ? 1 : 0);
          return true;
        case 5:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          String text = this.getText(data.readString());
          reply.writeNoException();
          reply.writeString(text);
          return true;
        // Codes 6, 8, 9 and 10 take no arguments beyond the interface token.
        case 6:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          boolean enabled = this.isEnabled();
          reply.writeNoException();
          reply.writeInt(enabled ? 1 : 0);
          return true;
        case 7:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          // The caller's listener binder is turned back into a listener through the listener
          // stub's asInterface; a null binder gives a null listener, which is passed on as it is.
          SettingsAvailabilityListener listener = SettingsAvailabilityListener.SettingsAvailabilityListenerStub.asInterface(data.readStrongBinder());
          this.registerListener(listener);
          reply.writeNoException();
          return true;
        case 8:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          List keys = this.getKeys();
          reply.writeNoException();
          // writeStringList writes a null list with a length of -1, so the proxy's
          // createStringArrayList gets null back rather than an empty list.
          reply.writeStringList(keys);
          return true;
        case 9:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          String versionId = this.getVersion();
          reply.writeNoException();
          reply.writeString(versionId);
          return true;
        case 10:
          data.enforceInterface("com.renlenex.analytics.service.SettingsService");
          List experiments = this.getExperiments();
          reply.writeNoException();
          // Each Experiment is written through its own Parcelable code; the proxy rebuilds the
          // list with Experiment.CREATOR, so both sides must agree on the field layout.
          reply.writeTypedList(experiments);
          return true;
        // Answers the system's descriptor query with the descriptor string.
        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.renlenex.analytics.service.SettingsService");
          return true;
        default:
          // Codes this stub does not know go to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client-side half: each method packs its arguments into a pooled Parcel, makes a synchronous
     * transact call with the code the stub expects, and recycles both parcels in finally, even
     * when transact or the read throws.
     */
    private static class SettingsServiceProxy implements SettingsService {
      private IBinder binder;

      SettingsServiceProxy(IBinder iBinder) {
        binder = iBinder;
      }

      @Override
      public IBinder asBinder() {
        return binder;
      }

      @Override
      public String getString(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        String result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          // The key goes straight after the interface token, which is where the stub's readString
          // picks it up.
          data.writeString(key);
          // Code 1 selects the getString case; getInt, getLong, getBoolean and getText below use
          // codes 2 to 5 the same way.
          binder.transact(1, data, reply, 0);
          // Rethrows any exception the service reported before reading the value, so a failed call
          // never returns stale parcel data.
          reply.readException();
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public int getInt(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          data.writeString(key);
          binder.transact(2, data, reply, 0);
          reply.readException();
          result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public long getLong(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        long result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          data.writeString(key);
          binder.transact(3, data, reply, 0);
          reply.readException();
          result = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public boolean getBoolean(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          data.writeString(key);
          binder.transact(4, data, reply, 0);
          reply.readException();
          // Reads the int the stub wrote for the boolean; any nonzero value means true.
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public String getText(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        String result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          data.writeString(key);
          binder.transact(5, data, reply, 0);
          reply.readException();
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public boolean isEnabled() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          // isEnabled, getKeys, getVersion and getExperiments send only the interface token, and
          // their codes are 6, 8, 9 and 10.
          this.binder.transact(6, data, reply, 0);
          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public void registerListener(SettingsAvailabilityListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          // A null listener is sent as a null binder, which reaches the service's registerListener
          // as null.
          IBinder listenerBinder = null;
          if (listener != null) {
            listenerBinder = listener.asBinder();
          }

          // Passing the listener's binder lets the service call back into this process; a local
          // stub object is passed as itself, so its callbacks run here.
          data.writeStrongBinder(listenerBinder);
          this.binder.transact(7, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }

      }

      @Override
      public List<String> getKeys() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        List result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          this.binder.transact(8, data, reply, 0);
          reply.readException();
          // Rebuilds the list written by writeStringList; a null list on the service side comes
          // back as null.
          result = reply.createStringArrayList();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public String getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        String result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          this.binder.transact(9, data, reply, 0);
          reply.readException();
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

      @Override
      public List<Experiment> getExperiments() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        List result;
        try {
          data.writeInterfaceToken("com.renlenex.analytics.service.SettingsService");
          this.binder.transact(10, data, reply, 0);
          reply.readException();
          // Rebuilds each Experiment with its CREATOR in the order the stub wrote them.
          result = reply.createTypedArrayList(Experiment.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }

    }
  }
}
