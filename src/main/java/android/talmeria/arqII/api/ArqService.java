/*
 * Runs the ArqII link over a DataTransmit. A single background task polls the transport every 10
 * ms, parses the byte stream into payloads and routes each one to the arqSendReceive caller
 * waiting for it, to the connection-lost listener, or to listeners registered for its command
 * type. Outgoing payloads are wrapped by packetframe with a start byte, two instruction bytes, a
 * sequence number, a CRC16 and an end byte. The lock objects, the reply notice and the sequence
 * counter are static, so all instances share them.
 */
package android.talmeria.arqII.api;

import android.annotation.SuppressLint;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName: ArqService 
 * @Description: ArqService Implement ArqII Protocol 
 *
 */
public class ArqService
{
	private final String TAG = "ArqService";
	public static final boolean D = false;
	/**
	 * Holds the largest payload: 1024 data bytes, matching ArqServerFunction.FRAME_DATALEN_MAX,
	 * plus command type, command id and the two BCD length bytes.
	 */
	private final int MAX_CORE_FRAME_LEN = 1028;
	private final byte[] arqBuf = new byte[MAX_CORE_FRAME_LEN];
	
	/**
	 * Each listener is registered with its command type as the cookie, which the receive task
	 * compares against every incoming frame.
	 */
	private final RemoteCallbackList<ArqReceiverListener> mListeners = new RemoteCallbackList<ArqReceiverListener>();
	
	private ScheduledThreadPoolExecutor stpe = null; 
	private Runnable mTask = null;
	
	private static RecvNotice notice = new RecvNotice();
	private static Object syn = new Object();
	private static Object synRecv = new Object(); 
	private static Object synSend = new Object(); 
	
