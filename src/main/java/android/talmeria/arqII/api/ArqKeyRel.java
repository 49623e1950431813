/*
 * Sends key-management commands to a device under one command type and turns the device's 16-bit
 * status into small negative return codes. Every public method follows the same sequence: check
 * arguments, create a fresh ArqSimpleTransceiver, set its timeout, append parameter bytes in the
 * order the command expects, call the inherited sendRecvMessage with CMD_TYPE_KEYREL and a command
 * code, then inspect the response. A negative sendRecvMessage result always becomes -1. Most
 * methods then return any nonzero check83TypeRespond result before reading the frame status.
 * Methods that return data copy it from the response frame into an array the caller supplies, and
 * the class declares no instance fields of its own.
 */
package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The Key Release module.
 */
public class ArqKeyRel extends ArqServerFunction {

	/**
	 * Passed as the type argument of every sendRecvMessage call in this class; the command codes
	 * below pick the operation within it.
	 */
	private static final byte CMD_TYPE_KEYREL = (byte) 0x0A;

	// command code
	private static final byte CMD_CLEAR_ALL_KEYGRPS = (byte) 0x01;
	private static final byte CMD_CLEAR_SPE_KEYGRP = (byte) 0x02;
	private static final byte CMD_IMPORT_MAIN_KEYGRP = (byte) 0x03;
	private static final byte CMD_IMPORT_WORK_KEYGRP = (byte) 0x04;
	private static final byte CMD_SET_CURRENT_KEYGRP = (byte) 0x05;
	private static final byte CMD_GET_CURRENT_KEYGRP = (byte) 0x06;
	private static final byte CMD_GET_KEYGRP_STATUS = (byte) 0x07;
	private static final byte CMD_GET_KEY_INJECTION = (byte) 0x08;
	private static final byte CMD_GET_CRL_INJECTION = (byte) 0x09;
        /**
         * Passed as the command argument, separate from the type argument, so sharing the value
         * 0x0A with CMD_TYPE_KEYREL does not make the two interchangeable in these calls.
         */
        private static final byte CMD_IMPORT_DUKPT_KEYGRP = (byte) 0x0A;
        private static final byte CMD_GET_KSN = (byte) 0x0B;

        private static final byte CMD_INJECT_PUBLICKEY = (byte) 0x0C;

	// respond status
	private static final short KEYREL_SUCCESS = (short) 0x0000;

	/**
	 * Compared against getFrameRespond() results. Each method maps these statuses to its own
	 * numbers, so one status can give different returns: invalid key type is -2 in
	 * clearSpeKeyGroup but -3 in importMainKeyGroup.
	 */
	private static final short KEYREL_INVALID_KEY_TYPE = (short) 0x0A01;

	private static final short KEYREL_INVALID_KEY_GRPID = (short) 0x0A02;
	private static final short KEYREL_INVALID_WKEY_TYPE = (short) 0x0A03;
	private static final short KEYREL_INVALID_KEY_LENGTH = (short) 0x0A04;
	private static final short KEYREL_INVALID_KEY_INJECTION = (short) 0x0A05;
	private static final short KEYREL_INVALID_CRL_INJECTION = (short) 0x0A06;

	
        private static final short Key_Not_Exist = (short) 0x0A07;
        private static final short Current_KeyGroup_NotSet = (short) 0x0A08;

        /**RSA error return code*/
        private static final short RSA_MODULUS_OVER = (short) 0x0A09;
        /**
         * Together with RSA_MODULUS_OVER, checked only by injectPublicKey, which maps the three
         * statuses to -3, -4 and -5 in declaration order.
         */
        private static final short RSA_MODULUS_LEN_ERR = (short) 0x0A0A;
        private static final short RSA_RECOVER_FAIL = (short) 0x0A0B;
	/**
	 * @param ctx
	 * @param arqService
	 */
	public ArqKeyRel(Context ctx, ArqService arqService) {
		super(ctx, arqService);

	}

