/*
 * Defines a two-call Binder interface, shaped as AIDL would generate it, for raising or lowering
 * volume from another process. Stub is the receiving side: onTransact checks the interface token,
 * calls volumeInc or volumeDec, then writes a no-exception header and the result as 1 or 0.
 * asInterface gives a client either the local object or a Proxy that writes the token, transacts
 * and reads the reply in that same order. A process-wide default implementation can be registered
 * as a fallback for transactions the remote side doesn't handle.
 */
package com.evvera.android.bubbleupnp.xmod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    boolean volumeDec() throws RemoteException;

    boolean volumeInc() throws RemoteException;

    public static abstract class Stub
     extends Binder
     implements IRemoteService {
        private static final String DESCRIPTOR = "com.evvera.android.bubbleupnp.xmod.IRemoteService";
        /**
         * These match the literal codes 1 and 2 used by onTransact and Proxy; both sides must
         * agree or a call reaches the wrong method.
         */
        static final int TRANSACTION_volumeDec = 2;
        static final int TRANSACTION_volumeInc = 1;

        public Stub()
        {
            // Attaching the descriptor is what lets queryLocalInterface find this object within
            // the same process.
            attachInterface(this, "com.evvera.android.bubbleupnp.xmod.IRemoteService");
        }

        public static IRemoteService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.evvera.android.bubbleupnp.xmod.IRemoteService");
            // A same-process binder yields the implementing object itself, so calls skip
            // parceling; otherwise a Proxy wraps the remote binder, and a null binder yields null.
            if (iInterface != null && iInterface instanceof IRemoteService)
                return (IRemoteService)iInterface;
            return new Proxy(binder);
        }

        public static IRemoteService getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; later calls, and a null argument, return
         * false and change nothing.
         */
        public static boolean setDefaultImpl(IRemoteService defaultInterface) {
            if (Proxy.sDefaultImpl == null && defaultInterface != null) {
                Proxy.sDefaultImpl = defaultInterface;
                return true;
            }
            return false;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
         throws android.os.RemoteException
        {
            if (i != 1) {
                if (i != 2) {
                    // This code is answered by writing the descriptor string into the reply; every
                    // other unknown code goes to Binder's default handling.
                    if (i != 1598968902) {
                    	return super.onTransact(i, parcel, parcel2, i2);
                    }
                    else {
                        parcel2.writeString("com.evvera.android.bubbleupnp.xmod.IRemoteService");
                        return true;
                    }
                } else {
                    // enforceInterface rejects data whose token doesn't match the descriptor, so
                    // Proxy must write the token first.
                    parcel.enforceInterface("com.evvera.android.bubbleupnp.xmod.IRemoteService");
                    boolean flag = volumeDec();
                    parcel2.writeNoException();
                    parcel2.writeInt(flag ? 1 : 0);
                    return true;
                }

            } else {
                parcel.enforceInterface("com.evvera.android.bubbleupnp.xmod.IRemoteService");
                boolean flag = volumeInc();
                parcel2.writeNoException();
                parcel2.writeInt(flag ? 1 : 0);
                return true;
            }

        }

        private static class Proxy implements IRemoteService {
            public static IRemoteService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.evvera.android.bubbleupnp.xmod.IRemoteService";
            }

            public boolean volumeDec()
             throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.evvera.android.bubbleupnp.xmod.IRemoteService");
                    IBinder iBinder = mRemote;
                    boolean flag = false;
                    // When transact returns false and a default implementation is set, the call
                    // runs on it locally; otherwise readException rethrows any exception the
                    // remote side wrote in place of the no-exception header.
                    if (!iBinder.transact(2, parcel, parcel2, 0) && IRemoteService.Stub.getDefaultImpl() != null)
                        return IRemoteService.Stub.getDefaultImpl().volumeDec();
                    parcel2.readException();
                    if (parcel2.readInt() != 0)
                        flag = true;
                    return flag;
                }
                finally {
                    // Both parcels return to the pool in finally, on the fallback return and on
                    // exceptions too.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
            public boolean volumeInc()
             throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.evvera.android.bubbleupnp.xmod.IRemoteService");
                    IBinder iBinder = mRemote;
                    boolean flag = false;
                    if (!iBinder.transact(1, parcel, parcel2, 0) && IRemoteService.Stub.getDefaultImpl() != null){
                        return IRemoteService.Stub.getDefaultImpl().volumeInc();

                    }
                    parcel2.readException();
                    if (parcel2.readInt() != 0)
                        flag = true;
                    return flag;
                }
                finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }

    /**
     * Implicitly public and static; both calls return false and it has no binder, so it fits as a
     * default implementation.
     */
    class Default implements IRemoteService
    {
        public IBinder asBinder()
        {
            return null;
        }

        public boolean volumeDec()
         throws RemoteException
        {
            return false;
        }
        public boolean volumeInc()
         throws RemoteException
        {
            return false;
        }
    }
}
