package android.talmeria.arqII.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

/**
 * @ClassName: ArqServerFunction 
 * @Description: ArqServerFunction class is a parent of all classes that use ArqII protocol,  
 * 		it holds ArqService interface and many helper APIs.
 */
public class ArqServerFunction {
	private static final String TAG = "ArqServerFunction";
	/**
	 * Max Data Length in a Transceiver Package
	 */
	public static final int FRAME_DATALEN_MAX = 1024;
	/**
	 * @fields BCD_2BYTES_MAX: BCD 2bytes Max Value (9999)
	 */
	public static final int BCD_2BYTES_MAX = 9999;
	private Context mContext;
	private ArqService mArqService = null;
	
	/**
	 * <p>Title: </p>
	 * <p>Description: Constructor of ArqServerFunction  </p> 
	 * @param ctx system Context
	 * @param arqService ArqService interface
	 */
	public ArqServerFunction(Context ctx, ArqService arqService) {
		// Null arguments are only logged with a stack trace, so construction never fails. The
		// methods that use the service check it for null and return early instead.
		if (ctx == null) {
			try {
				throw new WtDataException("Context is NullPointrException");
			} catch (WtDataException e) {
				e.printStackTrace();
			}
		}
		if (arqService == null) {
			try {
				throw new WtDataException("ArqService is NullPointrException");
			} catch (WtDataException e) {
				e.printStackTrace();
			}
		}
		
		mContext = ctx;
		mArqService = arqService;
		if (mArqService == null) {
			Log.e(TAG, "mArqService is NullPointrException");
		}
	}
	
	/**
	 * @Title: checkPermission 
	 * @Description: check permission of given function 
	 * @param permission function name
	 * @return void
	 */
	public void checkPermission(String permission)
    {
		Log.i(TAG, "checkCallingOrSelfPermission: "+permission);
        int perm = mContext.checkCallingOrSelfPermission(permission);
        // Passes if either the calling process or this process holds the permission; otherwise a
        // SecurityException reaches the caller.
        if (perm != PackageManager.PERMISSION_GRANTED) {
        	throw new SecurityException("ArqServerFunction: Requires permission: " + permission);
        }
    }
	
	/**
	 * @Title: getContext 
	 * @Description: get Context 
	 * @return Context
	 */
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * @Title: registerListener 
	 * @Description: register an observer 
	 * @param cb register a new callback receiver (ArqReceiverListener)
	 * @param id message id, its low byte is the command type to listen for
	 * @return void
	 */
	public void registerListener(ArqReceiverListener cb, int id) {
		// Only the low byte is kept as the listener cookie. For example, id 0x1234 registers for
		// command type 0x34, which ArqService compares with the first byte of each received frame.
		int type = id & 0x000000ff;
		if (mArqService == null) {
			Log.e(TAG, "mArqService == null");
			return;
		}
		try {
			mArqService.registerListener(cb, type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @Title: unregisterListener 
	 * @Description: unregister a registered observer  
	 * @param cb registered callback receiver (ArqReceiverListener)
	 * @return void
	 */
	public void unregisterListener(ArqReceiverListener cb) {
		if (mArqService == null) {
			Log.e(TAG, "mArqService == null");
			return;
		}
		try {
			mArqService.unregisterListener(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @Title: sendRecvMessage 
	 * @Description: send a message to device and receive a response message 
	 * @param cmdType ArqII command type
	 * @param cmdId ArqII command id
	 * @param trans ArqTransceiver
	 * @return int processing code or error code.
	 */
	public int sendRecvMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
		if (mArqService == null) {
			Log.e(TAG, "mArqService is NullPointrException2");
			// -1000 means there is no service and -2 means the package could not be built. Other
			// codes come from ArqService.
			return -1000;
		}
		int ret;
		byte[] arqbuf = trans.buildSendPackage(cmdType, cmdId);
		if (arqbuf == null) {
			Log.e(TAG, "sendRecvMessage arqbuf == null.");
			return -2;
		}
		// arqSendReceive overwrites the buffer with the reply. This copy of the request restores
		// it before each resend.
		byte[] tmp = new byte[arqbuf.length];
		System.arraycopy(arqbuf, 0, tmp, 0, tmp.length);
		
		int timeout = trans.getArqTimeOut();
		// The receive flag is cleared before every attempt and set only when an attempt returns 0.
		trans.setReceiveFlag(false);
		ret = mArqService.arqSendReceive(arqbuf, arqbuf.length, timeout); 
		
		//if time out or frame respond is in 4..7, retry up to 2 times.
		for (int i = 0; i < 2; i++) {
			if (ret != 0) {
				Log.e(TAG, "Send or receive frame error, Code: "+ret);
			} else {
				Log.i(TAG, "send and receive a frame success.");
				trans.setReceiveFlag(true);
			}
			
			//determine frame respond type
			int respond = trans.getFrameRespond();
			// Retrying continues only on a timeout (-3) or a frame respond of 4..7. That allows at
			// most three sends: the first plus two retries.
			if ((respond < 4 || respond > 7) && ret != -3) {
				break;
			}
			
			trans.setReceiveFlag(false);
			System.arraycopy(tmp, 0, arqbuf, 0, tmp.length);
			ArqConverts.ProgramSleep(5);
			Log.e(TAG, "repeat sendRecvMessage arqbuf");
			ret = mArqService.arqSendReceive(arqbuf, arqbuf.length, timeout); 
		}
		// The last attempt's result is reported, including a retry the loop did not check.
		if (ret != 0) {
			Log.e(TAG, "Send or receive frame error, Code: "+ret);
		} else {
			Log.i(TAG, "send and receive a frame success.");
			trans.setReceiveFlag(true);
		}
		return ret;
	}
	
	/**
	 * @Title: sendMessage 
	 * @Description: send a message to device 
	 * @param cmdType ArqII command type
	 * @param cmdId ArqII command id
	 * @param trans ArqTransceiver
	 * @return int processing code or error code.
	 */
	public int sendMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
		if (mArqService == null) {
			Log.e(TAG, "mArqService == null");
			return -1000;
		}
		byte[] sdbuf = trans.buildSendPackage(cmdType, cmdId);
		if (sdbuf == null) {
			Log.e(TAG, "sendMessage with bad argument.");
			return -2;
		}
		// Sends once, with no retry and no wait for a reply.
		int ret = mArqService.arqSendFrame(sdbuf);
		if (ret != 0) {
			Log.e(TAG, "Send a frame error, Code: "+ret);
		} else {
			Log.i(TAG, "send a frame success.");
		}
		return ret;
	}
}