	/**
	 * 清除所有密钥组
	 * 
	 * (clear all key groups)
	 * 
	 * @return
	 * 
	 */
	public int clearAllKeyGroups() {
		// Sends the command with no parameters and reads the frame status directly, without
		// check83TypeRespond. Returns 0 on success, -1 on I/O failure and -2 for any other status.
		final String TAG = "ArqKeyRel.clearAllKeyGroups";

		int ret = 0;
		short respond = 0;

		// Each call builds its own transceiver, so no parameters carry over from an earlier
		// request.
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Uses the no-argument timeout; keyInjection and crlInjection pass an explicit value
		// instead.
		trans.setArqTimeOut();

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_ALL_KEYGRPS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();

			if (respond == KEYREL_SUCCESS) {
				Log.i(TAG, "clear all key group success.");
				return 0;

			} else {

				Log.e(TAG, "unknown error: respond = " + respond);
				return -2;
			}
		}

	}

	/**
	 * 删除指定密钥组
	 * 
	 * (clear an specified key group)
	 * 
	 * @param fid
	 * @param gid
	 * @return
	 */
	public int clearSpeKeyGroup(int fid, int gid) {
		// The request is fid then gid, each cast to one byte, so values outside 0..255 wrap (256
		// is sent as 0).
		final String TAG = "ArqKeyRel.clearSpeKeyGroup";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_SPE_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		// A nonzero result is passed back unchanged before the status is read, so callers should
		// treat any nonzero return as failure, not only -1 to -4.
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear specified key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -3;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -4;
		}
	}

	/**
	 * 导入主密钥
	 * 
	 * (Import main keys to keypad)
	 * 
	 * @return
	 */
	public int importMainKeyGroup(int fid, int gid, byte[] keybuf, int keylen,
			byte[] verbuf, int verlen, byte[] valbuf) {

		final String TAG = "ArqKeyRel.importMainKeyGroup";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// 只支持Single DES/Double DES
		if ((keylen != 8) && (keylen != 16)) {
			// Only 8- or 16-byte keys pass; any other keylen returns -2 before anything is sent.
			Log.e(TAG, "bad args: keylen = " + keylen);
			return -2;
		}

                // keybuf must hold at least keylen bytes; only the first keylen bytes are
                // appended.
                if ((keybuf == null) || (keybuf.length < keylen)) {
                    if(keybuf == null)
                    Log.e(TAG, "Bad args: keybuf == null.");
                    else
                    Log.e(TAG, "bad args: keylen = " + keylen + "; keybuf.length = " + keybuf.length);
			return -2;
                }

                // A null verbuf is accepted and means no verification data; a non-null one must
                // hold verlen bytes.
                if ((verbuf != null) && (verbuf.length < verlen)) {
			Log.e(TAG, "bad args: verlen = " + verlen
					+ "; verbuf.length = " + verbuf.length);
			return -2;
		}

                // valbuf matters only when verification data is sent, and then only its first 4
                // bytes are appended.
                if ((valbuf != null) && (valbuf.length < 4)) {
                    Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
                    return -2;
                }

                trans.setArqTimeOut();

		// Request layout: fid, gid, key length, key bytes, then either a verification length byte,
		// the verification data and a 4-byte check value, or a single zero. Example: a 16-byte key
		// with 8 bytes of verification data gives 1+1+1+16+1+8+4 = 32 bytes.
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		trans.appendParameter((byte) keylen);
		trans.appendParameter(keybuf, keylen);
		// A null verbuf or a verlen of 0 or less sends only the zero length byte, and valbuf is
		// then ignored.
		if((verbuf==null)||(verlen<=0)){
                    trans.appendParameter((byte) 0);
                }else{
                    trans.appendParameter((byte) verlen);
                    trans.appendParameter(verbuf, verlen);
                    trans.appendParameter(valbuf, 4);
                }

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_MAIN_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "import main key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -5;
		} else {
			// This branch logs the status in hex, so status 0x0A07 prints as 0a07.
			Log.e(TAG, String.format("unknown error: respond = %04x", respond));
			return -6;
		}
	}

	/**
	 * 导入工作密钥
	 * 
	 * (import work keys to keypad)
	 * 
	 * @return
	 */
        public int importWorkKeyGroup(int fid, int gid, int wktype, byte[] keybuf, int keylen, byte[] verbuf, int verlen, byte[] valbuf) {
		// Same checks and encoding as importMainKeyGroup, with an extra wktype byte.
		// KEYREL_INVALID_WKEY_TYPE maps to -5, which moves invalid length to -6 and unknown status
		// to -7.
		final String TAG = "ArqKeyRel.importWorkKeyGroup";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// 只支持Single DES/Double DES
		if ((keylen != 8) && (keylen != 16)) {
			Log.e(TAG, "bad args: keyLen = " + keylen);
			return -2;
		}

                if ((keybuf == null) || (keybuf.length < keylen)) {
                    if(keybuf == null)
                    Log.e(TAG, "Bad args: keybuf == null");
                    else
				Log.e(TAG, "bad args: keyLen = " + keylen
						+ "; keybuf.length = " + keybuf.length);
			return -2;
                }

                if ((verbuf != null) && (verbuf.length < verlen)) {
			Log.e(TAG, "bad args: verlen = " + verlen
					+ "; verbuf.length = " + verbuf.length);
			return -2;
		}

                if ((valbuf != null) && (valbuf.length < 4)) {
                    Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
                    return -2;
                }

		trans.setArqTimeOut();

		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		// wktype sits between gid and the key length byte, so for the same inputs this frame is
		// one byte longer than the main-key frame.
		trans.appendParameter((byte) wktype);
		trans.appendParameter((byte) keylen);
		trans.appendParameter(keybuf, keylen);

                if((verbuf==null)||(verlen<=0)){
                    trans.appendParameter((byte) 0);
                }else{
                    trans.appendParameter((byte) verlen);
                    trans.appendParameter(verbuf, verlen);
                    trans.appendParameter(valbuf, 4);
                }

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_WORK_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "import WORK key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_WKEY_TYPE) {
			Log.e(TAG, "invalid Work key type.");
			return -5;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -6;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -7;
		}
	}

	/**
	 * 设置当前密钥组
	 * 
	 * (set current key group)
	 * 
	 * @param fid
	 * @param gid
	 * @return
	 */
	public int setCurKeyGroup(int fid, int gid) {
		// Sends the same two-byte fid and gid request as clearSpeKeyGroup and uses the same
		// mapping from status to return code. Only the command code differs.
		final String TAG = "ArqKeyRel.setCurKeyGroup";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_SET_CURRENT_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "set current key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -3;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -4;
		}
	}
	
	/**
	 * 获取当前密钥组
	 * 
	 * (Get current key group)
	 * 
	 * @param retbuf
	 * @return
	 */
	public int getCurKeyGroup(byte[] retbuf) {
		final String TAG = "ArqKeyRel.getCurKeyGroup";
		int ret = 0;
		int msglen = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Two bytes are required because exactly two data bytes are copied out on success.
		if ((retbuf == null) || (retbuf.length < 2)) {
			if (retbuf == null) {
				Log.e(TAG, "Bad args: retbuf == null.");
			} else {
				Log.e(TAG, "Bad args: retbuf.length = " + retbuf.length
						+ " < 2");
			}

			return -2;
		}

		trans.setArqTimeOut();

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CURRENT_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			// 先获取frame data长度，防止接送buf过大
			msglen = trans.getFrameDataLen();
			// 验证是否已经传回2位的mkey flag
			if (msglen == 2) {
				// Success needs a response of exactly 2 data bytes and a copy count of 2. Any
				// other length or count falls through to -3, even when the status was success.
				ret = trans.getFrameData(retbuf, 0, 2);
				if (ret == 2) {
					return 0;
				}
			} else {
				Log.e(TAG, "Got Frame data length failed.");
			}
		}

		// Every status other than success ends here as -3, including specific device errors.
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

	/**
	 * 获取密钥组状态
	 * 
	 * (get key group status)
	 * 
	 * @param fid
	 * @param gid
	 * @param stabuf
	 * @return
	 */
	public int getKeyGroupStatus(int fid, int gid, byte[] stabuf) {
		final String TAG = "ArqKeyRel.getKeyGroupStatus";
		int ret = 0;
		int msglen = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Only null is rejected here; on success one status byte is requested at offset 0.
		if (stabuf == null) {
			Log.e(TAG, "Bad args: stabuf == null.");
			return -2;
		}

		trans.setArqTimeOut();

		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEYGRP_STATUS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			// 先获取frame data长度，防止接送buf过大
			msglen = trans.getFrameDataLen();
			// 验证是否已经传回1位的status
			if (msglen == 1) {
				// Exactly one data byte must come back and be copied for a 0 return.
				ret = trans.getFrameData(stabuf, 0, 1);
				if (ret == 1) {
					return 0;
				}
			} else {
				Log.e(TAG, "Got frame data length = " + msglen + "!= 1");
			}
		}

		// Also reached when the status was success but the length or copy check failed. respond
		// still equals KEYREL_SUCCESS then, so neither test below matches and the result is -5.
		if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		}

		if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		}

		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -5;
	}
	
	/**
	 * 生成密钥
	 * 
	 * (key injection)
	 * 
	 * @return
	 */
	public int keyInjection(){
		final String TAG = "ArqKeyRel.keyInjection";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Passes 15000*6 = 90000 to setArqTimeOut instead of using its no-argument form.
		trans.setArqTimeOut(15000*6);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEY_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			// No check83TypeRespond step here; the frame status is read straight after a
			// non-negative send result.
			respond = trans.getFrameRespond();

			if (respond == KEYREL_SUCCESS) {
				Log.i(TAG, "clear all key group success.");
				// On success 4 data bytes go through ArqConverts.bcd2Dec and the result is
				// returned; the copy count is not checked. If the bytes are valid BCD, 8 digits
				// give at most 99999999, which fits in an int and stays apart from the -1 to -3
				// error codes.
				byte[] out = new byte[4];
				trans.getFrameData(out, 0, 4);
				return (int)ArqConverts.bcd2Dec(out,0,4);
			} 
			if( respond == KEYREL_INVALID_KEY_INJECTION){
				Log.e(TAG, "Key Inject Fail");
				return -2;
			}
			
				Log.e(TAG, "unknown error: respond = " + respond);
				return -3;
			}
		
	}
	/**
	 * 发布CRL
	 * 
	 * (CRL injection)
	 * 
	 * @return
	 */
	public int crlInjection(){
		// Same flow and timeout as keyInjection, with the CRL command code.
		// KEYREL_INVALID_CRL_INJECTION maps to -2 and any other non-success status to -3.
		final String TAG = "ArqKeyRel.crlInjection";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut(15000*6);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CRL_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();

			if (respond == KEYREL_SUCCESS) {
				Log.i(TAG, "clear all key group success.");
				byte[] out = new byte[4];
				trans.getFrameData(out, 0, 4);
				return (int)ArqConverts.bcd2Dec(out,0,4);
			} 
			if(respond == KEYREL_INVALID_CRL_INJECTION){
				Log.e(TAG, "Crl Inject Fail");
				return -2;
			}
			
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
		
	}
	

    /**
     *
     * @param gid
     * @param keybuf
     * @param checkData
     * @param checkValue
     * @param ksn
     * @param ksnCheckData
     * @param ksnCheckValue
     * @return
     */
    public int importDukptKeyGroup(int gid, String keybuf,String checkData,String checkValue,
                                   String ksn,String ksnCheckData,String ksnCheckValue) {
        // Takes hex strings instead of byte arrays and converts each one with
        // ArqConverts.hexStr2HexByte before appending it. The key length is checked in characters:
        // 16 or 32, meaning 8 or 16 bytes after conversion.
        final String TAG = "ArqKeyRel.importDukptKeyGroup";
        Log.i(TAG, "enter into importDukptKeyGroup");
        int ret = 0;
        short respond = 0;

        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(keybuf==null){
            Log.e(TAG, "Bad args: keybuf == null");
            return -2;
        }
        // 只支持Single DES/Double DES
        if ((keybuf.length()!= 16) && (keybuf.length()!= 32)) {
            // Rejected before any conversion, so a key of the wrong length never reaches
            // hexStr2HexByte.
            Log.e(TAG, "bad args: keyLen = " + keybuf.length());
            return -2;
        }

        if(ksn==null){
            Log.e(TAG, "Bad args: ksn == null");
            return -2;
        }

        Log.i(TAG, "111111111");

        trans.setArqTimeOut();

        // Unlike the other import methods, no fid is sent, so the frame starts with gid.
        trans.appendParameter((byte) gid);
        byte[] temp = ArqConverts.hexStr2HexByte(keybuf);
        // The length byte comes from the converted array, not from the string length.
        trans.appendParameter((byte) temp.length);
        trans.appendParameter(temp, temp.length);
        //add check data
        if(checkData != null){
            // When check data is present, its length and bytes are followed by the first 4 bytes
            // of checkValue. A missing or short checkValue returns -2; the partly filled
            // transceiver is dropped unsent.
            temp = ArqConverts.hexStr2HexByte(checkData);
            trans.appendParameter((byte) temp.length);
            trans.appendParameter(temp, temp.length);
            //checkValue
            if(checkValue == null){
                Log.e(TAG, "Bad args: checkValue == null");
                return -2;
            }
            temp = ArqConverts.hexStr2HexByte(checkValue);
            if (temp.length < 4) {
                Log.e(TAG, "Bad args: checkValue.length < 4");
                return -2;
            }
            trans.appendParameter(temp, 4);
        }else{
            // Missing check data is sent as a single zero length byte, the same form the other
            // import methods use for verification data.
            trans.appendParameter((byte) 0);
        }
        Log.i(TAG, "222222");
        // The KSN is encoded like the key, as a length byte then its bytes, followed by optional
        // ksnCheckData in the same pattern as checkData. Example: a 32-character key and a
        // 20-character KSN, with no check data, give 1+1+16+1+1+10+1 = 31 bytes.
        temp = ArqConverts.hexStr2HexByte(ksn);
        trans.appendParameter((byte) temp.length);
        trans.appendParameter(temp, temp.length);
        //ksnCheckData
        if(ksnCheckData!=null){
            temp = ArqConverts.hexStr2HexByte(ksnCheckData);
            trans.appendParameter((byte) temp.length);
            trans.appendParameter(temp, temp.length);
            //ksnCheckValue
            if(ksnCheckValue==null){
                Log.e(TAG, "Bad args: checkValue == null");
                return -2;
            }
            temp = ArqConverts.hexStr2HexByte(ksnCheckValue);
            if (temp.length < 4) {
                Log.e(TAG, "Bad args: checkValue.length < 4");
                return -2;
            }
            trans.appendParameter(temp, 4);
        }else{
            trans.appendParameter((byte) 0);
        }

        Log.i(TAG, "33333");

        //发送
        ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_DUKPT_KEYGRP, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check83TypeRespond();
        if (ret != 0) {
            return ret;
        }

        // Same mapping from status to return code as importWorkKeyGroup.
        respond = trans.getFrameRespond();
        if (respond == KEYREL_SUCCESS) {
            Log.i(TAG, "import WORK key group success.");
            return 0;
        } else if (respond == KEYREL_INVALID_KEY_TYPE) {
            Log.e(TAG, "invalid key type.");
            return -3;
        } else if (respond == KEYREL_INVALID_KEY_GRPID) {
            Log.e(TAG, "invalid key group id.");
            return -4;
        } else if (respond == KEYREL_INVALID_WKEY_TYPE) {
            Log.e(TAG, "invalid Work key type.");
            return -5;
        } else if (respond == KEYREL_INVALID_KEY_LENGTH) {
            Log.e(TAG, "invalid key length.");
            return -6;
        } else {
            Log.e(TAG, "unknown error: respond = " + respond);
            return -7;
        }
    }

    /**
     * On success returns the number of bytes copied, not 0, so a positive result means success.
     */
    public int getCurrKsn(byte[] ksn){
        final String TAG = "ArqKeyRel.getCurrKsn";
        int ret = 0;
        int msglen = 0;
        short respond = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        // Only a length of at least 1 is required here.
        if ((ksn == null) || (ksn.length < 1)) {
            if (ksn == null) {
                Log.e(TAG, "Bad args: retbuf == null.");
            } else {
                Log.e(TAG, "Bad args: retbuf.length = " + ksn.length
                               + " < 1");
            }

            return -2;
        }
        trans.setArqTimeOut();
        // 发送
        ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KSN, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        ret = trans.check83TypeRespond();
        if (ret != 0) {
            return ret;
        }
        respond = trans.getFrameRespond();
        if (respond == KEYREL_SUCCESS) {
            // 先获取frame data长度，防止接送buf过大
            msglen = trans.getFrameDataLen();
            // Asks for msglen-1 bytes at offset 1 and treats a matching count as success. For
            // example, an 11-byte frame gives a return of 10.
            ret = trans.getFrameData(ksn, 1, msglen-1);
            if (ret == msglen-1) {
                return ret;
            }else {
                Log.e(TAG, "Got Frame data length failed.");
            }
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -3;
    }



        /**
         * RSA public key injection
         * */
        public int injectPublicKey(byte[]modulus,byte[] exponent,byte[] out){
            // Returns the count of response bytes copied into out on success; bad arguments give
            // -2, I/O failure -1, RSA statuses -3 to -5, anything else -6.
            final String TAG = "ArqKeyRel.injectPublicKey";
            int ret = 0;
            int msglen = 0;
            short respond = 0;
            ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
            // Empty modulus or exponent arrays are rejected before anything is sent.
            if ((modulus == null) || (modulus.length < 1)) {
                if (modulus == null) {
                    Log.e(TAG, "Bad args: modulus == null.");
                } else {
                    Log.e(TAG, "Bad args: modulus.length = " + modulus.length
                                   + " < 1");
                }
                return -2;
            }
            if ((exponent == null) || (exponent.length < 1)) {
                if (exponent== null) {
                    Log.e(TAG, "Bad args: exponent == null.");
                } else {
                    Log.e(TAG, "Bad args: exponent.length = " + exponent.length
                                   + " < 1");
                }
                return -2;
            }
            trans.setArqTimeOut();
            // Layout: modulus length, modulus, exponent length, exponent. Example: a 128-byte
            // modulus and a 3-byte exponent give 1+128+1+3 = 133 bytes. Each length is cast to one
            // byte, so only lengths up to 255 are carried as is (256 becomes 0).
            trans.appendParameter((byte)modulus.length);
            trans.appendParameter(modulus, modulus.length);
            trans.appendParameter((byte)exponent.length);
            trans.appendParameter(exponent, exponent.length);

            // 发送
            ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_INJECT_PUBLICKEY, trans);
            if (ret < 0) {
                Log.e(TAG, "IO Error!");
                return -1;
            }
            // No check83TypeRespond step here; the status is read straight after the send.
            respond = trans.getFrameRespond();
            if (respond == KEYREL_SUCCESS) {
                // 先获取frame data长度，防止接送buf过大
                msglen = trans.getFrameDataLen();
                ret = trans.getFrameData(out, 0, msglen);
                if (ret == msglen) {
                    return ret;
                }else {
                    Log.e(TAG, "Got Frame data length failed.");
                }
            }else if(respond == RSA_MODULUS_OVER){
                // The three RSA statuses return without logging; only unknown statuses and failed
                // copies reach the log below.
                return -3;
            }else if(respond == RSA_MODULUS_LEN_ERR){
                return -4;
            }else if(respond == RSA_RECOVER_FAIL){
                return -5;
            }
            Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
            return -6;
        }
}
