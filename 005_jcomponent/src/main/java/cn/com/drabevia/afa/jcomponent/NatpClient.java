/*
 * Sends one NATP request over a socket and reads one length-prefixed reply, working from either a
 * JavaDict or a Natp. Each exchange packs the request with NatpCodec, hands it to SocketClient
 * with NATP_RECEIVER to frame the reply, then unpacks the reply into the caller's response object.
 * Every failure becomes a TCResult instead of an exception. Pack errors give ERR_PACK, connect
 * errors ERR_CONN, send errors ERR_SEND, and receive errors ERR_RECV. A socket timeout gives
 * status 2 with ERR_TOUT, and unpack errors give ERR_UNPACKCTL.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.IntUtils;
import cn.com.drabevia.afa.util.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * NATP客户端：发送和接收NATP数据包
 */
public class NatpClient {

	/**
	 * Passed unchanged to SocketClient as its linger setting on every exchange.
	 */
	private static final int LINGER = -1;
	/**
	 * 连接超时
	 */
	private static final int CONN_TIMEOUT = 5;

	/**
	 * Reads a 4-byte big-endian length with readInt, then exactly that many body bytes. It returns
	 * them behind a rebuilt 4-byte length, so unpacking sees the whole frame.
	 */
	private static final SocketClient.DataReceiver NATP_RECEIVER = new SocketClient.DataReceiver() {

		@Override
		public byte[] receive(DataInputStream dis) throws IOException {
			int len = dis.readInt();

			// 限制长度为128M，防止长度出现负值和超出int范围
			if (len < 0 || len > 128 * 1000 * 1000) {
				throw new IOException("响应数据不能超过128M");
			}

			// For example, len 10 gives a 14-byte array: the body is read into indexes 4 to 13,
			// and the prefix is written into 0 to 3 afterwards.
			byte[] data = new byte[4 + len];
			dis.readFully(data, 4, len);

			// 设置data的长度
			byte[] fourBytes = IntUtils.toFourBytes(len);
			System.arraycopy(fourBytes, 0, data, 0, 4);

			return data;
		}
	};

	/**
	 * 向NATP服务器发送请求并接收响应。
	 *
	 * @param __REQ__		请求数据字典
	 * @param __RSP__		响应数据字典
	 * @param host			服务器主机
	 * @param port			服务器端口
	 * @param soTimeoutInSecs	Socket超时时间（秒）
	 * @param encoding		请求 报文和响应报文编码
	 * @param protocolVersion	NATP协议版本
	 */
	public static TCResult exchange(JavaDict __REQ__, JavaDict __RSP__, String host, int port, int soTimeoutInSecs, String encoding, byte protocolVersion) {
		if (__REQ__ == null || __RSP__ == null) {
			return TCResult.newFailureResult("ERR_AGR", "'__REQ__' 和 '__RSP__' 不能为空 ");
		}

		// 打包
		byte[] packet;
		try {
			packet = NatpCodec.packFromDict(__REQ__, encoding, protocolVersion);
		} catch (NatpCodec.NatpException e) {
			return TCResult.newFailureResult("ERR_PACK", e);
		}

		// 网络收发
		byte[] out;
		try {
			out = SocketClient.send(host, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, new byte[][]{ packet }, NATP_RECEIVER);
		} catch (SocketClient.ConnectionFailedException e) {
			return TCResult.newFailureResult("ERR_CONN", e);
		} catch (SocketClient.SendFailedException e) {
			return TCResult.newFailureResult("ERR_SEND", e);
		} catch (SocketClient.ReceiveFailedException e) {
			// A receive failure caused by SocketTimeoutException is reported with status 2 instead
			// of a plain failure, so callers can tell a timeout from other errors.
			Throwable t = e.getCause();
			if (t instanceof SocketTimeoutException) {
				return newTimeoutTCResult("ERR_TOUT", e);
			} else {
				return TCResult.newFailureResult("ERR_RECV", e);
			}
		} catch (IOException e) {
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}

		// 解包
		__RSP__.clear();
		try {
			NatpCodec.unpackToDict(out, __RSP__, encoding);
		} catch (NatpCodec.NatpException e) {
			return TCResult.newFailureResult("ERR_UNPACKCTL", e);
		}

		return TCResult.newSuccessResult();
	}

	/**
	 * 向NATP服务器发送请求并接收响应。
	 *
	 * @param reqNatp		请求数据，需要设置mc, tc
	 * @param rspNatp		响应数据，不用设置mc, tc
	 * @param host			服务器主机
	 * @param port			服务器端口
	 * @param soTimeoutInSecs	Socket超时时间（秒）
	 * @param encoding		报文编码
	 * @param protocolVersion	NATP协议版本
	 */
	public static TCResult exchange(Natp reqNatp, Natp rspNatp, String host, int port, int soTimeoutInSecs, String encoding, byte protocolVersion) {
		if (reqNatp == null) {
			return TCResult.newFailureResult("ERR_AGR", "reqNatp不能为空");
		}

		// 打包
		byte[] packet;
		try {
			packet = NatpCodec.packFromNatp(reqNatp, encoding, protocolVersion);
		} catch (NatpCodec.NatpException e) {
			return TCResult.newFailureResult("ERR_PACK", e);
		}

		// 网络收发
		byte[] out;
		try {
			out = SocketClient.send(host, port, soTimeoutInSecs, CONN_TIMEOUT, LINGER, new byte[][]{packet}, NATP_RECEIVER);
		} catch (SocketClient.ConnectionFailedException e) {
			return TCResult.newFailureResult("ERR_CONN", e);
		} catch (SocketClient.SendFailedException e) {
			return TCResult.newFailureResult("ERR_SEND", e);
		} catch (SocketClient.ReceiveFailedException e) {
			Throwable t = e.getCause();
			if (t instanceof SocketTimeoutException) {
				return newTimeoutTCResult("ERR_TOUT", e);
			} else {
				return TCResult.newFailureResult("ERR_RECV", e);
			}
		} catch (IOException e) {
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}

		// 解包
		try {
			// Unlike the dict overload, rspNatp is not cleared before unpacking.
			NatpCodec.unpackToNatp(out, rspNatp, encoding);
		} catch (NatpCodec.NatpException e) {
			return TCResult.newFailureResult("ERR_UNPACKCTL", e);
		}

		return TCResult.newSuccessResult();
	}

	/**
	 * 创建新的Timeout返回值
	 */
	private static TCResult newTimeoutTCResult(String errorCode, Throwable cause) {
		return new TCResult(2, errorCode, cause);
	}
}
