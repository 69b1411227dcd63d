/*
 * Holds the string error codes that components put into failure results, grouped into argument,
 * communication, common-operation and database errors.
 */
package cn.com.drabevia.afa.jcomponent;

/**
 * 组件通用错误码
 */
public interface ErrorCode {	
	/** 参数校验错误 **/
	public static final String AGR = "ERR_AGR";
	
	/** 通讯错误开始于ERR_ **/
	public static final String CONN = "ERR_CONN";//无法创建连接到远端TCP服务器套接字
	/**
	 * TcpClient returns SEND, RECV and CONN for the matching SocketClient exceptions.
	 */
	public static final String SEND = "ERR_SEND";//向远端发送数据失败
	public static final String RECV = "ERR_RECV";//接收远端返回数据失败
	public static final String REMOTE = "ERR_REMO";//远端访问异常
	/**
	 * TcpClient pairs TIMEOUT with a status-2 result built by newTimeoutTCResult, not with a
	 * normal failure result.
	 */
	public static final String TIMEOUT = "ERR_TOUT";//超时
	public static final String INTERRUPTED = "ERR_INTERRUPTED";//中断
	public static final String COMM = "ERR_COMM";//TCP/IP报文结构失败

	public static final String PACKCTL = "ERR_PACK";//打包错误
	public static final String UNPACKCTL = "ERR_UNPACKCTL";//解包错误
	/**
	 * LongSocketClient uses HANDLING for every bus-send, wait and reply failure.
	 */
	public static final String HANDLING = "ERR_HANDLING";//其他错误
	
	
	/**公共组错误开始于ERR_**/
	public static final String DATAFORMAT = "ERR_DATAFORM";//数据格式转换出错
	public static final String DATAOUTOFRANG = "ERR_OUTOFRANG";//数据越界
	public static final String DATALEN = "ERR_DATALEN";//输入的字符串长度错误
	public static final String TIMEFORMAT = "ERR_TIMEFORM";//日期，时间格式出错
	public static final String TIMEUNIT = "ERR_TIMEUNIT";//时间节点，频率，单位候选值错误
	public static final String FILECTL = "ERR_FILECTL";//文件异常
	public static final String DICTCTL = "ERR_DICTCTL";//字典异常
	public static final String OBJCTL = "ERR_OBJCTL";//对象操作失败
	public static final String STRCTL = "ERR_STRCTL";//字符串操作失败
	public static final String COMMCTL = "ERR_COMMCTL";//通用错误
	/**
	 * The value here is ERR_ERRCTL; TcpClient returns it for other IOExceptions and SensitiveWord
	 * for any extraction error.
	 */
	public static final String IOCTL = "ERR_ERRCTL";
	public static final String CRCCTL = "ERR_CRCCTL";
	public static final String VERSION = "ERR_VERSION";//数据库版本异常
	public static final String PARAM = "ERR_PARAM";//任务配置参数信息异常

	/**数据库错误开始于ERR_**/
	public static final String SQL = "ERR_SQL";//SQL执行错误
	public static final String HIBERNATE = "ERR_HIBERNATE";//Hibernate异常
	public static final String MYBATIS = "ERR_MYBATIS";//MyBatis异常

	public static final String BUS = "ERR_BUS";
}
