/*
 * String error codes used as the first argument of TCResult.newFailureResult. The scheduling
 * component uses only PARAM, BUS, INTERRUPTED and HANDLING. Keeping them in an interface lets any
 * class refer to them through the interface name, or inherit them directly by implementing it.
 */
package cn.com.drabevia.afa.jcomponent;

/**
 * <p>Title: ErrorCode.java</p>  
 * <p>Description: 错误码</p>  
 */
public interface ErrorCode {
	
	/**
	 * Interface fields are implicitly public, static and final, so each constant here is a
	 * compile-time String. Callers inline the value when compiled, so a changed value is seen only
	 * after they are recompiled. Comparisons should use equals, or a String switch.
	 */
	public static final String AGR = "ERR_AGR";

	/** 建立链接错误*/
	public static final String CONN = "ERR_CONN";
	/** 发送错误 */
	public static final String SEND = "ERR_SEND";
	/** 接收错误 */
	public static final String RECV = "ERR_RECV";
	/** 远程处理错误 */
	public static final String REMOTE = "ERR_REMO";
	/** 超时返回错误 */
	public static final String TIMEOUT = "ERR_TOUT";
	/** 阻塞发生中断错误 */
	public static final String INTERRUPTED = "ERR_INTERRUPTED";
	/** 通讯错误 */
	public static final String COMM = "ERR_COMM";
	/** 报文打包错误.*/
	public static final String PACKCTL = "ERR_PACK";
	/** 报文拆包错误 */
	public static final String UNPACKCTL = "ERR_UNPACKCTL";
	/** 业务处理错误异常 */
	public static final String HANDLING = "ERR_HANDLING";
	/** 数据格式错误 */
	public static final String DATAFORMAT = "ERR_DATAFORM";
	/** 数据越界错误 */
	public static final String DATAOUTOFRANG = "ERR_OUTOFRANG";
	/** 数据长度错误 */
	public static final String DATALEN = "ERR_DATALEN";
	/** 时间格式错误 */
	public static final String TIMEFORMAT = "ERR_TIMEFORM";
	/** 时间单位错误 */
	public static final String TIMEUNIT = "ERR_TIMEUNIT";
	/** 数据文件访问错误 */
	public static final String FILECTL = "ERR_FILECTL";
	/** 字典操作错误 */
	public static final String DICTCTL = "ERR_DICTCTL";
	/** 对象操作错误 */
	public static final String OBJCTL = "ERR_OBJCTL";
	/** 字符串操作错误 */
	public static final String STRCTL = "ERR_STRCTL";
	/** 通信产生错误*/
	public static final String COMMCTL = "ERR_COMMCTL";
	/** IO操作错误 */
	public static final String IOCTL = "ERR_ERRCTL";
	/** CRC处理错误 */
	public static final String CRCCTL = "ERR_CRCCTL";
	/** 版本错误 */
	public static final String VERSION = "ERR_VERSION";
	/** 参数错误 */
	public static final String PARAM = "ERR_PARAM";
	/** SQL错误 */
	public static final String SQL = "ERR_SQL";
	/** Hibernate错误 */
	public static final String HIBERNATE = "ERR_HIBERNATE";
	/**Bus错误*/
	public static final String BUS = "ERR_BUS";
}
