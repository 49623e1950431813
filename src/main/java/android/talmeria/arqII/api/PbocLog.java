/*
 * Holds one card log, either a transaction log or a load log, built in two steps. setLogFmt parses
 * a tag-length format description into an ordered list of columns, each with a title, a byte
 * length and a decode type. setLogData then walks that list across one raw record and turns each
 * slice into a display string. The getLogOption accessors read the column list and the value list
 * in parallel by index, so setLogFmt must run before setLogData. The whole object travels as a
 * Parcelable, and its fields are written and read in one fixed order.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/*************************************************************
 * 交易日志 / 圈存日志
 * @see #setLogFmt  		// 接收日志格式
 * @see #setLogData		// 接收日志数据
 * @see #getLogOptionTitle 	// 获取交易日志选项标题
 * @see #getLogOptionData 	// 获取交易日志选项数据
 * @see #getLogOptionNum		// 获取交易日志项数据数量
 **************************************************************/
public class PbocLog implements Parcelable {
	private String TAG = "Pboclog";
	private boolean D = true;

	// 日志数据长度
	private int logDataLen;
	
    /**
     * @see ArqEmvCommon.LogType#LOAD_LOG
     * @see ArqEmvCommon.LogType#TRANS_LOG
     */
    // 日志类型
	private ArqEmvCommon.LogType mType = ArqEmvCommon.LogType.TRANS_LOG;
	
	/**
	 * @see EmvParam.TransMode#TRAN_MODE_ICC
	 */	
    // 交易模式
	private EmvParam.TransMode mMode = EmvParam.TransMode.TRAN_MODE_ICC;
	
	/**
	 * Decode types stored in LogFmt.type, which setLogData switches on; a type outside 0-6 yields
	 * no string, but its bytes are still skipped.
	 */
	public static final int AMOUT_TYPE =	0;  //金额类型 
	public static final int HZ_TYPE =		1;  //汉字类型 
	public static final int HEX_TYPE =  	2;  //HEX类型   
	public static final int TRANS_TYPE = 	3;	//交易类型     
	public static final int DATE_TYPE =     4;	//日期类型
	public static final int TIME_TYPE =  	5;  //时间类型    
	public static final int COUNT_TYPE = 	6;	//计数器
	
	/**
	 * One column of a log record: its display title, its byte length within the record, and its
	 * decode type, parcelled in that order.
	 */
	private static class LogFmt implements Parcelable{
		public String title;
		public int    len;
		public int    type;
		
		public LogFmt() {
			
		}
		
		public LogFmt(Parcel source) {
			title= source.readString();
			len  = source.readInt();
			type = source.readInt();
		}
		