	private int mCount = 0;
	private DataTransmit mDataTransmit = null;
	private ConnectionLostListener mConnectionLostListener = null;
	private boolean isFinishService = false;
	private byte[] gotocmdframe = {
			0x02, (byte) 0x81, 0x01, 0x03, 0x00, (byte) 0xFE, 0x00,
			0x03, 0x00, 0x00, 0x30, 0x0E, 0x26, 0x03 };
	/**
	 * ArqService Interface class.
	 * @param transmit DataTransmit object.
	 */
	public ArqService(DataTransmit transmit)
	{
		if (syn == null) {
			syn = new Object();
		}
		if (notice == null) {
			notice = new RecvNotice();
		}
		if (synSend == null) {
			synSend = new Object();
		}
		if (synRecv == null) {
			synRecv = new Object();
		}
		
		mDataTransmit = transmit;
		isFinishService = false;
		// Polling starts only with a transport; without one, arqSendFrame and arqReceiveFrame
		// return -1000. The 10 ms delay is counted from the end of each run, so runs never
		// overlap.
		if(mDataTransmit != null)
		{
			stpe = new ScheduledThreadPoolExecutor(1);
			mTask = (Runnable) stpe.scheduleWithFixedDelay(arqReceiverTask, 5, 10,
					TimeUnit.MILLISECONDS);
		}
	}
	/**
	 * ArqService Interface class.
	 * @param transmit DataTransmit object.
	 * @param listener ConnectionLostListener.
	 */
	public ArqService(DataTransmit transmit, ConnectionLostListener listener)
	{
		if (syn == null) {
			syn = new Object();
		}
		if (notice == null) {
			notice = new RecvNotice();
		}
		if (synSend == null) {
			synSend = new Object();
		}
		if (synRecv == null) {
			synRecv = new Object();
		}
		
		mDataTransmit = transmit;
		mConnectionLostListener = listener;
		isFinishService = false;
		if(mDataTransmit != null)
		{
			stpe = new ScheduledThreadPoolExecutor(1);
			mTask = (Runnable) stpe.scheduleWithFixedDelay(arqReceiverTask, 5, 10,
					TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * when ArqService disable, call it.  
	 */
	public void OnFinishService() {
		// Set first so a receiveframe in progress returns -1 at its next pass; the 20 ms sleep
		// gives it that time before the task is removed and the executor interrupted.
		isFinishService = true;
		ArqConverts.ProgramSleep(20);
		if (stpe != null) {
			stpe.remove(mTask);
			stpe.shutdownNow();
		}
		stpe = null;
	}
	
	private class CallBackThread extends Thread {
		private ArqReceiverListener cb;
		private ArqMessage msg;
		public CallBackThread(ArqReceiverListener cb, ArqMessage msg) {
			this.cb = cb;
			this.msg = msg;
		}
		@Override
		public void run() {
			try {
				cb.actionPerformed(msg);
			} catch (RemoteException e) {
			} 
		}
	}
	
	private class HelpThread extends Thread{
		@Override
		public void run() {
			if (mConnectionLostListener != null) {
				mConnectionLostListener.onConnectionLost();
			}
		}
	}
	
	private Runnable arqReceiverTask = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// The result is the payload length (type, id, two BCD length bytes, data) or negative;
			// -1 is an ordinary empty poll and is not logged.
			int ret = arqReceiveFrame(arqBuf, arqBuf.length, 100);
			if ((ret != 0) && (ret != -1)) {
				Log.i(TAG, "receive frame . ret = "+ret);
			}
			
			if (ret < 0) {
				return;
			}
			
			final int cmdType = arqBuf[0] & 0xff;
			final int cmdId = arqBuf[1] & 0xff;
			byte[] bcd2 = new byte[2];
			bcd2[0] = arqBuf[2];
			bcd2[1] = arqBuf[3];
			// The declared data length plus the 4 header bytes must fit both the received count
			// and the buffer; for example length bytes 0x00 0x12 give 12 and fLen 16.
			long fLen = ArqConverts.bcd2Dec(bcd2, 2) + 4;
			if (fLen > ret || fLen > arqBuf.length) {
				Log.e(TAG, "receive frame length invalid: "+fLen);
				return;
			}
			byte[] tmpBuf = new byte[(int) fLen];
			
			for(int i = 0; i < fLen; i++) {
				tmpBuf[i] = arqBuf[i];
			}
			
			int type = 0, id = 0;
			// frame 0xE0 0x00 reports a lost connection
			if (cmdType == 0xe0 && cmdId == 0) {
				HelpThread th = new HelpThread();
				th.start();
				return;
			}
			
			// A frame matching the type and id of the pending arqSendReceive goes to that caller
			// only and is not broadcast. It ends the exchange, so a later frame of the same type
			// and id goes to the listeners.
			synchronized (notice) {
				type = notice.getType();
				id = notice.getId();
				if (type == cmdType && id == cmdId) {
					notice.putArrayBytes(tmpBuf);
					notice.setRecvFlag(true);
					notice.clearTypeAndId();
					return;
				}
			}
			
			synchronized (mListeners) {
				final int N = mListeners.beginBroadcast();
				for (int i = 0; i < N; i++) {
					// Each matching listener is called on its own thread, so a slow callback does
					// not hold the mListeners lock or delay polling. The message id packs type and
					// id: type 0x12, id 0x05 gives 0x1205.
					int mode = (Integer) mListeners.getBroadcastCookie(i);
					if (mode == cmdType) {
						// Listeners are given the received sequence so a following arqSendFrame,
						// which never advances it, echoes that number. The send lock keeps it from
						// changing between an exchange's advance and its send.
						synchronized (synSend) {
							frame_sequence = tmp_frame_sequence;
						}
						CallBackThread cbt = new CallBackThread(mListeners.getBroadcastItem(i), 
								new ArqMessage((cmdType*256)+cmdId, tmpBuf));
						cbt.start();
					}
				}
				mListeners.finishBroadcast();
			}
		}
	};
	
	/**
	 * register an observer 
	 * 
	 * @param cb register a new callback receiver (ArqReceiverListener)
	 * @param mode command type to listen for.
	 */
	@SuppressLint("NewApi")
	protected void registerListener(ArqReceiverListener cb, int mode)
			throws RemoteException {
		if (cb != null) {
			synchronized (mListeners) {
				mListeners.register(cb, mode);
			}
		}
	}

	/**
	 * unregister an observer 
	 * 
	 * @param cb registered callback receiver (ArqReceiverListener)
	 */
	protected void unregisterListener(ArqReceiverListener cb)
			throws RemoteException {
		if (cb != null) {
			synchronized (mListeners) {
				mListeners.unregister(cb);
			}
		}
	}

	/**
	 * Shared by all instances and kept in 1..255 by addFrameSequence.
	 */
	private static int frame_sequence = 1;
	private int tmp_frame_sequence;
	private static final int FSTX = 0x02;
	private static final int FINSTRU1 = 0x81;
	private static final int FINSTRU2 = 0x01;
	private static final int FEND = 0x03;

	private ByteArrayOutputStream RecvBuff = new ByteArrayOutputStream();
	private ByteArrayOutputStream frameBuff = new ByteArrayOutputStream();
	private int recvRecord = 0;
	
	/**
	 * Wraps 255 back to 1, so 0 is never sent; starting from 1, the first exchange sends 2.
	 */
	private void addFrameSequence() {
		frame_sequence++;
		if (frame_sequence > 255)
			frame_sequence = 1;
	}
	
	
	/**
	 * Builds FSTX, 0x81, 0x01, the sequence, then the payload cut to its BCD length plus 4 header
	 * bytes, then CRC and FEND. A payload with 3 data bytes gives 4 + 7 + 2 + 1 = 14 bytes, so any
	 * tail of a larger transceiver buffer is not sent.
	 */
	private byte[] packetframe(byte[] sbuf) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(FSTX);
		bout.write(FINSTRU1);
		bout.write(FINSTRU2);
		bout.write(frame_sequence);
		long fLen = ArqConverts.bcd2Dec(sbuf, 2, 2);
		bout.write(sbuf, 0, (int)fLen+4);
		// The CRC starts from 0, skips the start byte and is appended low byte first; receiveframe
		// checks incoming frames the same way.
		int crc = CRC16.crc16((short)0x0000, bout.toByteArray(), 1, bout.toByteArray().length-1) & 0x0000FFFF;
		bout.write(crc & 0x000000FF);
		bout.write((crc>>8) & 0x000000FF);
		bout.write(FEND);
		return bout.toByteArray();
	}
	
