package android.talmeria.arqII.api;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/*************************************************************
 * 
 * 密码输入页面参数信息
 * <p> 用于向控件传递密码框类型和参数
 * 
 **************************************************************/

public class PinInput implements Serializable {
	private static final String TAG = "PinInput";
	
	// 密码输入类型
	private int mType=0;	
	
	// 超时时间，默认为60s (单位秒)
	private byte mTimeout = 60;
	
	// 最大可输入的密码长度
	private byte mLimitLen = 0xC;
	
	// PSAM 卡号
	private byte mPsamNo = 0x00;
	
	// 显示的 pan 长度
	private byte mPanLen = 0x00;
	
	// 显示的 pan
	private byte[] mPan;
	

	/**
	 * 设置显示框类型
	 * @param type 密码框类型
	 */
	public void setType (int type) {
		mType = type;
	}
	
	/**
	 * 获取显示框类型
	 * @return 返回当前密码显示框类型
	 */
	public int getType() {
		return mType;
	}
	 
	/**
	 * 设置超时时间，超过该时间则取消输入 (默认60s)
	 * @param s 超时时间，单位秒 
	 */
	public void setTimeOutS(byte s) {  
		mTimeout = s; 
	}
	 
	/**
	 * 获取设定的超时时间
	 * @return 超时时间
	 */
	public byte getTimeOutS() {  
		return mTimeout; 
	}
	 
	/**
	 * 设置最大密码输入长度 (默认12位)
	 * @param len 密码最大长度
     * @return 0:成功 -1:密码长度大小超出范围
	 */
	public int setLimitLen (byte len) {
		// Only lengths 4 to 12 are accepted; otherwise the previous value is kept.
		if (len < 0x04 || len > 0x0C) {
			return -1;
		}
		mLimitLen = len;
		
		return 0;
	}
	
	/**
	 * 获取设置密码最大输入长度
	 */
	public byte getLimitLen() {
		return mLimitLen;
	}
	
	/**
	 * 设置 PSAM 卡号
	 * @param no PSAM 卡号
	 */
	public void setPsamNo(int no) {
		// Only the low 8 bits of the number are kept.
		mPsamNo = (byte)(no & 0xff);
	}
	 
	/**
	 * 设置卡 PAN, PAN 会显示在密码框卡号处用以密码输入时人工校验
	 * @param pan 卡号
	 */
	public void setPan (String pan) {
		if (pan != null) {
			try {
				mPan = pan.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The length is held in one signed byte, so values above 127 read as negative and are
			// not copied in outParam.
			mPanLen = (byte)(mPan.length&0xff);
		}
	}
	  
	/**
	 * Writes type, timeout, limit length, PSAM number, PAN length and PAN bytes from pos. out
	 * needs room for 5 + mPanLen bytes, and the byte count written is returned.
	 */
	protected int outParam(byte[] out, int pos) {
		int ret=pos;
		
		out [ret ++] = (byte)(mType & 0xFF);
		out [ret ++] = mTimeout;
		out [ret ++] = mLimitLen;
		out [ret ++] = mPsamNo;
		// 用以显示PAN
		out [ret ++] = mPanLen;
		if (mPanLen > 0) {
			System.arraycopy(mPan, 0, out, ret, mPanLen);
			ret += mPanLen;
		}
			
		return ret - pos;
	}   
}