		public static final Parcelable.Creator<LogFmt> CREATOR= new Parcelable.Creator<PbocLog.LogFmt>(){
			@Override
			public LogFmt createFromParcel(Parcel source) {
				return new LogFmt(source);
			}

			@Override
			public LogFmt[] newArray(int size) {
				return new LogFmt[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeInt(len);
			dest.writeInt(type);
		}
	}
	
	// 交易日志格式列表
	private List<PbocLog.LogFmt> mLogList = new ArrayList<PbocLog.LogFmt>();
	
	// 交易日志数据列表
	private List<String> mLogData = new ArrayList<String>();
	
	// 交易纪录条数
	private int mLogNum = 0;
	
	public PbocLog () {
		mLogList = new ArrayList<PbocLog.LogFmt>();
		mLogData = new ArrayList<String>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * corrupts every later field.
	 */
	public PbocLog(Parcel source) {
		mLogList = new ArrayList<PbocLog.LogFmt>();
		mLogData = new ArrayList<String>();
		
		logDataLen = source.readInt();
		mType = (ArqEmvCommon.LogType)source.readSerializable();
		mMode = (EmvParam.TransMode)source.readSerializable();
		mLogNum = source.readInt();
		source.readList(mLogList, LogFmt.class.getClassLoader());
		source.readList(mLogData, String.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<PbocLog> CREATOR= new Parcelable.Creator<PbocLog>(){
		@Override
		public PbocLog createFromParcel(Parcel source) {
			return new PbocLog(source);
		}

		@Override
		public PbocLog[] newArray(int size) {
			return new PbocLog[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(logDataLen);
		dest.writeSerializable(mType);
		dest.writeSerializable(mMode);
		dest.writeInt(mLogNum);
		dest.writeList(mLogList);
		dest.writeList(mLogData);
	}
	
    /**
     * 获取日志选项标题与数据
     * @param id 日志选项索引，从0开始
     * @return 返回日志选项标题与数据拼接的字符串
     * @see #getLogOptionNum()		
     */	
	public String getLogOptionContent(int id) {
		return (""+mLogList.get(id).title+mLogData.get(id));
	}
	
    /**
     * 获取日志选项标题
     * @param id 日志选项索引，从0开始
     * @return 返回日志选项标题字符串
     * @see #getLogOptionNum()		
     */
	public String getLogOptionTitle(int id) {
		return mLogList.get(id).title;
	}
	
    /**
     * 获取日志选项数据
     * @param id 日志选项索引，从0开始
     * @return 返回日志选项数据字符串
     * @see #getLogOptionNum()		
     */	
	public String getLogOptionData(int id) {
		return mLogData.get(id);
	}
	
    /**
     * 获取日志选项数量
     * @return 返回日志选项数量
     */
	public int getLogOptionNum() {
		// Counts columns, not decoded values, so after resetLog or a failed setLogData this can
		// exceed the indices getLogOptionData accepts.
		return mLogList.size();		
	}
	
	public int getLogDataLen(){
		return logDataLen;
	}
	
    /**
     * 重置交易日志数据
     */
	public void resetLog() {
		// Clears only the decoded values; the columns, mLogNum and logDataLen are kept for the
		// next setLogData.
		mLogData.clear();	
	}
	
    /**
     * 获取日志总条数
     * @return 返回日志总条数
     * 
     */
	public int getLogNum() {
		return mLogNum;
	}	
	
    /**
     * 获取日志类型
     * @return 返回日志类型
     * @see ArqEmvCommon.LogType
     */
	public ArqEmvCommon.LogType getLogType() {
		return mType;
	}
	
    /**
     * 设置交易模式
     * @param mode 交易模式
     * @see EmvParam.TransMode#TRAN_MODE_ICC
     * @return 设置成功返回0，失败返回-1
     */
	public int setTransMode(EmvParam.TransMode mode) {
		if (mode == null) {
			return -1;
		}
		mMode = mode;
		return 0;
	}
	
    /**
     * 获取交易模式
     * @return 返回交易模式
     * @see EmvParam.TransMode#TRAN_MODE_ICC
     */
	public EmvParam.TransMode getTransMode() {
		return mMode;
	}
	
	// 检查日志下标是否有效
	public boolean isLogIndexVaLid(int index) {
		// Record indexes are 1-based and inclusive: with mLogNum 10, indexes 1 and 10 pass, while
		// 0 and 11 fail.
		if (mLogNum < index || index < 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0 on success and -12 for a null or truncated buffer. It returns -11 for an unknown
	 * tag and -9 for an unknown 9F sub-tag. It returns -1 to -8 or -10 when a length byte differs
	 * from the one expected. Type, record count and mode are stored before any check, so they
	 * change even when parsing fails.
	 */
	protected int setLogFmt(ArqEmvCommon.LogType type, EmvParam.TransMode mode, int logNum, byte[] fmtBuf, int fmtLen) {
		int fmtPos=0; 
		
		mType  = type; 
		mLogNum = logNum; 
		mMode = mode;
		
		mLogList.clear();
		logDataLen = 0;
		
		/*
		 * 增加圈存日志格式信息
		 */
		if (type == ArqEmvCommon.LogType.LOAD_LOG) {
			mLogList.add(addLogFmt("P1,P2值", 2, 2));
			mLogList.add(addLogFmt("圈存前EC余额", 6, 0));			
			mLogList.add(addLogFmt("圈存后EC余额", 6, 0));
			logDataLen += 14;
		}
		if (fmtBuf == null || fmtLen > fmtBuf.length) {
			return -12;
		}
		// With fmtLen 3 or less the loop is skipped, and only the fixed columns remain.
		fmtPos=3;			// 跳过前3字节
		// Each pass reads a tag of one byte, or two for 5F and 9F, and stops on its length byte,
		// which the loop's end adds to logDataLen and consumes. For example, the bytes 9A 03 9F 02
		// 06 at offset 3 give a 3-byte date column and a 6-byte amount column, with logDataLen 9
		// and fmtPos ending at 8.
		while(fmtPos < fmtLen) {
			int tag = fmtBuf[fmtPos++] & 0xFF;
			if (fmtPos >= fmtLen) {
				return -12;
			}
			switch(tag) {
			case 0x5F:
				if (fmtBuf[fmtPos++] == 0x2A) {
					if (fmtPos >= fmtLen) {
						return -12;
					}
					if (fmtBuf[fmtPos] != 0x02) {
						return -10;
					}
					mLogList.add(addLogFmt("交易货币代码", fmtBuf[fmtPos], 2));
				} else {
					return -11;
				}
				break;
			case 0x9A:
				if (fmtBuf[fmtPos] != 0x03) {
					return -1;
				}
				mLogList.add(addLogFmt("交易日期", fmtBuf[fmtPos], 4));
				break;
			case 0x9C:
				if (fmtBuf[fmtPos] != 0x01) {
					return -2;
				}		
				mLogList.add(addLogFmt("交易类型", fmtBuf[fmtPos], 3));
				break;
			case 0x9F:
				int subTag = fmtBuf[fmtPos++] & 0xFF;
				if (fmtPos >= fmtLen) {
					return -12;
				}
				switch (subTag) {
				case 0x21:
					if (fmtBuf[fmtPos] != 0x03) {
						return -3;
					}
					mLogList.add(addLogFmt("交易时间", fmtBuf[fmtPos], 5));				
					break;
				case 0x02:
					if (fmtBuf[fmtPos] != 0x06) {
						return -4;
					}
					mLogList.add(addLogFmt("授权金额", fmtBuf[fmtPos], 0));
					break;	
				case 0x03:
					if (fmtBuf[fmtPos] != 0x06) {
						return -5;
					}
					mLogList.add(addLogFmt("其他金额", fmtBuf[fmtPos], 0));
					break;					
				case 0x1A:
					if (fmtBuf[fmtPos] != 0x02) {
						return -6;
					}
					mLogList.add(addLogFmt("终端国家代码", fmtBuf[fmtPos], 2));
					break;
				case 0x4E:
					// The merchant name is the only column whose length varies, accepting 0 to 20
					// bytes.
					if (fmtBuf[fmtPos] > 0x14 || fmtBuf[fmtPos] < 0) {
						return -7;
					}
					mLogList.add(addLogFmt("商户名称", fmtBuf[fmtPos], 1));
					break;
				case 0x36:
					if (fmtBuf[fmtPos] != 0x02) {
						return -8;
					}
					mLogList.add(addLogFmt("交易计数器", fmtBuf[fmtPos], 6));
					break;
				default:
					return -9;
				}
				break;
			default:
				return -11;
			}
			
			if (fmtPos >= fmtLen) {
				return -12;
			}
			logDataLen += fmtBuf[fmtPos++];
		}
		
		if (fmtPos > fmtLen) {
			return -12;
		}
		
	    return 0;
	}		
	
	/**
	 * Decodes one raw record against the current columns and returns -1 in three cases: a null or
	 * short buffer, a column that runs past logLen, or column lengths whose sum differs from
	 * logLen. In the last two cases, values decoded so far stay in mLogData.
	 */
	protected int setLogData(byte[] logData,int logLen) {
		int i, pos=0;	
		
		resetLog();
		if (logData == null || logLen > logData.length) {
			return -1;
		}
		for (i=0; i<mLogList.size(); i++) {
			int itemLen = mLogList.get(i).len;
			if (itemLen < 0 || pos + itemLen > logLen) {
				return -1;
			}
			switch (mLogList.get(i).type) { 
			case AMOUT_TYPE: 
				long amount = ArqConverts.bcd2Dec(logData, pos, mLogList.get(i).len);
				// Amounts are BCD cents shown with two decimals: 12345 gives "123.45" and 1205
				// gives "12.05".
				mLogData.add("" + (amount / 100) + "." + ((amount % 100) < 10 ? "0" : "") + (amount % 100));
				break;
			case HZ_TYPE:
				try {
					mLogData.add(new String(logData, pos, mLogList.get(i).len, "GB2312"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case HEX_TYPE:
				mLogData.add(ArqConverts.bytesToHexString(logData, pos, mLogList.get(i).len));
				break;
			case TRANS_TYPE:
				mLogData.add(getTransType(logData[pos]));
				break;
			case DATE_TYPE:
				// Date and time bytes are BCD, so each byte's two hex digits are its decimal
				// digits, joined as year-month-day or hh:mm:ss.
				mLogData.add((ArqConverts.bytesToHexString(logData, pos, 1))
						+ "年" +(ArqConverts.bytesToHexString(logData, pos+1, 1))
						+ "月" + (ArqConverts.bytesToHexString(logData, pos+2, 1)) + "日");
				break;
			case TIME_TYPE:
				mLogData.add((ArqConverts.bytesToHexString(logData, pos, 1))
						+ ":" + (ArqConverts.bytesToHexString(logData, pos+1, 1)) + ":"
						+ (ArqConverts.bytesToHexString(logData, pos+2, 1)) + "");
				break;
			case COUNT_TYPE:
				mLogData.add(ArqConverts.bytesToHexString(logData, pos, mLogList.get(i).len));
				break;
			}
			// The offset advances even for a type with no decoder, which keeps later columns
			// aligned.
			pos += mLogList.get(i).len;
		}
		
		if (logLen != pos) {
			return -1;
		}
		
		return 0;
	}
	
	// 获取交易类型
    private String getTransType (byte type) {
        // OR-ing with 0xFFFFFF00 forces eight hex digits, so the last two are the byte with a
        // leading zero: 0x05 gives "ffffff05", and the method returns "05".
        return (Integer.toHexString(0xFFFFFF00 | (type&0xFF))).substring(6);
    }
	
	private PbocLog.LogFmt addLogFmt(String title, int len, int type) {
		PbocLog.LogFmt logFmt = new PbocLog.LogFmt();
		
		logFmt.title = title;
		logFmt.len = len;
		logFmt.type = type;
		
		return logFmt;
	}
}