	protected int arqSendFrame(byte[] sbuf) {
		if (mDataTransmit == null) {
			return -1000;
		} else {
			synchronized (synSend) {
				ArqConverts.ProgramSleep(10);
				return mDataTransmit._arq_send_frame(packetframe(sbuf));
			}
			
		}
	}
	
	/**
	 * Parses frames from the accumulated input with a step machine: start byte, two instruction
	 * bytes, sequence plus type and id, BCD length, data, CRC, end byte. Returns the payload
	 * length copied into rbuf, or -1 on time out, empty input or shutdown. pos and step are local,
	 * so each call restarts parsing at the front of RecvBuff.
	 */
	private int receiveframe(byte[] rbuf, int timeout) {
		int pos = 0, step = 0, tmplen = 0, datalen = 0;
		int crc = 0;
		final long interval = 10;
		byte[] tmpBuf = null;
		
		while (true) {
			if (timeout <= 0) {
				// on time out, log leading data that is no frame and keep a partly parsed frame
				if (step < 2 && RecvBuff.size() > 0) {
					try {
						Log.i("T1", new String(RecvBuff.toByteArray(), "GBK"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				RecvBuff.reset();
				// Putting the partial frame back, from its start byte, lets the next call parse it
				// again from step 0 together with the bytes that follow.
				if (step != 0) {
					try {
						RecvBuff.write(frameBuff.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return -1;
			}
			timeout -= interval;
			
			mCount++;
			if (isFinishService) {
				return -1;
			}
			
			ArqConverts.ProgramSleep(interval);
			tmpBuf = mDataTransmit._arq_receive_frame();
			if (tmpBuf != null) {
				RecvBuff.write(tmpBuf, 0, tmpBuf.length);
			}
			tmpBuf = RecvBuff.toByteArray();
			// With nothing buffered the loop ends after a single 10 ms poll, so the receive task
			// returns at once instead of waiting the full timeout.
			if (tmpBuf == null || tmpBuf.length == 0) {
				break;
			}
			
			recvRecord = 0;
			while (tmpBuf.length > pos) {
				switch (step) {
					case 0:
						if (ArqConverts.Uint8(tmpBuf[pos++]) == FSTX) {
							step ++;
							frameBuff.reset();
							frameBuff.write(FSTX);
							tmplen = 0;
						}
						break;
					case 1:
						frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						tmplen ++;
						// The instruction bytes are accepted in either order, 0x81 0x01 or 0x01
						// 0x81; when the mismatching byte is itself a start byte, pos steps back
						// so it opens a new frame.
						if (tmplen == 1) {
							if (ArqConverts.Uint8(tmpBuf[pos-1]) != FINSTRU2 &&
									ArqConverts.Uint8(tmpBuf[pos-1]) != FINSTRU1) {
								tmplen = 0;
								step = 0;
								if (ArqConverts.Uint8(tmpBuf[pos-1]) == FSTX)
									pos--;
							}
							break;
						}
						if (tmplen == 2) {
							if ((ArqConverts.Uint8(tmpBuf[pos-1]) == FINSTRU2 &&
									ArqConverts.Uint8(tmpBuf[pos-2]) == FINSTRU1) || 
									(ArqConverts.Uint8(tmpBuf[pos-2]) == FINSTRU2 &&
									ArqConverts.Uint8(tmpBuf[pos-1]) == FINSTRU1)) {
								step ++;
							} else {
								step = 0;
								if (ArqConverts.Uint8(tmpBuf[pos-1]) == FSTX)
									pos--;
							}
							tmplen = 0;
						}
						break;
					case 2: 
						frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						tmplen ++;
						// The three bytes here are the sequence, kept in tmp_frame_sequence for
						// the listener broadcast, then command type and id.
						if (tmplen == 1)
							tmp_frame_sequence = tmpBuf[pos-1]&0xff;
						if (tmplen == 3) {
							step ++;
							tmplen = 0;
						}
						break;
					case 3: 
						frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						tmplen ++;
						if (tmplen == 2) {
							step ++;
							tmplen = 0;
							datalen = (int) ArqConverts.bcd2Dec(tmpBuf, pos - 2, 2);
							// A length that would not fit rbuf beside the 4 header bytes drops the
							// frame and hunting for a start byte resumes.
							if (datalen < 0 || datalen > rbuf.length - 4) {
								step = 0;
							}
						}
						break;
					case 4: 
						// With a zero length nothing is consumed here and the CRC is computed on
						// the same pass.
						if (datalen != 0) {
							frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
							tmplen ++;
						}
						if (tmplen == datalen) {
							step ++;
							tmplen = 0;
							byte[] tmpData = frameBuff.toByteArray();
							crc = CRC16.crc16((short)0x0000, tmpData, 1, tmpData.length-1) & 0x0000FFFF;
						}
						break;
					case 5: 
						frameBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
						tmplen ++;
						if (tmplen == 2) {
							step ++;
							tmplen = 0;
							// The received CRC is little-endian, matching packetframe.
							int crcv = ArqConverts.Uint8(tmpBuf[pos-1]) * 256 + ArqConverts.Uint8(tmpBuf[pos-2]);
							if (crcv != crc) {
								step = 0;
							}
						}
						break;
					case 6: 
						if (ArqConverts.Uint8(tmpBuf[pos++]) == FEND) {
							byte[] tmp = frameBuff.toByteArray();
							// frameBuff holds everything but the end byte; skipping the 4 leading
							// bytes and the 2 CRC bytes leaves the payload, e.g. 3 data bytes give
							// 13 - 6 = 7. Bytes after the end byte stay buffered for the next
							// call.
							System.arraycopy(tmp, 4, rbuf, 0, tmp.length-6);
							RecvBuff.reset();
							if (tmpBuf.length > pos)
								RecvBuff.write(tmpBuf, pos, tmpBuf.length - pos);
							return (tmp.length-6);
						} else
							step = 0;
						break;
					default: 
						break;
				}
			}
		}
		
		// recvRecord counts consecutive calls that found no input, clearing the buffer and the
		// count on the sixth.
		if (recvRecord == 5) {
			RecvBuff.reset();
			recvRecord = 0;
		} else {
			recvRecord ++;
		}
		
		return -1;
	}
	
	private int arqReceiveFrame(byte[] rbuf, int bufLen, int timeout) {
		int ret = 0;
		if (mDataTransmit == null) {
			Log.e(TAG, "mDataTransmit == null");
			ret = -1000;
		} else {
			// synRecv keeps receiveframe from running on two threads over the shared buffers.
			synchronized (synRecv) {
				ret = receiveframe(rbuf, timeout);
			}
			
		}
		return ret;
	}

	protected int arqSendReceive(byte[] sbuf, int bufLen, int timeout) {
		int ret = 0;
		synchronized (syn) {
			synchronized (notice) {
				// The expected type and id, taken from the first two payload bytes, are set before
				// sending so a fast reply is captured instead of broadcast.
				notice.setTypeAndId(sbuf[0], sbuf[1]);
				notice.setRecvFlag(false);
			}
			// Only request/response exchanges advance the sequence, under the send lock.
			synchronized (synSend) {
				addFrameSequence();
				ret = arqSendFrame(sbuf);
			}
			if (ret != 0) {
				synchronized (notice) {
					notice.clearTypeAndId();
				}
				return ret;
			}
			do {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (notice) {
					if (notice.getRecvFlag()) {
						// The reply is read into sbuf over the request;
						// ArqServerFunction.sendRecvMessage keeps its own copy for resending.
						notice.readArrayBytes(sbuf);
						return ret;
					}
				}
				timeout -= 5;
			} while (timeout > 0);
			// No reply came, and none is awaited any more.
			synchronized (notice) {
				notice.clearTypeAndId();
			}
			if (timeout <= 0) {
				// -3 marks a timeout, which sendRecvMessage treats as a reason to resend.
				ret = -3;
			}
			return ret;
		}
	}

}
