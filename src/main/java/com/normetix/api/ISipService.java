package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of SipService. The service runs in the app's process, so the
 * binder handed to onServiceConnected is the Stub itself.
 */
public interface ISipService extends IInterface {

	void sendMessage(String body, String to, long accountId) throws RemoteException;

	void makeCall(String callee, int accountId) throws RemoteException;

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.normetix.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
