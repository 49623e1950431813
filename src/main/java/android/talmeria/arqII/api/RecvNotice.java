package android.talmeria.arqII.api;

import android.util.Log;

/** ARQ input data stream tmpBuf manage. */
public class RecvNotice {
	private static final String TAG = "RecvNotice";
	
	/** Input data stream tmpBuf. */
	private byte[] tmpBuf = null;
	
	/** Current command Id. */
    private int cmdId;
    
    /** Current command type. */
    private int cmdType;
    
    /** Is the current frame received done. */
    private boolean retFrameReady;
    
    /** Frame length in input data frame */
	private int dataLen;
	
    /** Constructor. */
    public RecvNotice() {
    	Log.e(TAG, "new RecvNotice");
    }
    
    /**
     * Put input data fame to the member data structure.
     * @param inBuf
     * @return        0
     */
    public int putArrayBytes(byte[] inBuf) {
    	// The input is copied, so later changes to inBuf do not affect the stored frame; a null
    	// array throws.
    	dataLen = inBuf.length;

    	this.tmpBuf = new byte[dataLen];
    	for (int i=0; i<dataLen; i++) tmpBuf[i] = inBuf[i];
    	
		return 0;
	}
    
    /**
     * Read the input data from the current data frame.
     * @param outBuf the data read out here. 
     * @return        0 if successful,
     *               -2 if no data has been put,
     */
    public int readArrayBytes(byte[] outBuf) {
		// outBuf must hold at least dataLen bytes. The stored frame is not cleared, so it can be
		// read repeatedly, and -2 occurs only before the first put.
		int i;
		
		if (this.tmpBuf == null) {
			Log.e(TAG, "Bad args: outBuf == null.");
			return -2;
		}
		
		for (i=0; i<dataLen; i++) outBuf[i] = this.tmpBuf[i];
		
		return 0;
	}

    /** Mark the current command type and id for the current input data.*/
    public void setTypeAndId(byte type, byte id) {
    	// The mask keeps type and id as 0..255 rather than negative for bytes of 0x80 and above.
    	this.cmdType = 0xff & type;
    	this.cmdId = 0xff & id;
    }

    /** Clear the command type and id when their exchange ends, so that no frame matches them. */
    public void clearTypeAndId() {
    	this.cmdType = -1;
    	this.cmdId = -1;
    }

    /** Get the current command type of the corresponding to the input data. */
    public int getType() {
    	return this.cmdType;
    }

    /** Get the current command id of the corresponding to the input data. */
    public int getId() {
    	return this.cmdId;
    }

    /** Mark a frame is received done. */
    public void setRecvFlag(boolean rdy) {
    	this.retFrameReady = rdy;
    }

    /** Check if there are some frames in the memory that hadn't been consumed. */
    public boolean getRecvFlag() {
    	return this.retFrameReady;
    }
}
