/*
 * Callback that receives terminal notices as ArqMessage; Stub makes a local Binder implement it.
 */
package android.talmeria.arqII.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the notices the terminal sends, as ArqMessage.
 */
public interface ArqReceiverListener extends IInterface {
	void actionPerformed(ArqMessage msg) throws RemoteException;

	public static abstract class Stub extends Binder implements ArqReceiverListener {
		@Override
		public IBinder asBinder() {
			// The listener is its own Binder, so asBinder needs no separate proxy.
			return this;
		}
	}
}
