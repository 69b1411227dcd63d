/*
 * Exchanges length-prefixed packets with a TCP server over short connections. exchange reads four
 * integer options (framing mode, width of the length field, whether the length counts the header,
 * whether a reply is expected), builds the header with getHeadBytes, and passes header and body to
 * SocketClient.send, adding a TcpDataReceiver when a reply is wanted. The receiver parses the
 * reply header the same way and reads exactly the body length it announces. Socket failures map to
 * CONN, SEND, RECV or IOCTL codes and read timeouts to a status-2 result; commToCama sends one
 * encoded string with no receiver.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;
import cn.com.drabevia.afa.util.IntUtils;
import cn.com.drabevia.afa.util.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class TcpClient {
	private static final int CONN_TIMEOUT = 5;
	private static final int LINGER = -1;

	/**
	 * TCP/IP短连接收发报文
	 * 
	 * @param hostname
	 * @param port
	 * @param soTimeoutInSecs
	 * @param reqData
	 * @param options
	 * @return
	 */
	public static TCResult exchange(String hostname, int port, int soTimeoutInSecs, byte[] reqData, JavaList options) {
		if (reqData == null) {
			return TCResult.newFailureResult(ErrorCode.AGR, "reqData数据包不能为空");
		}

		if (options.size() != 4) {
			return TCResult.newFailureResult(ErrorCode.AGR, "options选项长度必须是4");
		}

		// Each option must be an Integer, since the cast unboxes it; isContain and isReturn count
		// as true only when equal to 1.
		int commFuncMode = (int) options.get(0);
		int lenOfDescribePackLen = (int) options.get(1);
		int isContain = (int) options.get(2);
		int isReturn = (int) options.get(3);

		byte[] body = reqData;
		int bodyLen = body.length;

		// Example: mode 0, width 8, contain 1 and a 123-byte body give the text header 00000131,
		// which is 123 plus the 8 header bytes.
		byte[] headByte = getHeadBytes(commFuncMode, isContain, lenOfDescribePackLen, bodyLen);

		byte[][] reqPacket = { headByte, body };

		byte[] rspPacket = null;
		TcpDataReceiver dataReceiver = null;
		try {
			if (isReturn == 1) {
				dataReceiver = new TcpDataReceiver(lenOfDescribePackLen, commFuncMode, isContain == 1);
			}
			// The connect timeout of 5 and linger of -1 are fixed constants; only the read timeout
			// comes from the caller.
			rspPacket = SocketClient.send(hostname, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, reqPacket, dataReceiver);
		} catch (SocketClient.ConnectionFailedException e) {
			return TCResult.newFailureResult(ErrorCode.CONN, e);
		} catch (SocketClient.SendFailedException e) {
			return TCResult.newFailureResult(ErrorCode.SEND, e);
		} catch (SocketClient.ReceiveFailedException e) {
			Throwable t = e.getCause();
			// Only a receive failure caused by SocketTimeoutException counts as a timeout; other
			// receive errors get ERR_RECV.
			if (t instanceof SocketTimeoutException) {
				return newTimeoutTCResult(ErrorCode.TIMEOUT, e);
			} else {
				return TCResult.newFailureResult(ErrorCode.RECV, e);
			}
		} catch (IOException e) {
			return TCResult.newFailureResult(ErrorCode.IOCTL, e);
		}

		// Reply bytes are returned only when a receiver was set, that is when isReturn was 1;
		// otherwise the success result has no outputs.
		if (dataReceiver != null) {
			return TCResult.newSuccessResult(new Object[] { rspPacket });
		}

		return TCResult.newSuccessResult();
	}

	private static byte[] getHeadBytes(int commFuncMode, int isContain, int lenOfDescribePackLen, int bodyLen) {
		// 1--------是否需要包头
		boolean iscontain = isContainHead(isContain);
		byte[] headByte = null;
		// 根据不同的通讯方式分别进行分包
		switch (commFuncMode) {
		// 报文包含自我描述包长（文本形式）
		case 0:
			String head = null;
			if (iscontain) {
				int headLen = bodyLen + lenOfDescribePackLen;
				head = fillWithZero(headLen, lenOfDescribePackLen);
			} else {
				head = fillWithZero(bodyLen, lenOfDescribePackLen);
			}
			headByte = head.getBytes();
			break;
		// 包头为二进制流
		case 1:
			// Modes 1 and 2 write the length as a 4- or 2-byte binary integer, adding that header
			// width itself when contain is set.
			headByte = binaryPacketHead(bodyLen, iscontain, 4);
			break;
		case 2:
			headByte = binaryPacketHead(bodyLen, iscontain, 2);
			break;
		// 其余无包头
		default:
			// an empty head, so only the body is sent
			headByte = new byte[0];
			break;
		}
		return headByte;
	}

	/**
	 * 报文头文本补0
	 * 
	 * @param packetLen
	 *            报文数据包长度
	 * @param lenOfDescribePackLen
	 *            补足到lenOfDescribePackLen个字节
	 * @return
	 */
	private static String fillWithZero(int packetLen, int lenOfDescribePackLen) {
		StringBuffer sb = new StringBuffer();
		// When the number already has as many digits as the width or more, no zeros are added and
		// nothing is cut, so the text can be wider than lenOfDescribePackLen; fillWithZero(131, 8)
		// adds five zeros.
		int len = String.valueOf(packetLen).length();
		if (len < lenOfDescribePackLen) {
			for (int i = 0; i < lenOfDescribePackLen - len; i++) {
				sb.append("0");
			}
		}
		return sb.append(packetLen).toString();
	}

	/**
	 * 报文头转二进制
	 * 
	 * @param bodyLen
	 * @param contain
	 * @param lenOfDescribePackLen
	 * @return
	 */
	private static byte[] binaryPacketHead(int bodyLen, boolean contain, int lenOfDescribePackLen) {
		int newHeadLen;
		if (contain) {
			newHeadLen = bodyLen + lenOfDescribePackLen;
		} else {
			newHeadLen = bodyLen;
		}
		return IntUtils.toBytes(newHeadLen, lenOfDescribePackLen);
	}

	private static boolean isContainHead(int isContain) {
		if (1 == isContain) {
			return true;
		} else {
			return false;
		}
	}

	public static TCResult commToCama(String hostname, Integer port, int soTimeoutInSecs, String charset, String packet) {
		try {
			// The string is encoded with the caller's charset; an unsupported name raises
			// UnsupportedEncodingException, an IOException, so it ends up as ERR_ERRCTL.
			SocketClient.send(hostname, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, new byte[][] { packet.getBytes(charset) }, null);
		} catch (SocketClient.ConnectionFailedException e) {
			return TCResult.newFailureResult(ErrorCode.CONN, e);
		} catch (SocketClient.SendFailedException e) {
			return TCResult.newFailureResult(ErrorCode.SEND, e);
		} catch (SocketClient.ReceiveFailedException e) {
			Throwable t = e.getCause();
			if (t instanceof SocketTimeoutException) {
				return newTimeoutTCResult(ErrorCode.TIMEOUT, e);
			} else {
				return TCResult.newFailureResult(ErrorCode.RECV, e);
			}
		} catch (IOException e) {
			return TCResult.newFailureResult(ErrorCode.IOCTL, e);
		}

		return TCResult.newSuccessResult();
	}

	private static class TcpDataReceiver implements SocketClient.DataReceiver {
		private final int lenOfDescribePackLen;
		private final int funcMode;
		private final boolean contained;

		public TcpDataReceiver(int lenOfDescribePackLen, int commFuncMode, boolean contained) {
			this.lenOfDescribePackLen = lenOfDescribePackLen;
			this.funcMode = commFuncMode;
			this.contained = contained;
		}

		@Override
		public byte[] receive(DataInputStream dis) throws IOException {
			int headLen = 0;
			int bodyLen = 0;
			byte[] headBytes = null;

			// Any mode other than 0, 1 or 2 leaves both lengths at 0, so an empty array is
			// returned without reading.
			switch (this.funcMode) {
			case 0:
				headLen = this.lenOfDescribePackLen;
				headBytes = new byte[this.lenOfDescribePackLen];
				dis.readFully(headBytes);

				try {
					// The text header is parsed as a decimal number; a non-numeric header becomes
					// an IOException.
					bodyLen = Integer.valueOf(new String(headBytes));
				} catch (NumberFormatException e) {
					throw new IOException("协议错误, 原因: " + e.getMessage());
				}
				break;

			case 1:
				headLen = 4;
				headBytes = new byte[headLen];
				dis.readFully(headBytes);
				bodyLen = IntUtils.toInt(headBytes);
				break;

			case 2:
				headLen = 2;
				headBytes = new byte[headLen];
				dis.readFully(headBytes);

				bodyLen = IntUtils.toInt(headBytes);
				break;
			}

			// The 64,000,000 cap is checked against the announced value before the header length
			// is subtracted.
			if (bodyLen > 64000000) {
				throw new IOException("响应报文不能超过64M");
			}

			if (this.contained) {
				// Example: header 00000131 with contained set leaves 131 minus 8 = 123 body bytes
				// to read.
				bodyLen -= headLen;
			}

			byte[] bodyBytes = new byte[bodyLen];
			dis.readFully(bodyBytes);

			return bodyBytes;
		}
	}

	/**
	 * Status 2 marks a timeout, set apart from the results built by TCResult.newFailureResult.
	 */
	private static TCResult newTimeoutTCResult(String errorCode, Throwable e) {
		return new TCResult(2, errorCode, e);
	}

}
