/*
 * Sends a byte packet over TCP through SocketClient and can read back one framed reply. exchange
 * checks its four Integer options and builds a length header with getHeadBytes: decimal text,
 * 4-byte binary, 2-byte binary, or no header. It passes the header and the body to
 * SocketClient.send as two segments. When a reply is expected it also passes a TcpDataReceiver,
 * which parses the reply header in the same mode and width and then reads exactly that many body
 * bytes. SocketClient exceptions become error codes. commToCama uses the same error mapping for a
 * one-way string packet with no header.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;
import cn.com.drabevia.afa.util.IntUtils;
import cn.com.drabevia.afa.util.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class TcpClient
{
	/*
	 * 连接超时5秒
	 */
	private static final int CONN_TIMEOUT = 5;
	/*
	 * linger设置，<0则表示不开启
	 */
	private static final int LINGER = -1;

	/**
	 * @title 采用TCP连接方式，实现发送/接收报文功能
	 * 
	 * @param host
	 *            ip地址
	 * @param port
	 *            端口
	 * @param soTimeoutInSecs
	 *            超时时间
	 * @param reqData
	 *            请求数据包
	 * @param options
	 *            选项参数列表
	 * @option
	 *                 option_0 :发送报文的报文头配置: (0:十进制字符串包长, 1:4字节二进制包长,
	 *         2:2字节二进制包长)
	 * @option
	 *                 option_1:描述长度位长度(仅0式使用)
	 * @option option_2:包头是否包含长度(1:包头包含长度,0:包头不包含长度)
	 * @option
	 *                 option_3:是否有返回报文(1:有返回报文, 0:无返回报文)
	 * 
	 * @return <ul>
	 *         <li>错误码ERR_TOUT:接收超时。</li>
	 *         <li>错误码ERR_CONN:连接异常。</li>
	 *         <li>错误码ERR_SEND:发送异常。</li>
	 *         <li>错误码ERR_AGR:参数源数据错误。</li>
	 *         <li>错误码 ERR_ERRCTL:未知错误。</li>
	 *         <li>错误码ERR_RECV：接收通信异常</li>
	 *         </ul>
	 */

	public static TCResult exchange(String host, int port, int soTimeoutInSecs, byte[] reqData, JavaList options)

	{
		// Both checks run before any connection is opened, so an ERR_AGR result never touches the
		// network.
		if (reqData == null)
			return TCResult.newFailureResult("ERR_AGR", "reqData数据包不能为空");
		if (options.size() != 4)
			return TCResult.newFailureResult("ERR_AGR", "options选项长度必须是4");
		// 将参数值赋给相应的变量
		int commFuncMode = (Integer) options.get(0);
		// Only mode 0 uses lenOfDescribePackLen; the binary modes fix their own width at 4 or 2
		// bytes.
		int lenOfDescribePackLen = (Integer) options.get(1);
		// For isContain and isReturn, only the value 1 means yes; any other integer is read as no.
		int isContain = (Integer) options.get(2);
		int isReturn = (Integer) options.get(3);
		// 1. 对数据包进行封包
		byte[] body = reqData;
		int bodyLen = body.length;
		// 1.1 对头包进行请求包长描述封包
		byte[] headByte = getHeadBytes(commFuncMode, isContain, lenOfDescribePackLen, bodyLen);
		// 将请求包和包体加成一个包
		byte[][] reqPacket = new byte[2][];

		// The header and the body stay separate arrays and SocketClient.send receives both
		// segments; they are not joined into one array here.
		reqPacket[0] = headByte;
		reqPacket[1] = body;
		byte[] rspPacket = null;
		TcpDataReceiver dataReceiver = null;
		try
		{
			// A receiver exists only when a reply is expected. It reads the reply header in the
			// same format as the request header, using the same commFuncMode,
			// lenOfDescribePackLen and isContain.
			if (isReturn == 1)
				dataReceiver = new TcpDataReceiver(lenOfDescribePackLen, commFuncMode, isContainHead(isContain));
			// When isReturn is not 1, dataReceiver is null and rspPacket is not placed in the
			// result.
			rspPacket = SocketClient.send(host, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, reqPacket, dataReceiver);

		}
		catch (SocketClient.ConnectionFailedException e)
		{
			return TCResult.newFailureResult("ERR_CONN", e);
		}
		catch (SocketClient.SendFailedException e)
		{
			return TCResult.newFailureResult("ERR_SEND", e);
		}
		catch (SocketClient.ReceiveFailedException e)
		{
			// A receive failure caused by a socket read timeout becomes ERR_TOUT through
			// newTimeoutTCResult; any other receive failure is ERR_RECV.
			Throwable cause = e.getCause();
			if (cause instanceof SocketTimeoutException)
				return newTimeoutTCResult("ERR_TOUT", e);
			return TCResult.newFailureResult("ERR_RECV", e);
		}
		catch (IOException e)
		{
			// Any other IOException thrown by SocketClient.send maps to ERR_ERRCTL.
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}

		// The success result holds the reply bytes only when a reply was requested; otherwise it
		// carries no output.
		if (dataReceiver != null)
			return TCResult.newSuccessResult(new Object[] { rspPacket });
		else
			return TCResult.newSuccessResult();
	}

	/**
	 * 获取包头字节
	 * 
	 * @param commFuncMode
	 *            通信方式
	 * @param isContain
	 *            是否包含长度
	 * @param lenOfDescribePackLen
	 *            长度标签
	 * @param bodyLen
	 *            包体长度
	 * @return 包头字节
	 */
	private static byte[] getHeadBytes(int commFuncMode, int isContain, int lenOfDescribePackLen, int bodyLen)
	{
		byte[] headByte = null;
		boolean iscontain = isContainHead(isContain);
		// Mode 0 writes the length as zero-padded decimal text, mode 1 as 4 bytes and mode 2 as 2
		// bytes. Any other mode sends no header.
		switch (commFuncMode)
		{
		case 0:
			String head = null;
			if (iscontain)
			{
				// Example: with bodyLen 123, a width of 6 and the length counting the header, 129
				// becomes "000129"; without the header counted it becomes "000123".
				int headLen = bodyLen + lenOfDescribePackLen;
				head = fillWithZero(headLen, lenOfDescribePackLen);
			}
			else
				head = fillWithZero(bodyLen, lenOfDescribePackLen);
			headByte = head.getBytes();
			break;
		case 1:
			headByte = binaryPacketHead(bodyLen, iscontain, 4);
			break;
		case 2:
			headByte = binaryPacketHead(bodyLen, iscontain, 2);
			break;
		default:
			headByte = new byte[0];
			break;
		}
		return headByte;
	}

	// 请求包长为十进制0式
	private static String fillWithZero(int packetLen, int lenOfDescribePackLen)
	{
		// 1. 构造包头
		StringBuffer buffer = new StringBuffer();
		// The number is padded on the left up to the width. A number with more digits than the
		// width is written in full, so the header is then longer than lenOfDescribePackLen.
		int len = String.valueOf(packetLen).length();
		if (len < lenOfDescribePackLen)
		{
			for (int i = 0; i < lenOfDescribePackLen - len; i++)
				buffer.append("0");
		}
		buffer.append(packetLen);
		return buffer.toString();
	}

	// 二进制包长报文头
	private static byte[] binaryPacketHead(int bodyLen, boolean contain, int lenOfDescribePackLen)
	{
		int newHeadLen = 0;
		if (contain)
		{
			// Example: a 100-byte body in mode 1 with the header counted gives 104, encoded in 4
			// bytes by IntUtils.toBytes.
			newHeadLen = bodyLen + lenOfDescribePackLen;
		}
		else
			newHeadLen = bodyLen;
		return IntUtils.toBytes(newHeadLen, lenOfDescribePackLen);
	}

	private static boolean isContainHead(int isContain)
	{
		if (isContain == 1)
			return true;
		return false;
	}

	/**
	 * Reads the reply framing using the same mode, width and inclusion flag that built the request
	 * header.
	 */
	private static class TcpDataReceiver implements SocketClient.DataReceiver
	{
		private final int lenOfDescribePackLen;
		private final int funcMode;
		private final boolean contained;

		public TcpDataReceiver(int lenOfDescribePackLen, int commFuncMode, boolean contained)
		{
			this.lenOfDescribePackLen = lenOfDescribePackLen;
			this.funcMode = commFuncMode;
			this.contained = contained;
		}

		@Override
		public byte[] receive(DataInputStream dis) throws IOException
		{
			int headLen = 0;
			byte[] headBytes;
			int bodyLen = 0;
			switch (funcMode)
			{
			case 0:
				try
				{
					headLen = lenOfDescribePackLen;
					headBytes = new byte[headLen];
					dis.readFully(headBytes);
					// Integer.valueOf accepts the leading zeros, so "000129" gives 129.
					// Non-numeric header text is rethrown as an IOException carrying a protocol
					// error message.
					bodyLen = Integer.valueOf(new String(headBytes));
				}
				catch (NumberFormatException e)
				{
					throw new IOException("协议错误, 原因: " + e.getMessage());
				}
				break;
			case 1:
				headLen = 4;
				headBytes = new byte[headLen];
				dis.readFully(headBytes);
				// The binary length is decoded from 4 or 2 bytes by IntUtils.toInt.
				bodyLen = IntUtils.toInt(headBytes);
				break;
			case 2:
				headLen = 2;
				headBytes = new byte[headLen];
				dis.readFully(headBytes);
				bodyLen = IntUtils.toInt(headBytes);
				break;
			// An unknown mode reads no header and leaves bodyLen at 0, so an empty array is
			// returned.
			default:
				break;
			}
			// A length that includes the header counts the header bytes already read.
			if (contained)
				bodyLen -= headLen;
			// 0x03D09000 is 64,000,000 bytes, and the limit is checked before the body array is
			// allocated.
			if (bodyLen > 0x03D09000)
				throw new IOException("响应报文不能超过64M");
			byte[] bodyBytes = new byte[bodyLen];
			// readFully blocks until all bodyLen bytes arrive; if the stream ends first it throws
			// EOFException.
			dis.readFully(bodyBytes);
			return bodyBytes;
		}
	}

	private static TCResult newTimeoutTCResult(String errorCode, Throwable ex)
	{
		// Unlike the other failures, this result is built directly with status 2 and the given
		// code.
		return new TCResult(2, errorCode, ex);
	}

	public static TCResult commToCama(String host, Integer port, int soTimeoutInSecs, String charset, String packet)
	{
		try
		{
			// The string is encoded with the given charset and sent as a single segment with no
			// length header, and the null receiver means no reply is read. An unknown charset name
			// throws UnsupportedEncodingException, which reaches the IOException branch as
			// ERR_ERRCTL.
			byte[] packetBytes = packet.getBytes(charset);
			SocketClient.send(host, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, new byte[][]
			{ packetBytes }, null);
		}
		catch (SocketClient.ConnectionFailedException e)
		{
			return TCResult.newFailureResult("ERR_CONN", e);
		}
		catch (SocketClient.SendFailedException e)
		{
			return TCResult.newFailureResult("ERR_SEND", e);
		}
		catch (SocketClient.ReceiveFailedException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof SocketTimeoutException)
				return newTimeoutTCResult("ERR_TOUT", e);
			return TCResult.newFailureResult("ERR_RECV", e);
		}
		catch (IOException e)
		{
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}
		return TCResult.newSuccessResult();
	}
}
