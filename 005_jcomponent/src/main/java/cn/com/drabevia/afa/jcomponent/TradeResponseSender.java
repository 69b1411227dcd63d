/*
 * Sends the reply for the current trade early, either as a response message on the message bus or
 * as a framed binary packet over a socket, and turns each outcome into a TCResult. The bus path
 * addresses the reply using the request held in the current context. The socket path builds a
 * header, sends header, serial number and data as three packets, then reads one length-prefixed
 * reply through RESULT_RECEIVER and maps its first byte to success or failure.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.IMessageBus;
import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.bus.message.ResponseMessage;
import cn.com.drabevia.afa.svc.context.IContext;
import cn.com.drabevia.afa.svc.context.IDict;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.util.SocketClient;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 发送交易响应报文的辅助类，支持通过消息总线或socket发送。
 * 
 */
@ComponentGroup(level="平台", groupName="平台内嵌类组件")
public class TradeResponseSender{

	private static final short MAGIC = (short)0xAFEA;
	private static final String ENCODING = "gbk";
	
	/**
	 * 
	 * 向消息总线发送交易返回报文
	 * 
	 * @param responseData 返回报文数据
	 * @return TCResult 0-失败，1-成功
	 */
	@InParams(param = { @Param(name = "responseData", comment = "响应数据", type = Object.class) })
	@Returns(returns = { @Return(id = "0", desp = "失败"), @Return(id = "1", desp = "成功") })
	@Component(label="发送响应报文", style="判断型", type="同步组件", comment="提前发送响应报文", date="Fri Jul 17 15:12:42 CST 2015")
	public static TCResult sendResponseByBus(Object responseData) {
		
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		IContext context = contextHolder.getContext();

		// The reply goes back to the device that sent the current request and carries that
		// request's session ID and request context, so the two can be paired.
		ResponseMessage responseMessage = MessageFactory.createResponseMessage();
		responseMessage.setSourceDevice(contextHolder.getVDHub());
		RequestMessage reqMsg = context.getRequestMessage();
		responseMessage.setDestinationDevice(reqMsg.getSourceDevice());
		responseMessage.setSessionID(reqMsg.getSessionID());
		responseMessage.setReqContext(reqMsg.getReqContext());
		responseMessage.setData(responseData);

		IMessageBus bus = context.getEngine().getSvc().getBus();
		
		//若发送Response消息出错，会抛出异常，不用考虑标识__REPLY__
		try {
			// The __REPLY__ flag is set to false only after sendMessage returns, so a failed send
			// leaves the flag unchanged.
			bus.sendMessage(responseMessage);
			IDict response = context.getResponse();
			response.setItem("__REPLY__", false);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult("ERR_COMMCTL", e);
		}
		
		return TCResult.newSuccessResult();
	}
	
	/**
	 * 
	 * 通过socket发送返回报文
	 * 
	 * @param host 主机地址
	 * @param port 主机端口
	 * @param soTimeoutInSecs 超时时间（秒）
	 * @param seqno 报文序号
	 * @param responseData 返回报文数据
	 * @return TCResult 0-失败，1-成功
	 */
	public static TCResult sendResponseBySocket(String host, int port,
			int soTimeoutInSecs, String seqno, byte[] responseData) {
		if(host == null) {
			return TCResult.newFailureResult("ERR_AGR", "host不能为空");
		}
		
		if(seqno == null) {
			return TCResult.newFailureResult("ERR_AGR", "seqno不能为空");
		}
		
		if(responseData == null) {
			return TCResult.newFailureResult("ERR_AGR", "replyPacket不能为空");
		}
		
		// seqno is encoded with the platform default charset, while error text from the remote
		// side is decoded as gbk.
		byte[] data = seqno.getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(MAGIC);
			//4字节表示后面报文长度，后面包括2字节流水长度+实际数据流水+返回报文
			dos.writeInt(2+data.length+responseData.length);
			//2字节表示后面流水号长度
			dos.writeShort(data.length);
		} catch (IOException e) {
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}
		// The packets are sent in order: header, serial number, data. With seqno "123" and 10 data
		// bytes, the length field is 2+3+10 = 15, and the whole frame is 2+4+2+3+10 = 21 bytes.
		byte[][] reqPackets = new byte[][]{
			 baos.toByteArray(), data, responseData
		};
		
		try {
			// RESULT_RECEIVER reads the reply, so result is the payload that follows the reply's
			// 4-byte length.
			byte[] result = SocketClient.send(
					host, port, soTimeoutInSecs, 3, -1, reqPackets, RESULT_RECEIVER);
			
			// The first reply byte is a status where 1 means success. On any other value, the
			// remaining bytes are a gbk error text. An empty reply has no status: a remote error.
			if (result.length == 0) {
				return TCResult.newFailureResult("ERR_REMO", "响应报文为空");
			}
			if (result[0] == 1) {
				return TCResult.newSuccessResult();
			} else {
				// A reply holding only a non-1 status byte gives an empty error text, because the
				// copy starts at index 1 with length 0.
				return TCResult.newFailureResult("ERR_REMO", new String(result, 1, result.length-1, ENCODING));
			}
		} catch (SocketClient.ConnectionFailedException e) {
			return TCResult.newFailureResult("ERR_CONN", e);
		} catch (SocketClient.SendFailedException e) {
			return TCResult.newFailureResult("ERR_SEND", e);
		} catch (SocketClient.ReceiveFailedException e) {
			// Only receive failures get status 2 through newTimeoutTCResult; connection, send and
			// other IO failures are ordinary failures.
			return newTimeoutTCResult("ERR_RECV", e);
		} catch (IOException e) {
			return TCResult.newFailureResult("ERR_ERRCTL", e);
		}
	}
	
	/**
	 * Reads a 4-byte big-endian length and then exactly that many bytes; lengths over 1,000,000
	 * are rejected before any allocation.
	 */
	private static final SocketClient.DataReceiver RESULT_RECEIVER = new SocketClient.DataReceiver() {
		@Override
		public byte[] receive(DataInputStream is) throws IOException {
			int len = is.readInt();
			if (len > 1000000) {
				throw new IOException("响应的数据不能超过1M");
			}
			
			byte[] data = new byte[len];
			// readFully blocks until len bytes arrive, or throws EOFException if the stream ends
			// first. A length of 0 returns an empty array, which the caller reports as ERR_REMO.
			is.readFully(data);
			
			return data;
		}
	};
	/**
	 * 
	 * 创建状态为超时的TCResult对象
	 * 
	 * @param errorCode 错误代码
	 * @param e 异常
	 * @return 新的TCResult对象
	 */
	private static TCResult newTimeoutTCResult(String errorCode, Throwable e){
		// Builds a result with status 2, which differs from the success and failure results made
		// by the TCResult factory methods.
		return new TCResult(2, errorCode, e);
	}
}
