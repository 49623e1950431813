/*
 * Runs PIN entry on a payment device service through three routes and reports the outcome to
 * caller-supplied listeners. The two mpos methods run a blocking PIN call inside an AsyncTask and
 * report to an onPinListener on the UI thread. pinProcessExe registers mLisetener with ArqInput,
 * and the EMV methods hand mEmvLisetener to a fresh ArqEmvLib. Both receivers acknowledge each
 * notice, then post numbered messages to mHandler, which forwards them to onPinProcessListener on
 * the main looper. Each start call overwrites the stored listener, so only the most recent caller
 * gets callbacks, and mPinBuf is shared by both receivers.
 */
package android.talmeria.arqII.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ArqPinLib {
	/**
	 * Result target for the AsyncTask routes. Every mpos call replaces it, so a task still running
	 * from an earlier call reports to the newer listener.
	 */
	private onPinListener mPinListener;
	private ArqService mArqService;
	private Context mContext;
	private ArqEncryption mArqEncryption;
	private ArqInput mArqInput;
	/**
	 * Target of the Handler messages. Cases 0 to 9 and default are null-checked, so events that
	 * arrive before a listener is set are dropped silently.
	 */
	private onPinProcessListener mPinProcessListener;
	

	public ArqPinLib(Context ctx ,ArqService arqService ){
		this.mContext = ctx;
		this.mArqService = arqService;
		this.mArqEncryption = new ArqEncryption(this.mContext , this.mArqService );
		this.mArqInput = new ArqInput( this.mContext ,this.mArqService );
		// Bound to the main looper so listener callbacks run on the UI thread, whatever thread
		// delivers ArqMessage to the receivers.
		this.mHandler = new Handler( this.mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 0 carries a PIN digit count in arg1, 1 means a PIN block is ready
				// in mPinBuf, 2 to 9 are failure states, 10 starts EMV PIN entry, and any other
				// code is a generic encryption error.
				switch( msg.what ){
					case 0:
						if( mPinProcessListener != null )
							mPinProcessListener.onPinInputReturn(msg.arg1);
						break;
					case 1:
						if( mPinProcessListener != null )
							mPinProcessListener.onGetPinData( mPinBuf );
						break;
					case 2:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_BYPASS,"跳过PIN输入");
						break;
						
					case 3:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_QUIT,"取消PIN输入");
						break;
					case 4:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_TIMEOUT,"超时");
						break;
					case 5:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"密码加密失败");
						break;
						
					case 6:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"获取PIN加密密钥失败");
						break;
					case 7:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"PIN加密次数超限");
						break;
					case 8:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"获取PIN失败");
						break;
						
					case 9:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"密钥未设置");
						break;
					case 10:
					{
						// Runs on the main thread from emvPinProcessExe, with arg1 holding the
						// masked type and arg2 the max length. It replaces any earlier mArqEmvLib
						// and does not check for a listener.
						mArqEmvLib = new ArqEmvLib( mContext,mArqService,mEmvLisetener);
						mArqEmvLib.respPinInputNotice( msg.arg1,msg.arg2 );
						break;
					}
					default:
						if( mPinProcessListener != null )
							mPinProcessListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL,"加密错误");
						break;
				}
			}
		};
	}
	
	public int encryptPinData( int id ,String pin , String AccString, byte[] desPinBlock ){
		// Straight delegation. The return code comes from pinCipherText, and desPinBlock is the
		// output buffer the caller supplies.
		return this.mArqEncryption.pinCipherText(id, pin, AccString, desPinBlock);
	}
	
	/**
	 * 
	 * @param x	L/R
	 * @param y	U/D
	 * @param mLen	最大长度
	 * @param inputKeyType EM_ENCRYPT_ALG
	 * @param acc 卡号或者帐号
	 */
	public void mposStandPinInputExe( int x ,int y ,int mLen,int inputKeyType, String acc,onPinListener onPin ){
		// Stored before execute() so onPostExecute sees it. itask keeps only the latest task and
		// no earlier task is cancelled.
		this.mPinListener = onPin;
		itask = new MposPinTask(x,y ,mLen , inputKeyType, acc );
		itask.execute();
	}
	
	/**
	 * 
	 * @param x L/R
	 * @param y U/D
	 * @param len 最大长度
	 * @param pan 卡号或者帐号
	 * @param avaPinLen 支持长度字符串
	 */
	public void mposUnStandPinInputExe( int x ,int y ,int len, String pan , byte[] avaPinLen ,onPinListener onPin){
		this.mPinListener = onPin;
		itask = new MposCommPinTask( x , y ,len, pan, avaPinLen );
		itask.execute();
	}
	
	/**
	 * 
	 * @param x (L/R)
	 * @param y (U/D)
	 * @param len 最大长度
	 * @param index 交易号
	 * @param inputKeyType EM_ENCRYPT_ALG
	 * @param pan 帐号或者卡号
	 * @param avaPinLen 支持输入长度
	 * @param onPin 回掉函数
	 */
	public void mposUnStandPinInputExe( int x ,int y ,int len, int index ,int inputKeyType, String pan , byte[] avaPinLen ,onPinListener onPin){
		this.mPinListener = onPin;
		itask = new MposCommPinTask( x , y ,len, index ,inputKeyType, pan, avaPinLen );
		itask.execute();
	}
	
	private class MposPinTask extends AsyncTask<String, Integer, Drawable[]>{	
		/**
		 * 8-byte output filled by pinInput. The whole array goes to onGetPinData on success,
		 * whatever number of bytes was written.
		 */
		byte[] pin = new byte[8];
		int pinRet = 0;
		int mX ;
		int mY ;
		int mLimitLen;
		String mPan;
		int mType = 1;
		public MposPinTask( int x,int y, int limitLen, int type , String pan  ){
			mX = x;
			mY = y;
			mPan = pan;
			mType = type;
			mLimitLen = limitLen;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected Drawable[] doInBackground(String ... params) {
			PinInput_II pinInput = new PinInput_II();
			pinInput.setX( mX );
			pinInput.setY( mY );
			// The timeout is fixed at 60 seconds on this route, and callers cannot change it.
			pinInput.setTimeOutS( 60 );
			pinInput.setType( mType );
			pinInput.setPan( mPan );
			// The byte cast truncates lengths above 127, for example 300 becomes 44.
			pinInput.setLimitLen((byte) mLimitLen );
			// Blocks on the background thread. The code is kept in a field because this task's
			// result type carries nothing back (it always returns null).
			pinRet = mArqInput.pinInput( pinInput, pin );
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	
	
		@Override
		protected void onPostExecute(Drawable[] result) {
			// Runs on the UI thread. 0 hands over the PIN, -3046 maps to bypass, -3048 to timeout
			// and -3049 to quit. Any other code is reported as failure with the code appended.
			switch( pinRet ){
				case 0:
					mPinListener.onGetPinData( pin );
					break;
				case -3046:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_BYPASS,"跳过PIN输入", pinRet );
					break;
				case -3048:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_TIMEOUT , "超时" , pinRet );
					break;
				case -3049:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入" , pinRet );
					break;
				default:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN输入失败,返回码:" + pinRet , pinRet );
					break;
			}
		}
	}
	
	private class MposCommPinTask extends AsyncTask<String, Integer, Drawable[]>{	
		byte[] pin = new byte[8];
		int pinRet = 0;
		int mX ;
		int mY ;
		String mPan;
		/**
		 * The defaults of 1 apply only when the shorter constructor, which sets neither field, is
		 * used.
		 */
		int mType = 1;
		int mIndex = 1;
		int mLimitLen;
		byte[] mParam;
		public MposCommPinTask( int x,int y, int limitLen, int index ,int type , String pan , byte[] param ){
			mX = x;
			mY = y;
			mPan = pan;
			mIndex = index;
			mType = type;
			mParam = param;
			mLimitLen = limitLen;
		}
		public MposCommPinTask( int x,int y, int limitLen, String pan , byte[] param ){
			mX = x;
			mY = y;
			mPan = pan;
			mParam = param;
			mLimitLen = limitLen;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected Drawable[] doInBackground(String ... params) {
			PinInput_II pinInput = new PinInput_II();
			pinInput.setX( mX );
			pinInput.setY( mY );
			pinInput.setTimeOutS( 60 );
			pinInput.setType( mType );
			pinInput.setPan( mPan );
			pinInput.setLimitLen((byte) mLimitLen );
			// mParam must be non-null, because its length is read here on the background thread
			// and passed alongside the array.
			pinRet = mArqEncryption.commPinInput( mIndex, pinInput, mParam.length, mParam, pin );
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	
	
		@Override
		protected void onPostExecute(Drawable[] result) {
			switch( pinRet ){
				case 0:
					mPinListener.onGetPinData( pin );
					break;
				case -3046:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_BYPASS,"跳过PIN输入", pinRet );
					break;
				case -3048:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_TIMEOUT , "超时" , pinRet );
					break;
				case -3049:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入" , pinRet );
					break;
				default:
					mPinListener.onError( onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN输入失败,返回码:" + pinRet , pinRet );
					break;
			}
		}
	}
	private final Handler mHandler;
	private AsyncTask<String, Integer, Drawable[]> itask = null;
	/**
	 * Filled by RecvPinFinishNotification in either receiver, then read by Handler case 1.
	 */
	byte[] mPinBuf = new byte[8];
	/**
	 * Same byte truncation as the task routes: a timeout of 200 becomes -56. The call returns at
	 * once, and results arrive later through mLisetener.
	 */
	public void pinProcessExe( int type ,String pan, int maxLen , byte[] avaPinLen , int timeout ,onPinProcessListener onListener ){
		this.mPinProcessListener = onListener;
		PinInput pinInput = new PinInput();
		pinInput.setType( type );
		pinInput.setPan( pan );
		pinInput.setTimeOutS((byte)timeout );
		pinInput.setLimitLen((byte) maxLen );
		// Registered before startPinInput so no early notification is missed. Every call registers
		// the same receiver again.
		this.mArqInput.registerListener(mLisetener);
		this.mArqInput.startPinInput(pinInput, avaPinLen );
	}
	
	
	/**
	 * Passes the caller's confirmation back to ArqInput to end the exchange started by
	 * pinProcessExe.
	 */
	public void pinProcessEnd( ArqEmvLib.ConfirmRes bPin ){
		mArqInput.reqPinInputDone( bPin );
	}
	
	ArqReceiverListener.Stub mLisetener = new ArqReceiverListener.Stub() {
		public void actionPerformed(ArqMessage msg) {
			Log.i( ArqPinLib.class.getName() ,"msg getAction() equals:"+ msg.getAction() );
			// The count notice is acknowledged to the service before the count is posted to the UI
			// as arg1 of message 0.
			if ( msg.getAction().equals( "input.provider.pin_input_count" ) == true ){
				mArqInput.respNumOfPinNotice();
				mHandler.obtainMessage( 0, msg.RecvPinInputCnt() ,-1).sendToTarget();
			}else if( msg.getAction().equals( "input.provider.pin_finish_notification" ) == true ){
				mArqInput.respPinInputDoneNotice();
				// The done notice is acknowledged first, then the result is decoded into mPinBuf.
				// A result matching none of the branches below posts no message, so the listener
				// hears nothing.
				ArqInput.PinInputRes res = msg.RecvPinFinishNotification( mPinBuf );
				if( res == ArqInput.PinInputRes.PIN_ENTER ){
					mHandler.obtainMessage( 1,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_BYPASS ){
					mHandler.obtainMessage( 2,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_CANCEL ){
					mHandler.obtainMessage( 3,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_TIMEOUT ) {
					mHandler.obtainMessage( 4,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL ){
					mHandler.obtainMessage( 5,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL ){
					mHandler.obtainMessage( 6,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED ){
					mHandler.obtainMessage( 7,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_GET_FAIL ){
					mHandler.obtainMessage( 8,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_KEY_NOT_SET ){
					mHandler.obtainMessage( 9,-1,-1 ).sendToTarget();
				}
			}
		}
	};
	ArqEmvLib mArqEmvLib;	
	public void emvPinProcessExe( int type , int maxLen ,int timeout,onPinProcessListener onListener ){
		this.mPinProcessListener = onListener; 
		// The type is masked to its low 7 bits, for example 0x85 becomes 0x05. mArqEmvLib is
		// created later, when the Handler processes message 10.
		this.mHandler.obtainMessage( 10,(type&0x7f) ,maxLen).sendToTarget();
	}
	
	public void emvPinProcessExe( int size ,int type,String aidStr ){
		// Unlike the first overload, this one builds ArqEmvLib at once on the calling thread and
		// leaves mPinProcessListener untouched. Callbacks go to whichever listener was set last.
		mArqEmvLib = new ArqEmvLib( mContext,mArqService,mEmvLisetener);
		mArqEmvLib.respPinInputNotice( size ,type ,aidStr);
	}
	
	public void emvPinProcessExe( int type , byte[] param ){
		mArqEmvLib = new ArqEmvLib( mContext,mArqService,mEmvLisetener);
		mArqEmvLib.respPinInputNotice( type, param );
	}
	
	/**
	 * Requires an earlier emvPinProcessExe to have set mArqEmvLib, and after the first overload
	 * that happens only once message 10 has been handled.
	 */
	public void emvPinProcessEnd(  ArqEmvLib.ConfirmRes bPin ){
		mArqEmvLib.reqPinInputDone( bPin );
	}
	
	ArqReceiverListener.Stub mEmvLisetener = new ArqReceiverListener.Stub() {
		public void actionPerformed(ArqMessage msg) {
			Log.i( ArqPinLib.class.getName() ,"msg getAction() equals:"+ msg.getAction() );
			// Mirrors mLisetener but listens for emv.provider actions and acknowledges through
			// mArqEmvLib, which must already exist when a notice arrives.
			if ( msg.getAction().equals( "emv.provider.pin_input_count" ) == true ){
				mArqEmvLib.respNumOfPinNotice();
				mHandler.obtainMessage( 0, msg.RecvPinInputCnt() ,-1).sendToTarget();
			}else if( msg.getAction().equals( "emv.provider.pin_finish_notification" ) == true ){
				mArqEmvLib.respPinInputDoneNotice();
				ArqInput.PinInputRes res = msg.RecvPinFinishNotification( mPinBuf );
				if( res == ArqInput.PinInputRes.PIN_ENTER ){
					mHandler.obtainMessage( 1,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_BYPASS ){
					mHandler.obtainMessage( 2,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_CANCEL ){
					mHandler.obtainMessage( 3,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_TIMEOUT ) {
					mHandler.obtainMessage( 4,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL ){
					mHandler.obtainMessage( 5,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL ){
					mHandler.obtainMessage( 6,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED ){
					mHandler.obtainMessage( 7,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_GET_FAIL ){
					mHandler.obtainMessage( 8,-1,-1 ).sendToTarget();
				} else if( res == ArqInput.PinInputRes.PIN_KEY_NOT_SET ){
					mHandler.obtainMessage( 9,-1,-1 ).sendToTarget();
				}
			}
		}
	};
}
