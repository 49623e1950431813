package android.talmeria.arqII.api;

import android.content.Context;
import android.os.RemoteException;

/**
 * Relays one service message to the app: after register adds the stub listener, each message whose
 * action matches fires the callback, until unRegister removes the listener.
 */
public class SafetyTrigge extends ArqServerFunction {
	
	public interface SafetyTriggeCallback {
		void onSafetyTrigge();
	}
	
	SafetyTriggeCallback callback;
	
	public SafetyTrigge(Context ctx, ArqService arqService, SafetyTriggeCallback callback) {
		super(ctx, arqService);		
		this.callback = callback;
	}
	
	public void register(){
		registerListener(mLisetener, 0);
	}
	
	public void unRegister(){
		unregisterListener(mLisetener);
	}
	
	public ArqReceiverListener.Stub mLisetener = new ArqReceiverListener.Stub() {
		
		@Override
		public void actionPerformed(ArqMessage msg) throws RemoteException {
			// Messages with any other action are ignored, and a null callback is tolerated.
			if (msg.getAction().equals("intent.provider.safety.trigge")) {
				if (callback != null) {
					callback.onSafetyTrigge();
				}
			}
		}
	};	

	
}
