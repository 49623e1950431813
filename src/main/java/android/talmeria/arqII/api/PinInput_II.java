package android.talmeria.arqII.api;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/*************************************************************
 * 
 * 密码输入页面参数信息
 * <p> 用于向控件传递密码框类型和参数
 * 
 **************************************************************/

public class PinInput_II implements Serializable {
	private static final String TAG = "PinInput_II";
	
	// 显示的起始点x
	private int mX = 0x00;
	// 显示的起始点Y
	private int mY = 0x00;
	// 密码输入类型
	private int mType = 0x00;
	// 超时时间，默认为60s (单位秒)
	private int mTimeout = 60;

	// 最大可输入的密码长度
	private byte mLimitLen = 0xC;
	
	// 要显示的卡号长度
	private byte mPanLen = 0x00;
	// 要显示的卡号
	private byte[] mPan;
	
	/**
	 * 设置显示的起始点x
	 * @param x 显示的起始点x
	 */
	public void setX(int x) {
		mX = x;
	}
	
	/**
	 * 设置显示的起始点y
	 * @param y 显示的起始点y
	 */
	public void setY(int y) {
		mY = y;
	}
	
	/**
	 * 设置显示框类型
	 * @param type 显示框类型
	 */
	public void setType (int type) {
		mType = type;
	}
	 
	/**
	 * 设置超时时间，超过该时间则取消输入 (默认60s)
	 * @param s 超时时间，单位秒 
	 */
	public void setTimeOutS(int s){  
		mTimeout = s;  
	}

	/**
	 * 获得超时时间，超过该时间则取消输入 (默认60s)
	 * @return 超时时间，单位秒
	 */
	public int getTimeOutS(){
		return mTimeout;
	}
	 
	/**
	 * 设置最大密码输入长度 (默认12位)
	 * @param len 密码最大长度
     * @return 0:成功 -1:密码长度大小超出范围
	 */
	public int setLimitLen(byte len) {
		// Only lengths 4 to 12 are accepted; otherwise the previous value is kept.
		if (len < 0x04 || len > 0x0C) {
			return -1;
		}
		mLimitLen = len;
		
		return 0;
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
			mPanLen =(byte)(mPan.length&0xff);
		}
	}
	
	/**
	 * Writes x, y, type, timeout, limit length, PAN length and PAN bytes from pos, returning the
	 * count. x, y and type keep only their low byte, so x = 300 is sent as 44.
	 */
	protected int outParam(byte[] out, int pos) {
		int ret = pos;
		
		out[ret++] = (byte)(mX&0xff);
		out[ret++] = (byte)(mY&0xff);
		out[ret++] = (byte)(mType&0xff);
		// 超时时间超过一个字节时取最大值
		if(mTimeout > 255){
			out[ret++] = (byte) 0xff;
		}else {
			out[ret++] = (byte )(mTimeout&0xff);
		}

		out[ret++] = (byte)(mLimitLen&0xff);
		out[ret++] = (byte)(mPanLen&0xff);

		if (mPanLen > 0) {
			System.arraycopy(mPan, 0, out, ret, mPanLen);
			ret += mPanLen;
		}
			
		return ret - pos;
	}   
}
