/*
 * Defines a Binder contract for four integer queries, plus a client proxy that runs them across
 * processes. Callers get an implementation from asInterface, which returns the in-process object
 * when the binder has one and otherwise wraps the binder in a proxy. Each proxy call writes the
 * interface token, sends a fixed transaction code, then reads any remote exception followed by one
 * int from the reply. If a transaction is not handled and a static fallback instance is present,
 * the call goes to that fallback instead.
 */
package com.evvera.android.utils.unlocker;

public interface IUnlockerService extends android.os.IInterface {
    int getStatus() throws android.os.RemoteException;

    int getTrialDays() throws android.os.RemoteException;

    int getUnlockState() throws android.os.RemoteException;

    int getVersionCode() throws android.os.RemoteException;

    abstract class UnlockerServiceStub extends android.os.Binder implements IUnlockerService {
        public static IUnlockerService asInterface(android.os.IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only when one was attached to this binder
            // under the same descriptor, so this string has to match the token the proxy writes.
            android.os.IInterface queryLocalInterface = iBinder.queryLocalInterface("com.evvera.android.utils.unlocker.IUnlockerService");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IUnlockerService)) ? new UnlockerServiceProxy(iBinder) : (IUnlockerService) queryLocalInterface;
        }

        /**
         * Fallback used when transact returns false; it stays null until something assigns the
         * static instance field.
         */
        public static IUnlockerService getDefaultImpl() {
            return UnlockerServiceProxy.instance;
        }

        private static class UnlockerServiceProxy implements IUnlockerService {
            public static IUnlockerService instance;
            private android.os.IBinder remote;

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            UnlockerServiceProxy(android.os.IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public int getUnlockState() throws android.os.RemoteException {
                int i;
                // Both parcels come from a shared pool and go back in the finally block, even
                // after an early return or an exception.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evvera.android.utils.unlocker.IUnlockerService");
                    // Transaction code 1 selects this query, while the other methods use 2, 3 and
                    // 4, so both ends must agree on these numbers.
                    if (!this.remote.transact(1, data, reply, 0) && UnlockerServiceStub.getDefaultImpl() != null) {
                        return UnlockerServiceStub.getDefaultImpl().getUnlockState();
                    }
                    // The reply holds an exception header before the result, so a failure on the
                    // remote side is rethrown here before any int is read.
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersionCode() throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evvera.android.utils.unlocker.IUnlockerService");
                    // Code 4 selects the version query.
                    if (!this.remote.transact(4, data, reply, 0) && UnlockerServiceStub.getDefaultImpl() != null) {
                        return UnlockerServiceStub.getDefaultImpl().getVersionCode();
                    }
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evvera.android.utils.unlocker.IUnlockerService");
                    // Code 3 selects the status query.
                    if (!this.remote.transact(3, data, reply, 0) && UnlockerServiceStub.getDefaultImpl() != null) {
                        return UnlockerServiceStub.getDefaultImpl().getStatus();
                    }
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTrialDays() throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evvera.android.utils.unlocker.IUnlockerService");
                    // Code 2 selects the trial-days query; the fallback is only used when a
                    // default implementation is set.
                    if (!this.remote.transact(2, data, reply, 0) && UnlockerServiceStub.getDefaultImpl() != null) {
                        return UnlockerServiceStub.getDefaultImpl().getTrialDays();
                    }
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
